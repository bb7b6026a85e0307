/*
 * Shared helpers for the Robolectric tests: polling the main looper until work from other threads
 * lands, reading the service's notification, and starting the service as the app does. They also
 * read spinner entries and views, and start a CgmServer with the ACCOUNT data by default. serve
 * must be called before the code under test makes requests, because it sets the cgmphone.api
 * system property to that server's url.
 */
package com.galdezo.cgmphone

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CgmServer

/** Runs the main looper until cond holds, for work that the app hands to other threads. */
fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    // cond is checked first, so a condition that already holds returns without idling; once the
    // deadline passes, check throws IllegalStateException with the timeout text.
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // Each pass runs posted main-looper work, then sleeps 20 ms of real time so other threads
        // can progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Both give null for a missing notification or extra, so tests can compare them or assert null.
 */
fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
/**
 * The notification under NOTIF_ID, or null when none is posted or it was cancelled.
 */
fun posted() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    .getNotification(CgmNotificationService.NOTIF_ID)

/** Starts the service as MainActivity does and waits for its first refresh. */
fun startAndRefresh(): CgmNotificationService {
    // Flags 0 and startId 1, as for a first start.
    val service = Robolectric.buildService(CgmNotificationService::class.java).create().startCommand(0, 1).get()
    val loading = shadowOf(service).lastForegroundNotification
    assertEquals(service.getString(R.string.notif_loading), text(loading))
    assertEquals(CgmNotificationService.CHANNEL_ID, loading.channelId)
    // Waits until the posted text differs from the loading text, meaning the first refresh
    // replaced it.
    waitUntil { text(posted()) != text(loading) }
    return service
}

/** The entries a spinner shows, in order. */
fun labels(s: Spinner) = (0 until s.adapter.count).map { s.adapter.getItem(it).toString() }

/**
 * Throws NullPointerException when the id is not found in the activity's views.
 */
fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

/** Starts the CGM server stand-in with data and points the app's setting at it. */
fun serve(data: String = ACCOUNT): CgmServer =
    CgmServer(JSONObject(data)).also { System.setProperty("cgmphone.api", it.url) }

/**
 * Account 7 (ann) owns A1 and B2, while X9 belongs to account 8 and must never reach ann. A1 rises
 * from 100 to 110 and B2 falls from 200 to 190, which the arrow tests rely on.
 */
const val ACCOUNT = """{
  "accounts": [{"id": 7, "login": "ann", "password": "pw1", "role": "admin", "display_name": "Ann"}],
  "devices": [
    {"device_code": "A1", "name": "Arm", "online": true, "status": "1", "account_id": 7},
    {"device_code": "B2", "name": "", "online": false, "status": "0", "account_id": 7},
    {"device_code": "X9", "name": "Other's", "online": true, "status": "1", "account_id": 8}],
  "glucose": [
    {"device_id": "A1", "minutes_ago": 20, "glucose_mgdl": 100, "trend": 0},
    {"device_id": "A1", "minutes_ago": 10, "glucose_mgdl": 110, "trend": 0},
    {"device_id": "B2", "minutes_ago": 8, "glucose_mgdl": 200, "trend": 0},
    {"device_id": "B2", "minutes_ago": 3, "glucose_mgdl": 190, "trend": 0}]
}"""
