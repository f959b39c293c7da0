/*
 * Plays the audio file named by the "filePath" intent extra, draws its waveform and keeps a "mm:ss
 * / mm:ss" label and the waveform's progress in step with playback. onCreate prepares the
 * MediaPlayer synchronously and closes the screen if the file is missing or cannot be prepared.
 * The play and pause buttons swap each other's visibility and call playSound or pauseSound. While
 * playing, a java.util.Timer ticks on a background thread, moves the wave's progress forward by a
 * computed step and posts the label update to the main thread. Dragging the wave pauses playback,
 * and releasing it seeks to the dragged percentage and restarts the timer. onStop stops the
 * player, releases it and sets it to null.
 */
package com.obnerio.ams.management

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import rm.com.audiowave.AudioWaveView
import rm.com.audiowave.OnProgressListener
import rm.com.audiowave.OnSamplingListener

class DisplayAudioActivity : AppCompatActivity() {
    private val Tag = "DisplayAudio"

    /**
     * Created and prepared in onCreate and set to null by stopSound after release, which is why
     * every use goes through a null check or a safe call.
     */
    var mMediaPlayer : MediaPlayer? = null

    /**
     * Tick period in seconds. It sets both the scheduling period (0.1 gives 100 ms) and the size
     * of the progress step, so changing it keeps the two consistent.
     */
    var timerTickSecond = 0.1f

    private var wave: AudioWaveView? = null
    private var startButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var closeButton: ImageButton? = null
    var timeText: TextView? = null

    var timer: Timer? = null
    var timerTask: TimerTask? = null
    /**
     * Counts timer runs since the last startTimer, which resets it to 0 so that the immediate
     * first run can be recognised.
     */
    var timerTick = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_audio)

        closeButton = findViewById(R.id.dacloseButton)
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finishAndRemoveTask()
            }
        })

        val inFilePath: String? = intent.getStringExtra("filePath")
        inFilePath?.let { Log.d(Tag,it) }
        val inFile = File(inFilePath)
        // A missing file shows the failure toast and returns before any player is created.
        if (!inFile.exists()) {
            Toast.makeText(this, R.string.fail_display, Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
            return
        }

        // A file that can't be played, such as a corrupt one, fails as a missing one does.
        try {
            mMediaPlayer = MediaPlayer()
            mMediaPlayer?.setDataSource(inFilePath)
            mMediaPlayer?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
            // prepare is synchronous, so duration and currentPosition can be read as soon as it
            // returns.
            mMediaPlayer?.prepare()
        } catch (e:Exception) {
            Log.e(Tag,e.message.toString())
            Toast.makeText(this, R.string.fail_display, Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
            return
        }
        // At the end of playback the timer stops, the label shows the final position, the wave
        // goes back to 0 and the play button replaces the pause button.
        mMediaPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                stopTimer()
                UpdateTimeText()
                if (wave != null) {
                    wave?.setProgress(0f)
                }
                if (pauseButton != null) { pauseButton?.visibility = View.GONE }
                if (startButton != null) { startButton?.visibility = View.VISIBLE }
            }
        })

        wave = findViewById(R.id.wave)
        // Kept invisible until sampling of the raw bytes finishes; onComplete then shows it.
        wave?.visibility = View.INVISIBLE
        try {
            // readBytes loads the whole file into memory. A read failure is only logged, so the
            // wave stays invisible while playback still works.
            wave?.setRawData(inFile.readBytes(), object : OnSamplingListener {
                override fun onComplete() {
                    wave?.visibility = View.VISIBLE
                }
            })
        } catch (e:Exception) { Log.e(Tag,e.message.toString()) }
        wave?.setOnProgressListener(object : OnProgressListener {
            // Touching the wave stops the timer through pauseSound, so ticks do not move the
            // progress while the user drags.
            override fun onStartTracking(progress: Float) {
                if (pauseButton != null) pauseButton?.visibility = View.VISIBLE
                if (startButton != null) startButton?.visibility = View.GONE
                pauseSound()
            }
            override fun onStopTracking(progress: Float) {
                if (wave != null && mMediaPlayer != null ) {
                    // Progress is a percentage from 0 to 100. For example, 25 on a 200000 ms track
                    // gives per 0.25 and a seek to 50000 ms.
                    val per = progress/100
                    try {
                        mMediaPlayer?.seekTo((per*(mMediaPlayer?.duration!!)).toInt())
                        mMediaPlayer?.start()
                        UpdateTimeText()
                        startTimer()
                    } catch (e:Exception) { Log.e(Tag,e.message.toString()) }
                }
            }

            // Left empty, so the new position is applied only when the drag ends, in
            // onStopTracking.
            override fun onProgressChanged(progress: Float, byUser: Boolean) {
            }
        })

        startButton = findViewById<ImageButton>(R.id.playButton)
        startButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (startButton != null) { startButton?.visibility = View.GONE }
                if (pauseButton != null) { pauseButton?.visibility = View.VISIBLE }
                playSound()
            }
        })

        pauseButton = findViewById<ImageButton>(R.id.pauseButton)
        pauseButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (startButton != null) { startButton?.visibility = View.VISIBLE }
                if (pauseButton != null) { pauseButton?.visibility = View.GONE }
                pauseSound()
            }
        })

        timeText = findViewById<TextView>(R.id.timeText)
    }

    /**
     * Restarts the timer from tick 0 and then starts the player. If the player or the wave is
     * null, it shows the failure toast and closes the screen instead.
     */
    fun playSound() {
        if (mMediaPlayer != null && wave != null) {
            try {
                stopTimer()
                startTimer()
                if (mMediaPlayer?.isPlaying!!) { mMediaPlayer?.stop() }
                mMediaPlayer?.start()
                UpdateTimeText()
           } catch (e:Exception) {
                Log.e(Tag,e.message.toString())
            }
        } else {
            Toast.makeText(this, R.string.fail_display, Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
        }
    }

    /**
     * Stops the timer before pausing, so no later tick can move the wave. pause is called only
     * while the player is actually playing.
     */
    fun pauseSound() {
        stopTimer()
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer?.isPlaying!!) {
                    mMediaPlayer?.pause()
                }
            }
        } catch (e:Exception) {
            Log.e(Tag,e.message.toString())
        }
    }

    /**
     * Called from onStop. After this the player field is null, so playSound takes its failure
     * branch.
     */
    fun stopSound() {
        stopTimer()
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer?.stop()
            }
        } catch (e:Exception) {

        } finally {
            // Released even when stop throws, as in the player's error state
            mMediaPlayer?.release()
            mMediaPlayer = null
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so startTimer builds a new Timer and TimerTask
     * each time.
     */
    fun stopTimer() {
        try {
            timer?.cancel()
            timerTask?.cancel()
        } catch (e:Exception) {

        }
    }
    fun startTimer() {
        try {
            timerTick = 0
            timer = Timer()
            timerTask = object : TimerTask() {
                override fun run() {
                    // Runs on the timer's thread. The player and the wave are checked on every
                    // tick because stopSound may have set the player to null in the meantime.
                    if (wave != null && mMediaPlayer != null) {
                        timerTick++
                        // the first run fires immediately, so it is skipped
                        if (timerTick == 1) return
                        try {
                            // Step per tick in percent, from the duration in seconds: 60000 ms
                            // gives 60 / 0.1 = 600 ticks, so 100 / 600 ≈ 0.167 per tick.
                            var progressStep = 100f/((mMediaPlayer?.duration!!/1000f)/timerTickSecond)
                            var newProgress = wave?.progress!!+progressStep
                            // Clamped because the accumulated float steps can overshoot 100 on the
                            // last tick before completion.
                            if (newProgress > 100f) {
                                newProgress = 100f
                            }
                            wave?.setProgress(newProgress)
                        } catch (e:Exception) { Log.e(Tag,e.message.toString()) }
                        // Views are touched on the main thread only, not on the timer's
                        runOnUiThread { UpdateTimeText() }
                    }
                }
            }
            // A first run time of now makes the first run fire at once. Later runs follow every
            // (0.1 * 1000) = 100 ms.
            timer?.schedule(timerTask!!, Date(), (timerTickSecond * 1000L).toLong())
        } catch (e:Exception) {
            Log.e(Tag,e.message.toString())
        }
    }

    /**
     * Integer division turns milliseconds into minutes and seconds. For example, a position of
     * 75500 ms gives 1 and 15, and a duration of 200000 ms gives 3 and 20, so the label reads
     * "01:15 / 03:20".
     */
    fun UpdateTimeText() {
        try {
            if (mMediaPlayer != null) {
                var pos = mMediaPlayer?.currentPosition!!
                var total = mMediaPlayer?.duration!!
                val minute = pos / 1000 / 60
                val second = pos / 1000 % 60
                val totalMinute = total / 1000 / 60
                val totalSecond = total / 1000 % 60
                val str = String.format("%02d:%02d / %02d:%02d", minute, second, totalMinute, totalSecond)
                Log.d(Tag,str)
                if (timeText != null) timeText?.text = str
            }
        } catch (e:Exception) { Log.e(Tag,e.message!!) }
    }

    override fun onStop() {
        super.onStop()
        stopSound()
    }

}
