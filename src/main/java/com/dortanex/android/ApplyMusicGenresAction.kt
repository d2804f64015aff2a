/*
 * Adapts runtime.applyMusicGenres into a (List<String>) -> Unit callback, passing the token list
 * unchanged.
 */
package com.dortanex.android

internal class ApplyMusicGenresAction(private val runtime: DortanexRuntime) : (List<String>) -> Unit {
    override fun invoke(genreTokens: List<String>) {
        runtime.applyMusicGenres(genreTokens)
    }
}
