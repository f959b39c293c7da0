/*
 * Keys for the settings file lines, and file names appended to storage paths.
 */
@file:JvmName("SettingManagerKt")

package com.obnerio.ams.management.utilities

const val AUTO_START_HEADER = "auto_start"
const val LAST_LOGIN_ID_HEADER = "last_login_id"
const val SETTING_FILE_NAME = "/settings.txt"
const val LOGIN_FILE_NAME = "/prk.dat"
