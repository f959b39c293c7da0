/*
 * Defines the action shared by broadcast senders and the side overlay's receiver.
 */
@file:JvmName("SideServiceKt")

package com.obnerio.ams.management

const val BroadcastTag = "com.obnerio.fcm.side"
