package com.dortanex.android

/**
 * Byte-level progress of an installation.
 *
 * [fraction] is the sum of [doneBytes] and [copiedBytes] over [totalBytes],
 * clamped to 0..1, or 1 when the total is unknown.
 */
data class ModelInstallProgress(
    val totalBytes: Long = 0,
    val doneBytes: Long = 0,
    val copiedBytes: Long = 0,
    val totalFiles: Int = 0,
    val fileIndex: Int = 0,
    val currentPath: String = "",
    /** Path that failed during install, or null if none did. */
    val error: String? = null,
) {
    /**
     * For example, 30 ready plus 20 copied bytes of 200 gives 0.25.
     */
    val fraction: Float
        get() = if (totalBytes > 0) {
            ((doneBytes + copiedBytes).toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else {
            // A zero or negative total reads as complete instead of dividing by zero.
            1f
        }

    /**
     * A zero count never finishes, so EMPTY is never finished.
     */
    val isFinished: Boolean
        get() = error == null && totalFiles > 0 && fileIndex >= totalFiles

    companion object {
        val EMPTY = ModelInstallProgress()
    }
}
