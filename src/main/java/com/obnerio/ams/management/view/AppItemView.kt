/*
 * Shows one installed application as a row with its icon and label, both loaded through the
 * package manager, and reports a finished touch to a ClickListener. Only the three-argument
 * constructor inflates the layout and binds data; rows built from XML keep applicationInfo null
 * and ignore taps.
 */
package com.obnerio.ams.management.view

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.obnerio.ams.management.R

class AppItemView : LinearLayout{
    /**
     * Assigned only by the data constructor, so the row reports the same app it displays.
     */
    var applicationInfo: ApplicationInfo? = null
            private set
    private var appImageView: ImageView? = null
    private var clickListener: ClickListener? = null

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        applicationInfo: ApplicationInfo,
        clickListener: ClickListener,

    ) : this(context, null) {
        inflate(context, R.layout.app_item_view, this)
        this.applicationInfo = applicationInfo
        this.clickListener = clickListener
        initControl()
    }

    private fun initControl() {

        if(applicationInfo== null){
            return
        }
        val icon = applicationInfo!!.loadIcon(context.packageManager)

        appImageView = findViewById(R.id.appImageView)
        // The request is bound to this view through Glide, which lets release clear it later.
        Glide.with(this).load(icon).centerInside().into(appImageView!!)

        val appName = applicationInfo!!.loadLabel(context.packageManager)
        val appNameTextView = findViewById<TextView>(R.id.appNameTextView)
        appNameTextView?.text = appName
    }

    fun release(){
        // Call only on rows built with an ApplicationInfo; otherwise appImageView is still null
        // and the !! throws.
        Glide.with(this).clear(appImageView!!)
    }

    interface ClickListener {
        fun onClicked(applicationInfo: ApplicationInfo)
    }

    /**
     * Returning true consumes every action, which keeps the rest of the gesture coming to this
     * row; only ACTION_UP reaches the listener.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when(event.action){
            MotionEvent.ACTION_UP->{
                if(applicationInfo != null && clickListener != null){
                    clickListener!!.onClicked(applicationInfo!!)
                }
            }
        }
        return true
    }
}
