/*
 * Hosts a WebView that shows the scan page of a server whose base URL is kept in
 * SharedPreferences, and adds native dialogs, QR scanning, a notification service and self-update
 * around it. At launch onCreate reads or seeds the base URL, acts on intent extras from
 * notifications, probes the server and loads the page, then starts the service and checks for
 * updates. The page calls back through the "Android" JavaScript bridge, and scan results return to
 * it through evaluateJavascript. Update state moves through two preference files: remind/ignore
 * choices in one, and a pending-success flag in the other that is set before the installer opens
 * and cleared at the next launch.
 */
package com.example.webviewqr

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.zxing.integration.android.IntentIntegrator

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Most work that touches the network runs on a plain Thread, and every UI change made from those
 * threads goes back through runOnUiThread.
 */
class MainActivity : AppCompatActivity() {

    // SharedPreferences keys
    private val PREFS_NAME = "AppSettings"
    /**
     * These keys live in the PREFS_NAME file; the two switch keys default to true wherever they
     * are read, so both features are on until the user turns them off.
     */
    private val PREF_BASE_URL = "base_url"
    private val PREF_NOTIFICATIONS = "enable_notifications"
    private val PREF_UPDATES = "enable_updates"

    /**
     * A separate file for update choices, so clearing the remind/ignore state never touches the
     * base URL or the feature switches.
     */
    private val UPDATE_PREFS = "UpdatePreferences"
    private val KEY_IGNORED_VERSION = "ignored_version"
    private val KEY_REMIND_VERSION = "remind_version"
    private val KEY_REMIND_TIME = "remind_time"

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var setupLayout: LinearLayout
    private lateinit var serverInput: EditText
    private lateinit var connectButton: Button

    /**
     * Used as the request code for both the startup permission batch and the camera request from
     * the page.
     */
    private val REQUEST_CAMERA = 100
    private val REQUEST_NOTIFICATIONS = 101
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val notifyPath = "/api/notify.php"
    private val scanPath = "/organizers/scanApp/index.php?theme=dark&access=app"
    /**
     * Already carries a query string, so checkForAppUpdate appends its own parameters with "&"
     * rather than "?".
     */
    private val updatePathBase = "/api/appUpdates.php?app=webviewqr"

    // ---------------- onCreate ----------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // ensure default base url
        var baseUrl = getBaseUrl()
        // Covers both a missing key (null) and a stored empty string; the default is saved, so
        // later reads of PREF_BASE_URL in this class find a value.
        if (baseUrl.isNullOrEmpty()) {
            baseUrl = "https://events.example"
            saveBaseUrl(baseUrl)
            Log.d("MAIN", "Default base URL applied: $baseUrl")
        }

        // ask permissions (deferred)
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs 500 ms after onCreate, once the activity is on screen, and gathers only the
            // permissions not yet granted so no dialog appears when all are held.
            val missing = mutableListOf<String>()
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.CAMERA)
            }
            // POST_NOTIFICATIONS exists only from API 33, so it is checked only there; older
            // devices are asked for the camera alone.
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            if (missing.isNotEmpty()) {
                // All missing permissions go in one request, so the user sees them as one
                // sequence.
                ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_CAMERA)
            }
        }, 500)

        // --- Mark seen if launched from notification ---
        intent?.getIntExtra("notification_id", 0)?.let {
            // getIntExtra returns 0 when the extra is missing, so only a real positive id from a
            // notification is written.
            if (it > 0) {
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                // Storing the id as seen and removing the unread id in the same edit keeps the two
                // keys from disagreeing after a launch from a notification.
                prefs.edit().putInt("last_seen_notification_id", it)
                    .remove("last_unread_notification_id") // clear unread
                    .apply()
                Log.d("MAIN", "Marked notification id=$it as seen ✅")
            }
        }

        // --- Handle update dialog ---
        intent?.takeIf { it.getBooleanExtra("showUpdateDialog", false) && it.getStringExtra("apkUrl").orEmpty().startsWith("$baseUrl/") }?.let {
            showUpdateDialog(
                it.getStringExtra("versionName") ?: "",
                it.getStringExtra("changelog") ?: "",
                it.getStringExtra("apkUrl") ?: "",
                it.getBooleanExtra("mandatory", false),
                it.getIntExtra("updateVersionCode", 0)
            )
        }

        // --- Handle pending URL after potential dialog ---
        val intentUrl = intent?.getStringExtra("open_url")

        // bind views
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        setupLayout = findViewById(R.id.setupLayout)
        serverInput = findViewById(R.id.serverInput)
        connectButton = findViewById(R.id.connectButton)

        // manual refresh listener
        swipeRefresh.setOnRefreshListener { webView.reload() }

        // ensure bars are black
        window.navigationBarColor = Color.BLACK
        window.statusBarColor = Color.BLACK

        // start loading main web (skip full setup screen)
        setupLayout.visibility = View.GONE
        // The setup layout stays hidden and the web content is shown at once; tryLoadMainWeb then
        // loads the page whatever its probe returns.
        swipeRefresh.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        // Runs the HEAD probe on a background thread; onCreate goes on without waiting for it.
        tryLoadMainWeb(baseUrl)

        // start notifications service if enabled
        if (getPref(PREF_NOTIFICATIONS, true)) startNotificationService() else stopNotificationService()

        // check for updates
        if (getPref(PREF_UPDATES, true)) checkForAppUpdate(baseUrl)

        // --- Open URL from notification after a short delay ---
        intentUrl?.takeIf { it.startsWith("$baseUrl/") }?.let { url ->
            handler.postDelayed({
                // Only URLs under the base URL plus "/" reach this point; the 2000 ms delay lets
                // the scan page that tryLoadMainWeb starts loading begin first, and this load then
                // replaces it in the WebView.
                try {
                    // The check and the catch keep a failed load from throwing out of the posted
                    // runnable on the main thread.
                    if (::webView.isInitialized) {
                        Log.d("MAIN", "Opening URL from notification: $url")
                        webView.loadUrl(url)
                    } else {
                        Log.e("MAIN", "WebView not initialized yet!")
                    }
                } catch (e: Exception) {
                    Log.e("MAIN", "Error opening URL from notification: ${e.message}")
                }
            }, 2000) // 2 seconds
        }

        // ✅ Check if app was updated successfully
        checkPostUpdateSuccess()
    }

    // ---------------- UI helpers ----------------
    private fun showSetupScreen() {
        // Hides the web content and progress bar so that only the server entry layout shows.
        webView.visibility = View.GONE
        swipeRefresh.visibility = View.GONE
        progressBar.visibility = View.GONE
        setupLayout.visibility = View.VISIBLE
    }

    /**
     * Called from WebView callbacks and from background threads, so everything runs inside
     * runOnUiThread.
     */
    private fun showServerError() {
        runOnUiThread {
            setupLayout.visibility = View.GONE
            swipeRefresh.visibility = View.VISIBLE
            webView.visibility = View.VISIBLE
            progressBar.visibility = View.GONE

            Toast.makeText(this, "Connection issue detected — retrying...", Toast.LENGTH_SHORT).show()

            // Fall back to the default server
            val baseUrl = "https://events.example"
            // Loads the built-in default server without writing it to preferences, so the saved
            // base URL, which onPermissionRequest compares against, stays as it was.
            initWebViewAndLoad(baseUrl)
        }
    }

    // ---------------- Prefs ----------------
    private fun saveBaseUrl(url: String) {
        // Every save also writes base_url.txt through backupBaseUrl, so the preference and the
        // file hold the same URL.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_BASE_URL, url).apply()
        backupBaseUrl(url)
    }

    /**
     * Returns null only when nothing was ever saved; onCreate replaces null or empty with the
     * default.
     */
    private fun getBaseUrl(): String? {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        return prefs.getString(PREF_BASE_URL, null)
    }

    private fun savePref(key: String, value: Boolean) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    /**
     * Switch prefs that were never saved read as defaultValue, which every caller here passes as
     * true.
     */
    private fun getPref(key: String, defaultValue: Boolean): Boolean {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(key, defaultValue)
    }

    // ---------------- Server connection ----------------
    @SuppressLint("SetJavaScriptEnabled")
    private fun testServerConnection(newUrl: String) {
        // The spinner is shown before the thread starts; on success it is hidden by the page
        // callbacks, and on failure by showServerError.
        progressBar.visibility = View.VISIBLE
        Thread {
            try {
                val conn = URL(newUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.requestMethod = "HEAD"
                conn.connect()
                val code = conn.responseCode

                // Codes 200 to 399 count as reachable, so redirects pass; for example 301 saves
                // the URL, while 404 or a timeout after 4000 ms goes to showServerError.
                if (code in 200..399) {
                    runOnUiThread {
                        saveBaseUrl(newUrl)
                        Toast.makeText(this, "Connected successfully!", Toast.LENGTH_SHORT).show()
                        tryLoadMainWeb(newUrl)

                        if (getPref(PREF_NOTIFICATIONS, true)) startNotificationService()
                        if (getPref(PREF_UPDATES, true)) checkForAppUpdate(newUrl)
                    }
                } else {
                    // showServerError switches to the UI thread itself, so it can be called
                    // straight from this worker thread.
                    showServerError()
                }
            } catch (e: Exception) {
                showServerError()
            }
        }.start()
    }

    /**
     * A HEAD request with 4-second connect and read timeouts, run off the main thread because
     * Android rejects network calls on it; the outcome is only logged, since all three branches
     * show the WebView and call initWebViewAndLoad.
     */
    private fun tryLoadMainWeb(baseUrl: String) {
        Thread {
            try {
                val conn = URL(baseUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.requestMethod = "HEAD"
                conn.connect()
                val code = conn.responseCode

                // Reachable (200–399): the view changes go back to the UI thread because views may
                // only change there.
                if (code in 200..399) {
                    runOnUiThread {
                        setupLayout.visibility = View.GONE
                        swipeRefresh.visibility = View.VISIBLE
                        webView.visibility = View.VISIBLE
                        initWebViewAndLoad(baseUrl)
                    }
                } else {
                    // Still load WebView anyway
                    runOnUiThread {
                        // responseCode is read again here for the log; it returns the code already
                        // received rather than making a new request.
                        Log.w("MAIN", "Server HEAD failed (${conn.responseCode}), but loading anyway")
                        setupLayout.visibility = View.GONE
                        swipeRefresh.visibility = View.VISIBLE
                        webView.visibility = View.VISIBLE
                        initWebViewAndLoad(baseUrl)
                    }
                }

            } catch (e: Exception) {
                // On error, show WebView anyway
                runOnUiThread {
                    Log.e("MAIN", "Connection error: ${e.message}, forcing WebView load.")
                    setupLayout.visibility = View.GONE
                    swipeRefresh.visibility = View.VISIBLE
                    webView.visibility = View.VISIBLE
                    initWebViewAndLoad(baseUrl)
                }
            }
        }.start()
    }

    // ---------------- Change Server dialog ----------------
    private fun showChangeServerDialog() {
        // Despite its name the dialog holds only the two feature switches; each starts from the
        // stored value, so Cancel leaves both prefs as they were.
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 20, 50, 10)
        }

        // Notifications toggle
        val notificationsSwitch = Switch(this).apply {
            text = "Receive Notifications"
            isChecked = getPref(PREF_NOTIFICATIONS, true)
        }
        layout.addView(notificationsSwitch)

        // Updates toggle
        val updatesSwitch = Switch(this).apply {
            text = "Receive App Updates"
            isChecked = getPref(PREF_UPDATES, true)
        }
        layout.addView(updatesSwitch)

        // Nothing is written until Save is pressed; the switches are read in the click handler,
        // not as they are toggled.
        AlertDialog.Builder(this)
            .setTitle("Application Settings")
            .setView(layout)
            .setPositiveButton("Save") { _, _ ->
                savePref(PREF_NOTIFICATIONS, notificationsSwitch.isChecked)
                // Both prefs are saved before being applied, so a later launch sees the same
                // choice that is applied here.
                savePref(PREF_UPDATES, updatesSwitch.isChecked)

                // Apply notifications
                if (notificationsSwitch.isChecked) startNotificationService()
                else stopNotificationService()

                // Apply updates
                if (updatesSwitch.isChecked) checkForAppUpdate(getBaseUrl() ?: "https://events.example")

                // Turning updates off only stops future checks; turning them on runs a check at
                // once against the saved base URL, or the default when none is saved.
                Toast.makeText(this, "Settings saved successfully!", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ---------------- About Dialog ----------------
    private fun showAboutDialog() {
        // getString already returns the default when the key is missing; the Elvis return only
        // satisfies the nullable type.
        val baseUrl = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getString(PREF_BASE_URL, "https://events.example") ?: return

        Thread {
            try {
                val aboutUrl = "$baseUrl/api/appAbout.php"
                // readText performs a blocking GET and reads the whole body; a network error or a
                // body that is not JSON lands in the catch and shows the failure toast.
                val json = JSONObject(URL(aboutUrl).readText())

                // A response without "ok": true, or with false, shows nothing at all and gives no
                // toast.
                if (json.optBoolean("ok", false)) {
                    val appName = json.optString("app_name", "Unknown App")
                    val version = json.optString("version", "1.0.0")
                    val developer = json.optString("developer", "Sample Studio")
                    val contact = json.optString("contact", "")
                    val description = json.optString("description", "")

                    runOnUiThread {
                        val layout = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(60, 30, 60, 30)
                        }

                        // App name + version
                        val title = TextView(this).apply {
                            text = appName
                            textSize = 20f
                            setTypeface(null, android.graphics.Typeface.BOLD)
                            setTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.holo_blue_dark))
                        }
                        layout.addView(title)

                        val versionText = TextView(this).apply {
                            text = "Version: $version"
                            textSize = 16f
                            setTextColor(Color.DKGRAY)
                            setPadding(0, 5, 0, 20)
                        }
                        layout.addView(versionText)

                        // Divider
                        val divider = View(this).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                2
                            ).apply { setMargins(0, 5, 0, 15) }
                            setBackgroundColor(
                                ContextCompat.getColor(this@MainActivity, android.R.color.darker_gray)
                            )
                        }
                        layout.addView(divider)

                        // Description
                        val aboutLabel = TextView(this).apply {
                            text = "About the Application"
                            textSize = 17f
                            setTypeface(null, android.graphics.Typeface.BOLD)
                            setTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.holo_blue_dark))
                            setPadding(0, 5, 0, 5)
                        }
                        layout.addView(aboutLabel)

                        val desc = TextView(this).apply {
                            // An empty or missing description shows a fixed placeholder instead of
                            // a blank line.
                            text = if (description.isEmpty()) "No description available." else description
                            textSize = 15f
                            setTextColor(Color.DKGRAY)
                            setPadding(0, 0, 0, 15)
                        }
                        layout.addView(desc)

                        // Developer info
                        val devInfo = TextView(this).apply {
                            text = "Developer: $developer\nContact: $contact"
                            textSize = 15f
                            setTextColor(Color.GRAY)
                            setPadding(0, 10, 0, 0)
                        }
                        layout.addView(devInfo)

                        // The dialog is built inside runOnUiThread because the JSON arrived on the
                        // worker thread.
                        AlertDialog.Builder(this)
                            .setTitle("About App")
                            .setView(layout)
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Each fetch or parse error ends here, and the toast is posted back to the UI
                // thread.
                runOnUiThread {
                    Toast.makeText(this, "Failed to load about info", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    // ---------------- WebView setup & load ----------------
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebViewAndLoad(baseUrl: String) {
        // Enable WebView remote debugging
        WebView.setWebContentsDebuggingEnabled(true)

        // Can run more than once, at startup and again from showServerError, so each setting is
        // written as a plain assignment that gives the same result on every call.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            // Removing the suffix before appending it keeps exactly one " WebViewQR/1.0" at the
            // end however many times this runs; a UA already ending in it is stripped and then
            // re-added.
            userAgentString = userAgentString.removeSuffix(" WebViewQR/1.0") + " WebViewQR/1.0"
        }

        webView.webViewClient = object : WebViewClient() {
            // The progress bar and the pull-to-refresh spinner follow each page load together, so
            // a swipe reload shows the same indicator as a link load.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                swipeRefresh.isRefreshing = true
            }

            // Clears both indicators; without it the swipe spinner set in onPageStarted would keep
            // spinning.
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView?,
                req: WebResourceRequest?,
                err: WebResourceError?
            ) {
                // Only a main-frame failure switches servers; a failed image or script on the page
                // leaves the current page in place.
                if (req?.isForMainFrame == true) showServerError()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Page requests for camera or microphone may arrive off the main thread; grant and
            // deny run on the UI thread here.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    try {
                        // The requesting origin is compared with the saved base URL, not with the
                        // URL the WebView is showing.
                        val server = Uri.parse(getBaseUrl())
                        if (request.origin.scheme != server.scheme || request.origin.authority != server.authority) {
                            request.deny()
                            return@runOnUiThread
                        }
                        // Grants all resources the page asked for in this request, not a fixed
                        // list.
                        request.grant(request.resources)
                        Log.d("WEBVIEW", "Granted permission: ${request.resources.joinToString()}")
                    } catch (e: Exception) {
                        Log.e("WEBVIEW", "Permission error: ${e.message}")
                    }
                }
            }

            // Returning true marks the message as handled, so only this log line records it.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("WEBVIEW-CONSOLE", "${consoleMessage.message()} -- ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}")
                return true
            }
        }

        // Exposes WebAppInterface to page scripts as window.Android, for example
        // Android.scanQRCode().
        webView.addJavascriptInterface(WebAppInterface(), "Android")

        val loadUrl = baseUrl + scanPath

        Log.d("WEBVIEW", "Loading URL: $loadUrl")
        webView.loadUrl(loadUrl)
    }

    /**
     * Inner class so its methods can reach the activity's dialogs and scanner; an instance is
     * registered by initWebViewAndLoad.
     */
    inner class WebAppInterface {
        /**
         * Bridge methods are called on a WebView background thread, not the main thread, so each
         * one hands its work to runOnUiThread.
         */
        @JavascriptInterface
        fun scanQRCode() {
            // With the camera granted the scanner opens at once; otherwise only the permission
            // request is shown on this call.
            runOnUiThread {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                ) startScanner()
                else ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            }
        }

        /**
         * Each bridge method wraps its dialog in runOnUiThread, because building and showing a
         * dialog must happen on the main thread.
         */
        @JavascriptInterface
        fun openChangeServerDialog() {
            runOnUiThread { showChangeServerDialog() }
        }

        @JavascriptInterface
        fun openAboutDialog() {
            runOnUiThread { showAboutDialog() }
        }
    }

    /**
     * ZXing's IntentIntegrator opens its scan activity; the result comes back in onActivityResult
     * below.
     */
    private fun startScanner() {
        val integrator = IntentIntegrator(this)
        integrator.setPrompt("Scan QR code")
        integrator.setBeepEnabled(true)
        // An unlocked orientation lets the scan screen follow the device's rotation.
        integrator.setOrientationLocked(false)
        integrator.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null when the request code is not ZXing's, and that result
        // goes to the default handling instead.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            ?: return super.onActivityResult(requestCode, resultCode, data)
        // contents is null when the scan was cancelled, so nothing is sent; JSONObject.quote turns
        // the scanned text into a quoted, escaped JavaScript string literal for the page's
        // onQRCodeScanned function.
        result.contents?.let { webView.evaluateJavascript("onQRCodeScanned(" + JSONObject.quote(it) + ")", null) }
    }

    // ---------------- Services & updates ----------------
    private fun startNotificationService() {
        val serviceIntent = Intent(this, NotificationService::class.java)
        // startForegroundService is needed from API 26 for a service that must promote itself to
        // the foreground; ContextCompat falls back to startService on older versions.
        ContextCompat.startForegroundService(this, serviceIntent)
        Log.d("MAIN", "Foreground service requested.")
    }

    private fun stopNotificationService() {
        val intent = Intent(this, NotificationService::class.java)
        // Stopping a service that is not running has no effect, so onCreate can call this on every
        // launch with notifications off.
        stopService(intent)
    }

    /**
     * Runs a blocking GET on a worker thread; any failure, including bad JSON, is only logged and
     * no dialog appears.
     */
    private fun checkForAppUpdate(baseUrl: String) {
        Thread {
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)

                // longVersionCode holds versionCodeMajor in its upper 32 bits; toInt keeps the
                // lower 32, which is the plain versionCode, so both branches compare the same
                // number.
                val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    packageInfo.longVersionCode.toInt()
                else
                    @Suppress("DEPRECATION") packageInfo.versionCode

                val currentVersionName = packageInfo.versionName

                val urlStr = "$baseUrl$updatePathBase&v=$currentVersionCode&vn=${Uri.encode(currentVersionName)}"

                // The reply is read with opt getters, so missing fields become 0, empty strings or
                // false instead of throwing.
                val json = JSONObject(URL(urlStr).readText())

                val latestVersionCode = json.optInt("versionCode", 0)
                val latestVersionName = json.optString("versionName", "")
                val apkUrl = json.optString("apkUrl", "")
                val changelog = json.optString("changelog", "")
                val mandatory = json.optBoolean("mandatory", false)

                // Remind and ignore choices come from showUpdateDialog's buttons; a missing key
                // reads as 0, and no server version is 0 after a real release.
                val preferences = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)

                val ignoredVersion = preferences.getInt(KEY_IGNORED_VERSION, 0)
                val remindVersion = preferences.getInt(KEY_REMIND_VERSION, 0)
                val remindTime = preferences.getLong(KEY_REMIND_TIME, 0)
                // With installed code 5 and name "1.4": server 6 shows unless 6 is ignored or
                // reminded with a future time; server 5 named "1.4.1" shows because the names
                // differ; server 4 never shows.
                val now = System.currentTimeMillis()

                // --- Show dialog if there's a new version ---
                val shouldShow = (latestVersionCode > currentVersionCode ||
                        (latestVersionCode == currentVersionCode && latestVersionName != currentVersionName)) &&
                        ignoredVersion != latestVersionCode &&
                        (remindVersion != latestVersionCode || remindTime <= now)

                // The dialog is built on the UI thread; only the server values pass to it, and it
                // reads the installed version again itself.
                if (shouldShow) {
                    runOnUiThread {
                        showUpdateDialog(latestVersionName, changelog, apkUrl, mandatory, latestVersionCode)
                    }
                }

            } catch (e: Exception) {
                Log.e("UPDATE", "Check update failed: ${e.message}")
            }
        }.start()
    }

    /**
     * Called from a launch intent and from checkForAppUpdate; the buttons write the remind and
     * ignore keys that checkForAppUpdate reads next time.
     */
    private fun showUpdateDialog(versionName: String, changelog: String, apkUrl: String, mandatory: Boolean, latestVersionCode: Int) {
        val preferences = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 50, 60, 40)
        }

        // Get current version to show in dialog
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // The installed version is read again here because the intent path in onCreate passes only
        // the server's values.
        val currentVersionName = packageInfo.versionName
        // Same truncation rule as in checkForAppUpdate, so the code shown matches the one compared
        // there.
        val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }

        // Message text showing both current and available versions
        val messageText = """
        Current version: $currentVersionName ($currentVersionCode)
        Available version: $versionName ($latestVersionCode)
        
        What's new:
        $changelog
    """.trimIndent()

        // trimIndent strips the indent common to the lines and the blank first and last lines, so
        // the text starts flush left.
        val message = TextView(this).apply {
            text = messageText
            textSize = 16f
            setTextColor(Color.DKGRAY)
        }
        layout.addView(message)

        // Create dialog
        val dialog = AlertDialog.Builder(this)
            .setTitle("Update Available")
            .setView(layout)
            .setCancelable(!mandatory)
            .create()

        // The buttons are added to the layout after show(); the layout is already the dialog's
        // view, so they still appear in it.
        dialog.show()

        // Update Now button
        val updateButton = Button(this).apply {
            text = "Update Now"
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, android.R.color.holo_blue_dark))
            setTextColor(Color.WHITE)
            setOnClickListener {
                // Dismissed first so the dialog is gone while the download runs; progress shows
                // only as toasts.
                dialog.dismiss()
                downloadAndInstallApk(apkUrl)
            }
        }

        // Remind Me Later button
        val remindButton = Button(this).apply {
            text = "Remind Me Later"
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, android.R.color.holo_orange_light))
            setTextColor(Color.BLACK)
            setOnClickListener {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, within Int range, then added to the Long
                // current time: one day later, when shouldShow lets this version through again.
                val remindTime = System.currentTimeMillis() + (24 * 60 * 60 * 1000)
                preferences.edit()
                    .putInt(KEY_REMIND_VERSION, latestVersionCode)
                    .putLong(KEY_REMIND_TIME, remindTime)
                    .apply()
                Toast.makeText(this@MainActivity, "We'll remind you tomorrow for v$versionName.", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }

        // Never Remind Me Again button
        val ignoreButton = Button(this).apply {
            text = "Never Remind Me Again"
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, android.R.color.darker_gray))
            setTextColor(Color.WHITE)
            setOnClickListener {
                // Only one ignored version is stored, so a later, higher versionCode shows again;
                // the remind keys are removed so they cannot override the ignore.
                preferences.edit()
                    .putInt(KEY_IGNORED_VERSION, latestVersionCode)
                    .remove(KEY_REMIND_VERSION)
                    .remove(KEY_REMIND_TIME)
                    .apply()
                Toast.makeText(this@MainActivity, "We'll no longer remind you for v$versionName.", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }

        // Add buttons to layout
        layout.addView(Space(this).apply { minimumHeight = 30 })
        layout.addView(updateButton)

        // A mandatory update offers only Update Now and cannot be cancelled, because setCancelable
        // was given false.
        if (!mandatory) {
            layout.addView(Space(this).apply { minimumHeight = 15 })
            layout.addView(remindButton)

            layout.addView(Space(this).apply { minimumHeight = 15 })
            layout.addView(ignoreButton)
        }
    }

    /**
     * The download runs on a worker thread; any failure, such as a connection error or a missing
     * FileProvider entry, ends in the long error toast.
     */
    private fun downloadAndInstallApk(apkUrl: String) {
        Toast.makeText(this, "Downloading update...", Toast.LENGTH_SHORT).show()

        Thread {
            try {
                val connection = URL(apkUrl).openConnection() as HttpURLConnection
                connection.connect()

                val input = connection.inputStream
                // Saved to the app's own external Downloads folder under a fixed name, so each
                // download replaces the last one.
                val apkFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
                // use closes both streams even when copyTo throws partway through.
                FileOutputStream(apkFile).use { output -> input.use { it.copyTo(output) } }

                // The authority must match a FileProvider declared in the manifest with this
                // package name plus ".provider", or getUriForFile throws.
                val apkUri = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".provider",
                    apkFile
                )

                // ACTION_VIEW with the APK MIME type opens the system package installer on the
                // content URI.
                val installIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI, which it could not
                    // read without it.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                // 📌 Store the “update successful” flag BEFORE launching installer
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putBoolean("update_success_pending", true)
                    .apply()

                // The flag is written first because installing replaces the app process;
                // checkPostUpdateSuccess reads it at the next launch.
                startActivity(installIntent)

            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Update failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Shows at most one message per installed version: it calls the server only when the installed
     * code is above last_seen_app_version.
     */
    private fun checkPostUpdateMessage(baseUrl: String) {
        Thread {
            try {
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                // Reads 0 when never stored, so the first call for any real version goes to the
                // server.
                val lastSeenVersion = prefs.getInt("last_seen_app_version", 0)

                // Get current installed versionCode
                val currentVersionCode = try {
                    val pinfo = packageManager.getPackageInfo(packageName, 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pinfo.longVersionCode.toInt()
                    else pinfo.versionCode
                } catch (e: Exception) { 0 }

                // For example seen 5 and installed 6 fetches the message; seen 6 and installed 6
                // skips the request.
                if (currentVersionCode > lastSeenVersion) {
                    // Fetch message from server
                    val url = "$baseUrl/api/appUpdates.php?action=success&versionCode=$currentVersionCode"
                    // The version is marked seen only after this request succeeds, so a network
                    // error here leaves it to be tried on a later call.
                    val json = JSONObject(URL(url).readText())

                    if (json.optBoolean("show", false)) {
                        val title = json.optString("title", "Update Successful!")
                        val message = json.optString("message", "The update was installed successfully.")
                        runOnUiThread {
                            AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton("OK", null)
                                .show()
                        }
                    }

                    // Mark this version as seen
                    prefs.edit().putInt("last_seen_app_version", currentVersionCode).apply()
                }
            } catch (e: Exception) {
                Log.e("UPDATE", "Post-update check failed: ${e.message}")
            }
        }.start()
    }

    /**
     * Runs at the end of onCreate; it acts only when downloadAndInstallApk has left
     * update_success_pending set.
     */
    private fun checkPostUpdateSuccess() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // onCreate has already seeded the base URL, so at this call a value is present and the
        // early return is not taken.
        val baseUrl = prefs.getString(PREF_BASE_URL, null) ?: return // skip if no base_url

        // A missing flag reads false, so ordinary launches return here without any network call.
        val pending = prefs.getBoolean("update_success_pending", false)
        if (!pending) return

        // Reset flag immediately
        prefs.edit().remove("update_success_pending").apply()

        // The flag was removed before this thread started, so the message is tried once per
        // install even if the request below fails.
        Thread {
            try {
                val versionCode = packageManager.getPackageInfo(packageName, 0).let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt()
                    else @Suppress("DEPRECATION") it.versionCode
                }

                // Unlike checkPostUpdateMessage, this request names the app with app=webviewqr.
                val url = "$baseUrl/api/appUpdates.php?app=webviewqr&action=success&versionCode=$versionCode"
                val json = JSONObject(URL(url).readText())

                if (json.optBoolean("show", false)) {
                    val title = json.optString("title", "Update Successful!")
                    val message = json.optString("message", "The update was installed successfully.")
                    runOnUiThread {
                        AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                Log.e("UPDATE", "checkPostUpdateSuccess failed: ${e.message}")
            }
        }.start()
    }

    // ---------------- Backup ----------------
    private fun backupBaseUrl(url: String) {
        try {
            // A plain text copy of the base URL in internal storage, replaced on each call; errors
            // are logged and never reach the caller.
            val file = File(filesDir, "base_url.txt")
            file.writeText(url)
        } catch (e: Exception) {
            Log.e("MAIN", "Backup URL failed: ${e.message}")
        }
    }

    /**
     * Returns the saved base URL, or saves and backs up the default when it is missing or empty;
     * it always returns a non-null string.
     */
    private fun restoreBaseUrlIfNeeded(): String? {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val saved = prefs.getString(PREF_BASE_URL, null)
        return if (saved.isNullOrEmpty()) {
            val defaultUrl = "https://events.example"
            prefs.edit().putString(PREF_BASE_URL, defaultUrl).apply()
            backupBaseUrl(defaultUrl)
            Log.d("MAIN", "Base URL not found, default set to $defaultUrl")
            defaultUrl
        } else {
            Log.d("MAIN", "Restored base URL from prefs: $saved")
            saved
        }
    }

    override fun onBackPressed() {
        // Back moves through the WebView's history first; only at the first page does the exit
        // dialog appear, and "Yes" hands on to the default handling, which closes the activity.
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack()
        else {
            AlertDialog.Builder(this)
                .setTitle("Exit App?")
                .setMessage("Do you really want to close the application?")
                .setPositiveButton("Yes") { _, _ -> super.onBackPressed() }
                .setNegativeButton("No", null)
                .show()
        }
    }
}
