/*
 * Wraps one private SharedPreferences file. Each property reads its key on every get and writes
 * through apply on every set, so writes are asynchronous. Nullable strings read as null when the
 * key is missing.
 */
package com.galdezo.cgmphone

import android.content.Context
import android.content.SharedPreferences

class Prefs(ctx: Context) {
    private val sp: SharedPreferences =
        ctx.getSharedPreferences("cgmphone_prefs", Context.MODE_PRIVATE)

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    /**
     * This property uses the key "account". LoginActivity stores login, role and display_name here
     * and also writes role separately to its own key.
     */
    var accountJson: String?
        get() = sp.getString("account", null)
        set(v) = sp.edit().putString("account", v).apply()

    var role: String?
        get() = sp.getString("role", null)
        set(v) = sp.edit().putString("role", v).apply()

    var selectedDevice: String?
        get() = sp.getString("sel_device", null)
        set(v) = sp.edit().putString("sel_device", v).apply()

    var devicesJson: String?
        get() = sp.getString("devices", null)
        set(v) = sp.edit().putString("devices", v).apply()

    /**
     * Notifications count as on until a value is explicitly stored.
     */
    var notifOn: Boolean
        get() = sp.getBoolean("notif_on", true)
        set(v) = sp.edit().putBoolean("notif_on", v).apply()

    // ===== BT 直连模式 =====
    // 模式：'server'（默认）或 'bt'
    var syncMode: String
        get() = sp.getString("sync_mode", "server") ?: "server"
        set(v) = sp.edit().putString("sync_mode", v).apply()
    /**
     * This is true only when the master switch is on and the stored mode is exactly "bt". Any
     * other stored value is treated as server mode.
     */
    val isBtMode: Boolean get() = BT_MODE_ENABLED && syncMode == "bt"

    /** BT 模式总开关。 */
    companion object {
        const val BT_MODE_ENABLED = true
    }

    var btDeviceAddress: String?
        get() = sp.getString("bt_addr", null)
        set(v) = sp.edit().putString("bt_addr", v).apply()

    var btDeviceName: String?
        get() = sp.getString("bt_name", null)
        set(v) = sp.edit().putString("bt_name", v).apply()

    /** 待 ack 的秒级时间戳，默认 0。 */
    var pendingAckSec: Int
        get() = sp.getInt("pending_ack_sec", 0)
        set(v) = sp.edit().putInt("pending_ack_sec", v).apply()

    /**
     * An empty token counts as logged out, the same as a missing one.
     */
    val isLoggedIn get() = !token.isNullOrEmpty()

    /**
     * Only the token, account and role are removed. The device selection, device list,
     * notification flag and BT settings are kept. Afterward isLoggedIn is false.
     */
    fun clearAuth() {
        sp.edit().remove("token").remove("account").remove("role").apply()
    }
}
