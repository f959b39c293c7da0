// Stand-in for ExoPlayer 2.x's SimpleExoPlayer (stubs/libraries): hands playback of a media file on to
// android.media.MediaPlayer.
package com.google.android.exoplayer2

import android.media.MediaPlayer
import android.view.SurfaceHolder

import com.google.android.exoplayer2.source.ProgressiveMediaSource

class SimpleExoPlayer {
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var playWhenReady = false
    private var surfaceHolder: SurfaceHolder? = null

    /**
     * Loads the source's file into a new MediaPlayer and prepares it in the background; the flags
     * have nothing to reset here, as every prepare starts from the beginning.
     */
    fun prepare(mediaSource: ProgressiveMediaSource, resetPosition: Boolean, resetState: Boolean) {
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        player.setDataSource(mediaSource.uri.path)
        surfaceHolder?.let { player.setDisplay(it) }
        player.setOnPreparedListener {
            prepared = true
            if (playWhenReady) player.start()
        }
        player.prepareAsync()
    }

    /** Starts (once prepared) or pauses playback. */
    fun setPlayWhenReady(playWhenReady: Boolean) {
        this.playWhenReady = playWhenReady
        val player = mediaPlayer ?: return
        if (!prepared) return
        if (playWhenReady) player.start() else if (player.isPlaying) player.pause()
    }

    /** Stops playback; the MediaPlayer is kept until release, as ExoPlayer keeps its resources. */
    fun stop() {
        if (prepared) mediaPlayer?.stop()
        prepared = false
    }

    /** Stops playback and releases the MediaPlayer. */
    fun release() {
        stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /** Used by PlayerView: the holder's surface is where the video is shown. */
    fun setVideoSurfaceHolder(holder: SurfaceHolder?) {
        surfaceHolder = holder
        mediaPlayer?.setDisplay(holder)
    }
}
