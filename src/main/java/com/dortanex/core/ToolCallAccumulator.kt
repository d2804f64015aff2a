/*
 * Each merge call folds one delta into three per-index maps, and build joins them by index, so
 * build reflects only the deltas merged before it.
 */
package com.dortanex.core

/**
 * Assembles streamed tool-call deltas, keyed by their index, into a complete list once the stream ends.
 */
class ToolCallAccumulator {
    private val ids = LinkedHashMap<Int, String>()
    private val names = HashMap<Int, StringBuilder>()
    private val arguments = HashMap<Int, StringBuilder>()

    fun merge(delta: OpenAiStreamItem.ToolCallDelta) {
        // A later non-blank id replaces an earlier one, while name and argument fragments are
        // appended in arrival order.
        delta.id?.takeIf { it.isNotBlank() }?.let { ids[delta.index] = it }
        delta.name?.takeIf { it.isNotBlank() }?.let { names.getOrPut(delta.index) { StringBuilder() }.append(it) }
        delta.arguments?.takeIf { it.isNotEmpty() }?.let {
            arguments.getOrPut(delta.index) { StringBuilder() }.append(it)
        }
    }

    fun build(): List<WireToolCall> {
        // The set union drops duplicate indexes, and sorting orders the calls; deltas at indexes 2
        // then 0 build calls 0 and 2.
        val indexes = (ids.keys + names.keys + arguments.keys).sorted()
        return indexes.map { index ->
            WireToolCall(
                id = ids[index] ?: "call_$index",
                type = "function",
                function = WireToolFunction(
                    name = names[index]?.toString(),
                    arguments = arguments[index]?.toString() ?: "{}",
                ),
            )
        }
    }
}
