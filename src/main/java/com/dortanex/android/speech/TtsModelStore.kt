package com.dortanex.android.speech

import android.content.Context
import java.io.File

/**
 * Storage for on-device TTS.
 *
 * Layout:
 *   <filesDir>/models/<backend directory>/
 *
 * Tom FR reuses the espeak-ng-data directory of Siwis FR.
 */
object TtsModelStore {
    private const val ROOT_DIRECTORY = "models"
    private const val DATA_DIRECTORY = "espeak-ng-data"

    fun bundles(context: Context): List<TtsBundle> {
        val root = File(context.filesDir, ROOT_DIRECTORY)
        return TtsBackend.entries.map { backend ->
            val bundleRoot = File(root, backend.directoryName)
            // Tom FR takes its data from the Siwis FR directory, so removing Siwis FR leaves Tom
            // FR incomplete.
            val dataRoot = if (backend == TtsBackend.VITS_TOM_FR) {
                File(root, TtsBackend.VITS_SIWIS_FR.directoryName)
            } else {
                bundleRoot
            }
            TtsBundle(backend, bundleRoot, File(dataRoot, DATA_DIRECTORY))
        }
    }

    /** Prefers a complete Siwis FR bundle, otherwise the first complete one. */
    fun best(context: Context): TtsBundle? =
        bundles(context).firstOrNull { it.isComplete && it.backend == TtsBackend.VITS_SIWIS_FR }
            ?: bundles(context).firstOrNull { it.isComplete }

    /**
     * first() always finds a match here, because bundles() maps every TtsBackend entry.
     */
    fun bundle(context: Context, backend: TtsBackend): TtsBundle =
        bundles(context).first { it.backend == backend }
}
