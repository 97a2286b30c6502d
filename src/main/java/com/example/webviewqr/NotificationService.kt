/*
 * Runs a foreground service that polls the server stored under "base_url" every 10 seconds on the
 * main looper. Each tick reads the enable flags in AppSettings, then fetches the notify endpoint
 * and, at most once an hour, the update endpoint. Each fetch runs on its own new thread, which
 * parses the answer through readJson and, when the answer qualifies, posts a notification whose
 * tap opens MainActivity with extras. Update notifications are suppressed using values read from
 * UpdatePreferences, and delivered server ids are kept in NotificationPrefs. onDestroy clears the
 * running flag and the pending callbacks, which ends the loop.
 */
package com.example.webviewqr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.URL
import org.json.JSONObject

class NotificationService : Service() {

    /**
     * Ticks run on the main thread, so every network call is moved to a separate Thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Checked at the start of each tick and cleared in onDestroy; once false, the runnable returns
     * without rescheduling itself.
     */
    private var running = true
    /**
     * Starting at 0 makes the first tick always pass the one-hour test, because the current time
     * minus 0 is far above 3,600,000 ms. The value lives only in memory, so a recreated service
     * checks again at once.
     */
    private var lastCheckedUpdateTime = 0L

    // SharedPreferences for update logic
    private val UPDATE_PREFS = "UpdatePreferences"
    /**
     * Together with the two keys below, this is only read in this class; nothing here writes it.
     */
    private val KEY_IGNORED_VERSION = "ignored_version"
    private val KEY_REMIND_VERSION = "remind_version"
    private val KEY_REMIND_TIME = "remind_time"

    // SharedPreferences for already delivered server notifications
    private val PREFS_NOTIF = "NotificationPrefs"
    /**
     * Ids are kept as strings because SharedPreferences only stores string sets.
     */
    private val KEY_HANDLED_IDS = "handled_ids"

    /* ---------- Lifecycle ---------- */
    override fun onCreate() {
        super.onCreate()
        // Runs before polling starts, so the service is already in the foreground when the first
        // tick fires.
        startForeground(1, createForegroundNotification())
        startPolling()
    }

    private fun createForegroundNotification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "background_channel"
        // Channels exist only from API 26. Creating an existing channel again on each start does
        // not reset it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, "Background Tasks", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("myEventic Active")
            .setContentText("Background service running")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    /* ---------- Polling ---------- */
    private fun startPolling() {
        // Without a stored base_url, no loop is scheduled and the service stops itself.
        val baseUrl = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString("base_url", null) ?: run {
            stopSelf(); return
        }
        // Both URLs are fixed here, so a changed base_url takes effect only after the service is
        // recreated.
        val notifyUrl  = "$baseUrl/api/notify.php"
        val updateUrl  = "$baseUrl/api/appUpdates.php?app=webviewqr"

        handler.post(object : Runnable {
            override fun run() {
                if (!running) return

                // The flags are reread on every tick, so toggling them takes effect within 10
                // seconds without a restart.
                val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
                val enableNotifications = prefs.getBoolean("enable_notifications", true)
                val enableUpdates       = prefs.getBoolean("enable_updates", true)

                if (enableNotifications) checkServerNotification(notifyUrl)

                // update check once an hour
                if (enableUpdates && System.currentTimeMillis() - lastCheckedUpdateTime > 3_600_000L) {
                    // The timestamp is set before the thread runs, so a failed check still waits a
                    // full hour before retrying.
                    lastCheckedUpdateTime = System.currentTimeMillis()
                    checkAppUpdate(updateUrl)
                }

                handler.postDelayed(this, 10_000)
            }
        })
    }

    /* ---------- App Update check ---------- */
    private fun checkAppUpdate(updateUrl: String) {
        Thread {
            try {
                // Network or parse errors throw here and reach the catch at the end, which only
                // logs them.
                val json = readJson(updateUrl)
                if (!json.optBoolean("ok", false)) {
                    Log.w("SERVICE", "Update: JSON not ok.")
                    return@Thread
                }

                // A missing versionCode reads as 0, which is never greater than a positive
                // installed code.
                val latestCode   = json.optInt("versionCode", 0)
                val latestName   = json.optString("versionName", "")
                val apkUrl       = json.optString("apkUrl", "")
                val changelog    = json.optString("changelog", "")
                val mandatory    = json.optBoolean("mandatory", false)

                val pInfo        = try { packageManager.getPackageInfo(packageName, 0) } catch (e: Exception) {
                    Log.e("SERVICE", "Cannot read package info: ${e.message}"); return@Thread
                }
                @Suppress("DEPRECATION")
                val currentCode  = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // toInt keeps only the low 32 bits of the long code.
                    pInfo.longVersionCode.toInt()
                } else {
                    pInfo.versionCode
                }
                val currentName  = pInfo.versionName

                val prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
                val ignoredVer   = prefs.getInt(KEY_IGNORED_VERSION, 0)
                val remindVer    = prefs.getInt(KEY_REMIND_VERSION, 0)
                val remindTime   = prefs.getLong(KEY_REMIND_TIME, 0L)
                val now          = System.currentTimeMillis()

                // Example: installed 12 "1.4" and server 12 "1.4.1" count as new; server 11 is not
                // new, whatever its name.
                val isNew =
                    latestCode > currentCode ||
                            (latestCode == currentCode && latestName != currentName)

                // Example: an ignored value of 13 hides version 13 for good. A remind value of 13
                // with a future remind time hides it only until that time passes. The defaults of
                // 0 never match a positive code.
                val shouldShow =
                    isNew && ignoredVer != latestCode &&
                            (remindVer != latestCode || remindTime <= now)

                if (shouldShow) {
                    Log.d("SERVICE", "New version found: $latestName ($latestCode)")
                    showUpdateNotification(latestName, changelog, apkUrl, latestCode, mandatory)
                } else {
                    Log.d("SERVICE", "No new update (local=$currentName, server=$latestName)")
                }
            } catch (e: Exception) {
                Log.e("SERVICE", "Update check failed: ${e.message}")
            }
        }.start()
    }

    private fun showUpdateNotification(
        versionName: String,
        changelog: String,
        apkUrl: String,
        latestCode: Int,
        mandatory: Boolean
    ) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "update_channel"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, "App Updates", NotificationManager.IMPORTANCE_HIGH)
            )
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("showUpdateDialog", true)
            putExtra("versionName", versionName)
            putExtra("changelog", changelog)
            putExtra("apkUrl", apkUrl)
            putExtra("updateVersionCode", latestCode)
            putExtra("mandatory", mandatory)
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an
            // existing MainActivity instead of stacking another one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Using latestCode as the request code keeps one PendingIntent per version. UPDATE_CURRENT
        // refreshes its extras when the same version is shown again.
        val pendingIntent = PendingIntent.getActivity(
            this, latestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Update available: $versionName")
            .setContentText("Tap to view changelog and update.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(changelog))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The "update" tag plus the code means a repeat for the same version replaces the shown
        // notification, and these ids cannot clash with the "server" ones.
        manager.notify("update", latestCode, notification)
    }

    /* ---------- Server push notifications (never repeat) ---------- */
    private fun checkServerNotification(url: String) {
        Thread {
            try {
                val appPrefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
                val notifPrefs = getSharedPreferences(PREFS_NOTIF, MODE_PRIVATE)

                // Copy the stored set; the instance returned by SharedPreferences must not be modified
                val handled = notifPrefs.getStringSet(KEY_HANDLED_IDS, mutableSetOf())?.toMutableSet() ?: mutableSetOf()

                val lastSeenId = appPrefs.getInt("last_seen_notification_id", 0)
                // The last delivered id is sent as last_id; the server's answer decides what
                // counts as new.
                val apiUrl = "$url?last_id=$lastSeenId"

                val json = readJson(apiUrl)
                if (json.optString("status") == "new_notification") {
                    val id    = json.optInt("id", 0)
                    val title = json.optString("title", "Server Notification")
                    val msg   = json.optString("message", "")
                    val link  = json.optString("url", "")

                    // Answers with a non-positive id or an empty message are dropped without being
                    // recorded.
                    if (id > 0 && msg.isNotEmpty()) {
                        // Guards against the server returning an id that was already shown, even
                        // if last_seen has not advanced.
                        if (handled.contains(id.toString())) return@Thread  // already delivered
                        showServerNotification(title, msg, id, link)
                        // The id is recorded only after the notification has been posted.
                        handled.add(id.toString())
                        notifPrefs.edit().putStringSet(KEY_HANDLED_IDS, handled).apply()
                        appPrefs.edit().putInt("last_seen_notification_id", id).apply()
                    }
                }
            } catch (e: Exception) {
                Log.e("SERVICE", "Notification check failed: ${e.message}")
            }
        }.start()
    }

    private fun showServerNotification(title: String, message: String, notifId: Int, targetUrl: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel("push_alerts", "Server Alerts", NotificationManager.IMPORTANCE_HIGH)
            )
        }

        val tapIntent = Intent(this, MainActivity::class.java).apply {
            putExtra("notification_id", notifId)
            // Only links starting with "http" are forwarded; the empty default and any other
            // scheme are dropped.
            if (targetUrl.startsWith("http")) putExtra("open_url", targetUrl)
        }

        // The notification id doubles as the request code, so each server notification keeps its
        // own tap extras.
        val pi = PendingIntent.getActivity(
            this, notifId, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "push_alerts")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        // The tag separates these ids from update notifications, which use the same numeric id
        // space.
        manager.notify("server", notifId, notification)
    }

    /** GETs [url] with the app's 4 s timeouts and parses the answer. */
    private fun readJson(url: String): JSONObject {
        // The connect and read timeouts apply separately, so one call can take up to about 8
        // seconds. Both run on the calling worker thread.
        val conn = URL(url).openConnection().apply { connectTimeout = 4000; readTimeout = 4000 }
        // use closes the reader. A body that is not a JSON object throws JSONException, which the
        // callers catch and log.
        return JSONObject(conn.getInputStream().bufferedReader().use { it.readText() })
    }

    /* ---------- Teardown ---------- */
    override fun onDestroy() {
        super.onDestroy()
        // Threads that have already started still finish. Only the scheduled tick is removed.
        running = false
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Returning null makes the service start-only, so it cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
