/*
 * Writes text to a path through storage and returns the storage's success flag.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

internal suspend fun writeFileOk(store: ProappliStorage, path: String, content: String): Boolean =
    store.writeFile(path, content)
