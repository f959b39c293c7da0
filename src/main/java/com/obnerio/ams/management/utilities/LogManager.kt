/*
 * Appends timestamped lines to the log file path given by SettingManager, writing on one
 * background HandlerThread so callers do not block on file I/O. Every write opens the file in
 * append mode, and posting through a single looper keeps entries in call order.
 */
package com.obnerio.ams.management.utilities

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import java.io.FileOutputStream
import java.text.SimpleDateFormat

object LogManager {
    /**
     * Only logDebug checks this flag; log always writes.
     */
    var isDebug = false
    val logThread: HandlerThread = HandlerThread("Log")
    val logThreadHandler:Handler

    /**
     * The thread is started before its looper is read, because a HandlerThread's looper exists
     * only once the thread runs.
     */
    init {
        logThread.start()
        logThreadHandler = Handler(logThread.looper)
    }

    fun logDebug(text:String, context:Context) {
        if (!isDebug) return;
        logThreadHandler.post {
            try {
                val log = "\n" + "[" + SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(System.currentTimeMillis()) + "] " + text
                // The true argument appends to the file instead of truncating it.
                FileOutputStream(SettingManager.getLogFilePath(context), true).use { it.write(log.toByteArray()) }
            }
            catch(ex:java.lang.Exception)
            {
                // Failures while writing the log are ignored
            }
        }
    }

    fun log(text:String, context:Context) {
        logThreadHandler.post {
            try {
                val log = "\n" + "[" + SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(System.currentTimeMillis()) + "] " + text
                FileOutputStream(SettingManager.getLogFilePath(context), true).use { it.write(log.toByteArray()) }
            }
            catch(ex:java.lang.Exception)
            {
                // Failures while writing the log are ignored
            }
        }
    }

    /**
     * Only the exception's toString is written, so no stack trace appears in the log.
     */
    fun log(ex:java.lang.Exception, context:Context) {
        log(ex.toString(), context)

    }
}
