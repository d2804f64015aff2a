package com.dortanex.android.llm

/**
 * JNI bridge to the native llama library ("dortanex_llm").
 */
object LlamaNative {

    /** False if the .so failed to load or the backend cannot run here. */
    val isAvailable: Boolean by lazy {
        // runCatching also catches UnsatisfiedLinkError from a missing or incompatible .so, so
        // isAvailable becomes false instead of crashing. Because it is lazy, the load is attempted
        // only once per process.
        runCatching {
            System.loadLibrary("dortanex_llm")
            // This is called only after the library has loaded, because an external function
            // throws if it is called before that.
            nativeIsSupported()
        }.getOrDefault(false)
    }

    /** Receives generated text as UTF-8 bytes. */
    fun interface TokenSink {
        fun onText(utf8: ByteArray): Boolean
    }

    // --- backend ---
    @JvmStatic
    external fun nativeIsSupported(): Boolean
    @JvmStatic
    external fun nativeInitBackends(nativeLibDir: String)

    // --- model lifecycle ---
    @JvmStatic
    external fun nativeLoad(modelPath: String, nCtx: Int, nBatch: Int, nThreads: Int): Long
    @JvmStatic
    external fun nativeFree(handle: Long)
    @JvmStatic
    external fun nativeContextSize(handle: Long): Int
    /** Summary of the loaded model. */
    @JvmStatic
    external fun nativeInfo(handle: Long): String

    // --- inference ---
    /**
     * Generates a reply for the given messages and tools, streaming text to [sink].
     */
    @JvmStatic
    external fun nativeGenerate(
        handle: Long, messagesJson: ByteArray, toolsJson: ByteArray?,
        maxTokens: Int, temperature: Float, topK: Int, topP: Float,
        repeatPenalty: Float, sink: TokenSink
    ): ByteArray

    @JvmStatic
    external fun nativeCancel(handle: Long)

    /** Flush the model's KV cache. */
    @JvmStatic
    external fun nativeResetCache(handle: Long)

    /**
     * Prefills the prompt prefix for the given messages and tools, using [cachePath]
     * for the cache.
     */
    @JvmStatic
    external fun nativeWarmup(
        handle: Long, messagesJson: ByteArray, toolsJson: ByteArray?, cachePath: String
    ): ByteArray

    /** Token count of text via the loaded model's tokenizer. */
    @JvmStatic
    external fun nativeCountTokens(handle: Long, text: ByteArray): Int
}
