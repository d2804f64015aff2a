/*
 * Builds the expected file layout under the app's files directory for each STT backend and picks
 * one whose files are all present. bundles returns FAST_CONFORMER_CTC then QWEN3_ASR, both sharing
 * one VAD file; best takes the first complete one, and isVadReady checks only that VAD file.
 */
package com.dortanex.android.speech

import android.content.Context
import java.io.File

/**
 * Storage for STT backends + shared VAD.
 *
 * Layout:
 *   <filesDir>/models/vad/silero_vad.onnx                     ← shared VAD
 *   <filesDir>/models/<backend directory>/                     ← backend files
 */
object SttModelStore {
    private const val ROOT_DIRECTORY = "models"
    private const val VAD_DIRECTORY = "vad"

    fun bundles(context: Context): List<SttBundle> {
        val root = File(context.filesDir, ROOT_DIRECTORY)
        val vadFile = File(File(root, VAD_DIRECTORY), "silero_vad.onnx")

        // This order is the preference order: when both bundles are complete, best returns
        // FAST_CONFORMER_CTC.
        return listOf(SttBackend.FAST_CONFORMER_CTC, SttBackend.QWEN3_ASR).map { backend ->
            val dir = File(root, backend.directoryName)
            val files = when (backend) {
                SttBackend.FAST_CONFORMER_CTC -> listOf(
                    File(dir, "model.int8.onnx"),
                    File(dir, "tokens.txt"),
                )

                SttBackend.QWEN3_ASR -> listOf(
                    File(dir, "conv_frontend.onnx"),
                    File(dir, "encoder.int8.onnx"),
                    File(dir, "decoder.int8.onnx"),
                    File(dir, "tokenizer/vocab.json"),
                    File(dir, "tokenizer/merges.txt"),
                    File(dir, "tokenizer/tokenizer_config.json"),
                )
            }
            SttBundle(backend, dir, files, vadFile)
        }
    }

    /**
     * Null when none is complete; paths are rebuilt and checked on every call, so the result
     * follows the current disk state.
     */
    fun best(context: Context): SttBundle? =
        bundles(context).firstOrNull { it.isComplete }

    fun isVadReady(context: Context): Boolean {
        val vadFile = File(File(context.filesDir, "$ROOT_DIRECTORY/$VAD_DIRECTORY"), "silero_vad.onnx")
        return vadFile.isFile
    }
}
