/*
 * Drives MainActivity under Robolectric against a live events server and prints what a user would
 * see, checking the UI in tenth-second steps. The server address goes into AppSettings before the
 * activity is built, so the app reads it at start. Any service the activity starts is then created
 * by hand. Each step sleeps so background threads can reply, then advances the main looper. It
 * prints any new page load, new dialogs, a new toast and notifications not printed before, using
 * counters and a set so nothing prints twice.
 */
package com.example.webviewqr

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The app's start here, kept out of the tests: runs MainActivity under Robolectric, its host,
 * against the events server at -Dbase_url (default http://127.0.0.1:8080) for -Dseconds
 * (default 30) and prints what came up.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the address is stored before setup() runs the
        // activity's lifecycle.
        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
            .putString("base_url", System.getProperty("base_url", "http://127.0.0.1:8080")).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric only records a started service. The next recorded intent is used to create
        // NotificationService so that it actually runs.
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(NotificationService::class.java, it).create() }

        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        var loaded: String? = null
        var dialogs = 0
        var toasts = 0
        val notified = mutableSetOf<Notification>()
        // Runs seconds × 10 steps of 100 ms each, so the default 30 gives 300 steps.
        repeat(Integer.getInteger("seconds", 30) * 10) {
            Thread.sleep(100) // the app's threads answer
            // Moves the main looper's clock on by 100 ms, so delayed posts fall due as well as
            // ones already queued.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (webView.lastLoadedUrl != loaded) {
                loaded = webView.lastLoadedUrl
                println("WebView loaded: $loaded")
            }
            // The shown-dialogs list keeps every dialog. Dropping the count already printed leaves
            // only the new ones.
            ShadowDialog.getShownDialogs().drop(dialogs).forEach {
                println("Dialog: " + texts(it.window!!.decorView).joinToString(" | "))
            }
            dialogs = ShadowDialog.getShownDialogs().size
            // Only the latest toast's text is available, so if two toasts come in one step only
            // the last is printed.
            if (ShadowToast.shownToastCount() > toasts) println("Toast: " + ShadowToast.getTextOfLatestToast())
            toasts = ShadowToast.shownToastCount()
            // add() is false for a notification already in the set, so each one passes the filter
            // only once.
            manager.allNotifications.filter { notified.add(it) }.forEach {
                val extras = it.extras
                println("Notification: ${extras.getString(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
        }
    }
}
