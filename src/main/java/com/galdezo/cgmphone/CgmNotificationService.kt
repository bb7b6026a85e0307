/*
 * Keeps a foreground notification pinned with the latest glucose value, refreshed by a polling
 * loop that onStartCommand launches in a service-owned coroutine scope. Each pass calls refresh,
 * which takes one of two paths. The Bluetooth path fetches a snapshot from the watch on the IO
 * dispatcher, relays its pending items upstream and stores the advanced ack in prefs. The server
 * path pulls glucose rows, narrows them to the selected device and derives a trend from the last
 * two points. Both paths end in updateNotif, which rebuilds the notification under the id posted
 * by startForeground. onCreate must set prefs and the channel before any command is handled.
 */
package com.galdezo.cgmphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 常驻前台服务：把最新血糖 + 趋势箭头钉在通知栏，不打开 App 就能一眼看到。
 *
 * 两种模式（由 Prefs.isBtMode 决定）：
 *  - 蓝牙直连：每 5 分钟主动连一次手表拉数据，取到后本机中继。
 *  - 服务器：每 60s 拉一次后端。
 * 系统杀进程后自动重启（START_STICKY）。
 */
class CgmNotificationService : Service() {

    private lateinit var prefs: Prefs
    /**
     * Main dispatcher plus a Job, so that onDestroy can cancel every loop launched here through
     * that single Job.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /** The polling loop; a later start command finds it running and leaves it be. */
    private var loop: Job? = null
    // 延迟取系统服务：首次访问时 Context 已就绪
    private val nm: NotificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val token = prefs.token
        // Without a token the service stops at once and returns START_NOT_STICKY, so the system
        // does not restart it.
        if (token.isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // A repeated start (the app reopened) keeps the running loop and its notification: the
        // service is foreground already, so no placeholder is owed.
        if (loop?.isActive == true) return START_STICKY
        // Goes foreground with a loading placeholder before any suspending work begins.
        startForeground(
            NOTIF_ID,
            buildNotif(getString(R.string.notif_loading), null, null, null, null),
        )

        loop = scope.launch {
            while (scope.isActive) {
                refresh()
                // The interval is re-read on every pass, so a mode switch during a 60 s wait takes
                // effect after that wait, and the loop then sleeps 300000 ms.
                delay(if (prefs.isBtMode) POLL_MS_BT else POLL_MS_SERVER)
            }
        }
        return START_STICKY
    }

    /** 按当前模式刷新一次通知 */
    private suspend fun refresh() {
        if (prefs.isBtMode) refreshBt() else refreshServer()
    }

    /** 蓝牙直连：连手表拉数据 → 本机中继；通知展示数值/趋势/电量/探头/心率等遥测 */
    private suspend fun refreshBt() {
        val addr = prefs.btDeviceAddress
        if (addr.isNullOrEmpty()) {
            updateNotif(getString(R.string.notif_bt_no_watch), null, null, null, getString(R.string.notif_title_bt))
            return
        }
        // Any fetch failure collapses to null through getOrNull and is shown as the Bluetooth
        // failure text; the stored ack seconds travel with the request.
        val snap = withContext(Dispatchers.IO) {
            BluetoothSync.fetch(this@CgmNotificationService, addr, prefs.pendingAckSec).getOrNull()
        }
        if (snap == null) {
            updateNotif(getString(R.string.notif_bt_fail), null, null, null, getString(R.string.notif_title_bt))
            return
        }

        // 先中继待上传数据
        relayPending(snap)

        // 18.0182 mg/dL per mmol/L: 180 mg/dL gives 9.99 (green), and 181 gives 10.05 (red). Below
        // 3.9 is orange, and 3.9 to 10.0 inclusive is green.
        val mmol = snap.latestMgdl / 18.0182
        val color = when {
            mmol > 10.0 -> Color.parseColor("#E64545")
            mmol < 3.9 -> Color.parseColor("#F5A623")
            else -> Color.parseColor("#2EC48D")
        }
        // A timestamp of zero or less means unknown, and -1 yields no time text. Integer division
        // truncates, so a reading 119 s old shows as 1 minute.
        val ageMin = if (snap.latestTsMs > 0) (System.currentTimeMillis() - snap.latestTsMs) / 60000 else -1
        val timeTxt = when {
            ageMin < 0 -> ""
            ageMin < 1 -> "刚刚"
            else -> "$ageMin 分钟前"
        }

        val subParts = mutableListOf<String>()
        if (timeTxt.isNotEmpty()) subParts.add(timeTxt)
        prefs.btDeviceName?.takeIf { it.isNotEmpty() }?.let { subParts.add(it) }
        // 遥测：电量/探头/心率/血氧/步数等贴在副标题（缺字段跳过）
        subParts.addAll(telemetryExtras(snap.telemetryJson))

        // The subtitle joins its parts with " · ", for example "3 分钟前 · name · 电量80% · 探头已连".
        updateNotif(
            text = String.format("%.1f", mmol),
            trend = btTrendArrow(snap.trend),
            color = color,
            sub = subParts.joinToString(" · "),
            deviceLabel = getString(R.string.notif_title_bt),
        )
    }

    /**
     * 数据上报中继：逐条上传待传 payload。
     *   - 该条被后端接受 → ACK 推进到它的 ts；
     *   - 上传失败 → 停止，ACK 不再推进，从该条起下轮重传。
     */
    private suspend fun relayPending(snap: BtSnapshot) {
        if (snap.pendingJson.isEmpty()) return
        // Malformed JSON or a missing "items" array ends the relay without touching the ack.
        val root = runCatching { JSONObject(snap.pendingJson) }.getOrNull() ?: return
        val items = root.optJSONArray("items") ?: return
        if (items.length() == 0) return

        // ACK 推进到"末次被接受的 ts"：前面条被接受、后面条被拒 → ACK 只到前面最后一个被接受的 ts
        var ack = prefs.pendingAckSec
        for (i in 0 until items.length()) {
            val it = items.optJSONObject(i) ?: continue
            val p = it.optJSONObject("p")
            if (p == null) continue // 异常条跳过，不影响已被接受的前缀
            // An exception thrown by the upload counts as a rejection, because getOrDefault(false)
            // applies.
            if (runCatching { Api.relayUpload(p) }.getOrDefault(false)) {
                ack = it.optInt("ts", ack) // 该条被接受 → 推进到它的 ts
            } else {
                Log.i("CgmNotif", "中继第 ${i + 1}/${items.length()} 项失败，停止（下轮重传）"); break
            }
        }
        // Prefs are written only when at least one item moved the ack.
        if (ack != prefs.pendingAckSec) {
            prefs.pendingAckSec = ack
            Log.i("CgmNotif", "中继完成，ACK max_ts=$ack")
        }
    }

    /** 从遥测 JSON 取通用扩展信息（电量/探头/心率/血氧/步数） */
    private fun telemetryExtras(telemetryJson: String): List<String> {
        if (telemetryJson.isEmpty()) return emptyList()
        val j = runCatching { JSONObject(telemetryJson) }.getOrNull() ?: return emptyList()
        val parts = mutableListOf<String>()
        // A missing pct (-1) or a value outside 0..100 is omitted.
        val pct = j.optInt("pct", -1)
        if (pct in 0..100) parts.add("电量${pct}%")
        // The probe state is always added, so any parseable object yields at least one part.
        parts.add(if (j.optInt("connected", 0) == 1) "探头已连" else "探头未连")
        // Zero or missing heart rate, SpO2 and step counts are skipped.
        j.optInt("hr", 0).takeIf { it > 0 }?.let { parts.add("❤$it") }
        j.optInt("spo2", 0).takeIf { it > 0 }?.let { parts.add("🩸${it}%") }
        j.optInt("steps", 0).takeIf { it > 0 }?.let { parts.add("步数$it") }
        return parts
    }

    /** 把手表方向字符串映射成通知用 Unicode 箭头（无箭头/未知/缺失 → 空） */
    private fun btTrendArrow(trend: String): String = when (trend.trim()) {
        "Flat" -> "→"
        "SingleUp" -> "↑"
        "SingleDown" -> "↓"
        "DoubleUp" -> "↑↑"
        "DoubleDown" -> "↓↓"
        "FortyFiveUp" -> "↗"
        "FortyFiveDown" -> "↘"
        else -> ""
    }

    /** 服务器模式：拉后端 glucose 取最新点 */
    private suspend fun refreshServer() {
        // Only a null token stops the service here.
        val token = prefs.token ?: run {
            stopSelf()
            return
        }
        try {
            val rows = Api.glucose(token)
            if (rows.isEmpty()) {
                updateNotif(getString(R.string.notif_no_data), null, null, null, null)
                return
            }

            val deviceFilter = prefs.selectedDevice
            // If the selected device has no rows, all rows are used instead, so the notification
            // is not left blank.
            val filtered = deviceFilter?.let { f -> rows.filter { it.deviceId == f }.ifEmpty { rows } } ?: rows

            // The final row is treated as the newest.
            val latest = filtered.last()
            val mmol = latest.mgdl / 18.0182

            val color = when {
                mmol > 10.0 -> Color.parseColor("#E64545")
                mmol < 3.9 -> Color.parseColor("#F5A623")
                else -> Color.parseColor("#2EC48D")
            }

            // With a single row there is no previous point, trend stays null and no arrow is
            // shown. Example: 6.0 to 6.4 mmol/L is +0.4, giving ▲, while 6.0 to 6.2 gives ▶.
            val prev = filtered.dropLast(1).lastOrNull()
            val trend = prev?.let {
                val delta = mmol - it.mgdl / 18.0182
                when {
                    delta > 0.3 -> "▲"
                    delta < -0.3 -> "▼"
                    else -> "▶"
                }
            }

            val ageMin = ageMinutes(latest.ts)
            // An unparseable timestamp (-1) gives an empty subtitle, which buildNotif leaves out
            // with its separator. A timestamp up to a minute ahead of the clock truncates to 0 and
            // shows "刚刚".
            val sub = if (ageMin >= 0) {
                when {
                    ageMin < 1 -> "刚刚"
                    else -> "$ageMin 分钟前"
                }
            } else {
                ""
            }
            updateNotif(
                text = String.format("%.1f", mmol),
                trend = trend,
                color = color,
                sub = sub,
                deviceLabel = deviceLabel(deviceFilter),
            )
        } catch (_: Exception) {
            // Any exception, including network errors, only swaps in the failure text; the polling
            // loop keeps running.
            updateNotif(getString(R.string.notif_fail), null, null, null, null)
        }
    }

    /** 从缓存的 devices 列表里查当前选中设备的显示名（取不到就用 code） */
    private fun deviceLabel(sel: String?): String {
        // No selection shows the label for all devices.
        if (sel == null) return getString(R.string.device_all)
        val cached = prefs.devicesJson ?: return sel
        return runCatching {
            val arr = JSONArray(cached)
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                if (d.optString("device_code") == sel) {
                    // runCatching is inline, so this return exits deviceLabel directly. An empty
                    // name falls back to the code.
                    return d.optString("name").ifEmpty { sel }
                }
            }
            sel
        }.getOrElse { sel }
    }

    /** CGM 时间戳（"yyyy-MM-dd HH:mm:ss"，按 +08:00 时区解析）距今的分钟数，解析失败返回 -1 */
    private fun ageMinutes(ts: String): Long {
        return try {
            // "yyyy-MM-dd HH:mm:ss" becomes ISO form, with "T" and a fixed +08:00 offset. Any
            // other shape throws and returns -1.
            val d = OffsetDateTime.parse(
                ts.replace(" ", "T") + "+08:00",
            ).toInstant().toEpochMilli()
            (System.currentTimeMillis() - d) / 60000
        } catch (_: Throwable) {
            -1
        }
    }

    private fun buildNotif(
        text: String,
        trend: String?,
        color: Int?,
        sub: String?,
        deviceLabel: String?,
    ): Notification {
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT means every rebuild reuses one
        // PendingIntent that opens MainActivity.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // 展示文本：血糖 + 趋势 + 副标题
        val bigText = buildString {
            append(text)
            if (trend != null) append(" $trend")
            if (!sub.isNullOrEmpty()) append(" · $sub")
        }

        // Ongoing plus only-alert-once, so the notify issued on every poll updates silently
        // instead of alerting again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(deviceLabel ?: getString(R.string.notif_title))
            .setContentText(bigText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setColor(color ?: Color.GRAY)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openApp)
            .build()
    }

    private fun updateNotif(
        text: String,
        trend: String?,
        color: Int?,
        sub: String?,
        deviceLabel: String?,
    ) {
        // Reusing NOTIF_ID replaces the notification posted by startForeground instead of adding a
        // new one.
        nm.notify(NOTIF_ID, buildNotif(text, trend, color, sub, deviceLabel))
    }

    private fun createChannel() {
        // Low importance gives no sound. The channel has to exist before startForeground posts to
        // it, which is why onCreate creates it.
        val ch = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.notif_channel_desc)
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
    }

    override fun onDestroy() {
        // Cancelling the Job stops the polling loops at their next suspension point.
        scope.coroutineContext[Job]?.cancel()
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "cgm_live"
        /**
         * Shared by startForeground and updateNotif, so both target the same notification.
         */
        const val NOTIF_ID = 1001
        /** 蓝牙直连模式：每 5 分钟主动连一次手表拉数据 */
        const val POLL_MS_BT = 5 * 60_000L
        /** 服务器模式轮询间隔（ms） */
        const val POLL_MS_SERVER = 60_000L
    }
}
