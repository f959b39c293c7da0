// Stand-in for ExoPlayer 2.x's PlayerView (stubs/libraries): a FrameLayout whose SurfaceView child
// shows the video of the player set on it.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.exoplayer2.SimpleExoPlayer

class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val surfaceView = SurfaceView(context)

    var player: SimpleExoPlayer? = null
        set(value) {
            if (field === value) return
            field?.setVideoSurfaceHolder(null)
            field = value
            value?.setVideoSurfaceHolder(surfaceView.holder)
        }

    init {
        addView(surfaceView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
