/*
 * Drives LoginActivity under Robolectric against the CloudStandIn server from startStandIn,
 * logging in by typed email and password, by NFC tag intents and by the NFC text field. Success
 * shows as a started MainActivity plus the UserConfig and SettingManager values it leaves. Failure
 * shows as text in the error panel or as a toast.
 */
package com.obnerio.ams.management

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.obnerio.ams.management.utilities.SettingManager
import com.obnerio.ams.management.utilities.UserConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CloudStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var standIn: CloudStandIn

    @Before
    fun setUp() {
        resetApp()
        standIn = startStandIn()
    }

    @After
    fun tearDown() = standIn.stop()

    /**
     * A null id gives a discovery intent with no tag extra, for the tagless case.
     */
    private fun tagIntent(id: ByteArray?) = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).apply {
        if (id != null) putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, intArrayOf(), arrayOf(), 0))
    }

    /**
     * Returns right after the click, while the login finishes later, so callers wait with
     * awaitHome or awaitError.
     */
    private fun login(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.loginIDEditText).setText(email)
        activity.findViewById<EditText>(R.id.passwordEditText).setText(password)
        activity.findViewById<View>(R.id.loginImageButton).performClick()
        return activity
    }

    private fun awaitHome(activity: Activity) {
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // Takes the started intent off the shadow, so the next wait sees only newer starts.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    private fun awaitError(activity: Activity): String {
        idleUntil { activity.findViewById<View>(R.id.errorPanel).visibility == View.VISIBLE }
        return activity.findViewById<TextView>(R.id.loginErrorTextView).text.toString()
    }

    @Test
    fun emailAndPasswordLoginFillsConfigAndOpensHome() {
        awaitHome(login("alice@example.com", "alice-pass-1"))
        // The profile values come from the server's login reply for this account, and lastLoginID
        // keeps the email for the next login.
        assertEquals("alice@example.com", UserConfig.loginID)
        assertEquals("Alice Example", UserConfig.name)
        assertEquals("5b1f0c2e-0001-4a6b-9c1d-a11ce0000001", UserConfig.userUUid)
        assertEquals(70, UserConfig.brightness)
        assertEquals(15, UserConfig.autoLogoutTime)
        assertEquals("com.android.settings,com.android.calculator2", UserConfig.pinnedApps)
        assertEquals("alice@example.com", SettingManager.lastLoginID)
    }

    @Test
    fun loginFailuresShowTheirErrors() {
        // A refused login shows the server's message as it is.
        assertEquals("Unknown email or wrong password", awaitError(login("alice@example.com", "wrong")))

        // With the API unreachable at port 1, no reply comes back and the local fail_login text is
        // shown instead.
        SettingManager.apiUrl = "http://127.0.0.1:1"
        val unreachable = login("alice@example.com", "alice-pass-1")
        assertEquals(unreachable.getString(R.string.fail_login), awaitError(unreachable))
    }

    @Test
    fun nfcTagLogsInAtStartAndThroughNewIntent() {
        // A tag in the launch intent logs in at creation. After resetApp, a tag sent through
        // newIntent logs in the running activity, with each ID mapping to its own account.
        awaitHome(Robolectric.buildActivity(LoginActivity::class.java, tagIntent(byteArrayOf(4, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()))).setup().get())
        assertEquals("alice@example.com", UserConfig.loginID)

        resetApp()
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.newIntent(tagIntent(byteArrayOf(4, 0xD5.toByte(), 0xE6.toByte(), 0xF7.toByte())))
        awaitHome(controller.get())
        assertEquals("bob@example.com", UserConfig.loginID)
    }

    @Test
    fun unknownTagAndTaglessIntentAreRefused() {
        val unknown = Robolectric.buildActivity(LoginActivity::class.java, tagIntent(byteArrayOf(1, 2, 3))).setup().get()
        // An unregistered ID shows the server's refusal, while an intent without a tag only toasts
        // unsupported_nfc.
        assertEquals("Unregistered NFC tag", awaitError(unknown))

        Robolectric.buildActivity(LoginActivity::class.java, tagIntent(null)).setup()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unsupported_nfc), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nfcReaderFieldLogsInAfterATimerTick() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Switching the NFC reader on shows the field. Its text is submitted on a timer, and five
        // seconds of looper time is enough for that timer to fire.
        activity.findViewById<Switch>(R.id.nfcSwitch).isChecked = true
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nfcPanel).visibility)
        activity.findViewById<EditText>(R.id.nfcEditText).setText("04A1B2C3")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        awaitHome(activity)
        assertEquals("alice@example.com", UserConfig.loginID)
    }
}
