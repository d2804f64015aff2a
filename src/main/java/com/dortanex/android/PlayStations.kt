/*
 * Internal wrapper that forwards the station list to the runtime's playMusicStations.
 */
package com.dortanex.android

import com.dortanex.core.MusicStation

internal suspend fun DortanexRuntime.playStations(stations: List<MusicStation>) {
    playMusicStations(stations)
}
