/*
 * Drives the app's start path in Robolectric. The launcher activity hands over to LoginActivity,
 * which fills its fields from the settings file. The auto-start switch writes that file and
 * decides whether BootReceiver opens the login screen after boot. Debugging mode sends login
 * straight to MainActivity. resetApp runs before each test and between steps, clearing
 * SettingManager and UserConfig state so values must come back from the file.
 */
package com.obnerio.ams.management

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import com.obnerio.ams.management.utilities.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = resetApp()

    @Test
    fun launcherOpensLoginWithSavedSettings() {
        val context = RuntimeEnvironment.getApplication()
        SettingManager.init(context)
        // Writing the file and then resetting clears the in-memory values, so the activities below
        // can get alice's ID and auto start only from the file.
        File(SettingManager.settingFilePath).writeText("auto_start=1\nlast_login_id=alice@example.com\n")
        resetApp()

        val auth = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        val next = shadowOf(auth).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(auth.isFinishing)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals("alice@example.com", login.findViewById<EditText>(R.id.loginIDEditText).text.toString())
        assertTrue(login.findViewById<Switch>(R.id.autoStartSwitch).isChecked)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.noNfcPanel).visibility)
    }

    @Test
    fun autoStartSwitchDecidesBootStart() {
        val context = RuntimeEnvironment.getApplication()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Switch>(R.id.autoStartSwitch).isChecked = true
        // Toggling the switch on its own must save auto_start=1 to the file, with no explicit save
        // call.
        assertTrue(File(SettingManager.settingFilePath).readText().contains("auto_start=1"))

        // The reset leaves autoStart false in memory, so BootReceiver can only start login if it
        // reads the flag back from the file.
        resetApp()
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(LoginActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)

        login.findViewById<Switch>(R.id.autoStartSwitch).isChecked = false
        resetApp()
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun debuggingGoesStraightToHome() {
        SettingManager.isDebugging = true
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }
}
