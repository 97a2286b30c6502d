/*
 * Checks MainActivity through its WebView and the JavaScript bridge named Android. Tests cover the
 * start URL and permission requests at launch, the QR scan hand-off, the settings dialog, page
 * lifecycle callbacks, the about dialog and back handling. Each test launches against the AppTest
 * server and fetches the bridge first. It then calls bridge methods or the WebView's clients
 * directly and inspects shadow state, prefs, toasts and dialog texts.
 */
package com.example.webviewqr

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

class MainActivityTest : AppTest() {

    /**
     * The proxy answers every WebResourceRequest call with mainFrame, so isForMainFrame returns
     * the chosen value.
     */
    private fun request(mainFrame: Boolean) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> mainFrame } as WebResourceRequest

    /**
     * Records grant or deny with the origin into answers, so the test sees which one the chrome
     * client chose for each origin.
     */
    private fun cameraRequest(origin: String, answers: MutableList<String>) = object : PermissionRequest() {
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answers += "grant $origin" }
        override fun deny() { answers += "deny $origin" }
    }

    @Test
    fun launchLoadsScanPageWithBridgeAndAsksPermissions() {
        val activity = launch()
        bridge(activity)
        assertEquals("$baseUrl/organizers/scanApp/index.php?theme=dark&access=app", webView(activity).lastLoadedUrl)
        // The app sends a HEAD request to the server root at launch.
        assertTrue(requests.contains("HEAD /"))
        assertEquals(Color.BLACK, activity.window.statusBarColor)
        // Advances the clock half a second so work the activity posts with a delay, such as the
        // permission prompt, has run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contains(Manifest.permission.CAMERA) && asked.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun scanHandsTheScannedTextToThePage() {
        val activity = launch()
        bridge(activity).scanQRCode()
        // Without camera permission, scanQRCode only asks for the permission.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Robolectric records the permission request as an activity started for result with code
        // 100, and no scanner was started.
        assertEquals(100, shadowOf(activity).nextStartedActivityForResult.requestCode) // the permission request, no scan

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        bridge(activity).scanQRCode()
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.component?.className)
        assertEquals("Scan QR code", scan.getStringExtra("PROMPT_MESSAGE"))

        // A cancelled scan evaluates no JavaScript on the page.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null)
        assertNull(webView(activity).lastEvaluatedJavascript)
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "TICKET \"42\""))
        // The quotes inside the scanned text are escaped, so TICKET "42" reaches onQRCodeScanned
        // as one valid string literal.
        assertEquals("onQRCodeScanned(\"TICKET \\\"42\\\"\")", webView(activity).lastEvaluatedJavascript)
    }

    @Test
    fun settingsSaveStoresSwitchesAndAsksTheSavedServer() {
        // Offers versionCode 2, newer than the installed 1, so the update check after saving finds
        // an update.
        routes["/api/appUpdates.php"] = """{"ok":true,"versionCode":2,"versionName":"2.0","changelog":"Faster scans"}"""
        // Updates start off so that one click on the switch turns them on.
        prefs("AppSettings").edit().putBoolean("enable_updates", false).commit()
        val activity = launch()
        bridge(activity).openChangeServerDialog()
        assertTrue(dialogTexts().contains("Application Settings"))
        // Notifications default to on, so this click turns them off.
        click("Receive Notifications")
        click("Receive App Updates")
        click("Save")
        assertFalse(prefs("AppSettings").getBoolean("enable_notifications", true))
        assertTrue(prefs("AppSettings").getBoolean("enable_updates", false))
        // Saving with notifications off stops NotificationService.
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals("Settings saved successfully!", ShadowToast.getTextOfLatestToast())
        // Saving with updates on runs an update check against the saved server.
        waitFor { dialogTexts().contains("Update Available") }
        assertTrue(requests.contains("GET /api/appUpdates.php?app=webviewqr&v=1&vn=1.0"))

        bridge(activity).openChangeServerDialog()
        click("Receive Notifications")
        // Cancel drops the toggle, so the stored value stays false.
        click("Cancel")
        assertFalse(prefs("AppSettings").getBoolean("enable_notifications", true))
    }

    @Test
    fun pageEventsDriveProgressAndRefreshAndAPageErrorFallsBackToTheDefaultServer() {
        val activity = launch()
        bridge(activity)
        val webView = activity.findViewById<WebView>(R.id.webview)
        val progress = activity.findViewById<ProgressBar>(R.id.progressBar)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val client = shadowOf(webView).webViewClient
        // Calls the client's callbacks directly rather than loading a real page.
        client.onPageStarted(webView, baseUrl, null)
        assertTrue(progress.visibility == View.VISIBLE && swipe.isRefreshing)
        client.onPageFinished(webView, baseUrl)
        assertTrue(progress.visibility == View.GONE && !swipe.isRefreshing)

        // SwipeRefreshLayout exposes no getter for its listener, so reflection reads the private
        // field to fire a refresh as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        val answers = mutableListOf<String>()
        // A request from the saved server's origin is granted, and one from any other origin is
        // denied.
        shadowOf(webView).webChromeClient.onPermissionRequest(cameraRequest("$baseUrl/", answers))
        shadowOf(webView).webChromeClient.onPermissionRequest(cameraRequest("https://elsewhere.example/", answers))
        assertEquals(listOf("grant $baseUrl/", "deny https://elsewhere.example/"), answers)

        // An error for a non-main-frame resource is ignored: no toast and no new load.
        client.onReceivedError(webView, request(mainFrame = false), null) // a missing image
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("$baseUrl/organizers/scanApp/index.php?theme=dark&access=app", shadowOf(webView).lastLoadedUrl)
        // A main-frame error shows a toast and loads the start page from a fixed default server
        // instead of the saved base URL.
        client.onReceivedError(webView, request(mainFrame = true), null)
        assertEquals("Connection issue detected — retrying...", ShadowToast.getTextOfLatestToast())
        assertEquals("https://events.example/organizers/scanApp/index.php?theme=dark&access=app", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aboutShowsTheServersInfoAndToastsWhenTheRequestFails() {
        // An empty description is shown as the "No description available." text.
        routes["/api/appAbout.php"] =
            """{"ok":true,"app_name":"Door Scanner","version":"3.1","developer":"Events Ltd","contact":"help@example.org","description":""}"""
        val activity = launch()
        bridge(activity).openAboutDialog()
        waitFor { dialogTexts().contains("About App") }
        // Developer and contact are shown in one text view, joined by a newline.
        assertTrue(dialogTexts().containsAll(listOf("Door Scanner", "Version: 3.1", "No description available.",
            "Developer: Events Ltd\nContact: help@example.org")))

        // Without the route the server answers 404, and the app reports this with a toast.
        routes.remove("/api/appAbout.php")
        bridge(activity).openAboutDialog()
        waitFor { ShadowToast.getTextOfLatestToast() == "Failed to load about info" }
    }

    @Test
    fun backGoesBackInTheWebViewElseAsksBeforeExit() {
        val activity = launch()
        bridge(activity)
        webView(activity).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, webView(activity).goBackInvocations)

        webView(activity).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(dialogTexts().contains("Exit App?"))
        // The exit dialog does not finish the activity until Yes is pressed.
        assertFalse(activity.isFinishing)
        click("Yes")
        assertTrue(activity.isFinishing)
    }
}
