/*
 * Deletes a file at a path through the given storage and returns its success flag.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

internal suspend fun deleteFileOk(store: ProappliStorage, path: String): Boolean =
    store.deleteFile(path)
