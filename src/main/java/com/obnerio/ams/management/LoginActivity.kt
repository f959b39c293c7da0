/*
 * Runs the login screen, where a user signs in either with an ID and password or with an NFC tag
 * ID, taken from a dispatched tag intent or typed into nfcEditText. Each path posts a Volley
 * request and, once a token comes back, chains getAccount then getConfig, which fill UserConfig.
 * The chain ends in loginResponse, which on the main thread either opens MainActivity or shows an
 * error. The NFC timer and the text watcher share startingNFCTimer and lastNFCEditable. onCreate
 * must call SettingManager.init before initControl, which reads saved settings.
 */
package com.obnerio.ams.management

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.Request
import com.obnerio.ams.management.utilities.CloudManager
import com.obnerio.ams.management.utilities.LogManager
import com.obnerio.ams.management.utilities.SettingManager
import com.obnerio.ams.management.utilities.SqliteManager
import com.obnerio.ams.management.utilities.UserConfig
import com.obnerio.ams.management.view.ProgressView

import org.json.JSONObject

class LoginActivity: AppCompatActivity() {
    private var tag = "Login"
    private var switchAccountPanel: FrameLayout? = null
    private var okButton: Button? = null
    private var cancelButton: Button? = null

    private val sqliteManager = SqliteManager(this)
    private var autoStartSwitch: Switch? = null
    private var nfcSwitch: Switch? = null
    private var nfcPanel: LinearLayout? = null
    private var loginIdPanel: LinearLayout? = null
    private var passwordPanel: LinearLayout? = null
    private var errorPanel: LinearLayout? = null
    private var errorTextView: TextView? = null
    /**
     * True from the first non-empty NFC text until a stable reading triggers login; while set, the
     * text watcher neither restarts the timer nor resets the snapshot.
     */
    private var startingNFCTimer: Boolean = false
    /**
     * Copy of the NFC field text taken when the timer starts or at the last tick that saw a
     * change, compared with the live text on the next tick.
     */
    private var lastNFCEditable: Editable? = null

    private var progressPanel: ProgressView? = null
    private var nfcEditText: EditText? = null
    private var nfcAdapter: NfcAdapter? = null
    private var loginHandler: Handler? = null

    override fun onResume() {
        super.onResume()
        // Foreground dispatch may only be enabled while the activity is resumed, so it is switched
        // on here and off again in onPause.
        enableNfcForegroundDispatch()
    }

    override fun onPause() {
        super.onPause()
        disableNfcForegroundDispatch()
    }

    override fun onDestroy() {
        // The thread that initControl starts ends with the screen
        loginHandler?.looper?.quitSafely()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        // Must come before initControl, which reads autoStart and lastLoginID from SettingManager.
        SettingManager.init(this)

        initControl()

        // False only when nobody is logged in and the launch intent is not a tag discovery; then
        // debugging mode fills UserConfig with placeholder credentials and goes straight to the
        // main screen without any request.
        val supported = resolveNFCIntent(intent)
        if (!supported) {
            if (SettingManager.isDebugging) {
                UserConfig.loginID = "Debugging"
                UserConfig.sessionToken = "Debugging"
                start()
            }
        }

    }

    /**
     * Opens the main screen and closes this activity together with those below it that share its
     * task affinity.
     */
    private fun start() {
        nextPage()

        finishAffinity()
    }

    private fun initControl() {
        // Logs in once the NFC text field has stopped changing between two ticks
        val nfcTimer = object : CountDownTimer(Long.MAX_VALUE, 2000) {
            override fun onTick(millisUntilFinished: Long) {
                // The first tick fires right after start; skip it
                if (millisUntilFinished >= (Long.MAX_VALUE - 2000)) {
                    Log.d(tag, "First on return.")
                    return
                }

                // Example: input arrives as "04A1" and the snapshot is "0" when the timer starts;
                // the tick at about 2 s sees "04A1" differ, so it saves it; the tick at about 4 s
                // sees no change and logs in with "04A1".
                if (lastNFCEditable.toString().equals(nfcEditText?.editableText.toString())) {
                    this.cancel()

                    val loginName = nfcEditText?.editableText.toString()
                    login(loginName)
                    Toast.makeText(
                        this@LoginActivity,
                        "Login with NFC Tag: $loginName",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    // The flag is cleared before setText("") so the watcher, seeing an empty field
                    // with the flag off, resets the snapshot to empty and does not restart the
                    // timer.
                    startingNFCTimer = false
                    nfcEditText?.setText("")
                } else lastNFCEditable = SpannableStringBuilder(nfcEditText?.editableText ?: "")
            }

            // An end time of Long.MAX_VALUE milliseconds means the countdown does not run out in
            // practice; cancel in onTick is what stops it.
            override fun onFinish() {
            }
        }

        nfcEditText = findViewById(R.id.nfcEditText)
        // Keeps the on-screen keyboard hidden while the field still accepts key input.
        nfcEditText?.setShowSoftInputOnFocus(false)

        nfcEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A copy of the text when the timer starts; each tick then keeps the text it saw
                if (!startingNFCTimer) lastNFCEditable = SpannableStringBuilder(s ?: "")
                // Only a change to non-empty text starts the timer, and only once per reading,
                // since the flag stays set until onTick logs in.
                if (!startingNFCTimer && !s.isNullOrEmpty()) {
                    startingNFCTimer = true
                    nfcTimer.start()

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        nfcPanel = findViewById(R.id.nfcPanel)
        loginIdPanel = findViewById(R.id.loginIdPanel)
        passwordPanel = findViewById(R.id.passwordPanel)
        nfcSwitch = findViewById(R.id.nfcSwitch)
        // Checked shows only the NFC panel and focuses its field so incoming key input lands
        // there; unchecked brings back the ID and password panels.
        nfcSwitch?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                loginIdPanel?.visibility = View.GONE
                passwordPanel?.visibility = View.GONE
                nfcPanel?.visibility = View.VISIBLE
                nfcEditText?.requestFocus()
            } else {
                nfcPanel?.visibility = View.GONE
                loginIdPanel?.visibility = View.VISIBLE
                passwordPanel?.visibility = View.VISIBLE
            }
        }

        autoStartSwitch = findViewById(R.id.autoStartSwitch)
        // Set before the listener is attached, so restoring the saved value does not trigger a
        // save.
        autoStartSwitch?.isChecked = SettingManager.autoStart
        autoStartSwitch?.setOnCheckedChangeListener(AutoStartListener)

        switchAccountPanel = findViewById(R.id.switchAccountPanel)
        okButton = findViewById(R.id.okButton)
        okButton?.setOnClickListener {
            // Closes the screens started with these request codes (nextPage uses
            // MAIN_REQUEST_CODE), then re-runs resolveNFCIntent on the launch intent: the switch
            // panel reappears if UserConfig.loginID is still set, otherwise a tag in that intent
            // is used to log in.
            UserConfig.switch()
            finishActivity(MAIN_REQUEST_CODE)
            finishActivity(CLOUD_REQUEST_CODE)

            switchAccountPanel?.visibility = View.GONE

            this@LoginActivity.resolveNFCIntent(this@LoginActivity.intent)
        }

        cancelButton = findViewById(R.id.cancelButton)
        cancelButton?.setOnClickListener { finishAndRemoveTask() }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Without an adapter a notice is shown; the NFC text field and the ID and password login
        // do not depend on it.
        if (nfcAdapter == null) {
            findViewById<LinearLayout>(R.id.noNfcPanel)?.visibility = View.VISIBLE
        }

        findViewById<ConstraintLayout>(R.id.loginPanel)?.visibility = View.VISIBLE

        val nfcThread = HandlerThread("nfc_login")
        nfcThread.start()
        loginHandler = Handler(nfcThread.looper)

        val loginIdEditText = findViewById<EditText>(R.id.loginIDEditText)
        val passwordEditText = findViewById<EditText>(R.id.passwordEditText)
        // Only the last login ID is restored; the password field always starts empty.
        loginIdEditText.setText(SettingManager.lastLoginID)
        passwordEditText.setText("")
        findViewById<ImageButton>(R.id.loginImageButton)?.setOnClickListener {
            login(loginIdEditText.editableText.toString(), passwordEditText.editableText.toString())

            // Saved when the button is tapped, before the request completes, so the ID is
            // remembered even after a failed attempt.
            SettingManager.lastLoginID = loginIdEditText.editableText.toString()
            SettingManager.save()
        }

        errorPanel = findViewById(R.id.errorPanel)
        errorTextView = findViewById(R.id.loginErrorTextView)
        progressPanel = findViewById(R.id.progressPanel)
    }

    /**
     * On success with a token, hands off to getAccount, which calls getConfig, which ends in
     * loginResponse(null); a missing token, a server error or a network error ends in
     * loginResponse with a message instead.
     */
    private fun login(loginID: String, password: String) {
        progressPanel?.visibility = View.VISIBLE
        errorPanel?.visibility = View.GONE
        errorTextView?.text = ""

        try {
            val queue = CloudManager.getRequestQueue(this)
            val url = CloudManager.getLoginUrl()
            val request = LoginRequest(this, loginID, password, url,
                Request.Method.POST, url, null,
                { response ->
                    if (response.getBoolean("success")) {
                        // A success response without a token counts as a failure and shows the
                        // response's error text.
                        val token = if (response.has("token")) response.getString("token") else ""

                        if (token.isNullOrEmpty()) {
                            loginResponse(response.getString("error"))
                        } else {
                            Log.d(tag, "Logged in successfully, Getting config...")
                            getAccount(loginID, token)
                        }
                    } else {
                        loginResponse(response.getString("error"))
                    }

                    // The session token is left out of the log
                    val loggedResponse = JSONObject(response.toString()).apply { remove("token") }
                    Log.d(tag, java.lang.String.format("Response: %s", loggedResponse.toString()))
                },
                {
                        error ->
                    loginResponse(getString(R.string.fail_login))
                    Log.d(tag, java.lang.String.format("error: %s", error.toString()))
                })

            request.retryPolicy = CloudManager.retryPolicy
            queue.add(request)
        } catch (e:Exception) {
            // This catch covers building and queuing the request; the callbacks run later, outside
            // this try.
            Log.e(tag, "Failed to login due to $e")
            LogManager.log("Failed to login due to $e", this)

            loginResponse(getString(R.string.fail_login))
        }
    }

    /**
     * Works like the password login, except the success response must also carry "email", which
     * becomes the login ID for getAccount and getConfig. The resource ID returned is the same on
     * every path.
     */
    private fun login(nfcTagID: String) : Int {
        progressPanel?.visibility = View.VISIBLE
        errorPanel?.visibility = View.GONE
        errorTextView?.text = ""

        try {
            val queue = CloudManager.getRequestQueue(this)
            val url = CloudManager.getLoginWithNFCUrl()
            val request = NfcLoginRequest(this, nfcTagID, url,
                Request.Method.POST, url, null,
                { response ->
                    if (response.getBoolean("success")) {
                        val token = if (response.has("token")) response.getString("token") else ""
                        val loginID = if(response.has("email")) response.getString("email") else "";

                        if (token.isNullOrEmpty()) {
                            loginResponse(response.getString("error"))
                        } else {
                            if (loginID.isNullOrEmpty()) {
                                loginResponse(response.getString("error"))
                            } else {
                                Log.d(tag, "Logged in successfully, Getting config...")
                                getAccount(loginID, token)
                            }
                        }
                    } else {
                        loginResponse(response.getString("error"))
                    }

                    // The session token is left out of the log
                    val loggedResponse = JSONObject(response.toString()).apply { remove("token") }
                    Log.d(tag, java.lang.String.format("Response: %s", loggedResponse.toString()))
                },
                {
                        // Any network or HTTP failure is reported to the user as an unregistered
                        // tag.
                        error ->
                    loginResponse(getString(R.string.unregistered_nfc))
                    Log.d(tag, java.lang.String.format("error: %s", error.toString()))
                })

            request.retryPolicy = CloudManager.retryPolicy
            queue.add(request)
        } catch (e:Exception) {
            Log.e(tag, "Failed to login due to $e")
            LogManager.log("Failed to login due to $e", this)
        }

        return R.string.unregistered_nfc
    }

    /**
     * Last step of the chain: only here are loginID and sessionToken stored. So UserConfig.loginID
     * becomes non-empty, and resolveNFCIntent sees a logged-in user, only after account and config
     * both succeed.
     */
    private fun getConfig(loginID: String, token: String) {
        try {
            val queue = CloudManager.getRequestQueue(this)
            val url = CloudManager.getConfigUrl()
            val request = GetConfigRequest(this, token, loginID, url,
                Request.Method.POST, url, null,
                { response ->

                    UserConfig.loginID = loginID
                    UserConfig.sessionToken = token
                    // Missing keys fall back to defaults: id 0, userUUid empty, volume 60,
                    // brightness 80, autoLogoutTime 60, and empty URLs and pinnedApps.
                    UserConfig.id = if (response.has("id")) response.getInt("id") else 0
                    UserConfig.userUUid = if (response.has("userId")) response.getString("userId") else ""

                    UserConfig.volume = if(response.has("volume")) response.getInt("volume") else 60
                    UserConfig.brightness =  if(response.has("brithness")) response.getInt("brithness") else 80

                    UserConfig.autoLogoutTime = if(response.has("autoLogOutMin")) response.getInt("autoLogOutMin") else 60
                    UserConfig.wallpaperUrl = if(response.has("wallPaperUrl")) response.getString("wallPaperUrl") else ""
                    UserConfig.avatarUrl = if(response.has("avatarUrl")) response.getString("avatarUrl") else ""

                    UserConfig.pinnedApps = if(response.has("pinnedApps")) response.getString("pinnedApps") else ""

                    // Null signals success, so loginResponse opens the main screen.
                    loginResponse(null)

                    Log.d(tag, "Get config successfully!! Start to login")
                    Log.d(tag, java.lang.String.format("Response: %s", response.toString()))
                },
                {
                        error -> loginResponse(getString(R.string.fail_login))
                    Log.d(tag, "Error get config " + error.message + "}")
                })

            request.retryPolicy = CloudManager.retryPolicy
            queue.add(request)
        } catch (e: Exception) {
            Log.e(tag, "Failed to get config due to $e")
            LogManager.log("Failed to get config due to $e", this)

            loginResponse(getString(R.string.fail_login))
        }
    }

    /**
     * Stores the display name, then continues to getConfig with the same ID and token; any failure
     * stops the chain with the generic login error.
     */
    private fun getAccount(loginID: String, token: String) {
        try {
            val queue = CloudManager.getRequestQueue(this)
            val url = CloudManager.getAccountUrl()
            val request = GetAccountRequest(this, token, loginID, url,
                Request.Method.POST, url, null,
                { response ->

                    UserConfig.name =  if(response.has("name")) response.getString("name") else ""

                    getConfig(loginID, token)

                    Log.d(tag, "Get account successfully!! Start to get config")
                    Log.d(tag, java.lang.String.format("Response: %s", response.toString()))
                },
                {
                        error ->
                    loginResponse(getString(R.string.fail_login))
                    Log.d(tag, "Error get account " + error.message + "}")
                })

            request.retryPolicy = CloudManager.retryPolicy
            queue.add(request)
        } catch (e: Exception) {
            Log.e(tag, "Failed to get account due to $e")
            LogManager.log("Failed to get account due to $e", this)

            loginResponse(getString(R.string.fail_login))
        }
    }

    /**
     * Posts to the main looper so the UI work runs on the main thread whichever thread calls it.
     * Null or empty text means success and calls start; any other text is shown in the error panel
     * and the progress view is hidden.
     */
    private fun loginResponse(errorMessage: String?) {
        Handler(Looper.getMainLooper()).post(
            object : Runnable {
                override fun run() {
                    if (errorMessage.isNullOrEmpty()) {
                        start()
                    } else {
                        errorTextView?.text = errorMessage
                        errorPanel?.visibility = View.VISIBLE
                        progressPanel?.visibility = View.GONE
                    }
                }
            }
        )
    }

    private fun nextPage() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP reuses a MainActivity already in the task, closing whatever sits above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Started for result under MAIN_REQUEST_CODE so the switch-account button can close it
        // through finishActivity.
        startActivityForResult(intent, MAIN_REQUEST_CODE)

        finishAffinity()
    }

    private fun enableNfcForegroundDispatch() {
        // Enabling or disabling dispatch throws IllegalStateException outside the resumed state;
        // that is logged rather than allowed to crash the screen.
        try {
            // SINGLE_TOP sends tag intents to this running instance through onNewIntent instead of
            // creating a new one.
            val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val nfcPendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

            // Null filters and tech lists send every discovered tag to this activity while it is
            // in front.
            nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, null, null)
        } catch (ex: IllegalStateException) {
            Log.e(tag, "Error enabling NFC foreground dispatch", ex)
        }
    }

    private fun disableNfcForegroundDispatch() {
        try {
            nfcAdapter?.disableForegroundDispatch(this)
        } catch (ex: IllegalStateException) {
            Log.e(tag, "Error disabling NFC foreground dispatch", ex)
        }
    }

    /**
     * Returns true when the intent is handled here, either by an existing login or by any tag
     * discovery action, even one whose tag cannot be read; false lets onCreate use its debugging
     * fallback.
     */
    private fun resolveNFCIntent(intent: Intent?): Boolean {
        // A user is already logged in: offer to switch accounts instead
        if (!UserConfig.loginID.isNullOrEmpty()) {
            switchAccountPanel?.visibility = View.VISIBLE
            return true
        }

        if (NfcAdapter.ACTION_TAG_DISCOVERED == intent?.action || NfcAdapter.ACTION_TECH_DISCOVERED == intent?.action) {
            val nfcTag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (nfcTag == null) {
                Log.e(tag, "Discover a Null NFC Tag.")
                Toast.makeText(this, R.string.unsupported_nfc, Toast.LENGTH_SHORT).show()
            } else {
                val nfcId = ByteArrayToHexString(nfcTag.id)

                // A tag with no ID bytes yields an empty string and is rejected as unsupported.
                if (nfcId.isNullOrEmpty()) {
                    Toast.makeText(this, R.string.unsupported_nfc, Toast.LENGTH_SHORT).show()
                } else {
                    Log.d(tag, "Discover NFC Tag : $nfcId")

                    login(nfcId)
                }
            }

            return true
        }

        return false
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. Example: byte 0xA1 reads
     * as -95, masking with 0xff gives 161, 161 shr 4 is 10 giving "A", and 161 and 0x0f is 1
     * giving "1". An empty array gives an empty string, never null.
     */
    private fun ByteArrayToHexString(inarray: ByteArray): String? {
        var i: Int
        var j: Int
        var `in`: Int
        val hex = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F")
        var out = ""

        j = 0
        while (j < inarray.size) {
            `in` = inarray[j].toInt() and 0xff
            i = `in` shr 4 and 0x0f
            out += hex[i]
            i = `in` and 0x0f
            out += hex[i]
            ++j
        }
        return out
    }

    /**
     * With SINGLE_TOP dispatch, tags scanned while this screen is open arrive here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        resolveNFCIntent(intent)
    }
}
