/*
 * Handles sign-in: it reads the account and password fields, calls Api.login inside a main-thread
 * coroutine, saves the token, account and role to Prefs, fetches the device list, and then opens
 * MainActivity. Prefs is created before any other work, because a stored non-empty token skips the
 * form and goes straight to the main screen.
 */
package com.galdezo.cgmphone

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galdezo.cgmphone.databinding.ActivityLoginBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var prefs: Prefs
    /**
     * Coroutines started here run on the main dispatcher, so code after each suspending Api call
     * can update the views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = Prefs(this)
        // Returning here leaves the listeners unset, which does not matter because startMain
        // finishes this activity.
        if (prefs.isLoggedIn) {
            startMain(); return
        }

        binding.btnLogin.setOnClickListener { attemptLogin() }
        binding.etAccount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Any edit to either field hides a previous error message.
                clearError()
            }
        })
        binding.etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                clearError()
            }
        })
    }

    private fun clearError() {
        binding.tvError.visibility = View.GONE
    }

    private fun showError(msg: String) {
        binding.tvError.text = msg
        binding.tvError.visibility = View.VISIBLE
    }

    private fun attemptLogin() {
        // The account is trimmed but the password is not, so spaces around a password are sent as
        // typed.
        val acc = binding.etAccount.text.toString().trim()
        val pwd = binding.etPassword.text.toString()
        if (acc.isEmpty() || pwd.isEmpty()) {
            showError(getString(R.string.login_err_empty)); return
        }

        binding.pb.visibility = View.VISIBLE
        // Disabling the button stops a second login from starting while one request is still
        // running.
        binding.btnLogin.isEnabled = false

        scope.launch {
            val r = Api.login(acc, pwd)
            // Progress and button state are restored before the result is checked, so the failure
            // path and the success path both leave the form usable.
            binding.pb.visibility = View.GONE
            binding.btnLogin.isEnabled = true
            // A response counts as success only when ok is set and both token and account are
            // present. The server's error text is shown if there is one, otherwise a generic
            // message.
            if (!r.ok || r.token == null || r.account == null) {
                showError(r.error ?: getString(R.string.login_err_fail))
                return@launch
            }
            prefs.token = r.token
            // The account is stored as a JSON object with login, role and display_name, and a null
            // display name becomes an empty string.
            prefs.accountJson = JSONObject().apply {
                put("login", r.account.login)
                put("role", r.account.role)
                put("display_name", r.account.displayName ?: "")
            }.toString()
            prefs.role = r.account.role

            // 拉设备列表
            try {
                // If fetching devices throws, the exception is ignored and login still continues
                // to the main screen, and any earlier devicesJson stays as it was.
                val devs = Api.devices(r.token)
                val arr = JSONArray()
                devs.forEach {
                    arr.put(JSONObject().apply {
                        put("device_code", it.deviceCode)
                        put("name", it.name)
                    })
                }
                prefs.devicesJson = arr.toString()
                // An existing selection is never overwritten. For example, with devices [A, B] and
                // nothing selected, A becomes the selected device.
                if (prefs.selectedDevice == null && devs.isNotEmpty()) {
                    prefs.selectedDevice = devs[0].deviceCode
                }
            } catch (_: Throwable) { /* 静默忽略 */ }

            startMain()
        }
    }

    /** A login still running when the screen goes is cancelled with it. */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun startMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
