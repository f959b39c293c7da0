/*
 * Holds the logged-in user's session and preferences in one shared object. start stores a logout
 * listener and runs a countdown of autoLogoutTime minutes, and clear runs when it finishes. clear
 * and switch both reset the user fields and cancel the timer, but leave userUUid as it is. Only
 * clear also notifies and then drops the listener, so switch ends a session without reporting a
 * logout.
 */
package com.obnerio.ams.management.utilities

import android.os.CountDownTimer
import android.util.Log

object UserConfig {
    interface LogoutListener {
        fun onLoggedOut()
    }

    var countDownTimer: CountDownTimer? = null

    var id: Int = 0
    var userUUid: String = ""
    var loginID: String = ""
    var name: String = "User"
    var sessionToken: String = ""

    var autoLogoutTime: Int = 120 // minutes
    var volume: Int = 80
    var brightness: Int = 80
    var avatarUrl: String = ""
    var wallpaperUrl: String = ""
    var pinnedApps: String = ""

    var logoutListener: LogoutListener? = null

    fun clear() {
        try {
            loginID = ""
            sessionToken = ""
            name = ""
            id = 0
            autoLogoutTime = 0
            volume = 0
            brightness = 0
            avatarUrl = ""
            wallpaperUrl = ""
            pinnedApps = ""
            countDownTimer?.cancel()
            countDownTimer = null
            // Called before the listener is dropped, so it sees the fields already reset.
            logoutListener?.onLoggedOut()
            logoutListener = null
        } catch (e: Exception) {
            Log.e("UserConfig", "Failed to clear due to $e")
        }
    }

    fun switch() {
        try {
            loginID = ""
            sessionToken = ""
            name = ""
            id = 0
            autoLogoutTime = 0
            volume = 0
            brightness = 0
            avatarUrl = ""
            wallpaperUrl = ""
            pinnedApps = ""
            countDownTimer?.cancel()
            countDownTimer = null
        } catch (e: Exception) {
            Log.e("UserConfig", "Failed to switch due to $e")
        }
    }

    fun start(
        logoutListener: LogoutListener
    ) {
        UserConfig.logoutListener = logoutListener

        // Both the total and the tick interval are autoLogoutTime minutes, e.g. 120 gives
        // 7,200,000 ms, so only onFinish does any work.
        countDownTimer = object : CountDownTimer(autoLogoutTime * 60000L, autoLogoutTime * 60000L) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                clear()
            }
        }.also {
            it.start()
        }
    }
}
