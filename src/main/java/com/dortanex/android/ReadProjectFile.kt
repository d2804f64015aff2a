/*
 * Reads a file's text from storage; the result is nullable.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

internal suspend fun readProjectFile(store: ProappliStorage, path: String): String? =
    store.readFile(path)
