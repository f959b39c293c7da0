/*
 * On each broadcast received, this initialises SettingManager and, when autoStart is set, launches
 * LoginActivity with NEW_TASK, which Android requires when starting an activity from a
 * non-activity context.
 */
package com.obnerio.ams.management

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obnerio.ams.management.utilities.SettingManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.apply {
            SettingManager.init(this)
            if (SettingManager.autoStart) {
                val i = Intent(this, LoginActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(i)
            }
        }
    }
}
