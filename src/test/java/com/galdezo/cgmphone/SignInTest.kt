/*
 * Runs LoginActivity and MainActivity against a CgmServer to check sign-in, the stored session
 * that skips the form, and logout. The signIn helper fills the form and clicks the button. The
 * login result arrives through other threads, so tests poll with waitUntil for a started activity
 * or the error view before reading preferences. Each instance starts its own server, which is
 * stopped after the test. The cancellation test passes its own controller so it can destroy the
 * screen mid-request.
 */
package com.galdezo.cgmphone

import android.os.Looper
import android.view.View
import android.webkit.WebStorage
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebStorage

/** Jobs 1, 2 and 7: sign in, stay signed in, log out, against the server stand-in over HTTP. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val server = serve()

    @After fun stop() = server.stop()

    /**
     * screen defaults to a freshly set-up LoginActivity; passing one lets the caller keep its
     * controller for later lifecycle steps.
     */
    private fun signIn(
        account: String,
        password: String,
        screen: ActivityController<LoginActivity> = Robolectric.buildActivity(LoginActivity::class.java).setup(),
    ): LoginActivity {
        val activity = screen.get()
        activity.view<EditText>(R.id.etAccount).setText(account)
        activity.view<EditText>(R.id.etPassword).setText(password)
        activity.view<View>(R.id.btnLogin).performClick()
        return activity
    }

    private fun error(activity: LoginActivity) = activity.view<TextView>(R.id.tvError)

    @Test
    fun goodSignInStoresSessionAndDevicesAndOpensMain() {
        // The login is typed with spaces around it, and CgmServer matches logins exactly, so
        // success requires the app to trim it.
        val activity = signIn(" ann ", "pw1")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        assertTrue(prefs.token!!.isNotEmpty())
        assertEquals("admin", prefs.role)
        val me = JSONObject(prefs.accountJson!!)
        assertEquals(listOf("ann", "admin", "Ann"), listOf(me["login"], me["role"], me["display_name"]))
        val devices = JSONArray(prefs.devicesJson!!)
        // The server lists only account 7's devices, so X9 is left out; B2's empty name is
        // expected to be stored as its code.
        assertEquals(2, devices.length())
        assertEquals("B2", devices.getJSONObject(1).getString("name"))
        // With no earlier choice, the first listed device becomes the stored choice.
        assertEquals("A1", prefs.selectedDevice)
    }

    @Test
    fun signInKeepsAnEarlierDeviceChoice() {
        // A choice stored before sign-in survives it, even though A1 is listed first.
        prefs.selectedDevice = "B2"
        val activity = signIn("ann", "pw1")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("B2", prefs.selectedDevice)
    }

    /**
     * An empty password fails before any request: the error shows at once with no wait, and typing
     * into the field hides it again.
     */
    @Test
    fun emptyFieldShowsErrorWithoutCallingServer() {
        val activity = signIn("ann", "")
        assertEquals(app.getString(R.string.login_err_empty), error(activity).text.toString())
        assertEquals(View.VISIBLE, error(activity).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.view<EditText>(R.id.etPassword).setText("x")
        assertEquals(View.GONE, error(activity).visibility)
    }

    /**
     * The server's refusal text is shown as sent, the button is enabled again for a retry, and no
     * token is kept.
     */
    @Test
    fun refusedSignInShowsServerMessageAndStoresNothing() {
        val activity = signIn("ann", "nope")
        waitUntil { error(activity).visibility == View.VISIBLE }
        assertEquals("wrong password", error(activity).text.toString())
        assertTrue(activity.view<View>(R.id.btnLogin).isEnabled)
        assertNull(prefs.token)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun unreachableServerShowsFailureAndKeepsFormUsable() {
        // With the server stopped the connection fails, and a fixed failure text shows instead of
        // a server message.
        server.stop()
        val activity = signIn("ann", "pw1")
        waitUntil { error(activity).visibility == View.VISIBLE }
        assertEquals("登录失败", error(activity).text.toString())
        assertTrue(activity.view<View>(R.id.btnLogin).isEnabled)
    }

    /**
     * Destroying the screen while sign-in runs must drop its result: after a second of real time
     * and an idle, no token is stored and MainActivity is not opened.
     */
    @Test
    fun closingTheScreenDuringSignInCancelsIt() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = signIn("ann", "pw1", screen)
        // Runs work the click posted to the main looper before the screen is torn down.
        shadowOf(Looper.getMainLooper()).idle()
        screen.pause().stop().destroy()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(prefs.token)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Without a token MainActivity opens LoginActivity and finishes; with one, LoginActivity skips
     * the form, opens MainActivity and finishes.
     */
    @Test
    fun storedTokenSkipsFormAndMainWithoutTokenGoesToSignIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
        prefs.token = "stored"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
    }

    /**
     * Uses WipedWebStorage in place of Robolectric's storage shadow so that the wipe can be
     * observed.
     */
    @Test
    @Config(shadows = [WipedWebStorage::class])
    fun logoutStopsServiceClearsSessionAndReturnsToSignIn() {
        // Every session field is filled so each clearing is visible, and the device choice is set
        // to show it is kept.
        prefs.apply { token = "t"; accountJson = "{}"; role = "user"; selectedDevice = "A1"; notifOn = false }
        prefs.devicesJson = """[{"device_code":"A1","name":"Arm"}]"""
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.view<View>(R.id.btnLogout).performClick()
        assertEquals(CgmNotificationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertNull(prefs.token); assertNull(prefs.accountJson); assertNull(prefs.role)
        assertTrue(WipedWebStorage.wiped)
        // The device choice is not cleared by logout.
        assertEquals("A1", prefs.selectedDevice)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }
}

/** Notes that the web app's storage, which holds the handed-on session, was wiped. */
@Implements(WebStorage::class)
class WipedWebStorage : ShadowWebStorage() {
    /**
     * Records the call instead of deleting anything.
     */
    @Implementation fun deleteAllData() { wiped = true }
    /**
     * Kept in the companion so the test can read it after the activity, not the test, made the
     * call.
     */
    companion object { var wiped = false }
}
