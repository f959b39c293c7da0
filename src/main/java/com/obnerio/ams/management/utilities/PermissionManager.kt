package com.obnerio.ams.management.utilities

import android.Manifest
import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat

/**
 * When one of these flags is set, the matching check returns true without checking or asking
 * again.
 */
object PermissionManager {
    var isRequestOverlay = false
    var isRequestSetting = false
    var isRequestAppUsage =false

    /**
     * Checks the permissions of the app and requests them if needed.
     *
     * @return whether ALL the permissions have been granted
     */
    fun checkPermissions(activity: Activity): Boolean {
        // Allow read and write permission
        if (!checkReadExternalStoragePermission(activity) ||
            !checkWriteExternalStoragePermission(activity) ||
            !checkNetworkStatePermission(activity) ||
            !checkInternetStatePermission(activity)
        ) {
            // All four permissions are requested together, even if only one is missing. The answer
            // arrives in onRequestPermissionsResult with REQUEST_PERMISSION.
            ActivityCompat.requestPermissions(
                activity, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE
                ), REQUEST_PERMISSION
            )
            // False means a request is pending or was refused, not necessarily denied for good.
            return false
        }

        return true
    }

    private fun checkWriteExternalStoragePermission(activity: Activity) =
        ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    private fun checkReadExternalStoragePermission(activity: Activity) =
        ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    private fun checkNetworkStatePermission(activity: Activity) =
        ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED

    private fun checkInternetStatePermission(activity: Activity) =
        ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.INTERNET
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Checks whether application is able to draw overlays, and if not makes necessary request.
     *
     * @return boolean value for permission status
     */
    fun checkOverlay(activity: Activity): Boolean {
        if (isRequestOverlay) return true
        // Below API 23 this permission is granted at install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            val overlay = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            )
            // The result comes back through onActivityResult with REQUEST_OVERLAY, and the caller
            // has to check again there.
            activity.startActivityForResult(overlay, REQUEST_OVERLAY)
            return false
        }

        return true
    }

    /**
     * Checks if we are capable of writing to system settings, and if not makes necessary requests
     *
     * @return the status of permission
     */
    fun checkWriteSettings(activity: Activity): Boolean {
        if (isRequestSetting) return true
        // Below API 23 no request is made; otherwise the result returns with REQUEST_SETTING.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            val writeSettings = Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:${activity.packageName}")
            )
            activity.startActivityForResult(writeSettings, REQUEST_SETTING)
            return false
        }

        return true
    }

    /**
     * Checks if the required permission to determine foreground apps is granted.
     *
     * @return whether the permission is granted
     */
    fun checkAppUsageSettings(activity: Activity): Boolean {
        if (isRequestAppUsage) return true;

        val usageStatsManager =
            activity.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Usage access is inferred here: an empty result over the range from time 0 to now is
        // taken as no access. A device with no usage records would also trigger the request.
        val stats =
            usageStatsManager.queryUsageStats(0, 0, System.currentTimeMillis())

        if (stats.isEmpty()) {
            // This opens the system-wide usage access list rather than this app's entry.
            activity.startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQUEST_APP_USAGE)
            return false
        }
        return true
    }
}
