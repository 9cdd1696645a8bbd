/*
 * Forwards debug and error messages to android.util.Log unchanged; the throwable overload always
 * invokes its message lambda.
 */
package com.sylerel.medical.app.utils

/**
 * The app's log: writes to android.util.Log.
 */
object Log {

    fun d(tag: String, message: String) = android.util.Log.d(tag, message)

    fun e(tag: String, message: String) = android.util.Log.e(tag, message)

    inline fun e(tag: String, throwable: Throwable, message: () -> String) =
        android.util.Log.e(tag, message(), throwable)
}
