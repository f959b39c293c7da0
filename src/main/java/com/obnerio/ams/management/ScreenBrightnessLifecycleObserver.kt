/*
 * Applies the user's saved brightness to the activity's window each time the activity resumes. The
 * value is read once from UserConfig when the observer is built and treated as a percentage, so 40
 * becomes 0.4f for the window's screenBrightness, and 0 or below becomes 0f. If the activity has
 * been collected, the WeakReference yields null and nothing is changed.
 */
package com.obnerio.ams.management

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import android.app.Activity

import com.obnerio.ams.management.utilities.UserConfig

import java.lang.ref.WeakReference

class ScreenBrightnessLifecycleObserver(private val activity: WeakReference<Activity>) : LifecycleObserver {
    private var defaultScreenBrightness = 0.5F
    private var brightness =  UserConfig.brightness

    init {
        activity.get()?.let {
            defaultScreenBrightness = it.window.attributes.screenBrightness
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun lightUp() {
        adjustScreenBrightness(if (brightness > 0) brightness / 100F else 0F)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun lightDown() {

    }

    private fun adjustScreenBrightness(brightness: Float) {
        activity.get()?.let { activity ->
            activity.window.attributes.run {
                screenBrightness = brightness
                // The window applies a brightness change only when the attributes are assigned
                // back, so editing the fields alone is not enough.
                activity.window.attributes = this
            }
        }
    }
}
