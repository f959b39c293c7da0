/*
 * A progress panel inflated from its layout that shows hint text once setHint is called; it has
 * only the layout constructors, so it is built from XML.
 */
package com.obnerio.ams.management.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import com.obnerio.ams.management.R

class ProgressView : FrameLayout {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.progress_view, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    fun setHint(hint: String){
        val progressHintText = findViewById<TextView>(R.id.progressHintText)
        // If the layout has no view with this id, the hint is dropped.
        if(progressHintText != null){
            progressHintText.text = hint
            progressHintText.visibility = VISIBLE
        }
    }
}
