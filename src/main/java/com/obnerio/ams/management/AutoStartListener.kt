/*
 * Saves the auto-start switch state: each check change is written to SettingManager.autoStart and
 * persisted at once.
 */
package com.obnerio.ams.management

import android.widget.CompoundButton

import com.obnerio.ams.management.utilities.SettingManager

object AutoStartListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SettingManager.autoStart = isChecked
        SettingManager.save()
    }

}
