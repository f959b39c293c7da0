// Stand-in for ExoPlayer 2.x's Util (stubs/libraries): builds a user agent string.
package com.google.android.exoplayer2.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object Util {
    /** e.g. "MyApp/1.0 (Linux;Android 15)". */
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (e: PackageManager.NameNotFoundException) {
            "?"
        }
        return "$applicationName/$versionName (Linux;Android ${Build.VERSION.RELEASE})"
    }
}
