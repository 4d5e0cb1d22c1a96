package com.obleno.common.log

import android.content.pm.ApplicationInfo
import android.util.Log

import androidx.annotation.Keep

import com.obleno.common.CommonContext

/**
 * Wraps android.util.Log and prints only when the host app is debuggable. Every method returns 0
 * when logging is off, otherwise the byte count from Log.
 */
@Keep
object DefaultLogger {

    /**
     * Flag defining if logs should print or not.
     */
    private val debugEnabled = debugEnabledValue()

    /**
     * Evaluated once, when the object is first accessed. If CommonContext has no context at that
     * moment, the result is false. Logs then stay off for the rest of the process, even if a
     * context is set later. A missing context, applicationInfo or flags all fold to 0.
     */
    private fun debugEnabledValue() = (CommonContext.nullableContext?.applicationInfo?.flags?.and(ApplicationInfo.FLAG_DEBUGGABLE) ?: 0) != 0

    /**
     * Send a debug message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param logAnalytics Not used.
     * @return the number of bytes written
     */
    fun d(tag: String, msg: String, logAnalytics: Boolean = false) = if (debugEnabled) Log.d(tag, msg) else 0


    /**
     * Send an information log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param logAnalytics Not used.
     * @return the number of bytes written
     */
    fun i(tag: String, msg: String, logAnalytics: Boolean = false) = if (debugEnabled) Log.i(tag, msg) else 0


    /**
     * Send a verbose log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param logAnalytics Not used.
     * @return the number of bytes written
     */
    fun v(tag: String, msg: String, logAnalytics: Boolean = false) = if (debugEnabled) Log.v(tag, msg) else 0


    /**
     * Send a warning log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param logAnalytics Not used.
     * @return the number of bytes written
     */
    fun w(tag: String, msg: String, logAnalytics: Boolean = false) = if (debugEnabled) Log.w(tag, msg) else 0


    /**
     * Send an error log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param ex An exception to log
     * @param logAnalytics Not used.
     * @return the number of bytes written
     */
    fun e(tag: String, msg: String, ex: Exception, logAnalytics: Boolean = false) = if (debugEnabled) Log.e(tag, msg, ex) else 0


    /**
     * Send an error log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param logAnalytics Not used.
     * @return the number of bytes written
     */
    fun e(tag: String, msg: String, logAnalytics: Boolean = false) = if (debugEnabled) Log.e(tag, msg) else 0

}
