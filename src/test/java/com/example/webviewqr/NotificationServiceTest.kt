/*
 * Exercises NotificationService against the test server. The service polls the notify endpoint
 * with the last seen id and posts notifications for a new item and for an offered update. It
 * records the item's id so later polls skip it. It makes no more polls after destroy, and it stops
 * itself at once when base_url is missing. The last test opens those notifications' content
 * intents and checks that MainActivity loads their URL or shows the update dialog. The same extras
 * pointing at another host are ignored.
 */
package com.example.webviewqr

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

class NotificationServiceTest : AppTest() {

    /**
     * A getter, so the manager is looked up on each use.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Finds a posted notification by title, or null if none has that title.
     */
    private fun posted(title: String) =
        shadowOf(manager).allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    private fun startService(): ServiceController<NotificationService> {
        routes["/api/notify.php"] = """{"status":"new_notification","id":7,"title":"Doors open","message":"Gates open at 18:00.","url":"$baseUrl/news"}"""
        routes["/api/appUpdates.php"] = """{"ok":true,"versionCode":2,"versionName":"2.0","changelog":"Faster scans","mandatory":true,"apkUrl":"$baseUrl/app.apk"}"""
        val service = Robolectric.buildService(NotificationService::class.java).create()
        // Both notifications are posted from the service's threads, so the test waits until both
        // exist.
        waitFor { posted("Update available: 2.0") != null && posted("Doors open") != null }
        // The id is saved separately from posting, so it gets its own wait.
        waitFor { prefs("AppSettings").getInt("last_seen_notification_id", 0) == 7 } // recorded as last seen
        return service
    }

    private fun notifyPolls() = requests.count { it.startsWith("GET /api/notify.php") }

    @Test
    fun pollsPostEachNotificationOnceAndEndOnDestroy() {
        val service = startService()
        // With nothing seen yet, the first poll sends last_id=0.
        assertTrue(requests.contains("GET /api/notify.php?last_id=0"))

        // Clears the posted notifications so any repost of id 7 would show up.
        manager.cancelAll()
        // Advancing the clock ten seconds makes the next poll fall due.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        waitFor { requests.contains("GET /api/notify.php?last_id=7") }
        settle()
        // The second poll got id 7 again from the unchanged route, but nothing was posted for it.
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        service.destroy()
        // After destroy, thirty more seconds of clock bring no further polls, so the count stays
        // at the first two.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        settle()
        assertEquals(2, notifyPolls())
    }

    @Test
    fun stopsItselfWithoutABaseUrl() {
        // Removes the base_url that AppTest saved.
        prefs("AppSettings").edit().remove("base_url").commit()
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        settle()
        // No API endpoint is requested at all.
        assertFalse(requests.any { it.contains("/api/") })
    }

    @Test
    fun tappingNotificationsOpensTheirUrlOrTheUpdateDialog() {
        startService()
        // Resets the seen id and sets an unread id, so the test can see the tap change both.
        prefs("AppSettings").edit().putInt("last_seen_notification_id", 0).putInt("last_unread_notification_id", 7)
            .putBoolean("enable_updates", false).commit() // only the tapped notification shows the update dialog
        // The same extras that a notification carries, but pointing at another host.
        val foreign = launch(Intent(app, MainActivity::class.java).putExtra("open_url", "https://elsewhere.example/")
            .putExtra("showUpdateDialog", true).putExtra("apkUrl", "https://elsewhere.example/app.apk")) // from another app
        bridge(foreign)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // The foreign open_url is ignored and the start page loads, with no update dialog.
        assertEquals("$baseUrl/organizers/scanApp/index.php?theme=dark&access=app", webView(foreign).lastLoadedUrl)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        // savedIntent is the intent the notification's PendingIntent would start.
        val news = launch(shadowOf(posted("Doors open")!!.contentIntent).savedIntent)
        // Opening the notification marks id 7 as seen and clears the unread id.
        assertEquals(7, prefs("AppSettings").getInt("last_seen_notification_id", 0))
        assertFalse(prefs("AppSettings").contains("last_unread_notification_id"))
        bridge(news)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("$baseUrl/news", webView(news).lastLoadedUrl)

        launch(shadowOf(posted("Update available: 2.0")!!.contentIntent).savedIntent)
        assertTrue(dialogTexts().contains("Update Available"))
        // The offer was mandatory, so the dialog has no Remind Me Later button.
        assertTrue(dialogTexts().any { "Available version: 2.0 (2)" in it } && !dialogTexts().contains("Remind Me Later"))
    }
}
