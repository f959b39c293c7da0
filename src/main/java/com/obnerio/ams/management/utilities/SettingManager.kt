/*
 * Holds app-wide settings and device details in one shared object. The display size is read once
 * when the object loads. The rest needs a Context and is filled by init, which each path getter
 * runs on first use. init resolves the external storage directories and derives the settings file
 * path from them. It then loads the settings file, or writes a new one, and works out a MAC
 * address. Settings are stored as key=value lines: save writes them and parseSetting reads them
 * back, so both sides must use the same keys.
 */
package com.obnerio.ams.management.utilities

import android.content.Context
import android.content.res.Resources
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.util.Collections

object SettingManager {
    /**
     * Empty until init fills them, so read them through the getters below, which run init first.
     */
    private var externalPackageDirectory = ""
    private var externalCacheDirectory = ""
    private var externalRootDirectory = ""
    /**
     * Set only at the end of init, so if init throws part-way, the next getter call runs init
     * again.
     */
    var isInitialized: Boolean = false

    /**
     * init replaces this with a path under the external files directory; calling save before init
     * writes to this initial path.
     */
    var settingFilePath: String = "/data/data/com.obnerio.nfcmanagement/files/settings.txt"
    var loginFilePath: String = ""

    /**
     * True only when an existing settings file was read without error.
     */
    var isConfigured: Boolean = false

    var resolutionWidth: Int = 0
    var resolutionHeight: Int = 0
    var isPortrait: Boolean = false

    var autoStart: Boolean = false

    var macAddress: String = ""
    var lastLoginID: String = ""

    var loginFtpServerIp: String = "203.0.113.1"
    var loginFtpUsername: String = "ftpuser.example#2"
    var loginFtpPassword: String = "<FTP_PASSWORD>"

    var apiUrl: String = "http://203.0.113.2:11223"
    var googleDriveApiUrl: String = "https://www.googleapis.com"
    var oneDriveApiUrl: String = "https://graph.microsoft.com"

    var isDebugging: Boolean = false

    /**
     * The log file sits directly in the external files directory, e.g. "<files>/log.txt".
     */
    fun getLogFilePath(context: Context): String {
        if (!isInitialized) {
            init(context)
        }

        return "$externalPackageDirectory/log.txt"
    }

    internal fun getExternalCachePath(context: Context): String {
        if (!isInitialized) {
            init(context)
        }

        return externalCacheDirectory
    }

    internal fun getExternalPackagePath(context: Context): String {
        if (!isInitialized) {
            init(context)
        }

        return externalPackageDirectory
    }

    /**
     * Runs once, on first access to the object, and uses system display metrics, so it needs no
     * Context; a square screen counts as not portrait.
     */
    init {
        val displayMetrics = Resources.getSystem().displayMetrics
        resolutionWidth = displayMetrics.widthPixels
        resolutionHeight = displayMetrics.heightPixels
        isPortrait = resolutionHeight > resolutionWidth
    }

    fun init(context: Context) {
        if (isInitialized) return

        // Only the first entry of each array is used; with no cache directory, the files directory
        // stands in for it.
        val files = ContextCompat.getExternalFilesDirs(context, null)
        externalPackageDirectory = files.first().absolutePath

        val externalCachedDirectories = ContextCompat.getExternalCacheDirs(context)
        externalCacheDirectory = externalCachedDirectories.firstOrNull()?.absolutePath ?: externalPackageDirectory

        // Strips the package suffix to get the storage root, e.g.
        // ".../0/Android/data/com.obnerio.ams.management/files" becomes ".../0". Paths without the
        // suffix stay unchanged.
        externalRootDirectory = externalPackageDirectory.replace("/Android/data/com.obnerio.ams.management/files", "")

        // SETTING_FILE_NAME starts with a slash, so this gives e.g. "<files>/settings.txt".
        settingFilePath = externalPackageDirectory + SETTING_FILE_NAME

        loginFilePath = context.applicationInfo.dataDir + LOGIN_FILE_NAME

        // Must come after the path assignment above, since reading and writing both use
        // settingFilePath.
        checkSettingFile()

        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo: WifiInfo? = wifiManager.connectionInfo
        if (wifiInfo != null) {
            val macAddrInWifi: String? = wifiInfo.macAddress

            // An empty value and this fixed address both count as unusable, so the address is
            // taken from the network interfaces instead.
            if (macAddrInWifi.isNullOrEmpty() || macAddrInWifi == "02:00:00:00:00:00") {
                macAddress = getNewMacAddr()
            } else {
                macAddress = macAddrInWifi
            }
        } else {
            macAddress = getNewMacAddr()
        }

        isInitialized = true
    }

    /**
     * Picks eth0 over wlan0, matching names without regard to case, and returns the fixed address
     * when neither exists or the lookup throws.
     */
    private fun getNewMacAddr(): String {
        try {
            val allInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())

            // Prefer eth0, fall back to wlan0
            val networkInterface = allInterfaces.firstOrNull { ni ->
                val name = ni.name
                name.equals("eth0", ignoreCase = true)
            } ?: allInterfaces.firstOrNull { ni ->
                ni.name.equals("wlan0", ignoreCase = true)
            } ?: return "02:00:00:00:00:00"

            // An interface without a hardware address gives an empty string, not the fixed
            // address.
            val mac = networkInterface.hardwareAddress ?: return ""
            val sb = StringBuilder()
            for (byte in mac) {
                // Each byte becomes two uppercase hex digits and a colon, e.g. bytes 0x0A and 0xFF
                // give "0A:FF:", and the trailing colon is removed below.
                sb.append(String.format("%02X:", byte))
            }
            if (sb.isNotEmpty()) {
                sb.deleteCharAt(sb.length - 1)
            }
            return sb.toString()

        } catch (e: Exception) {
            return "02:00:00:00:00:00"
        }
    }

    private fun checkSettingFile() {
        // A missing or unreadable file is replaced by one written from the current field values,
        // which are the defaults on first run.
        if (!readSettingFile()) {
            generateSettingsFile()
        } else {
            isConfigured = true
        }
    }

    private fun readSettingFile(): Boolean {
        try {
            val settingFile = File(settingFilePath)

            if (!settingFile.exists()) {
                return false
            } else {
                val stream = FileInputStream(settingFilePath)
                val reader = InputStreamReader(stream, Charsets.UTF_8)
                // Closing the reader closes the stream, even when reading throws.
                reader.use { it.readLines() }.forEach { text ->
                    parseSetting(text)
                }

                return true
            }
        } catch (e: Exception) {
            Log.e("Setting", "Failed to read setting file due to" + e)
            return false
        }
    }

    internal fun save() {
        generateSettingsFile()
    }

    /**
     * Rewrites the whole file, since append is false, with two lines such as "auto_start=0" and
     * "last_login_id=abc"; failures are logged and not rethrown.
     */
    private fun generateSettingsFile() {
        try {
            val saveFile = File(settingFilePath)

            if (!saveFile.exists()) {
                saveFile.createNewFile()
            }

            val buffer = StringBuilder()
            buffer.append("$AUTO_START_HEADER=${if (autoStart) 1 else 0}")
            buffer.appendLine()
            buffer.append("$LAST_LOGIN_ID_HEADER=$lastLoginID")
            buffer.appendLine()

            val stream = FileOutputStream(settingFilePath, false)
            stream.use { it.write(buffer.toString().toByteArray(Charsets.UTF_8)) }
        } catch (e: Exception) {
            Log.e("Setting", "Failed to save setting file due to ${e}")
        }
    }

    /**
     * Lines that match neither key are ignored; for auto_start, only the exact value "1" means
     * true, so "auto_start=yes" turns it off.
     */
    private fun parseSetting(string: String) {
        when {
            string.contains(AUTO_START_HEADER) -> {
                val resString = string.replace("$AUTO_START_HEADER=", "")
                autoStart = resString == "1"
            }

            string.contains(LAST_LOGIN_ID_HEADER) -> {
                val resString = string.replace("$LAST_LOGIN_ID_HEADER=", "")
                lastLoginID = resString
            }
        }
    }

    /**
     * Subtracts half a pixel, then divides by the density, e.g. 100 px at density 2.0 gives 49.75.
     */
    fun getDpValue(expectedPixel: Int): Float {
        return (expectedPixel - 0.5f) / Resources.getSystem().displayMetrics.density
    }
}
