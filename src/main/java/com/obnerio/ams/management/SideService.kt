/*
 * Keeps a draggable floating view over other apps for as long as the service runs. The first start
 * command fetches the window manager and inflater, inflates the view with a touch listener, adds
 * it as an overlay window, then registers a local receiver. Drags shift the window by the change
 * in raw screen coordinates, which are kept in lastFloatX/Y and layoutParams. A release hides the
 * view and opens MainActivity when a login ID and session token are both present, otherwise
 * LoginActivity. Local broadcasts with action BroadcastTag hide or show the view again, and
 * onDestroy removes the receiver and the overlay.
 */
package com.obnerio.ams.management

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obnerio.ams.management.utilities.LogManager
import com.obnerio.ams.management.utilities.UserConfig

class SideService : Service() {
    // Attribute for services
    private var mWindowManager: WindowManager? = null
    /**
     * A null view means nothing has been built yet, and onStartCommand tests exactly that to run
     * setup once.
     */
    private var sideView: View? = null
    /**
     * The one params object whose x and y hold the overlay's position; updatePosition changes it
     * in place and re-applies it.
     */
    private var layoutParams: WindowManager.LayoutParams? = null

    // Attribute for view && layout
    private var layoutInflater: LayoutInflater? = null
    /**
     * Created with the service, so the same instance is registered at start and unregistered in
     * onDestroy.
     */
    private val sideBroadCastReceiver = SideBroadCastReceiver()

    /**
     * Binding is not offered; the service is driven only by start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // init must run first because createMainView uses the inflater and window manager it sets.
        // A repeated start (each time the home screen opens) keeps the one view already shown.
        if (sideView == null) {
            init()
            createMainView()
            registerSideBroadcast()
        }

        // Return the appropriate service start flag
        return Service.START_STICKY
    }

    /**
     * The receiver and the overlay go with the service, so none is left on screen after it stops.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(sideBroadCastReceiver)
        try {
            // removeView throws when the view was never attached, e.g. after addView failed in
            // createMainView, and catching it lets super.onDestroy still run.
            mWindowManager?.removeView(sideView)
        } catch (e: Exception) {
            Log.e("Float", "Failed to remove side view due to $e.")
        }
        super.onDestroy()
    }

    /********************************************************************************************************************************************************
     ** Method - Init
     ** Desc - Init the attribute required to Initiate the service
     ********************************************************************************************************************************************************/
    private fun init() {
        mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        layoutInflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /********************************************************************************************************************************************************
     ** Method - Register Side Broadcast
     ** Desc - Method to register the local broadcast
     ********************************************************************************************************************************************************/
    private fun registerSideBroadcast() {
        try {
            val filter = IntentFilter()
            // Only intents sent through LocalBroadcastManager in this process with this exact
            // action reach the receiver.
            filter.addAction(BroadcastTag)

            val manager = LocalBroadcastManager.getInstance(applicationContext)
            manager.registerReceiver(sideBroadCastReceiver, filter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /********************************************************************************************************************************************************
     ** Method - Create Main View
     ** Desc - To create the view
     ********************************************************************************************************************************************************/
    private var lastFloatX = 0f
    /**
     * Raw screen coordinates of the previous touch event, so each move applies only the distance
     * since the last event, not since the press.
     */
    private var lastFloatY = 0f

    private fun createMainView() {
        // Init main view
        sideView = layoutInflater?.inflate(R.layout.side_view, null)
        // Returning true for every event keeps the whole gesture, from down through moves to up,
        // coming to this listener.
        sideView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastFloatX = event.rawX
                        lastFloatY = event.rawY
                    }

                    // Example: press at rawX 100, move to 130 gives dx 30 and window x 0 to 30,
                    // then last becomes 130, so a move to 135 adds only 5.
                    MotionEvent.ACTION_MOVE -> {
                        // Get the offset
                        val dx = event.rawX - lastFloatX
                        val dy = event.rawY - lastFloatY

                        // Set the location
                        updatePosition(dx, dy)

                        // Update attribute
                        lastFloatX = event.rawX
                        lastFloatY = event.rawY
                    }

                    // Every release lands here, including one that ends a drag, so each one hides
                    // the view and opens an activity.
                    MotionEvent.ACTION_UP -> {
                        hideMainView()

                        val loginID = UserConfig.loginID
                        // Both login ID and session token must be non-empty to reach MainActivity;
                        // if either is missing, the code falls through to LoginActivity.
                        if (!loginID.isNullOrEmpty()) {
                            val token = UserConfig.sessionToken
                            if (!token.isNullOrEmpty()) {
                                val intent = Intent(baseContext, MainActivity::class.java)
                                // Starting an activity from a service context needs
                                // FLAG_ACTIVITY_NEW_TASK.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)

                                // Returning here skips the LoginActivity launch below.
                                return true
                            }
                        }

                        val intent = Intent(baseContext, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                }

                return true
            }

        })

        // Define the New Window Type for API >= 26
        val layoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Apps targeting API 26 or later cannot use TYPE_PHONE for their own windows; both
            // types need the overlay permission, and addView below throws without it.
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }

        // Init the layout param
        layoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, layoutType, windowFlag, PixelFormat.TRANSLUCENT)

        // Add the main view to window
        try {
            // If init had not run, nothing is added and nothing is logged.
            mWindowManager?.let {
                it.addView(sideView, layoutParams)
            }
        } catch (e: Exception) {
            LogManager.log("Failed to add side view due to $e", this)
            Log.e("Float", "Failed to add side view due to $e.")
        }
    }

    private fun updatePosition(diffX: Float, diffY: Float) {
        // toInt truncates toward zero, so a 2.7 px move shifts the window 2 px, and the remainder
        // is not carried because lastFloatX is reset to the raw value.
        var newX = layoutParams!!.x + diffX.toInt()
        var newY = layoutParams!!.y + diffY.toInt()
        Log.d("MG", "new postion = ($newX, $newY)")

        layoutParams!!.x = newX
        layoutParams!!.y = newY
        // Re-applies the changed params, which needs the view to be attached already, as it is
        // once addView succeeded.
        mWindowManager?.updateViewLayout(sideView, layoutParams)
    }

    private fun hideMainView() {
        // GONE keeps the window attached; showMainView, called only from the receiver, makes it
        // visible again.
        sideView?.visibility = View.GONE
    }

    private fun showMainView() {
        sideView?.visibility = View.VISIBLE
    }

    /**
     * NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes touches
     * outside the view to windows behind it; declared below createMainView, it is still set at
     * construction, before any start command reads it.
     */
    private val windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL

    /**
     * Declared inner so it can call the service's hide and show methods.
     */
    private inner class SideBroadCastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                Log.d("SideBroadCastReceiver", "Msg received")
                LogManager.logDebug("Received side broadcast!!", context)

                // A broadcast without the "Hide" extra reads as false and shows the view.
                val hide = intent.getBooleanExtra("Hide", false)
                if (hide) {
                    hideMainView()
                } else {
                    showMainView()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogManager.log("Failed to do get side broadcast due to $e", context)
            }
        }

    }
}
