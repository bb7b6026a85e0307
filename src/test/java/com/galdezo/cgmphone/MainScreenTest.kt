/*
 * Runs MainActivity signed in, from preferences that the @Before method fills. It checks the
 * session hand-off to the WebView, the cached-device filter, and the notification toggle that
 * starts or stops CgmNotificationService. open stores notifOn before the activity is built, so the
 * launch follows it, and then idles the main looper so posted launch work has run. Service starts
 * and stops are read in order from the application shadow's queues, and each check consumes one
 * entry.
 */
package com.galdezo.cgmphone

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 3, 4 and 5: web dashboard hand-off, device filter, notification toggle, signed in. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val service = CgmNotificationService::class.java.name

    @Before
    fun signedIn() {
        // The token holds a single quote, so the injected script is checked for quoting: the token
        // must appear inside double quotes as tk'1.
        prefs.apply { token = "tk'1"; accountJson = """{"login":"ann"}"""; role = "admin" }
        // B2 has an empty name, so the filter is expected to show its code instead.
        prefs.devicesJson = """[{"device_code":"A1","name":"Arm"},{"device_code":"B2","name":""}]"""
    }

    private fun open(notifOn: Boolean): MainActivity {
        prefs.notifOn = notifOn
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    private fun label(a: MainActivity) = a.view<Button>(R.id.btnNotif).text.toString()

    /**
     * The session is written into the page's localStorage once, after the first page load,
     * followed by one reload. A later load runs no new script, so the last callback stays the same
     * object.
     */
    @Test
    fun webDashboardGetsSessionOnceThenReloadsAndBackWalksHistory() {
        val a = open(notifOn = false)
        val web = a.view<WebView>(R.id.webView)
        val shadow = shadowOf(web)
        assertEquals("https://cgm-web.example", shadow.lastLoadedUrl)
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
        val js = shadow.lastEvaluatedJavascript
        // Values are written as JSON string literals: the token in double quotes, and the account
        // JSON with its inner quotes escaped.
        assertTrue(js, js.contains("localStorage.setItem('cgm_token', \"tk'1\")"))
        assertTrue(js, js.contains("localStorage.setItem('cgm_me', \"{\\\"login\\\":\\\"ann\\\"}\")"))
        assertTrue(js, js.contains("localStorage.setItem('cgm_role', \"admin\")"))
        val callback = shadow.lastEvaluatedJavascriptCallback
        // The script's result is not read; completing it with null is enough to trigger the single
        // reload.
        callback.onReceiveValue(null)
        assertEquals(1, shadow.reloadInvocations)
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
        assertSame(callback, shadow.lastEvaluatedJavascriptCallback)

        // Back walks the WebView history while it can go back, and only when it can't does it
        // finish the activity.
        shadow.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(a.isFinishing)
        shadow.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    /**
     * B2, stored before launch, is preselected at position 2 after the All entry and Arm. Picking
     * Arm stores A1 and stops then restarts the service.
     */
    @Test
    fun deviceFilterListsCachePreselectsChoiceAndStoresChangeRestartingService() {
        grantNotifications()
        prefs.selectedDevice = "B2"
        val a = open(notifOn = true)
        val spinner = a.view<Spinner>(R.id.spinnerDevice)
        assertEquals(listOf(app.getString(R.string.device_all), "Arm", "B2"), labels(spinner))
        assertEquals(2, spinner.selectedItemPosition)
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)

        spinner.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("A1", prefs.selectedDevice)
        assertEquals(service, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
    }

    /**
     * A stored code missing from the cached list selects All and clears the stored choice; with
     * notifications off, nothing is started.
     */
    @Test
    fun savedDeviceNoLongerListedFallsBackToAll() {
        prefs.selectedDevice = "GONE"
        val spinner = open(notifOn = false).view<Spinner>(R.id.spinnerDevice)
        assertEquals(0, spinner.selectedItemPosition)
        assertNull(prefs.selectedDevice)
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * With the permission granted, each click flips notifOn and the label, and stops or starts the
     * service.
     */
    @Test
    fun toggleOffStopsServiceAndOnWithPermissionStartsIt() {
        grantNotifications()
        val a = open(notifOn = true)
        assertEquals(app.getString(R.string.toggle_notif_on), label(a))
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
        a.view<Button>(R.id.btnNotif).performClick()
        assertFalse(prefs.notifOn)
        assertEquals(app.getString(R.string.toggle_notif_off), label(a))
        assertEquals(service, shadowOf(app).nextStoppedService.component?.className)
        a.view<Button>(R.id.btnNotif).performClick()
        assertTrue(prefs.notifOn)
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
    }

    /**
     * Turning on without the permission asks for POST_NOTIFICATIONS and starts nothing. A denial
     * turns the setting back off, resets the label and shows a toast.
     */
    @Test
    fun toggleOnWithoutPermissionAsksAndDenialTurnsItOff() {
        val a = open(notifOn = false)
        a.view<Button>(R.id.btnNotif).performClick()
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertNull(shadowOf(app).nextStartedService)
        // Robolectric records the request but never answers it, so the test delivers the result
        // itself with the recorded request code.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(prefs.notifOn)
        assertEquals(app.getString(R.string.toggle_notif_off), label(a))
        assertEquals(app.getString(R.string.perm_notif_denied), ShadowToast.getTextOfLatestToast())
    }

    /**
     * notifOn stored as true with no permission makes launch ask instead of starting the service;
     * a grant then starts it and the label stays on.
     */
    @Test
    fun onAtLaunchWithoutPermissionAsksAndGrantStartsService() {
        val a = open(notifOn = true)
        val request = shadowOf(a).lastRequestedPermission
        assertNull(shadowOf(app).nextStartedService)
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
        assertEquals(app.getString(R.string.toggle_notif_on), label(a))
    }
}
