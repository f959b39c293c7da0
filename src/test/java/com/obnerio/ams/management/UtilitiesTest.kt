/*
 * Tests the utility singletons one by one under Robolectric. They cover SettingManager's settings
 * file and its round trip through a reset, LogManager's log writes from another thread,
 * PermissionManager's runtime permission and overlay requests, and SqliteManager's stored last
 * login ID. Each test starts from resetApp, so SettingManager must be initialised again and takes
 * its values from the file, not from memory.
 */
package com.obnerio.ams.management

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.INTERNET
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.net.Uri
import android.provider.Settings
import com.obnerio.ams.management.utilities.LogManager
import com.obnerio.ams.management.utilities.PermissionManager
import com.obnerio.ams.management.utilities.REQUEST_OVERLAY
import com.obnerio.ams.management.utilities.REQUEST_PERMISSION
import com.obnerio.ams.management.utilities.SettingManager
import com.obnerio.ams.management.utilities.SqliteManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    @Test
    fun settingsFileIsWrittenAndReadBack() {
        SettingManager.init(context)
        val file = File(SettingManager.settingFilePath)
        // A fresh init writes the defaults, with auto start off and an empty login ID. The log
        // file sits beside the settings file.
        assertEquals("auto_start=0\nlast_login_id=\n", file.readText())
        assertTrue(SettingManager.macAddress.isNotEmpty())
        assertEquals(File(file.parentFile, "log.txt").path, SettingManager.getLogFilePath(context))

        SettingManager.autoStart = true
        SettingManager.lastLoginID = "bob@example.com"
        SettingManager.save()
        // The reset drops the in-memory values, so the checks below pass only if save wrote them
        // and init read them back.
        resetApp()
        SettingManager.init(context)
        assertTrue(SettingManager.autoStart)
        assertEquals("bob@example.com", SettingManager.lastLoginID)
    }

    @Test
    fun logWritesLineToLogFile() {
        val text = "log line ${System.nanoTime()}"
        LogManager.log(text, context)
        val log = File(SettingManager.getLogFilePath(context))
        // The line is written off the main thread, so this idles the main looper until it appears.
        // The nanosecond suffix keeps lines from earlier runs from matching.
        idleUntil { log.exists() && log.readText().contains(text) }
        // Each line is expected as a bracketed prefix, then a space and the text.
        assertTrue(log.readText().lines().any { it.startsWith("[") && it.endsWith("] $text") })
    }

    @Test
    fun permissionsAreRequestedUntilGranted() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val all = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, INTERNET, ACCESS_NETWORK_STATE)
        // Grants only the first three, leaving ACCESS_NETWORK_STATE out, so the check must fail
        // and raise a request.
        shadowOf(context).grantPermissions(*all.copyOf(3))
        assertFalse(PermissionManager.checkPermissions(activity))
        val request = shadowOf(activity).lastRequestedPermission
        // The request asks for all four permissions, not only the missing one.
        assertEquals(all.toSet(), request.requestedPermissions.toSet())
        assertEquals(REQUEST_PERMISSION, request.requestCode)

        shadowOf(context).grantPermissions(*all)
        assertTrue(PermissionManager.checkPermissions(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }

    @Test
    fun overlayIsRequestedWhenNotAllowed() {
        // Cleared first because it is process-wide state that resetApp does not touch.
        PermissionManager.isRequestOverlay = false
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(PermissionManager.checkOverlay(activity))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.action)
        assertEquals(Uri.parse("package:${context.packageName}"), started.intent.data)
        assertEquals(REQUEST_OVERLAY, started.requestCode)

        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(PermissionManager.checkOverlay(activity))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun databaseKeepsLastLoginId() {
        // The first instance reads an empty ID, stores one and closes. A second instance must read
        // it back, so the value has to live in the database and not in the object.
        SqliteManager(context).apply { assertEquals("", getLastLoginID()) }.apply { updateLastLoginID("alice@example.com") }.close()
        SqliteManager(context).apply { assertEquals("alice@example.com", getLastLoginID()) }.close()
    }
}
