package com.dortanex.android

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dortanex.core.MusicStation

/**
 * Écouteur du lecteur : en cas d'erreur du flux courant, bascule vers la station
 * suivante de la liste ; s'il n'y en a plus, arrête et libère le lecteur.
 */
internal class MusicStationsListener(
    private val stations: List<MusicStation>,
    private val runtime: DortanexRuntime,
    private val player: ExoPlayer,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // A null or unlisted musicPlaying gives -1 here, so playback stops rather than restarting
        // from the first station.
        val current = stations.indexOfFirst { it == runtime.musicPlaying }
        // The last station has no successor: an error on it ends the fallback chain instead of
        // wrapping around.
        val next = if (current >= 0) stations.getOrNull(current + 1) else null
        if (next == null) {
            Log.e("DortanexRuntime", "Aucune webradio accessible", error)
            runtime.musicLoading = false
            runtime.musicPlaying = null
            player.release()
            return
        }
        Log.e("DortanexRuntime", "Flux webradio indisponible, station suivante", error)
        // Set before preparing, so if this stream fails too, the next error looks up this station
        // and moves one further.
        runtime.musicPlaying = next
        player.setMediaItem(MediaItem.fromUri(next.streamUrl))
        player.prepare()
        player.play()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            // The loading flag is cleared only when playback starts; pausing or stopping leaves it
            // as it is.
            runtime.musicLoading = false
        }
    }
}
