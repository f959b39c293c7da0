// Stand-in for ExoPlayer 2.x's ExoPlayerFactory (stubs/libraries): makes the MediaPlayer-backed
// SimpleExoPlayer stand-in.
package com.google.android.exoplayer2

import android.content.Context

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context): SimpleExoPlayer {
        return SimpleExoPlayer()
    }
}
