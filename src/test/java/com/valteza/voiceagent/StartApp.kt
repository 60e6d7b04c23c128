/*
 * Launches the app once as a user would and prints what appears: it creates the wake-word service,
 * registers its binder for bindService, starts the launcher activity through setup(), then reports
 * the launched class, the URL the WebView loaded, the permissions requested, the newest
 * notification's title and text, and whether the service is listening. It ends by destroying the
 * activity and then the service.
 */
package com.valteza.voiceagent

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric plays the phone, and this class does the launcher's part and no more.
 * Run with `mvn -q test -Dtest=StartApp`; it asserts nothing and prints what a user meets.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's bindService hands back no binder, so the service is created here.
        val service = Robolectric.buildService(WakeWordService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, WakeWordService::class.java), service.get().onBind(null)
        )
        // The `!!` stops the run at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()

        val webView = shadowOf(activity.get()).contentView as WebView
        // last() takes the most recently posted notification and throws if none was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .allNotifications.last()
        println("launched:      ${launch.component?.className}")
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
        println("permissions:   ${shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.joinToString()}")
        println("notification:  ${notification.extras.getString(Notification.EXTRA_TITLE)}" +
            " — ${notification.extras.getString(Notification.EXTRA_TEXT)}")
        // Reads the state of the created service instance, the one whose binder the activity was
        // handed.
        println("listening:     ${service.get().isListening()}")

        // The activity is destroyed first, so its teardown runs while the service is still alive.
        activity.destroy()
        service.destroy()
    }
}
