package com.obnerio.ams.management.utilities

import android.view.MotionEvent
import android.view.View

/**
 * Enlarges the view to 125% while it is pressed and restores it on ACTION_UP or ACTION_CANCEL.
 * With a listener, the callback also repeats while the view is held.
 */
class ScaleAnimationTouchListener (private val repeatListener: RepeatListener? = null) :
    View.OnTouchListener {

    // Both are read by the repeat thread; each press has its own number, so the thread of an
    // earlier press stops once another press begins.
    @Volatile private var isDown = false
    @Volatile private var pressCount = 0

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when(event!!.action){
            MotionEvent.ACTION_DOWN->{
                isDown = true
                val press = ++pressCount
                v!!.animate().scaleX(1.25f).scaleY(1.25f).setDuration(100).start()

                if (repeatListener != null) {
                    // Repeats the callback while the view is held down, after an initial delay
                    Thread {
                        Thread.sleep(800)
                        while (isDown && press == pressCount) {
                            // onRepeated runs on this background thread, not the UI thread. It
                            // fires every 100 ms once 800 ms have passed, so a 1.2 s press gives
                            // about four or five calls.
                            repeatListener.onRepeated()
                            Thread.sleep(100)
                        }
                    }.start()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL->{
                isDown = false
                v!!.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
            }
        }

        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still run.
        return false
    }

    interface RepeatListener {
        fun onRepeated()
    }
}
