/*
 * The start. The app's host here is Robolectric: this does the host's part and no more. It starts
 * the CGM server stand-in (CgmServer) with stubs/cgm-data.json, points the app's cgmphone.api
 * setting at it, and launches LoginActivity as the launcher intent would. Run it with the
 * command in the README.
 */
package stubs

import android.content.Intent
import com.galdezo.cgmphone.LoginActivity
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        val server = CgmServer(JSONObject(File("stubs/cgm-data.json").readText()))
        System.setProperty("cgmphone.api", server.url)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
        println("Start: ${activity.javaClass.simpleName} is up, talking to ${server.url}")
    }
}
