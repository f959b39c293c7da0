/*
 * Gates entry to LoginActivity by registering this device under a product key. onCreate either
 * forwards straight to LoginActivity or shows the login panel. A button click runs checkProductKey
 * on a background HandlerThread: it downloads the key's comma-separated MAC list over FTP, appends
 * this device's MAC if there is room, uploads the list back and writes a local login file. The
 * resulting message id is posted to the main looper, which either shows an error or calls start to
 * open LoginActivity and finish this page. The error and progress views are looked up once in
 * startLogin and shared with the click callbacks.
 */
package com.obnerio.ams.management

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.obnerio.ams.management.utilities.FTPManager
import com.obnerio.ams.management.utilities.LogManager
import com.obnerio.ams.management.utilities.SettingManager
import com.obnerio.ams.management.view.ProgressView

import java.io.File

/**
 * Chooses the login mode for login activity,
 * and passes login behaviour to <see cref="LoginActivity">LoginActivity</see>
 */
class AuthenticationActivity : AppCompatActivity() {

    // debugging
    private var tag = "Authentication"

    /**
     * These views are looked up at the end of startLogin. The click callbacks read them only when
     * they run, so they are set by then. They stay null if startLogin never ran.
     */
    var errorTextView: TextView? = null
    var errorPanel: LinearLayout? = null
    var progressPanel: ProgressView? = null
    private var tempProductKeyFilePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_authentication)

        // Any failure while choosing or opening the next page is only logged, and this activity
        // stays open on its layout.
        try {
            if (checkLogin()) {
                start()
            } else {
                startLogin()
            }
        } catch (ex: Exception) {
            LogManager.log("Failed to start login activity due to $ex.", this)
        }
    }

    /**
     * Opens the next page and closes this one
     */
    fun start() {
        // finish follows startActivity, so this page leaves the back stack once LoginActivity is
        // launched.
        nextPage()
        finish()
    }

    private fun startLogin() {
        findViewById<ConstraintLayout>(R.id.loginPanel)?.visibility = View.VISIBLE

        // login button units
        val loginThread = HandlerThread("nfc_auth")
        loginThread.start()
        val loginHandler = Handler(loginThread.looper)

        // login controls
        val edittext = findViewById<EditText>(R.id.productKeyEditText)
        val button = findViewById<ImageButton>(R.id.loginImageButton)

        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // toggle progress bar
                progressPanel?.visibility = View.VISIBLE
                errorPanel?.visibility = View.GONE
                errorTextView?.text = ""
                loginHandler.post(object : Runnable {
                    override fun run() {
                        val productKey = edittext.editableText.toString()
                        val errorMessageId = checkProductKey(productKey)
                        // Views may only be touched on the main thread, so the result is posted
                        // back to it. A value of -1 means success; any other value is a string
                        // resource id to show.
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                if (errorMessageId != -1) {
                                    errorTextView?.setText(errorMessageId)
                                    errorPanel?.visibility = View.VISIBLE
                                } else {
                                    start()
                                }
                                // The progress panel is hidden in both outcomes, error or success.
                                progressPanel?.visibility = View.GONE
                            }
                        })
                    }
                })
            }
        })

        errorPanel = findViewById<LinearLayout>(R.id.errorPanel)
        errorTextView = findViewById<TextView>(R.id.loginErrorTextView)
        progressPanel = findViewById<ProgressView>(R.id.progressPanel)
    }

    /**
     * Registers this device's MAC address under the product key on the FTP server.
     * Returns -1 on success, otherwise the id of the error message.
     */
    fun checkProductKey(productKey: String): Int {
        // The key becomes the file name: "ABC123" becomes "ABC123.dat", fetched from
        // "NC/ABC123.dat" and cached in the app's data directory.
        val prkFileName = "$productKey.dat"
        // Keys that would reach outside the folder are refused. For example, "x/y" gives
        // "x/y.dat", whose File name is "y.dat", so the check fails.
        if (!isPlainFileName(prkFileName)) {
            return R.string.fail_wrong_productkey
        }
        val prkFilePath = "NC/$prkFileName"
        tempProductKeyFilePath = "${applicationInfo.dataDir}/$prkFileName"

        try {
            val ftpManager = FTPManager()
            if (ftpManager.connect(
                    SettingManager.loginFtpServerIp,
                    SettingManager.loginFtpUsername,
                    SettingManager.loginFtpPassword
                )
            ) {
                val downloaded = ftpManager.downloadFile(tempProductKeyFilePath, prkFilePath)
                ftpManager.closeFTP()
                if (!downloaded) {
                    return R.string.fail_wrong_productkey
                }
            }
        } catch (ex: Exception) {
            Log.e(tag, "Failed to download prk file due to $ex")
            LogManager.log("Failed to download prk file due to $ex", this)
            return R.string.fail_internet
        }

        val tempFile = File(tempProductKeyFilePath)

        // For example, "aa,bb," splits into ["aa","bb",""]; the empty piece is not counted below.
        val macArr = tempFile.readText().split(',')
        // If the device is already listed, the method succeeds without uploading anything.
        if (macArr.contains(SettingManager.macAddress)) {
            return -1
        }

        var count = 0
        for (mac in macArr) {
            if (mac.isNotEmpty()) {
                count++
            }
        }
        // Five non-empty entries is the limit, so a sixth device is refused.
        if (count >= 5) {
            return R.string.fail_full_register
        }

        try {
            // A comma goes only between entries. An empty file "" gives a count of 0 and becomes
            // just the MAC, while "aa,bb" becomes "aa,bb,<mac>".
            if (count > 0) {
                tempFile.appendText(",")
            }
            tempFile.appendText(SettingManager.macAddress)

            val ftpManager = FTPManager()
            if (ftpManager.connect(
                    SettingManager.loginFtpServerIp,
                    SettingManager.loginFtpUsername,
                    SettingManager.loginFtpPassword
                )
            ) {
                // The file is uploaded under tempFile.name, which is "<key>.dat"; a false result
                // is reported as a connection error.
                val uploaded = ftpManager.uploadFile(tempProductKeyFilePath, tempFile.name)
                ftpManager.closeFTP()
                if (!uploaded) {
                    return R.string.fail_internet
                }
            }
        } catch (ex: Exception) {
            Log.e(tag, "Failed to upload prk file due to $ex")
            LogManager.log("Failed to upload prk file due to $ex", this)
            return R.string.fail_internet
        }

        try {
            // login status
            val loginFile = File(SettingManager.loginFilePath)
            loginFile.createNewFile()
            loginFile.writeText(SettingManager.macAddress)
        } catch (ex: Exception) {
            Log.e(tag, "Failed to generate login file due to $ex")
            LogManager.log("Failed to generate login file due to $ex", this)
        }

        try {
            tempFile.delete()
        } catch (ex: Exception) {
            Log.e(tag, "Failed to delete temp prk file due to $ex")
            LogManager.log("Failed to delete temp prk file due to $ex", this)
        }

        return -1
    }

    private fun isPlainFileName(name: String): Boolean {
        // On Android, File does not treat a backslash as a separator, so names containing one are
        // rejected separately.
        return name == File(name).name && !name.contains('\\')
    }

    private fun nextPage() {
        val intent = Intent(this, LoginActivity::class.java)
        // With CLEAR_TOP, if LoginActivity is already in the task, the activities above it are
        // removed and it comes to the front.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun checkLogin(): Boolean {
        return true
    }

}
