/*
 * Checks that both screens inflate layouts whose view bindings find every view, with the expected
 * labels, hints and initial selections.
 */
package com.galdezo.cgmphone

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.galdezo.cgmphone.databinding.ActivityLoginBinding
import com.galdezo.cgmphone.databinding.ActivityMainBinding

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun loginScreenBindsItsViews() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The layout root is the first child of android.R.id.content; bind throws if any required
        // view is missing, which is the real check here.
        val b = ActivityLoginBinding.bind(activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertEquals(ctx.getString(R.string.btn_login), b.btnLogin.text.toString())
        assertEquals(ctx.getString(R.string.hint_account), b.etAccount.hint.toString())
        assertEquals(ctx.getString(R.string.hint_password), b.etPassword.hint.toString())
        assertNotNull(b.pb); assertNotNull(b.tvError)
    }

    @Test
    fun mainScreenBindsItsViewsWithStoredToken() {
        // A stored token keeps MainActivity from sending the user to sign in, and notifications
        // off keeps it from asking for permission.
        Prefs(ctx).apply { token = "t1"; notifOn = false }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = ActivityMainBinding.bind(activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertEquals(ctx.getString(R.string.toggle_notif_off), b.btnNotif.text.toString())
        assertEquals(ctx.getString(R.string.mode_server), b.btnMode.text.toString())
        assertEquals(ctx.getString(R.string.device_all), b.spinnerDevice.selectedItem.toString())
        assertNotNull(b.btnLogout); assertNotNull(b.spinnerBt); assertNotNull(b.webView)
        // No started activity means no redirect to LoginActivity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
