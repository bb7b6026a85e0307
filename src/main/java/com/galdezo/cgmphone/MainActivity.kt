/*
 * Hosts the main screen: without a stored session it hands off to LoginActivity, otherwise it
 * shows the web app in a WebView with native controls above it for the device filter, the sync
 * mode (server or Bluetooth), the notification toggle and logout. Every control reads and writes
 * its setting through Prefs. When a setting changes while notifications are on, the notification
 * service is stopped and started again. Permission prompts go through two launchers held as
 * fields, whose callbacks either start the service or refresh the Bluetooth list.
 */
package com.galdezo.cgmphone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galdezo.cgmphone.databinding.ActivityMainBinding
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    lateinit var prefs: Prefs

    /**
     * Allows the session handoff only once per activity instance; without it the reload that
     * follows injection would fire onPageFinished again and loop.
     */
    private var tokenInjected = false
    /**
     * deviceCodes and deviceLabels are parallel lists indexed by spinner position; position 0 is
     * the "all devices" entry, whose code is null.
     */
    private val deviceCodes = mutableListOf<String?>()
    private val deviceLabels = mutableListOf<String>()

    /**
     * A denial clears the stored toggle, so the switch does not stay on without the permission.
     */
    private val notifPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startNotifService()
            setNotifLabel(true)
        } else {
            prefs.notifOn = false
            setNotifLabel(false)
            Toast.makeText(this, R.string.perm_notif_denied, Toast.LENGTH_LONG).show()
        }
    }

    private val btPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val denied = result.values.any { !it }
        if (denied) Toast.makeText(this, R.string.perm_bt_denied, Toast.LENGTH_LONG).show()
        refreshBtSpinner()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Prefs(this)

        // Prefs must exist before this check; the early return keeps the rest of the setup from
        // running on an activity that is finishing.
        if (!prefs.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setupWebView()
        setupDeviceSpinner()
        setupModeBar()
        setupButtons()
        setNotifLabel(prefs.notifOn)

        // Restores the service on launch when the stored toggle is on.
        if (prefs.notifOn) {
            if (hasNotifPermission()) startNotifService() else requestNotifPermission()
        }
    }

    private fun setupWebView() {
        binding.webView.apply {
            settings.apply {
                javaScriptEnabled        = true
                domStorageEnabled        = true
                loadWithOverviewMode     = true
                useWideViewPort          = true
                mixedContentMode         = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Appends a marker to the default user agent instead of replacing it.
                userAgentString         += " HengTangApp/1.0"
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Hand the stored session to the web app once, then reload so it picks it up.
                    if (!tokenInjected) {
                        tokenInjected = true
                        // The flag is set before this check, so with no token nothing is injected
                        // and later page loads do not try again.
                        val token = prefs.token ?: return
                        val me    = prefs.accountJson ?: "{}"
                        val role  = prefs.role         ?: "user"
                        // JSONObject.quote escapes quotes, backslashes and control characters, so
                        // each stored value becomes exactly one JavaScript string literal.
                        val js = """(function(){
                            localStorage.setItem('cgm_token', ${JSONObject.quote(token)});
                            localStorage.setItem('cgm_me', ${JSONObject.quote(me)});
                            localStorage.setItem('cgm_role', ${JSONObject.quote(role)});
                        })();"""
                        // The reload runs in the evaluation callback, so it happens only after the
                        // script has finished.
                        view?.evaluateJavascript(js) { view.reload() }
                    }
                }
            }
            loadUrl("https://cgm-web.example")
        }
    }

    private fun setupDeviceSpinner() {
        deviceLabels.add(getString(R.string.device_all))
        deviceCodes.add(null)

        val devicesJson = prefs.devicesJson
        if (!devicesJson.isNullOrEmpty()) {
            // Malformed JSON is swallowed. Entries parsed before the failure stay: if element 2 is
            // not an object, devices 0 and 1 remain listed.
            runCatching {
                val arr = JSONArray(devicesJson)
                for (i in 0 until arr.length()) {
                    val d    = arr.getJSONObject(i)
                    val code = d.optString("device_code")
                    // optString gives "" for a missing key, so an unnamed device falls back to its
                    // code. A device missing both keys shows a blank label.
                    val name = d.optString("name").ifEmpty { code }
                    deviceCodes.add(code)
                    deviceLabels.add(name)
                }
            }
        }

        binding.spinnerDevice.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, deviceLabels)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        val saved = prefs.selectedDevice
        // A saved code that is no longer listed gives indexOf -1, which is coerced to 0 (all
        // devices).
        val idx   = if (saved == null) 0 else deviceCodes.indexOf(saved).coerceAtLeast(0)
        binding.spinnerDevice.setSelection(idx)

        binding.spinnerDevice.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                val code = deviceCodes.getOrNull(pos)
                // The selection is stored and the service restarted only on a real change, so
                // re-selecting the stored entry is a no-op.
                if (code != prefs.selectedDevice) {
                    prefs.selectedDevice = code
                    if (prefs.notifOn) {
                        stopNotifService()
                        startNotifService()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupModeBar() {
        updateModeLabel()
        binding.spinnerBt.visibility = if (prefs.isBtMode) View.VISIBLE else View.GONE
        if (prefs.isBtMode) refreshBtSpinner()

        binding.btnMode.setOnClickListener {
            val nextBt = !prefs.isBtMode
            // Turning on Bluetooth mode without the permission only asks for it. The mode stays
            // unchanged and the user has to tap again after granting.
            if (nextBt && !hasBtPermission()) {
                requestBtPermission()
                return@setOnClickListener
            }
            prefs.syncMode = if (nextBt) "bt" else "server"
            updateModeLabel()
            binding.spinnerBt.visibility = if (nextBt) View.VISIBLE else View.GONE
            if (nextBt) refreshBtSpinner()
            if (prefs.notifOn) {
                stopNotifService()
                startNotifService()
            }
        }
    }

    private fun refreshBtSpinner() {
        // A one-entry placeholder adapter shows the scanning text while the scan runs. The last
        // list's listener goes first, or it would read the placeholder as its null hint entry.
        binding.spinnerBt.onItemSelectedListener = null
        binding.spinnerBt.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            mutableListOf(getString(R.string.bt_scanning)))
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        binding.spinnerBt.setSelection(0)

        // The scan runs on a background thread, and the result is posted back to the UI thread,
        // which owns the spinner.
        Thread {
            val watches = BluetoothSync.scanWatches(this)
            val saved = prefs.btDeviceAddress
            runOnUiThread { populateBtSpinner(watches, saved) }
        }.start()
    }

    private fun populateBtSpinner(watches: List<Pair<String, String>>, saved: String?) {
        // The scan can finish after the activity has gone, so the result is dropped in that case.
        if (isDestroyed || isFinishing) return
        // Index 0 is the hint entry with a null address, which keeps addresses and labels aligned
        // by spinner position.
        val addresses = mutableListOf<String?>(null)
        val labels    = mutableListOf(getString(R.string.bt_select_hint))
        for ((address, name) in watches) {
            addresses.add(address)
            labels.add(name)
        }
        // A saved watch missing from this scan is still appended, labelled with its stored name or
        // else its address, so the choice isn't lost.
        if (saved != null && saved !in addresses) {
            addresses.add(saved)
            labels.add(prefs.btDeviceName ?: saved)
        }
        binding.spinnerBt.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, labels)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        val idx = if (saved == null) 0 else addresses.indexOf(saved).coerceAtLeast(0)
        binding.spinnerBt.setSelection(idx)
        binding.spinnerBt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                val address = addresses.getOrNull(pos)
                if (address != prefs.btDeviceAddress) {
                    prefs.btDeviceAddress = address
                    // The name is taken from the label at the same position, so it matches the
                    // appended fallback entry too.
                    prefs.btDeviceName    = if (address != null) labels[pos] else null
                    if (prefs.notifOn) {
                        stopNotifService()
                        startNotifService()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun updateModeLabel() {
        binding.btnMode.setText(if (prefs.isBtMode) R.string.mode_bt else R.string.mode_server)
    }

    /**
     * Before Android 12 Bluetooth needs no runtime permission, so the check passes.
     */
    private fun hasBtPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else true

    /**
     * Does nothing below Android 12; there hasBtPermission is always true, so this is not called.
     */
    private fun requestBtPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            btPermissionLauncher.launch(arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            ))
        }
    }

    private fun setupButtons() {
        binding.btnNotif.setOnClickListener {
            // The new state is stored before any permission result; a denial later resets it in
            // notifPermissionLauncher.
            val nextOn = !prefs.notifOn
            prefs.notifOn = nextOn
            setNotifLabel(nextOn)
            if (nextOn) {
                if (hasNotifPermission()) startNotifService() else requestNotifPermission()
            } else {
                stopNotifService()
            }
        }

        binding.btnLogout.setOnClickListener {
            // The service is stopped before the credentials are cleared. clearCache(true) also
            // removes cached files on disk.
            stopNotifService()
            prefs.clearAuth()
            // The session handed to the web app lives in its local storage.
            WebStorage.getInstance().deleteAllData()
            binding.webView.clearCache(true)
            binding.webView.clearHistory()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun setNotifLabel(on: Boolean) {
        binding.btnNotif.setText(if (on) R.string.toggle_notif_on else R.string.toggle_notif_off)
    }

    private fun hasNotifPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true

    private fun requestNotifPermission() {
        // Below Android 13 no runtime notification permission exists, so the service starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            startNotifService()
        }
    }

    fun startNotifService() {
        // A foreground-service start requires the service to call startForeground soon after, or
        // the system stops it.
        ContextCompat.startForegroundService(this, Intent(this, CgmNotificationService::class.java))
    }

    fun stopNotifService() {
        stopService(Intent(this, CgmNotificationService::class.java))
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Back first walks the WebView history and only leaves the activity when no page is left.
        if (binding.webView.canGoBack()) binding.webView.goBack() else super.onBackPressed()
    }
}
