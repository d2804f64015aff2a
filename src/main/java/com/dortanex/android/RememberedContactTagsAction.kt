/*
 * Adapts runtime.rememberedContactTags into a suspend () -> List<String> supplier.
 */
package com.dortanex.android

internal class RememberedContactTagsAction(private val runtime: DortanexRuntime) : suspend () -> List<String> {
    override suspend fun invoke(): List<String> = runtime.rememberedContactTags()

}
