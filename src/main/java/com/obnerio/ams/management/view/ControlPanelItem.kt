/*
 * Shows a single image button whose resource id is given at construction, swapping its background
 * to a pressed drawable while touched and calling a parameterless ClickListener when the touch
 * ends. Only the three-argument constructor inflates the layout, loads the image and sets the
 * normal background; the XML constructors leave it empty.
 */
package com.obnerio.ams.management.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.obnerio.ams.management.R

class ControlPanelItem : FrameLayout {
    /**
     * Stays 0 until the data constructor stores the resource id, which happens before initControl
     * reads it.
     */
    private var imageResId: Int = 0
    private var clickListener: ClickListener? = null

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        resID: Int,
        controlPanelItemClickListener: ClickListener,

        ) : this(context, null) {
        inflate(context, R.layout.control_panel_item, this)
        clickListener = controlPanelItemClickListener
        imageResId = resID
        initControl()

        // Each background change, here and in onTouchEvent, fetches a fresh drawable from
        // resources instead of reusing one.
        background = ContextCompat.getDrawable(context, R.drawable.control_panel_item)
    }

    private fun initControl() {
        val controlItemImageView = findViewById<ImageView>(R.id.controlItemImageView)
        Glide.with(this).load(imageResId)
            .centerInside().into(controlItemImageView)
    }

    interface ClickListener {
        fun onClicked()
    }

    /**
     * Every action is consumed; actions other than down, up and cancel, such as ACTION_MOVE, leave
     * the background as it is.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // The pressed drawable is shown on ACTION_DOWN and the normal one is restored on
            // ACTION_UP, after the callback, or on ACTION_CANCEL without it.
            MotionEvent.ACTION_DOWN -> {
                background =
                    ContextCompat.getDrawable(context, R.drawable.control_panel_item_pressed)
            }
            MotionEvent.ACTION_UP -> {
                // The listener runs while the pressed background is still showing; the normal one
                // is set only after it returns.
                clickListener?.onClicked()
                background = ContextCompat.getDrawable(context, R.drawable.control_panel_item)

            }
            MotionEvent.ACTION_CANCEL ->
                background = ContextCompat.getDrawable(context, R.drawable.control_panel_item)
        }
        return true
    }
}
