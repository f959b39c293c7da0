/*
 * Plays the video file named by the "filePath" intent extra in an ExoPlayer PlayerView, starting
 * as soon as it is ready. onCreate builds the player, a default data source factory and a
 * progressive media source from the file Uri, then binds the player to the view. A missing file,
 * or any failure during setup, shows the failure toast and finishes the task. onDestroy stops and
 * releases the player so its decoders and buffers are freed.
 */
package com.obnerio.ams.management

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.io.File

class DisplayVideoActivity : AppCompatActivity() {
    private val Tag = "DisplayVideo"
    /**
     * Assigned only inside onCreate's try block, so it stays uninitialised when the file is
     * missing.
     */
    private lateinit var simpleExoPlayer: SimpleExoPlayer
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    private var closeButton: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_video)

        closeButton = findViewById(R.id.dvcloseButton)
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finishAndRemoveTask()
            }
        })

        val inFilePath: String? = intent.getStringExtra("filePath")
        inFilePath?.let { Log.d(Tag,it) }
        val inFile = File(inFilePath)
        if (!inFile.exists()) {
            Toast.makeText(this, R.string.fail_display, Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
            return
        }
        try {
            simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this)
            mediaDataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExoPlayerDemo"))
            // The progressive source reads a single media file directly, rather than an adaptive
            // stream.
            val mediaSourceFactory = ProgressiveMediaSource.Factory(mediaDataSourceFactory)

            val mediaSource = mediaSourceFactory.createMediaSource(Uri.fromFile(inFile))
            // The two false arguments are resetPosition and resetState, so the new player keeps
            // its initial position and state.
            simpleExoPlayer.prepare(mediaSource, false, false)
            // Playback starts once enough is buffered, without the user pressing play.
            simpleExoPlayer.setPlayWhenReady(true)

            val playerView = findViewById<PlayerView>(R.id.playerView)
            // Binding the player gives the view's built-in controls access to it and lets the view
            // render its video.
            playerView.player = simpleExoPlayer
            playerView.requestFocus()

        } catch (e:Exception) {
            Log.e(Tag, e.message.toString())
            Toast.makeText(this, R.string.fail_display, Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
        }
    }

    override fun onDestroy() {
        try {
            // The player is released with the screen. If setup failed before the player was
            // assigned, this throws on the lateinit field and the catch logs it.
            simpleExoPlayer.stop()
            simpleExoPlayer.release()
        } catch (e:Exception) {
            Log.e(Tag, e.message.toString())
        }
        super.onDestroy()
    }

}
