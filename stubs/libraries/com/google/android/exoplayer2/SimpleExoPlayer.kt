// Stand-in for ExoPlayer 2.x's SimpleExoPlayer (stubs/libraries): hands playback on to
// android.media.MediaPlayer.
package com.google.android.exoplayer2

import android.content.Context
import android.media.MediaPlayer
import android.view.SurfaceHolder

import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

class SimpleExoPlayer(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var playWhenReady = false
    private var surfaceHolder: SurfaceHolder? = null

    /**
     * Loads the source's Uri into a new MediaPlayer and prepares it in the background. With
     * resetPosition false, playback of a re-prepared source goes on from where the last one was.
     * resetState has nothing to reset here, since the player keeps no timeline or playlist.
     */
    fun prepare(mediaSource: ProgressiveMediaSource, resetPosition: Boolean, resetState: Boolean) {
        val startPosition = if (!resetPosition && prepared) mediaPlayer?.currentPosition ?: 0 else 0
        releasePlayer()

        val player = MediaPlayer()
        mediaPlayer = player
        val uri = mediaSource.uri
        if (uri.scheme == null || uri.scheme == "file") {
            player.setDataSource(uri.path)
        } else {
            val factory = mediaSource.dataSourceFactory
            val headers = if (factory is DefaultDataSourceFactory) mapOf("User-Agent" to factory.userAgent) else null
            player.setDataSource(context, uri, headers)
        }
        surfaceHolder?.let { player.setDisplay(it) }
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                if (mediaPlayer !== player) return
                prepared = true
                if (startPosition > 0) player.seekTo(startPosition)
                if (playWhenReady) player.start()
            }
        })
        player.prepareAsync()
    }

    /** Starts (once prepared) or pauses playback. */
    fun setPlayWhenReady(playWhenReady: Boolean) {
        this.playWhenReady = playWhenReady
        val player = mediaPlayer ?: return
        if (!prepared) return
        if (playWhenReady) {
            if (!player.isPlaying) player.start()
        } else {
            if (player.isPlaying) player.pause()
        }
    }

    /** Stops playback and releases the MediaPlayer; prepare can be called again afterwards. */
    fun stop() {
        releasePlayer()
    }

    /** Used by PlayerView: the holder's surface is where the video is shown. */
    fun setVideoSurfaceHolder(holder: SurfaceHolder?) {
        surfaceHolder = holder
        mediaPlayer?.setDisplay(holder)
    }

    private fun releasePlayer() {
        val player = mediaPlayer ?: return
        mediaPlayer = null
        try {
            if (prepared) player.stop()
        } finally {
            prepared = false
            player.release()
        }
    }
}
