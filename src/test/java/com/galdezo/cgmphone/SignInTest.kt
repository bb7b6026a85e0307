package com.galdezo.cgmphone

import android.view.View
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

/** Jobs 1, 2 and 7: sign in, stay signed in, log out, against the server stand-in over HTTP. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val server = serve()

    @After fun stop() = server.stop()

    private fun signIn(account: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.view<EditText>(R.id.etAccount).setText(account)
        activity.view<EditText>(R.id.etPassword).setText(password)
        activity.view<View>(R.id.btnLogin).performClick()
        return activity
    }

    private fun error(activity: LoginActivity) = activity.view<TextView>(R.id.tvError)

    @Test
    fun goodSignInStoresSessionAndDevicesAndOpensMain() {
        val activity = signIn(" ann ", "pw1")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        assertTrue(prefs.token!!.isNotEmpty())
        assertEquals("admin", prefs.role)
        val me = JSONObject(prefs.accountJson!!)
        assertEquals(listOf("ann", "admin", "Ann"), listOf(me["login"], me["role"], me["display_name"]))
        val devices = JSONArray(prefs.devicesJson!!)
        assertEquals(2, devices.length())
        assertEquals("B2", devices.getJSONObject(1).getString("name"))
        assertEquals("A1", prefs.selectedDevice)
    }

    @Test
    fun signInKeepsAnEarlierDeviceChoice() {
        prefs.selectedDevice = "B2"
        val activity = signIn("ann", "pw1")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("B2", prefs.selectedDevice)
    }

    @Test
    fun emptyFieldShowsErrorWithoutCallingServer() {
        val activity = signIn("ann", "")
        assertEquals(app.getString(R.string.login_err_empty), error(activity).text.toString())
        assertEquals(View.VISIBLE, error(activity).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.view<EditText>(R.id.etPassword).setText("x")
        assertEquals(View.GONE, error(activity).visibility)
    }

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
    fun storedTokenSkipsFormAndMainWithoutTokenGoesToSignIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
        prefs.token = "stored"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun logoutStopsServiceClearsSessionAndReturnsToSignIn() {
        prefs.apply { token = "t"; accountJson = "{}"; role = "user"; selectedDevice = "A1"; notifOn = false }
        prefs.devicesJson = """[{"device_code":"A1","name":"Arm"}]"""
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.view<View>(R.id.btnLogout).performClick()
        assertEquals(CgmNotificationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertNull(prefs.token); assertNull(prefs.accountJson); assertNull(prefs.role)
        assertEquals("A1", prefs.selectedDevice)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }
}
