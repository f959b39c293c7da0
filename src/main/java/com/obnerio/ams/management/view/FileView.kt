/*
 * Shows one file or folder as a tile with a type icon, its name and an optional download-progress
 * panel, and turns taps into selection or opening. A first tap checks the tile, fading its
 * background to the checked drawable and reporting to FileStateListener. A second tap before the
 * timer resets touchCount goes to FileActionListener.tryOpen instead. touchCount and touchTimer
 * together form the double-tap window, and isChecked stops unCheck from running a reverse fade on
 * an idle tile. setDownloadProgress shows the panel for values under 100 and hides it from 100
 * upward, and the text and bar receive the value in both cases.
 */
package com.obnerio.ams.management.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.obnerio.ams.management.R
import com.obnerio.ams.management.model.FileData
import com.obnerio.ams.management.model.FileType
import com.obnerio.ams.management.utilities.SettingManager

class FileView : FrameLayout {

    var fileData: FileData? = null
        private set
    /**
     * Two layers: layer 0 is file_background and layer 1 file_background_checked; the check state
     * moves between them.
     */
    private lateinit var backgroundTransitionDrawable: TransitionDrawable

    private var fileActionListener: FileActionListener? = null
    private var fileStateListener: FileStateListener? = null

    var isChecked = false

    /**
     * Counts ACTION_UP events since the last reset. It returns to 0 after a double tap or when the
     * timer's reset branch runs.
     */
    private var touchCount = 0

    private lateinit var touchTimer: CountDownTimer

    private val TAG = "TextFileView"

    /**
     * These three views stay null on tiles not built by the data constructor, which is why
     * setDownloadProgress and finishDownload test them first.
     */
    private var progressTextView:TextView? = null
    private var downloadProgressPanel:FrameLayout? = null
    private var hProgressBar: ProgressBar? = null

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        backgroundTransitionDrawable  = TransitionDrawable(
            arrayOf(
                ContextCompat.getDrawable(context, R.drawable.file_background),
                ContextCompat.getDrawable(context, R.drawable.file_background_checked)
            )
        )
        this.background = backgroundTransitionDrawable
        // Each margin is 10 dp, converted by SettingManager and truncated to an Int.
        val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = SettingManager.getDpValue(10).toInt()
        layoutParams.leftMargin = SettingManager.getDpValue(10).toInt()
        layoutParams.rightMargin = SettingManager.getDpValue(10).toInt()
        layoutParams.bottomMargin = SettingManager.getDpValue(10).toInt()
        this.layoutParams = layoutParams

        // Resets the tap counter once the first tick after a tap has passed (double-tap window)
        touchTimer = object : CountDownTimer(Long.MAX_VALUE, 800) {
            override fun onTick(millisUntilFinished: Long) {
                // Ticks whose remaining time is still within 800 ms of Long.MAX_VALUE are skipped;
                // the first tick at or below that bound clears touchCount and stops the timer.
                if(millisUntilFinished <= (Long.MAX_VALUE-800)){
                    touchCount = 0
                    cancel()
                }
            }

            override fun onFinish() {

            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Only this constructor inflates file_view and binds data; the XML constructors set the
     * background, margins and timer but leave fileData null.
     */
    constructor(
        context: Context,
        fileData: FileData,
        fileActionListener: FileActionListener,
        fileStateListener: FileStateListener,

    ) : this(context, null) {
        inflate(context, R.layout.file_view, this)
        this.fileData = fileData
        this.fileActionListener = fileActionListener
        this.fileStateListener = fileStateListener
        initControl()
    }

    @SuppressLint("SetTextI18n")
    fun setDownloadProgress(value:Int){
        if (value<100){
            if(downloadProgressPanel != null ){
                downloadProgressPanel!!.visibility = VISIBLE
            }
        }else{
            finishDownload()
        }

        if(progressTextView!=null){
            progressTextView!!.text = "$value%"
        }
        if (hProgressBar != null){
            hProgressBar!!.progress = value
        }
    }

    private fun initControl() {
        val fileImageView = findViewById<ImageView>(R.id.fileImageView)

        // A null fileData or an unlisted type falls into the else branch and keeps the layout's
        // default image.
        when (fileData?.fileType) {
            FileType.Text -> {
                Glide.with(this).load(R.drawable.text_icon).into(fileImageView)
            }
            FileType.Image -> {
                Glide.with(this).load(R.drawable.image_icon).into(fileImageView)
            }
            FileType.Video -> {
                Glide.with(this).load(R.drawable.video_icon).into(fileImageView)
            }
            FileType.PPT -> {
                Glide.with(this).load(R.drawable.ppt_icon).into(fileImageView)
            }
            FileType.PDF -> {
                Glide.with(this).load(R.drawable.pdf_icon).into(fileImageView)
            }
            FileType.Excel -> {
                Glide.with(this).load(R.drawable.excel_icon).into(fileImageView)
            }
            FileType.Folder-> {
                Glide.with(this).load(R.drawable.folder_icon).into(fileImageView)
            }
            FileType.Apk-> {
                Glide.with(this).load(R.drawable.apk_icon).into(fileImageView)
            }
            FileType.Audio -> {
                Glide.with(this).load(R.drawable.music_icon).into(fileImageView)
            }
            FileType.Other -> {
                Glide.with(this).load(R.drawable.file_icon).into(fileImageView)
            }
            else -> {}
        }

        val fileNameTextView = findViewById<TextView>(R.id.fileNameTextView)
        fileNameTextView.text = fileData?.name

        // Cached here so that progress updates need no repeated lookups; each stays null if the
        // layout has no view with that id.
        progressTextView = findViewById(R.id.progressTextView)
        downloadProgressPanel = findViewById(R.id.downloadProgressPanel)
        hProgressBar = findViewById(R.id.hProgressBar)
    }

    /**
     * Cancels the icon request Glide holds for this tile's image view.
     */
    fun dispose(){
        val fileImageView = findViewById<ImageView>(R.id.fileImageView)
        Glide.with(this).clear(fileImageView)
    }

    fun finishDownload(){
        if(downloadProgressPanel != null ){
            downloadProgressPanel!!.visibility = GONE
        }
    }

    /**
     * Sets the flag before the fade and the callback, so the listener already sees isChecked true.
     * The !! assumes fileData is set whenever a state listener is present.
     */
    private fun check() {
        isChecked = true
        changeState(true)
        if (fileStateListener != null) {
            fileStateListener!!.onCheck(fileData!!, this)
        }
    }

    fun unCheck() {
        // reverseTransition only turns back a tile that was checked; on an idle one it would fade in
        if (isChecked) changeState(false)
        isChecked = false
    }

    private fun changeState(isChecked:Boolean){
        if(isChecked){
            backgroundTransitionDrawable.startTransition(100)
        }else{
            backgroundTransitionDrawable.reverseTransition(100)
        }
    }

    /**
     * tryOpen receives the tile itself on a double tap, while open takes only the data.
     */
    interface FileActionListener {
        fun tryOpen(fileView: FileView?)
        fun open(fileData: FileData?)
    }

    interface FileStateListener {
        fun onCheck(fileData: FileData, fileView: FileView)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Example: a first up gives count 1, starts the timer and checks the tile. A second up
            // before the reset gives count 2, cancels the timer, calls tryOpen and sets the count
            // back to 0, leaving the tile checked.
            MotionEvent.ACTION_UP -> {
                touchCount++
                if(touchCount>1){
                    touchTimer.cancel()
                    fileActionListener?.tryOpen(this)

                    touchCount = 0
                }else{
                    touchTimer.start()
                    check()
                }
            }
        }
        // Consuming every action, including ACTION_DOWN, keeps the later ACTION_UP of the same
        // gesture coming to this tile.
        return true
    }
}
