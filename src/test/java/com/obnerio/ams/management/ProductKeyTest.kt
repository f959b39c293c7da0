package com.obnerio.ams.management

import com.obnerio.ams.management.utilities.SettingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.LicenceFtpStandIn

@RunWith(RobolectricTestRunner::class)
class ProductKeyTest {
    /**
     * Saved when the test class is built, so tearDown can put back the server address the test
     * overrides.
     */
    private val ip = SettingManager.loginFtpServerIp
    private var standIn: LicenceFtpStandIn? = null

    @After
    fun tearDown() {
        standIn?.stop()
        SettingManager.loginFtpServerIp = ip
    }

    @Test
    fun productKeyIsCheckedOnLicenceServer() {
        resetApp()
        SettingManager.loginFtpServerIp = "127.0.0.1"
        val auth = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        // Each key carries a path separator, and the assertion message names the key that failed.
        for (key in listOf("../x", "a/b")) assertEquals(key, R.string.fail_wrong_productkey, auth.checkProductKey(key))
        assertEquals(R.string.fail_internet, auth.checkProductKey("KEY-1234"))

        standIn = LicenceFtpStandIn(SettingManager.loginFtpUsername, SettingManager.loginFtpPassword).start()
        assertEquals(R.string.fail_wrong_productkey, auth.checkProductKey("KEY-1234"))
    }
}
