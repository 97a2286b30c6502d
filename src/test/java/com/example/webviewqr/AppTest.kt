/*
 * Shared test base. A local HTTP server on a free port answers each path from routes and logs
 * every request, and helpers launch the activity, reach its JavaScript bridge and press dialog
 * buttons. The server starts before each test and its address is saved as the app's base_url, so
 * every launched activity talks to it; tests fill routes before launching. The app's network work
 * runs on other threads, so waitFor and settle mix real sleeps with idling the main looper. That
 * way results posted back to the main thread are delivered.
 */
package com.example.webviewqr

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Texts of every TextView (buttons too) under a view. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Lets the app's threads answer and runs what they post to the main thread, until [done]. */
fun waitFor(done: () -> Boolean) {
    // 250 tries with 20 ms sleeps allow about five seconds before failing.
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

/** Gives the app's threads half a second more, for checks that nothing came. */
fun settle() = repeat(25) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
}

/** Runs the app under Robolectric against a local server whose answers the test sets in [routes]. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Port 0 lets the system choose a free port, read back through baseUrl.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Concurrent collections are used because the server's handler thread writes these while the
     * test thread reads them.
     */
    val routes = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<String>()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server.createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI}"
            val path = exchange.requestURI.path
            val body = (routes[path] ?: "").toByteArray()
            // "/" answers 200 even with no route, which serves the app's HEAD / request. Any other
            // path without a route gets 404 with an empty body.
            val code = if (path == "/" || routes.containsKey(path)) 200 else 404
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        prefs("AppSettings").edit().putString("base_url", baseUrl).commit()
    }

    @After
    fun stopServer() = server.stop(0)

    fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    fun webView(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.webview))

    fun bridge(activity: MainActivity): MainActivity.WebAppInterface {
        // Waits until the activity has registered its bridge object under the name Android before
        // the cast.
        waitFor { webView(activity).getJavascriptInterface("Android") != null }
        return webView(activity).getJavascriptInterface("Android") as MainActivity.WebAppInterface
    }

    fun click(text: String) {
        val found = ArrayList<View>()
        // Searches only the latest dialog. It matches views whose text contains the given text,
        // ignoring case, and first() throws if nothing matches.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first().performClick()
        // Idles the main looper so the click's handlers have run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives an empty list when no dialog has been shown.
     */
    fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::texts).orEmpty()
}
