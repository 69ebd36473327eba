// Stand-in for the OneSignal push SDK (com.onesignal): push is a server's work, so init() only keeps and logs the
// settings the app gives it.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    enum class OSInFocusDisplayOption { Notification }

    fun startInit(context: Context) = Builder(context)

    class Builder internal constructor(private val context: Context) {
        private var inFocusDisplay: OSInFocusDisplayOption? = null
        private var unsubscribeWhenDisabled = false

        fun inFocusDisplaying(option: OSInFocusDisplayOption) = apply { inFocusDisplay = option }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = apply { unsubscribeWhenDisabled = set }

        fun init() = Log.i(
            "OneSignal",
            "init ${context.packageName}: inFocusDisplaying=$inFocusDisplay, " +
                "unsubscribeWhenNotificationsAreDisabled=$unsubscribeWhenDisabled"
        )
    }
}
