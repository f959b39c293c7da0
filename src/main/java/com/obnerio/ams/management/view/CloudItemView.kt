/*
 * Renders one selectable storage destination (Google Drive, OneDrive, local folder or a back
 * entry) as an icon and text, over a background that fades between a normal and a checked
 * drawable. After construction, init must be called to set the type and listener and fill the
 * views; until then type defaults to GoogleDrive but nothing is loaded. A tap checks the item
 * first and then notifies the listener. check and uncheck keep isChecked in step with the
 * drawable, so the reverse fade runs only from the checked state.
 */
package com.obnerio.ams.management.view

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.obnerio.ams.management.R
import com.obnerio.ams.management.model.CloudType

class CloudItemView : LinearLayout {

    var type: CloudType = CloudType.GoogleDrive

    private var clickListener: ClickListener? = null
    /**
     * Built while properties initialise, before the constructor body installs it as background;
     * layer 0 is the normal look and layer 1 the checked one.
     */
    private val backgroundTransitionDrawable: TransitionDrawable = TransitionDrawable(
        arrayOf(
            ContextCompat.getDrawable(context, R.drawable.cloud_item_background),
            ContextCompat.getDrawable(context, R.drawable.cloud_item_background_checked)
        )
    )
    var isChecked = false

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ){
        this.background = backgroundTransitionDrawable
        inflate(context, R.layout.cloud_item_view, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    @Suppress("unused")
    fun init(type: CloudType, clickListener: ClickListener) {
        this.type = type
        this.clickListener = clickListener

        initControl()
    }

    /**
     * Unlike uncheck, this does not test isChecked, so calling it again on a checked item restarts
     * the fade from layer 0.
     */
    fun check() {

        isChecked = true
        changeState(true)
    }

    fun uncheck() {
        if (isChecked) changeState(false)
        isChecked = false
    }

    /**
     * startTransition fades layer 0 to layer 1 over 100 ms; reverseTransition plays the fade back
     * the other way, so uncheck calls it only on a checked item.
     */
    private fun changeState(isChecked:Boolean){
        if(isChecked){
            backgroundTransitionDrawable.startTransition(100)
        }else{
            backgroundTransitionDrawable.reverseTransition(100)
        }
    }

    /**
     * Both views are looked up in the inflated cloud_item_view layout, so init must come after the
     * constructor has run.
     */
    private fun initControl() {
        val cloudImageView = findViewById<ImageView>(R.id.cloudImageView)
        val cloudTextView = findViewById<TextView>(R.id.cloudTextView)
        // Each branch loads a drawable resource through Glide and sets a string resource; the
        // empty else leaves both views as the layout defines them.
        when (type) {
            CloudType.GoogleDrive -> {
                Glide.with(this).load(R.drawable.google_drive_icon).centerInside()
                    .into(cloudImageView!!)

                cloudTextView.setText(R.string.google_drive)
            }

            CloudType.OneDrive -> {
                Glide.with(this).load(R.drawable.one_drive_icon).centerInside()
                    .into(cloudImageView!!)

                cloudTextView.setText(R.string.one_drive)
            }
            CloudType.Local -> {
                Glide.with(this).load(R.drawable.folder_icon).centerInside()
                    .into(cloudImageView!!)

                cloudTextView.setText(R.string.local)
            }
            CloudType.Return -> {
                Glide.with(this).load(R.drawable.return_icon).centerInside()
                    .into(cloudImageView!!)

                cloudTextView.setText(R.string.back)
            }
            else -> {

            }
        }
    }

    interface ClickListener {
        fun onClicked(cloudItemView: CloudItemView)
    }

    /**
     * ACTION_UP checks the item before calling the listener, so the listener already sees
     * isChecked true and can uncheck the others; every action is consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                check()

               clickListener?.onClicked(this)
            }
        }
        return true
    }
}
