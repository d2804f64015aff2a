package com.dortanex.android.speech

import java.io.File

/**
 * Обязательные файлы backend-а в распакованной папке.
 *
 * VAD вынесен отдельно, потому что используется ONE Silero VAD для всех backend-ов.
 * Папка: [SttModelStore.bundles]/{backendDir}/
 *   FastConformerCtc: model.int8.onnx + tokens.txt
 *   Qwen3Asr:         conv_frontend.onnx + encoder.int8.onnx + decoder.int8.onnx +
 *                     tokenizer/{vocab.json, merges.txt, tokenizer_config.json}
 *
 * VAD:   models/vad/silero_vad.onnx
 */
data class SttBundle(
    val backend: SttBackend,
    val root: File,
    val requiredFiles: List<File>,
    val vad: File,
) {
    fun file(name: String): File = File(root, name)

    val missingFiles: List<String>
        get() {
            // Only bare file names are reported, so the tokenizer files show up without their
            // "tokenizer/" prefix.
            val missing = requiredFiles.filterNot { it.isFile }.map { it.name }.toMutableList()
            // The VAD is reported under this fixed name, whatever the name of the file actually
            // checked.
            if (!vad.isFile) missing += "silero_vad.onnx"
            return missing
        }

    val isComplete: Boolean
        get() = missingFiles.isEmpty()

    /**
     * Missing files count as 0 bytes, because File.length() returns 0 for them.
     */
    val totalBytes: Long
        get() = requiredFiles.sumOf { it.length() } + vad.length()
}
