/*
 * Stand-in for the CGM watch, a device these machines lack. Under Robolectric it puts the watch's
 * side of the BLE link at an address; Robolectric's Bluetooth shadows carry the link itself. It
 * turns the phone's Bluetooth on, advertises the watch's service to a scan, accepts every GATT
 * connection and serves the service's characteristics from the data it is given:
 *   fec1 snapshot {"latest":{mgdl,ts,trend}}, feca telemetry JSON: one read each
 *   fec2/fec3/fec4 history {"history":[…]}, fec6/fec7/fec8 undelivered items {"items":[{ts,p},…]}:
 *     meta {"len":N}, then a 4-byte big-endian offset write and a data read of at most chunk bytes
 *   fec9 ack: keeps what the phone writes
 */
package stubs

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Watch(
    val address: String,
    val name: String,
    @Volatile var snapshot: String = "{}",
    @Volatile var telemetry: String = "",
    @Volatile var history: String = "",
    @Volatile var undelivered: String = "",
    private val chunk: Int = 20,
) {
    private val service = BluetoothGattService(uuid(0xfec0), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val ackChar = Characteristic(0xfec9) { null }

    /** The ack seconds the phone wrote last, 0 before any. */
    val ack: Int get() = ackChar.value?.let { ByteBuffer.wrap(it).int } ?: 0

    init {
        Characteristic(0xfec1) { snapshot.toByteArray() }
        Characteristic(0xfeca) { telemetry.toByteArray() }
        chunked(0xfec2) { history }
        chunked(0xfec6) { undelivered }

        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).notifyConnection(address)
        }
        // Advertising data: the complete 128-bit service UUID (little-endian), then the complete name.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.uuid.leastSignificantBits).putLong(service.uuid.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        val adv = byteArrayOf(17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos()),
        )
    }

    /** meta at suffix, offset at suffix + 1, data at suffix + 2: the value split as a real link would. */
    private fun chunked(suffix: Int, text: () -> String) {
        Characteristic(suffix) { """{"len":${text().toByteArray().size}}""".toByteArray() }
        val offset = Characteristic(suffix + 1) { null }
        Characteristic(suffix + 2) {
            val bytes = text().toByteArray()
            val from = minOf(ByteBuffer.wrap(offset.value ?: ByteArray(4)).int, bytes.size)
            bytes.copyOfRange(from, minOf(from + chunk, bytes.size))
        }
    }

    /** A readable and writable characteristic whose reads come from read, or what was written when it gives null. */
    private inner class Characteristic(suffix: Int, private val read: () -> ByteArray?) : BluetoothGattCharacteristic(
        uuid(suffix),
        PROPERTY_READ or PROPERTY_WRITE,
        PERMISSION_READ or PERMISSION_WRITE,
    ) {
        init { this@Watch.service.addCharacteristic(this) }
        override fun getValue(): ByteArray? = read() ?: super.getValue()
    }

    private fun uuid(suffix: Int) = UUID.fromString("6e40${suffix.toString(16)}-b5a3-f393-e0a9-e50e24dcca9e")
}
