package com.example.webviewqr

import android.Manifest
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class MainActivityTest : AppTest() {

    @Test
    fun launchLoadsScanPageWithBridgeAndAsksPermissions() {
        val activity = launch()
        bridge(activity)
        assertEquals("$baseUrl/organizers/scanApp/index.php?theme=dark&access=app", webView(activity).lastLoadedUrl)
        assertTrue(requests.contains("HEAD /"))
        assertEquals(Color.BLACK, activity.window.statusBarColor)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contains(Manifest.permission.CAMERA) && asked.contains(Manifest.permission.POST_NOTIFICATIONS))
    }
}
