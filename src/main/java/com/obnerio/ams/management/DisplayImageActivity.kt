/*
 * Shows the image file named by the "filePath" intent extra, loaded into the layout's ImageView
 * through Glide, with a close button that ends the task. A missing file shows the failure toast
 * and finishes the task. onDestroy clears Glide's request for the view before the activity is torn
 * down.
 */
package com.obnerio.ams.management

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

import java.io.File

class DisplayImageActivity : AppCompatActivity() {
    private val Tag = "DisplayImage"

    private var closeButton: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_image)

        closeButton = findViewById(R.id.dicloseButton)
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
        }

        val displayImageView = findViewById<ImageView>(R.id.displayImageView)
        displayImageView?.let {
            Glide.with(this)
                .load(inFile)
                .into(it)
        }
    }

    override fun onDestroy() {
        findViewById<ImageView>(R.id.displayImageView)?.let {
            try {
                // Clearing cancels any pending load for this view and lets Glide reuse the
                // resources held for it. Any error here is only logged.
                Glide.with(this).clear(it)
            } catch(e :Exception) {
                Log.e(Tag, e.message.toString())
            }
        }
        super.onDestroy()
    }
}
