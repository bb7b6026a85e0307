/*
 * Pulls glucose readings from a watch over BLE in short blocking sessions. scanWatches finds
 * devices that advertise the service. fetch and fetchHistory each open one GATT connection through
 * connectAndRead, then disconnect and close it. Within a session the GATT callback and the calling
 * thread meet through latches and a shared currentOp slot, so readChar and writeChar run strictly
 * one at a time, each waiting for its own callback. Large payloads are fetched by writing a 4-byte
 * offset and then reading a data characteristic, repeating until the length from a meta
 * characteristic is reached.
 */
package com.galdezo.cgmphone

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 从 CGM Bridge 手表 BLE 主动抓取快照/历史。
 */
object BluetoothSync {

    private const val TAG = "BtSync"

    /**
     * Used both as the scan filter and as the key for finding every characteristic below once
     * discovery finishes.
     */
    private val SERVICE_UUID: UUID = UUID.fromString("6e40fec0-b5a3-f393-e0a9-e50e24dcca9e")
    private val CHAR_SNAPSHOT: UUID = UUID.fromString("6e40fec1-b5a3-f393-e0a9-e50e24dcca9e")
    private val CHAR_HISTORY_META: UUID = UUID.fromString("6e40fec2-b5a3-f393-e0a9-e50e24dcca9e")
    private val CHAR_HISTORY_OFFSET: UUID = UUID.fromString("6e40fec3-b5a3-f393-e0a9-e50e24dcca9e")
    private val CHAR_HISTORY_DATA: UUID = UUID.fromString("6e40fec4-b5a3-f393-e0a9-e50e24dcca9e")
    private val CHAR_UPLOAD_LAST: UUID = UUID.fromString("6e40fec5-b5a3-f393-e0a9-e50e24dcca9e")
    // 未送达数据——offset 分块读取，与 fec2/3/4 同一套
    private val CHAR_UPLOAD_HISTORY_META: UUID = UUID.fromString("6e40fec6-b5a3-f393-e0a9-e50e24dcca9e")
    private val CHAR_UPLOAD_HISTORY_OFFSET: UUID = UUID.fromString("6e40fec7-b5a3-f393-e0a9-e50e24dcca9e")
    private val CHAR_UPLOAD_HISTORY_DATA: UUID = UUID.fromString("6e40fec8-b5a3-f393-e0a9-e50e24dcca9e")
    // 中继 ACK：把最大 ts 写回手表
    private val CHAR_UPLOAD_ACK: UUID = UUID.fromString("6e40fec9-b5a3-f393-e0a9-e50e24dcca9e")
    // 遥测摘要：单次读取
    private val CHAR_TELEMETRY_LAST: UUID = UUID.fromString("6e40feca-b5a3-f393-e0a9-e50e24dcca9e")

    /**
     * Returns null when the system service is missing or not a BluetoothManager, and callers treat
     * that the same as having no adapter.
     */
    private fun btAdapter(ctx: Context): BluetoothAdapter? {
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    /**
     * 扫描附近广播了手环 SERVICE_UUID 的 BLE 设备，返回 [(address, name)]。
     * 需 SCAN+CONNECT（Android 12+）或 ACCESS_FINE_LOCATION（≤11）。
     * 阻塞 timeoutMs 后返回；调用方负责确保权限已授。
     */
    fun scanWatches(ctx: Context, timeoutMs: Long = 6000L): List<Pair<String, String>> {
        val adapter = btAdapter(ctx) ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        // An exception while fetching the scanner and a null scanner both produce an empty list
        // instead of an error.
        val scanner = runCatching { adapter.bluetoothLeScanner }.getOrNull() ?: return emptyList()
        // Keyed by address, so repeated advertisements from one device collapse into one entry.
        // LinkedHashMap keeps first-seen order, while a later name for the same address overwrites
        // the earlier one.
        val found = LinkedHashMap<String, String>()
        // Scan callbacks arrive on a different thread from the one sleeping below; this lock
        // guards the map between those callbacks and the final copy.
        val lock = Any()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                record(lock, found, result?.device, result)
            }
            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                results?.forEach { record(lock, found, it.device, it) }
            }
            // A failure is only logged. The method still sleeps the full timeout and returns
            // whatever was collected, possibly nothing.
            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "scan failed: $errorCode")
            }
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        return try {
            scanner.startScan(listOf(filter), settings, cb)
            // The scan window is a fixed sleep, so the call never returns early even if a watch
            // shows up at once.
            Thread.sleep(timeoutMs)
            // Errors from stopScan are swallowed, so the list collected so far is still returned.
            runCatching { scanner.stopScan(cb) }
            // Copies under the lock so a late callback cannot change the map while it is being
            // iterated.
            synchronized(lock) { found.entries.map { it.key to it.value } }
        } catch (t: Throwable) {
            Log.w(TAG, "scanWatches err: ${t.message}")
            runCatching { scanner.stopScan(cb) }
            emptyList()
        }
    }

    /**
     * Drops results that have no device or address. The name falls back from the device name, to
     * the advertised name, to a fixed label.
     */
    private fun record(
        lock: Any,
        found: LinkedHashMap<String, String>,
        device: BluetoothDevice?,
        result: ScanResult?,
    ) {
        device ?: return
        val addr = device.address ?: return
        val name = device.name
            ?: result?.scanRecord?.deviceName
            ?: "恒糖手表"
        synchronized(lock) { found[addr] = name }
    }

    /**
     * 单次 GATT 会话读最新快照。失败 = 手表不在范围 / 蓝牙断开 / 服务未发现。
     * **pendingAckSec**：若 >0，本轮读前先写 uploadAck。写失败不影响本轮 read。
     */
    fun fetch(
        ctx: Context,
        address: String,
        pendingAckSec: Int = 0,
    ): Result<BtSnapshot> {
        // Only the snapshot is kept. History is not read here, so the second element of the pair
        // would be empty anyway.
        return runCatching { connectAndRead(ctx, address, withHistory = false, pendingAckSec = pendingAckSec).first }
            .onFailure { Log.w(TAG, "fetch failed: ${it.message}") }
    }

    /**
     * 历史回填：同一会话里读 meta → offset+data 分块拼。返回 (最新快照, raw history JSON)。
     * raw = {"history":[{ts,mgdl,trend},...]}
     */
    fun fetchHistory(ctx: Context, address: String): Result<Pair<BtSnapshot, String>> {
        // With withHistory set, missing history characteristics fail the whole call rather than
        // being skipped.
        return runCatching { connectAndRead(ctx, address, withHistory = true) }
            .onFailure { Log.w(TAG, "fetchHistory failed: ${it.message}") }
    }

    /**
     * Runs a fixed sequence: connect, brief MTU wait, discovery, optional ACK write, snapshot,
     * telemetry, undelivered data, and optional history. Any IOException ends the session. The
     * returned pair is the snapshot plus raw history JSON, which is empty when withHistory is
     * false.
     */
    private fun connectAndRead(
        ctx: Context,
        address: String,
        withHistory: Boolean,
        pendingAckSec: Int = 0,
    ): Pair<BtSnapshot, String> {
        val adapter = btAdapter(ctx) ?: throw IOException("无蓝牙适配器")
        if (!adapter.isEnabled) throw IOException("蓝牙未开启")
        val device: BluetoothDevice = try {
            adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            throw IOException("设备地址无效: $address")
        }

        // Each latch is released either by its own callback or by a disconnect, so every wait ends
        // on success or on link loss.
        val connectLatch = CountDownLatch(1)
        val mtuLatch = CountDownLatch(1)
        val servicesLatch = CountDownLatch(1)
        // Lets the waiter tell whether connectLatch opened because of a real connection or because
        // of a disconnect.
        val connOk = AtomicBoolean(false)
        val gattHolder = AtomicReference<BluetoothGatt?>(null)
        // Holds the single in-flight read or write. Callbacks take it with getAndSet(null), so
        // each Op is completed at most once.
        val currentOp = AtomicReference<Op?>(null)

        val cb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        connOk.set(true)
                        gattHolder.set(g)
                        connectLatch.countDown()
                        // A larger MTU can let each data read return a bigger chunk, which means
                        // fewer offset round trips. If the request fails, the error is ignored and
                        // reads simply use the default size.
                        try { g?.requestMtu(512) } catch (_: Throwable) {}
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        connOk.set(false)
                        // 全放：正在执行的 op + 还在等连接 + 还在等 MTU/Services
                        connectLatch.countDown()
                        mtuLatch.countDown()
                        servicesLatch.countDown()
                        // The released op keeps its GATT_FAILURE status, so the waiting readChar
                        // or writeChar throws at once instead of running out its 10-second
                        // timeout.
                        currentOp.getAndSet(null)?.latch?.countDown()
                    }
                }
            }
            override fun onMtuChanged(g: BluetoothGatt?, mtu: Int, status: Int) {
                mtuLatch.countDown()
            }
            // The discovery status is not checked here; a failed discovery shows up below as a
            // null getService.
            override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) {
                servicesLatch.countDown()
            }
            override fun onCharacteristicRead(
                g: BluetoothGatt?,
                ch: BluetoothGattCharacteristic?,
                status: Int,
            ) {
                currentOp.getAndSet(null)?.also {
                    it.status = status
                    // Copies the characteristic's value at callback time so the waiter sees the
                    // bytes from this read.
                    it.value = ch?.value
                    it.latch.countDown()
                }
            }
            override fun onCharacteristicWrite(
                g: BluetoothGatt?,
                ch: BluetoothGattCharacteristic?,
                status: Int,
            ) {
                currentOp.getAndSet(null)?.also {
                    it.status = status
                    // A write completion carries no payload, only its status.
                    it.value = null
                    it.latch.countDown()
                }
            }
        }

        // autoConnect false makes a direct connection attempt; TRANSPORT_LE forces BLE on
        // dual-mode devices.
        val gatt = device.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
            ?: throw IOException("connectGatt 返回 null")
        try {
            // 1) 等连接
            if (!connectLatch.await(12, TimeUnit.SECONDS)) throw IOException("连接超时")
            // connectLatch also opens on disconnect, so this flag separates a real connection from
            // a failed one.
            if (!connOk.get()) throw IOException("连接被拒绝/失败")
            // requestMtu 异步，给点时间但不强制
            mtuLatch.await(2, TimeUnit.SECONDS)
            // 2) 发现服务
            if (!gatt.discoverServices()) throw IOException("discoverServices 启动失败")
            if (!servicesLatch.await(12, TimeUnit.SECONDS)) throw IOException("服务发现超时")
            val svc = gatt.getService(SERVICE_UUID) ?: throw IOException("手表无目标 Service（未开蓝牙桥?）")
            val snapCh = svc.getCharacteristic(CHAR_SNAPSHOT) ?: throw IOException("缺 snapshot characteristic")

            // 2.5) 写 ack；写失败不阻断本次 read。
            if (pendingAckSec > 0) {
                try {
                    val ackCh = svc.getCharacteristic(CHAR_UPLOAD_ACK)
                    if (ackCh != null) {
                        // ByteBuffer defaults to big-endian, so a value of 258 is sent as the
                        // bytes 00 00 01 02. The same 4-byte encoding is used for the offsets
                        // below.
                        val bytes = ByteBuffer.allocate(4)
                            .putInt(pendingAckSec).array()
                        writeChar(gatt, ackCh, bytes, currentOp)
                        Log.i(TAG, "已写中继 ACK max_ts=$pendingAckSec")
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "写 ACK 失败（忽略，下次重试）: ${t.message}")
                }
            }

            // 3) snapshot
            val rawSnap = readChar(gatt, snapCh, currentOp)
            // The snapshot must decode as JSON, and a parse error fails the whole session. A
            // missing "latest" object leaves mgdl at 0, which later raises the no-reading error
            // unless history supplies a value.
            val root = JSONObject(String(rawSnap, Charsets.UTF_8))
            val latest = root.optJSONObject("latest")
            var mgdl = latest?.optInt("mgdl", 0) ?: 0
            var ts = latest?.optLong("ts", 0L) ?: 0L
            var trend = latest?.optString("trend", "") ?: ""
            // 4) 遥测摘要（TELEMETRY_LAST），失败忽略
            var telemJson = ""
            try {
                val telemCh = svc.getCharacteristic(CHAR_TELEMETRY_LAST)
                if (telemCh != null) {
                    val raw = readChar(gatt, telemCh, currentOp)
                    telemJson = String(raw, Charsets.UTF_8)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "读遥测摘要失败（忽略）: ${t.message}")
            }
            // 5) 未送达数据（UPLOAD_HISTORY）：先 meta 拿 len，再 offset 写 + data 读分块拼；失败忽略。
            var upHistJson = ""
            try {
                val upMetaCh = svc.getCharacteristic(CHAR_UPLOAD_HISTORY_META)
                val upOffCh = svc.getCharacteristic(CHAR_UPLOAD_HISTORY_OFFSET)
                val upDataCh = svc.getCharacteristic(CHAR_UPLOAD_HISTORY_DATA)
                if (upMetaCh != null && upOffCh != null && upDataCh != null) {
                    val metaRaw = readChar(gatt, upMetaCh, currentOp)
                    // A missing or zero len skips the loop entirely and yields an empty string.
                    val upLen = JSONObject(String(metaRaw, Charsets.UTF_8)).optInt("len", 0)
                    val buf = ByteArrayOutputStream()
                    var off = 0
                    // Example: with len 1200 and 500-byte chunks, offsets 0, 500 and 1000 are
                    // written. The third read returns 200 bytes, off reaches 1200, and the loop
                    // ends. An empty chunk stops the loop early.
                    while (off < upLen) {
                        val offBytes = ByteBuffer.allocate(4).putInt(off).array()
                        writeChar(gatt, upOffCh, offBytes, currentOp)
                        val chunk = readChar(gatt, upDataCh, currentOp)
                        if (chunk.isEmpty()) break
                        buf.write(chunk)
                        off += chunk.size
                    }
                    // The chunks are joined before decoding, so a multi-byte UTF-8 character split
                    // across two chunks still decodes correctly.
                    upHistJson = String(buf.toByteArray(), Charsets.UTF_8)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "读未送达数据失败（忽略）: ${t.message}")
            }
            var histJson = ""
            var histLen = 0
            if (withHistory) {
                // 6) 多读历史：先 meta 拿 len，再循环 (offset 写 + data 读) 拼字节串。
                val metaCh = svc.getCharacteristic(CHAR_HISTORY_META) ?: throw IOException("缺 history meta")
                val offCh  = svc.getCharacteristic(CHAR_HISTORY_OFFSET) ?: throw IOException("缺 history offset")
                val dataCh = svc.getCharacteristic(CHAR_HISTORY_DATA) ?: throw IOException("缺 history data")
                val metaRaw = readChar(gatt, metaCh, currentOp)
                val meta = JSONObject(String(metaRaw, Charsets.UTF_8))
                val totalLen = meta.optInt("len", 0)
                val buf = ByteArrayOutputStream()
                var offset = 0
                // Uses the same offset-write then data-read protocol as the undelivered-data loop,
                // but here read and write failures propagate and fail the session.
                while (offset < totalLen) {
                    val offBytes = ByteBuffer.allocate(4).putInt(offset).array()
                    writeChar(gatt, offCh, offBytes, currentOp)
                    val chunk = readChar(gatt, dataCh, currentOp)
                    if (chunk.isEmpty()) break  // 空块即停，避免死循环
                    buf.write(chunk)
                    offset += chunk.size
                }
                histJson = String(buf.toByteArray(), Charsets.UTF_8)
                // History that cannot be parsed counts as 0 entries instead of failing; histJson
                // is still returned raw.
                histLen = try {
                    JSONObject(histJson).optJSONArray("history")?.length() ?: 0
                } catch (_: Throwable) { 0 }
                // 若 snapshot latest 为空，从历史尾部取最新一条；historyLen 仍为历史真实条数。
                if (mgdl <= 0) {
                    try {
                        val arr = JSONObject(histJson).optJSONArray("history")
                        if (arr != null && arr.length() > 0) {
                            // Takes the last array element as the latest reading.
                            val last = arr.getJSONObject(arr.length() - 1)
                            mgdl = last.optInt("mgdl", 0)
                            ts = last.optLong("ts", 0L)
                            trend = last.optString("trend", "")
                        }
                    } catch (_: Throwable) {}
                }
            }
            // If neither the snapshot nor the history gave a positive mgdl, the call fails, so
            // callers never receive a snapshot without a positive reading.
            if (mgdl <= 0) throw IOException("手表暂无有效读数")
            return BtSnapshot(
                latestMgdl = mgdl,
                latestTsMs = ts,
                trend = trend,
                historyCount = histLen,
                telemetryJson = telemJson,
                pendingJson = upHistJson,
            ) to histJson
        } finally {
            // Runs on every exit path, including timeouts. Errors from disconnect and close are
            // swallowed, so the exception that is propagated is the one that ended the session.
            try { gatt.disconnect() } catch (_: Throwable) {}
            try { gatt.close() } catch (_: Throwable) {}
        }
    }

    /**
     * Publishes a fresh Op before starting the read so the callback can find it. It returns the
     * bytes, or throws if the read cannot start, times out after 10 seconds, ends with a
     * non-success status (including a disconnect), or delivers null.
     */
    private fun readChar(
        gatt: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        currentOp: AtomicReference<Op?>,
    ): ByteArray {
        val op = Op()
        currentOp.set(op)
        if (!gatt.readCharacteristic(ch)) throw IOException("readCharacteristic 启动失败")
        if (!op.latch.await(10, TimeUnit.SECONDS)) throw IOException("读 ${ch.uuid} 超时")
        if (op.status != BluetoothGatt.GATT_SUCCESS) throw IOException("读失败 status=${op.status}")
        return op.value ?: throw IOException("读空 ${ch.uuid}")
    }

    private fun writeChar(
        gatt: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        bytes: ByteArray,
        currentOp: AtomicReference<Op?>,
    ) {
        // The value and write type are set on the characteristic object before queuing the write.
        // The default write type expects a response from the watch, and that response is what
        // triggers onCharacteristicWrite.
        ch.value = bytes
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        val op = Op()
        currentOp.set(op)
        if (!gatt.writeCharacteristic(ch)) throw IOException("writeCharacteristic 启动失败")
        if (!op.latch.await(10, TimeUnit.SECONDS)) throw IOException("写 ${ch.uuid} 超时")
        if (op.status != BluetoothGatt.GATT_SUCCESS) throw IOException("写失败 status=${op.status}")
    }

    /**
     * Result slot for one GATT operation. The callback thread writes the volatile fields before
     * calling countDown, and the waiter reads them after await returns.
     */
    private class Op {
        val latch = CountDownLatch(1)
        /**
         * Defaults to failure, so an op that was released by a disconnect reads as failed.
         */
        @Volatile var status: Int = BluetoothGatt.GATT_FAILURE
        @Volatile var value: ByteArray? = null
    }
}
