/*
 * Builds the signed-in home screen: one control panel item per ControlPanelType and one app item
 * per installed pinned package. It starts the UserConfig timer only if none exists yet. It starts
 * SideService either immediately, when overlay drawing is already allowed, or after the overlay
 * permission result comes back. On resume and pause it sends a local broadcast under BroadcastTag
 * with a "Hide" flag. The Logout item only calls UserConfig.clear; moving to LoginActivity happens
 * in onLoggedOut, the UserConfig.LogoutListener callback.
 */
package com.obnerio.ams.management

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.flexbox.FlexboxLayout
import com.obnerio.ams.management.utilities.PermissionManager
import com.obnerio.ams.management.utilities.REQUEST_OVERLAY
import com.obnerio.ams.management.utilities.UserConfig
import com.obnerio.ams.management.view.AppItemView
import com.obnerio.ams.management.view.ControlPanelItem

import java.lang.ref.WeakReference

/**
 * Request codes for startActivityForResult. CLOUD_REQUEST_CODE tags the CloudActivity launch.
 */
const val MAIN_REQUEST_CODE = 9999
const val CLOUD_REQUEST_CODE = 9998

/**
 * Home screen of the signed-in user: the control panel items, the pinned apps, the auto-logout
 * timer, the screen brightness and the overlay bubble.
 */
class MainActivity : AppCompatActivity(), UserConfig.LogoutListener {
    private val tag = "Main"

    private var controlPanel: LinearLayout? = null
    private var appListPanel: FlexboxLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The observer holds the activity only through a WeakReference, so keeping the observer
        // does not keep a destroyed activity alive.
        lifecycle.addObserver(ScreenBrightnessLifecycleObserver(WeakReference(this)))

        controlPanel = findViewById(R.id.controlPanel)
        for (type in ControlPanelType.values()) {
            // The when covers every enum value, so a new ControlPanelType needs an icon here and a
            // branch in ControlPanelClickListener.
            val icon = when (type) {
                ControlPanelType.Cloud -> R.drawable.cloud_icon
                ControlPanelType.Home -> R.drawable.home_icon
                ControlPanelType.Logout -> R.drawable.logout_icon
            }
            controlPanel?.addView(ControlPanelItem(this, icon, ControlPanelClickListener(type)))
        }

        appListPanel = findViewById(R.id.appListPanel)
        // pinnedApps holds comma-separated package names; names that are not installed are skipped
        for (packageName in UserConfig.pinnedApps.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            try {
                val info = packageManager.getApplicationInfo(packageName, 0)
                appListPanel?.addView(AppItemView(this, info, AppClickListener()))
            } catch (e: PackageManager.NameNotFoundException) {
                Log.d(tag, "Pinned app $packageName is not installed")
            }
        }

        // Starts the timer only when none exists, so recreating this activity does not start a
        // second one.
        if (UserConfig.countDownTimer == null) {
            UserConfig.start(this)
        }

        PermissionManager.checkPermissions(this)
        // Without overlay permission at this point, the service is started later in
        // onActivityResult.
        if (PermissionManager.checkOverlay(this)) {
            startService(Intent(this, SideService::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Below Android M, drawing over apps needs no runtime grant, so any REQUEST_OVERLAY result
        // starts the service.
        if (requestCode == REQUEST_OVERLAY &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
        ) {
            startService(Intent(this, SideService::class.java))
        }
    }

    // The bubble hides while the home screen is in front and comes back when the user leaves it
    override fun onResume() {
        super.onResume()
        sendSideBroadcast(true)
    }

    override fun onPause() {
        super.onPause()
        sendSideBroadcast(false)
    }

    private fun sendSideBroadcast(hide: Boolean) {
        // The extra is true on resume and false on pause.
        val intent = Intent(BroadcastTag).putExtra("Hide", hide)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    override fun onDestroy() {
        appListPanel?.let {
            // The as? cast skips any child that is not an AppItemView, so only app items are
            // released.
            for (i in 0 until it.childCount) {
                (it.getChildAt(i) as? AppItemView)?.release()
            }
        }
        super.onDestroy()
    }

    override fun onLoggedOut() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private inner class ControlPanelClickListener(private val type: ControlPanelType) : ControlPanelItem.ClickListener {
        override fun onClicked() {
            when (type) {
                ControlPanelType.Cloud ->
                    startActivityForResult(Intent(this@MainActivity, CloudActivity::class.java), CLOUD_REQUEST_CODE)
                // FLAG_ACTIVITY_NEW_TASK with the HOME category opens the device launcher in its
                // own task.
                ControlPanelType.Home ->
                    startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                ControlPanelType.Logout -> UserConfig.clear()
            }
        }
    }

    private inner class AppClickListener : AppItemView.ClickListener {
        override fun onClicked(applicationInfo: ApplicationInfo) {
            // getLaunchIntentForPackage returns null for packages without a launcher entry, in
            // which case the click does nothing.
            packageManager.getLaunchIntentForPackage(applicationInfo.packageName)?.let { startActivity(it) }
        }
    }
}
