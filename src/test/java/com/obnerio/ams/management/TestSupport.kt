package com.obnerio.ams.management

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.content.FileProvider
import com.obnerio.ams.management.utilities.SettingManager
import com.obnerio.ams.management.utilities.UserConfig
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.CloudStandIn
import java.io.File

/** Runs the main looper until [done] holds, while network threads work. */
fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Touches the view at (100, 100), drags through [moves] and lets go, as a finger does. */
fun tap(view: View, vararg moves: Pair<Float, Float>) {
    val t = SystemClock.uptimeMillis()
    val points = listOf(100f to 100f) + moves.toList()
    points.forEachIndexed { i, (x, y) ->
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, points.last().first, points.last().second, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Process-wide state starts over for each test, as in a new app process. */
fun resetApp() {
    SettingManager.isInitialized = false
    SettingManager.isDebugging = false
    SettingManager.autoStart = false
    SettingManager.lastLoginID = ""
    UserConfig.switch()
    UserConfig.logoutListener = null
    // FileProvider caches its roots statically, and Robolectric gives each test new folders
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Starts the servers' stand-in and points the app's settings at it. */
fun startStandIn(): CloudStandIn {
    val standIn = CloudStandIn(File("stubs/data")).start()
    SettingManager.apiUrl = standIn.url
    SettingManager.googleDriveApiUrl = standIn.url
    SettingManager.oneDriveApiUrl = standIn.url
    return standIn
}
