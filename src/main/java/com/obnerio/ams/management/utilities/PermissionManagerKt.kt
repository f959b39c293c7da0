@file:JvmName("PermissionManagerKt")

package com.obnerio.ams.management.utilities

/**
 * Used to request general permissions from the user.
 */
const val REQUEST_PERMISSION = 1

/**
 * Used to request the permission to draw overlays.
 */
const val REQUEST_OVERLAY = 2

/**
 * Used to request the permission to write the settings.
 */
const val REQUEST_SETTING = 3

/**
 * Used to request permission to use the app usage data.
 */
const val REQUEST_APP_USAGE = 4

/**
 * Used to request signing into the Google service.
 */
const val GOOGLE_SIGN_IN = 1000
