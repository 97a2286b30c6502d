/*
 * Covers the app's update check at launch against the test server's appUpdates route. Tests cover
 * when a newer version is offered, how Remind Me Later and Never Remind Me Again hold it back, and
 * the dialog for a mandatory update. They also cover Update Now's download and install, and the
 * report sent on the first launch after an update. offer rewrites the route before each launch.
 * launchOffersUpdate compares the shown-dialog count across a single launch.
 */
package com.example.webviewqr

import android.content.Intent
import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {

    /**
     * Builds the update answer, with the APK served from /files/update.apk on the test server.
     */
    private fun offer(code: Int, name: String, mandatory: Boolean = false) {
        routes["/api/appUpdates.php"] = """{"ok":true,"versionCode":$code,"versionName":"$name","changelog":"Faster scans",""" +
            """"mandatory":$mandatory,"apkUrl":"$baseUrl/files/update.apk"}"""
    }

    /** Launches, waits for its update check to be answered and says whether an update dialog came up. */
    private fun launchOffersUpdate(): Boolean {
        // The shown-dialogs list grows across launches within a test, so only a rise in its size
        // counts.
        val shown = ShadowDialog.getShownDialogs().size
        val asked = requests.size
        launch()
        // Only requests made after this launch count; v=1 and vn=1.0 are the installed version.
        waitFor { requests.drop(asked).any { it.startsWith("GET /api/appUpdates.php?app=webviewqr&v=1&vn=1.0") } }
        // The dialog appears after the reply is handled, so the test waits a little longer.
        settle()
        return ShadowDialog.getShownDialogs().size > shown
    }

    @Test
    fun newerVersionIsOfferedUnlessPutOffOrIgnored() {
        // Same versionCode as installed, so no dialog appears.
        offer(1, "1.0")
        assertFalse(launchOffersUpdate())

        offer(2, "2.0")
        assertTrue(launchOffersUpdate())
        assertTrue(dialogTexts().contains("Update Available"))
        assertTrue(dialogTexts().any { "Current version: 1.0 (1)" in it && "Available version: 2.0 (2)" in it && "Faster scans" in it })
        click("Remind Me Later")
        assertEquals("We'll remind you tomorrow for v2.0.", ShadowToast.getTextOfLatestToast())
        // Right after Remind Me Later, the same version is not offered on the next launch.
        assertFalse(launchOffersUpdate())

        // A remind_time of zero lies in the past, which stands for the day having passed.
        prefs("UpdatePreferences").edit().putLong("remind_time", 0).commit() // a day later
        assertTrue(launchOffersUpdate())
        click("Never Remind Me Again")
        assertEquals("We'll no longer remind you for v2.0.", ShadowToast.getTextOfLatestToast())
        // After Never Remind Me Again, 2.0 is held back even when the reminder time has passed.
        assertFalse(launchOffersUpdate())

        // Version 3.0 is offered despite 2.0 being ignored. Being mandatory, its dialog cannot be
        // cancelled and lacks both put-off buttons.
        offer(3, "3.0", mandatory = true)
        assertTrue(launchOffersUpdate())
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        assertTrue(dialogTexts().contains("Update Now") && !dialogTexts().contains("Remind Me Later") && !dialogTexts().contains("Never Remind Me Again"))
    }

    @Test
    fun updateNowDownloadsTheApkAndStartsTheInstaller() {
        offer(2, "2.0")
        // Any body works as the APK, since only the saved file's contents are checked.
        routes["/files/update.apk"] = "new build"
        val activity = launch()
        waitFor { dialogTexts().contains("Update Available") }
        click("Update Now")
        assertEquals("Downloading update...", ShadowToast.getTextOfLatestToast())

        lateinit var installer: Intent
        // The installer is started after the download finishes off the main thread, so the test
        // waits for it.
        waitFor { shadowOf(activity).nextStartedActivity?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The file is handed to the installer through the app's FileProvider authority.
        assertEquals("com.example.webviewqr.provider", installer.data?.authority)
        assertEquals("new build", File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").readText())
        // The flag is set so that the next launch reports a successful update.
        assertTrue(prefs("AppSettings").getBoolean("update_success_pending", false))
    }

    @Test
    fun launchAfterAnUpdateClearsTheFlagAndShowsTheServersMessage() {
        // The post-update answer has a different shape: show, title and message.
        routes["/api/appUpdates.php"] = """{"show":true,"title":"Updated!","message":"Enjoy the new scanner."}"""
        prefs("AppSettings").edit().putBoolean("update_success_pending", true).commit()
        launch()
        // The flag is cleared during launch itself, before any reply arrives.
        assertFalse(prefs("AppSettings").contains("update_success_pending"))
        waitFor { dialogTexts().containsAll(listOf("Updated!", "Enjoy the new scanner.")) }
        // The report carries the now-installed versionCode 1.
        assertTrue(requests.contains("GET /api/appUpdates.php?app=webviewqr&action=success&versionCode=1"))
    }
}
