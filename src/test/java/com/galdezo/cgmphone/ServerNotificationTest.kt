/*
 * Runs CgmNotificationService in server mode against a CgmServer over HTTP. It checks the text,
 * title and colour built from glucose rows, the refresh loop, and the stop when no token is
 * stored. signIn starts the server, logs in through Api, and stores the token and a device cache.
 * startAndRefresh then builds the service and waits for its first refresh. The loop tests expect
 * the next refresh after the main looper idles 60 seconds of looper time.
 */
package com.galdezo.cgmphone

import android.app.NotificationManager
import android.app.Service
import android.graphics.Color
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CgmServer

/** Job 8: the service in server mode, signed in, polling the server stand-in over HTTP. */
@RunWith(RobolectricTestRunner::class)
class ServerNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Nullable because noTokenStopsTheService starts no server, and stop then skips it.
     */
    private var server: CgmServer? = null

    @After fun stop() { server?.stop() }

    private fun signIn(data: String = ACCOUNT) {
        server = serve(data)
        // The token must come from this server, which keeps sessions in memory and answers device
        // and glucose calls only for a token it issued.
        prefs.token = runBlocking { Api.login("ann", "pw1") }.token
        prefs.devicesJson = """[{"device_code":"A1","name":"Arm"},{"device_code":"B2","name":""}]"""
    }

    /**
     * A1's rows are 100 at 20 minutes and 110 at 10 minutes, all with trend 0. The test expects
     * 6.1 with an up arrow from the rise, age 10 minutes, title Arm from the cache, and a tap that
     * opens MainActivity.
     */
    @Test
    fun chosenDeviceNewestReadingShowsValueColourArrowAgeAndLabel() {
        signIn()
        prefs.selectedDevice = "A1"
        startAndRefresh()
        val n = posted()
        assertEquals("6.1 ▲ · 10 分钟前", text(n))
        assertEquals("Arm", title(n))
        assertEquals(Color.parseColor("#2EC48D"), n.color)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
    }

    /**
     * B2-OLD has no rows, so all of the account's rows are used: the newest is B2's 190 at 3
     * minutes, down from 200, giving 10.5 and a down arrow. The title stays the stored code, as
     * the cache has no such device.
     */
    @Test
    fun deviceWithoutRowsFallsBackToAllRows() {
        signIn()
        prefs.selectedDevice = "B2-OLD"
        startAndRefresh()
        assertEquals("10.5 ▼ · 3 分钟前", text(posted()))
        assertEquals("B2-OLD", title(posted()))
        assertEquals(Color.parseColor("#E64545"), posted().color)
    }

    @Test
    fun singleLowRowOfAllDevicesHasNoArrow() {
        // The regex drops every glucose row, and the insertion adds one B2 row of 60 mg/dL at 0
        // minutes. A single row has nothing to compare with, so there is no arrow, and a zero age
        // gives a separate text instead of minutes.
        signIn(ACCOUNT.replace(Regex("""\{"device_id"[^}]*\},?"""), "").replace("\"glucose\": [",
            "\"glucose\": [{\"device_id\": \"B2\", \"minutes_ago\": 0, \"glucose_mgdl\": 60, \"trend\": 0}"))
        startAndRefresh()
        assertEquals("3.3 · 刚刚", text(posted()))
        // With no device chosen, the title is the All label.
        assertEquals(app.getString(R.string.device_all), title(posted()))
        assertEquals(Color.parseColor("#F5A623"), posted().color)
    }

    @Test
    fun noRowsShowsNoData() {
        // The same regex removes every row, leaving an empty glucose array.
        signIn(ACCOUNT.replace(Regex("""\{"device_id"[^}]*\},?"""), ""))
        startAndRefresh()
        assertEquals(app.getString(R.string.notif_no_data), text(posted()))
    }

    /**
     * After a failed first refresh the loop goes on: 60 seconds of looper time bring a new post.
     * After onDestroy the same wait, plus a second of real time for background work, posts
     * nothing.
     */
    @Test
    fun unreachableServerShowsFailureAndTheLoopGoesOnUntilStopped() {
        signIn()
        server!!.stop()
        val service = startAndRefresh()
        assertEquals(app.getString(R.string.notif_fail), text(posted()))
        // Cancelling clears the earlier notification, so posted() only sees a new post.
        nm.cancelAll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitUntil { posted() != null }
        service.onDestroy()
        nm.cancelAll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(posted())
    }

    /**
     * A second start must not run an extra refresh: nothing is posted within about a second, and
     * the next post comes only on the 60-second cycle.
     */
    @Test
    fun secondStartKeepsTheRunningLoop() {
        signIn()
        val service = startAndRefresh()
        nm.cancelAll()
        // A null intent and startId 2 on the instance that is already running.
        service.onStartCommand(null, 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(posted())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitUntil { posted() != null }
    }

    /**
     * Built and started with no token stored: the service returns START_NOT_STICKY and stops
     * itself.
     */
    @Test
    fun noTokenStopsTheService() {
        val controller = Robolectric.buildService(CgmNotificationService::class.java).create()
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
