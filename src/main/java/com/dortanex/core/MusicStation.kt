package com.dortanex.core

/**
 * Une webradio candidate, telle que renvoyée par la recherche.
 * @param name nom public de la station.
 * @param streamUrl URL HTTPS du flux audio.
 * @param genre genre (tag) ayant servi à la recherche.
 */
internal data class MusicStation(
    val name: String,
    val streamUrl: String,
    val genre: String,
)
