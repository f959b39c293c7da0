/*
 * Runs MainActivity, SideService's floating view and LoginActivity's switch-account panel under
 * Robolectric. setUp resets the app and fills UserConfig as a logged-in session with two pinned
 * packages, a 15-minute auto logout and brightness 70. It also grants overlay permission so the
 * service can add its view. Starts made from an activity are read from that activity's shadow;
 * starts made through the application are read from the application's shadow.
 */
package com.obnerio.ams.management

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.flexbox.FlexboxLayout
import com.obnerio.ams.management.utilities.UserConfig
import com.obnerio.ams.management.view.AppItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetApp()
        ShadowSettings.setCanDrawOverlays(true)
        UserConfig.loginID = "alice@example.com"
        UserConfig.sessionToken = "token-1"
        // The packages are separated by a comma and a space. The second package is never
        // installed, so it must not produce an item.
        UserConfig.pinnedApps = "com.example.notes, com.absent.app"
        UserConfig.autoLogoutTime = 15
        UserConfig.brightness = 70
    }

    /**
     * Reads starts recorded on the application, which is where taps on the floating view land,
     * rather than on an activity.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Logout must clear both login fields, open LoginActivity and finish the home screen.
     */
    private fun assertLoggedOut(home: Activity) {
        assertEquals("", UserConfig.loginID)
        assertEquals("", UserConfig.sessionToken)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertTrue(home.isFinishing)
    }

    /**
     * Control items are found by index, so the tests assume the children follow ControlPanelType
     * order.
     */
    private fun controlItem(home: Activity, i: Int) = home.findViewById<LinearLayout>(R.id.controlPanel).getChildAt(i)

    @Test
    fun homeShowsControlsAndInstalledPinnedApps() {
        val main = ComponentName("com.example.notes", "com.example.notes.Main")
        val pm = shadowOf(app.packageManager)
        // Installed with a launcher activity, the one pinned package that exists yields exactly
        // one app item.
        pm.installPackage(PackageInfo().apply {
            packageName = main.packageName
            applicationInfo = ApplicationInfo().apply { packageName = main.packageName }
        })
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(3, home.findViewById<LinearLayout>(R.id.controlPanel).childCount)
        val apps = home.findViewById<FlexboxLayout>(R.id.appListPanel)
        assertEquals(1, apps.childCount)
        val item = apps.getChildAt(0) as AppItemView
        assertEquals(main.packageName, item.applicationInfo?.packageName)

        tap(controlItem(home, ControlPanelType.Cloud.ordinal))
        val cloud = shadowOf(home).nextStartedActivityForResult
        assertEquals(CloudActivity::class.java.name, cloud.intent.component?.className)
        assertEquals(CLOUD_REQUEST_CODE, cloud.requestCode)

        tap(item)
        // Tapping the item starts the package's launcher component.
        assertEquals(main, shadowOf(home).nextStartedActivity.component)
    }

    @Test
    fun logoutItemAndTimerOpenLogin() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(controlItem(home, ControlPanelType.Logout.ordinal))
        assertLoggedOut(home)

        // Logout cleared the config, so setUp runs again before the timer case.
        setUp()
        val idle = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fourteen of the fifteen configured minutes leave the user logged in; the fifteenth logs
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertEquals("alice@example.com", UserConfig.loginID)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertLoggedOut(idle)
    }

    @Test
    fun sideBubbleFromHomeHidesMovesAndOpensScreens() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val start = shadowOf(app).nextStartedService
        assertEquals(SideService::class.java.name, start.component?.className)
        // The first start command adds the view; a second one must add no more windows.
        val service = Robolectric.buildService(SideService::class.java, start).create().startCommand(0, 1)
        val wm = shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
        val bubble = wm.views.last()
        val count = wm.views.size
        service.startCommand(0, 2)
        assertEquals(count, wm.views.size)
        assertEquals(View.VISIBLE, bubble.visibility)

        fun hide(on: Boolean) = LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(BroadcastTag).putExtra("Hide", on))
        // A hide request holds only while home is resumed: pausing shows the view, and resuming
        // hides it again until hide(false) shows it.
        hide(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, bubble.visibility)
        home.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, bubble.visibility)
        home.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, bubble.visibility)
        hide(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, bubble.visibility)

        // A tap at this position leaves the window at x 12, y -5, hides the view and opens
        // MainActivity.
        tap(bubble, 112f to 95f)
        val params = bubble.layoutParams as WindowManager.LayoutParams
        assertEquals(12 to -5, params.x to params.y)
        assertEquals(View.GONE, bubble.visibility)
        assertEquals(MainActivity::class.java.name, started().component?.className)

        // After UserConfig.switch(), the same tap opens LoginActivity instead.
        UserConfig.switch()
        tap(bubble)
        assertEquals(LoginActivity::class.java.name, started().component?.className)
        // Destroying the service must remove its view from the window manager.
        service.destroy()
        assertFalse(wm.views.contains(bubble))
    }

    @Test
    fun brightnessAppliedOnResume() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Brightness 70 becomes a window screenBrightness of 0.7.
        assertEquals(0.7f, home.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun switchAccountPanelOkClearsCancelEndsTask() {
        fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val login = login()
        val panel = login.findViewById<View>(R.id.switchAccountPanel)
        assertEquals(View.VISIBLE, panel.visibility)
        // With a login ID saved, the panel shows. OK clears the ID and hides the panel while the
        // activity stays open; Cancel finishes the activity.
        login.findViewById<Button>(R.id.okButton).performClick()
        assertEquals("", UserConfig.loginID)
        assertEquals(View.GONE, panel.visibility)
        assertFalse(login.isFinishing)

        UserConfig.loginID = "bob@example.com"
        val other = login()
        other.findViewById<Button>(R.id.cancelButton).performClick()
        assertTrue(other.isFinishing)
    }
}
