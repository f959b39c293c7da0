/*
 * A touchable button that shows the icon and label for one OperationType and reports each released
 * press to a ClickedListener. Its background is a two-layer TransitionDrawable that fades to the
 * checked look on touch down and fades back on release or cancel. After construction, init must be
 * called to set the type and listener and load the icon and text. Until then the type is Open, no
 * icon is loaded and clicks go nowhere.
 */
package com.obnerio.ams.management.view

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.obnerio.ams.management.R

class OperationButtonView : ConstraintLayout {

    private val TAG = "OperationButtonView"

    var type: OperationType
    var isChecked: Boolean = false
    private var backgroundTransitionDrawable: TransitionDrawable
    private var clickedListener: ClickedListener? = null

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // A placeholder until init runs, because the layout constructors can't take a type.
        type = OperationType.Open
        backgroundTransitionDrawable = TransitionDrawable(
            arrayOf(
                ContextCompat.getDrawable(this.context, R.drawable.operation_button_background),
                ContextCompat.getDrawable(this.context, R.drawable.operation_button_background_checked)
            )
        )
        // The background is set before inflation, so it sits behind the inflated icon and label.
        background = backgroundTransitionDrawable
        inflate(context, R.layout.operation_button_view, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null)

    /**
     * Call after the view is inflated, since initControl looks up children by id.
     */
    fun init(type: OperationType, listener: ClickedListener) {
        this.type = type
        this.clickedListener = listener;

        initControl()
    }

    fun setEnable(isEnable: Boolean) {
        isEnabled = isEnable
        // A disabled button stays visible at half opacity; onTouchEvent then ignores it.
        alpha = if (isEnable) 1f else 0.5f
    }

    private fun initControl() {
        val operationImageView = findViewById<ImageView>(R.id.operationImageView)
        val operationTextView = findViewById<TextView>(R.id.operationTextView)

        // Each of the four types picks its own icon and string resource.
        when (type) {
            OperationType.Open -> {
                Glide.with(this)
                    .load(R.drawable.open_icon)
                    .into(operationImageView)
                operationTextView.setText(R.string.open)
            }
            OperationType.Download -> {
                Glide.with(this)
                    .load(R.drawable.download_icon)
                    .into(operationImageView)
                operationTextView.setText(R.string.download)
            }
            OperationType.Return -> {
                Glide.with(this)
                    .load(R.drawable.return_icon)
                    .into(operationImageView)
                operationTextView.setText(R.string.back)
            }
            OperationType.Home -> {
                Glide.with(this)
                    .load(R.drawable.home_icon)
                    .into(operationImageView)
                operationTextView.setText(R.string.home)
            }
        }
    }

    private fun changeState(isPressed: Boolean) {
        if (isPressed)
            // Both directions take 100 ms; a reverse run while the fade-in is still going starts
            // from the current point.
            backgroundTransitionDrawable.startTransition(100)
        else backgroundTransitionDrawable.reverseTransition(100)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The touch is still consumed, so it doesn't reach views behind a disabled button.
        if (!isEnabled) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                changeState(true)
            }
            MotionEvent.ACTION_UP -> {
                // The listener is called before the background fades back.
                clickedListener?.onClicked(type)
                changeState(false)
            }
            // A cancelled press, as when a scrolling parent takes the gesture, fades back unclicked.
            MotionEvent.ACTION_CANCEL -> changeState(false)
            else -> {
            }
        }
        // Returning true for ACTION_DOWN claims the whole gesture, so the UP and CANCEL events
        // arrive here.
        return true
    }

    enum class OperationType {
        Open, Download, Return, Home
    }

    interface ClickedListener {
        fun onClicked(type: OperationType)
    }
}
