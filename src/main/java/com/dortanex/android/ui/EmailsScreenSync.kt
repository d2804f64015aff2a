/*
 * Suspends until the given sync action finishes and returns its string unchanged.
 */
package com.dortanex.android.ui

internal suspend fun awaitSync(sync: suspend () -> String): String = sync()
