/*
 * Drives MainActivity, CgmNotificationService and BluetoothSync.fetchHistory under Robolectric,
 * using a Watch and a CgmServer. The tests check the watch choice, the Bluetooth-mode
 * notification, the relay of undelivered items and history reads. JUnit builds a new instance for
 * each test, so each test gets its own server from serve(), which the @After method stops. Each
 * test also gets a stored token, because without one the service stops itself at start. Tests
 * store preferences first and only then call startWithWatch or startAndRefresh, since those build
 * the service and wait for its first refresh.
 */
package com.galdezo.cgmphone

import android.Manifest
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Spinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Watch

/** Jobs 6, 9 and 10: sync mode and watch choice, the Bluetooth notification with relay, history backfill. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app).apply { token = "tk" }
    private val server = serve()
    /**
     * The ts is 150 000 ms, that is 2.5 minutes, before the class was built, and the expected text
     * shows 2 minutes, so the age is expected in whole minutes rounded down. The 110 mg/dL is
     * expected as 6.1 and SingleUp as an up arrow.
     */
    private val reading = """{"latest":{"mgdl":110,"ts":${System.currentTimeMillis() - 150_000},"trend":"SingleUp"}}"""

    @After fun stop() = server.stop()

    private fun grantBluetooth() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /** The service in Bluetooth mode with the watch at ADDR chosen, as MainActivity leaves it. */
    private fun startWithWatch(): String? {
        grantBluetooth()
        prefs.syncMode = "bt"
        prefs.btDeviceAddress = ADDR
        prefs.btDeviceName = "Wrist"
        // The returned text is the first one after the loading text, which startAndRefresh waits
        // to see replaced.
        startAndRefresh()
        return text(posted())
    }

    /**
     * Takes the mode button through a refused and then a granted permission, a scan, a watch
     * choice and a mode round trip, checking the spinner list and the service restarts at each
     * step.
     */
    @Test
    fun modeAsksForBluetoothThenScansAndChoosingAWatchStoresItAndRestartsService() {
        val service = CgmNotificationService::class.java.name
        // The scan is expected to list this Watch as Wrist, ahead of the stored watch.
        Watch(ADDR, "Wrist")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.notifOn = true
        prefs.btDeviceAddress = "AA:BB:CC:DD:EE:01"
        prefs.btDeviceName = "Old"
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Consumes the service start that MainActivity makes at launch (notifications on and
        // permitted), so later nextStartedService checks see only starts caused by the test's own
        // clicks.
        shadowOf(app).nextStartedService
        val mode = a.view<Button>(R.id.btnMode)
        val spinner = a.view<Spinner>(R.id.spinnerBt)

        mode.performClick()
        // Without Bluetooth permissions the first click only asks for CONNECT and SCAN, in that
        // order, and leaves the mode on server.
        val asked = shadowOf(a).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), asked)
        assertFalse(prefs.isBtMode)
        assertEquals(app.getString(R.string.mode_server), mode.text.toString())

        grantBluetooth()
        mode.performClick()
        assertEquals(app.getString(R.string.mode_bt), mode.text.toString())
        assertEquals(View.VISIBLE, spinner.visibility)
        // Right after the switch the spinner holds only the scanning label; the scan fills it
        // later, so the wait below allows up to 12 seconds.
        assertEquals(listOf(app.getString(R.string.bt_scanning)), labels(spinner))
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
        waitUntil(12_000) { labels(spinner).size > 1 }
        // Expected order: the hint, then the scanned Wrist, then the stored Old watch, which is
        // listed last and preselected at position 2.
        assertEquals(listOf(app.getString(R.string.bt_select_hint), "Wrist", "Old"), labels(spinner))
        assertEquals(2, spinner.selectedItemPosition)

        // Picking Wrist stores both its address and name and stops then restarts the service;
        // idling lets the posted selection callback run.
        spinner.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ADDR to "Wrist", prefs.btDeviceAddress to prefs.btDeviceName)
        assertEquals(service, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)

        // Switching to server and back keeps the stored address, and after the new scan the
        // now-stored Wrist is preselected at position 1.
        mode.performClick()
        mode.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ADDR, prefs.btDeviceAddress)
        waitUntil(12_000) { labels(spinner).size > 1 }
        assertEquals(1, spinner.selectedItemPosition)
    }

    /**
     * Expected text order is value, arrow, age, watch name, battery percent, probe state and heart
     * rate; an spo2 of 0 does not appear.
     */
    @Test
    fun watchReadingShowsWithNameAndTelemetryAfterAckAndRelay() {
        val watch = Watch(
            ADDR, "Wrist", snapshot = reading,
            telemetry = """{"pct":80,"connected":1,"hr":72,"spo2":0}""",
            undelivered = """{"items":[{"ts":100,"p":{"mgdl":120}},{"ts":160,"p":{"mgdl":118}}]}""",
        )
        // The watch is expected to receive 50, the ack stored before this refresh, while 160, the
        // ts of the last relayed item, is stored for the next refresh.
        prefs.pendingAckSec = 50
        assertEquals("6.1 ↑ · 2 分钟前 · Wrist · 电量80% · 探头已连 · ❤72", startWithWatch())
        assertEquals(app.getString(R.string.notif_title_bt), title(posted()))
        assertEquals(Color.parseColor("#2EC48D"), posted().color)
        assertEquals(50, watch.ack)
        // Only each item's p object reaches the server, in the watch's order.
        assertEquals(listOf("""{"mgdl":120}""", """{"mgdl":118}"""), server.uploads.map { it.toString() })
        assertEquals(160, prefs.pendingAckSec)
    }

    /**
     * Item 100 is uploaded; 130, with no p, is the first refusal, so 160 (empty p) and 190 (a p
     * the server would keep) are never sent, and the stored ack stays at 100.
     */
    @Test
    fun relayStopsAtFirstRefusalWithAckAtLastAcceptedItem() {
        Watch(ADDR, "Wrist", snapshot = reading,
            undelivered = """{"items":[{"ts":100,"p":{"a":1}},{"ts":130},{"ts":160,"p":{}},{"ts":190,"p":{"b":2}}]}""")
        startWithWatch()
        assertEquals(listOf("""{"a":1}"""), server.uploads.map { it.toString() })
        assertEquals(100, prefs.pendingAckSec)
    }

    /**
     * Bluetooth mode with no stored address gives the no-watch text, even with no Bluetooth
     * permission granted. A watch whose latest entry has no mgdl gives the failure text.
     */
    @Test
    fun noWatchChosenAndWatchWithoutReadingShowTheirTexts() {
        prefs.syncMode = "bt"
        startAndRefresh()
        assertEquals(app.getString(R.string.notif_bt_no_watch), text(posted()))

        Watch(ADDR, "Wrist", snapshot = """{"latest":{"ts":5}}""")
        assertEquals(app.getString(R.string.notif_bt_fail), startWithWatch())
    }

    /**
     * Calls fetchHistory without the service. With no snapshot from the watch, the reading comes
     * from the last history entry: 95, ts 2000, FortyFiveUp, and a count of 2 entries.
     */
    @Test
    fun historyBackfillTakesReadingFromLastEntryWhenSnapshotHasNone() {
        val history = """{"history":[{"ts":1000,"mgdl":90,"trend":"Flat"},{"ts":2000,"mgdl":95,"trend":"FortyFiveUp"}]}"""
        Watch(ADDR, "Wrist", history = history)
        grantBluetooth()
        // getOrThrow rethrows a failed read, so the test fails with its cause.
        val (snap, raw) = BluetoothSync.fetchHistory(app, ADDR).getOrThrow()
        assertEquals(BtSnapshot(95, 2000, "FortyFiveUp", 2), snap)
        assertEquals(history, raw)
    }

    /**
     * With chunk = 7 the values arrive in small pieces, and the multi-byte note text falls across
     * piece edges; the raw history must still come back unchanged.
     */
    @Test
    fun longValuesAreJoinedFromSmallChunksAcrossSplitCharacters() {
        // Builds 30 entries, ts 1 to 30 and mgdl 101 to 130, each with the same non-ASCII note.
        val history = """{"history":[${(1..30).joinToString(",") { """{"ts":$it,"mgdl":${100 + it},"note":"餐后"}""" }}]}"""
        val undelivered = """{"items":[{"ts":100,"p":{"note":"早餐后"}}]}"""
        Watch(ADDR, "Wrist", snapshot = reading, history = history, undelivered = undelivered, chunk = 7)
        grantBluetooth()
        val (snap, raw) = BluetoothSync.fetchHistory(app, ADDR).getOrThrow()
        assertEquals(history, raw)
        // The latest value comes from the snapshot (110), not the last history entry (130). The
        // count covers all 30 entries, and the undelivered text is kept whole as pendingJson.
        assertEquals(listOf(110, 30), listOf(snap.latestMgdl, snap.historyCount))
        assertEquals(undelivered, snap.pendingJson)
    }

    companion object {
        /**
         * Address used both by the Watch and as the stored watch choice.
         */
        const val ADDR = "00:11:22:33:44:55"
    }
}
