/*
 * Initializes OneSignal push at app start, showing in-focus notifications as notifications and
 * unsubscribing when notifications are disabled.
 */
package apps.pizza.vl.app

import android.app.Application

import com.onesignal.OneSignal

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
    }
}
