/*
 * Gives React Native JavaScript a bridge that lists paired Bluetooth devices and sends raw bytes
 * to thermal printers over TCP or Bluetooth RFCOMM. Each print call either decodes Base64 data or
 * builds ESC/POS bytes from receipt JSON, and hands that work as a lambda to a sender that starts
 * a new thread. On that thread the sender runs the lambda, connects, writes the bytes in
 * fixed-size chunks, waits briefly, resolves the promise with true and closes the socket in
 * finally. Any exception along the way, including one from decoding or building, becomes a promise
 * rejection with an error code.
 */
package com.belviren.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.UUID
import kotlin.math.min
import unnamed.Failures
import unnamed.NetworkReceiptUtils

class ThermalPrinterModule(private val reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "ThermalPrinter"
        /**
         * The standard Serial Port Profile UUID, used for the two service-record socket attempts.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Hints are matched as substrings of the lowercased name, so short entries match inside
         * longer words; for example "Starlight Speaker" matches "star" and "XP-58IIH" matches
         * "xp-".
         */
        private val PRINTER_NAME_HINTS: List<String> =
                listOf(
                        "printer",
                        "print",
                        "pos",
                        "mtp",
                        "mpt",
                        "rpp",
                        "xp-",
                        "xp",
                        "xprinter",
                        "tvs",
                        "epson",
                        "rongta",
                        "bixolon",
                        "sunmi",
                        "everycom",
                        "hoin",
                        "goojprt",
                        "thermal",
                        "58mm",
                        "80mm",
                        "bt-",
                        "gp-",
                        "pt-",
                        "sp-",
                        "sewoo",
                        "star",
                        "citizen",
                        "munbyn",
                        "escpos",
                        "kprinter",
                        "zjiang",
                        "zj-",
                        "niimbot",
                        "peripage",
                )
    }

    override fun getName(): String = MODULE_NAME

    /**
     * The adapter is taken from the BluetoothManager system service, falling back to the default
     * adapter when there is no manager or the lookup throws; null means both failed.
     */
    private fun getBluetoothAdapter(): BluetoothAdapter? {
        return try {
            val bluetoothManager =
                    reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as?
                            BluetoothManager
            bluetoothManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
        } catch (e: Exception) {
            try {
                BluetoothAdapter.getDefaultAdapter()
            } catch (_: Exception) {
                null
            }
        }
    }

    @ReactMethod
    fun isBluetoothEnabled(promise: Promise) {
        // Any failure, or a missing adapter, resolves false instead of rejecting, so JavaScript
        // always gets a boolean.
        try {
            val adapter = getBluetoothAdapter()
            promise.resolve(adapter?.isEnabled == true)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun getBluetoothDevices(promise: Promise) {
        try {
            val adapter = getBluetoothAdapter()
            if (adapter == null) {
                promise.reject("BLUETOOTH_UNAVAILABLE", "Bluetooth is not supported on this device.")
                return
            }
            if (!adapter.isEnabled) {
                promise.reject("BLUETOOTH_DISABLED", "Bluetooth is turned off. Please enable Bluetooth.")
                return
            }

            // Only already-paired devices are listed; no discovery is run, and a null bonded set
            // is treated as empty.
            val pairedDevices: Set<BluetoothDevice> = adapter.bondedDevices ?: emptySet()
            // Likely printers sort first (key 0), then each group sorts by lowercased name, with
            // unnamed devices keyed "zzzz" so they fall near the end of their group; for example
            // "XP-80" comes before "Anker".
            val sortedDevices =
                    pairedDevices.sortedWith(
                            compareBy<BluetoothDevice> { device ->
                                val bluetoothClass = try {
                                    // Reading the device class can throw, for example on a
                                    // permission error; the device is then treated as having no
                                    // major class (-1).
                                    device.bluetoothClass
                                } catch (_: Exception) {
                                    null
                                }
                                val majorClass = bluetoothClass?.majorDeviceClass ?: -1
                                when {
                                    isLikelyThermalPrinter(device.name, majorClass) -> 0
                                    else -> 1
                                }
                            }.thenBy { it.name?.lowercase(Locale.ROOT) ?: "zzzz" }
                    )
            val deviceList = Arguments.createArray()

            for (device in sortedDevices) {
                val deviceMap = Arguments.createMap()
                val name = device.name ?: "Unknown Thermal Printer"
                val majorDeviceClass = try {
                    device.bluetoothClass?.majorDeviceClass ?: -1
                } catch (_: Exception) {
                    -1
                }

                deviceMap.putString("name", name)
                deviceMap.putString("address", device.address)
                deviceMap.putInt("bondState", device.bondState)
                deviceMap.putInt("majorDeviceClass", majorDeviceClass)
                deviceMap.putBoolean("isPrinterCandidate", isLikelyThermalPrinter(device.name, majorDeviceClass))
                deviceList.pushMap(deviceMap)
            }

            promise.resolve(deviceList)
        } catch (e: Exception) {
            promise.reject("GET_DEVICES_ERROR", e.message ?: "Failed to list Bluetooth devices", e)
        }
    }

    /**
     * A device counts as a printer when its major class is 0x600
     * (BluetoothClass.Device.Major.IMAGING) or its name contains any hint; a null name becomes
     * empty and matches no hint.
     */
    fun isLikelyThermalPrinter(name: String?, majorDeviceClass: Int): Boolean {
        if (majorDeviceClass == BluetoothClass.Device.Major.IMAGING) return true

        val normalized = name?.lowercase(Locale.ROOT).orEmpty()
        return PRINTER_NAME_HINTS.any { normalized.contains(it) }
    }

    @ReactMethod
    fun printTcp(ipAddress: String, port: Int, base64Data: String, promise: Promise) {
        // The four print methods return at once; the decode or build lambda runs later on the
        // worker thread, inside the sender's try, so its errors reach the promise.
        sendTcpBytes(ipAddress, port, promise) {
            decodeTcpBase64Bytes(base64Data)
        }
    }

    @ReactMethod
    fun printTcpReceipt(ipAddress: String, port: Int, receiptJson: String, promise: Promise) {
        sendTcpBytes(ipAddress, port, promise) {
            buildTcpReceiptBytes(receiptJson)
        }
    }

    @ReactMethod
    fun printBluetooth(macAddress: String, base64Data: String, promise: Promise) {
        sendBluetoothBytes(macAddress, promise) {
            decodeBluetoothBase64Bytes(base64Data)
        }
    }

    @ReactMethod
    fun printBluetoothReceipt(macAddress: String, receiptJson: String, promise: Promise) {
        sendBluetoothBytes(macAddress, promise) {
            buildBluetoothReceiptBytes(receiptJson)
        }
    }

    private fun sendTcpBytes(
        ipAddress: String,
        port: Int,
        promise: Promise,
        buildBytes: () -> ByteArray?
    ) {
        Thread {
            sendTcpBytesSync(buildBytes, promise, port, ipAddress)
        }.start()
    }

    private fun decodeTcpBase64Bytes(base64Data: String): ByteArray? {
        // Base64.decode throws IllegalArgumentException on malformed input, which the sender's
        // catch turns into a rejection.
        val rawBytes = Base64.decode(base64Data, Base64.DEFAULT)
        if (rawBytes == null || rawBytes.isEmpty()) {
            // If Failures.raise returns, null is passed back and the caller's non-null assertion
            // throws inside its try, which rejects the promise.
            Failures.raise("No print data provided.")
            return null
        }
        return rawBytes
    }

    private fun buildTcpReceiptBytes(receiptJson: String): ByteArray {
        // TCP and Bluetooth receipts both take their ESC/POS bytes from the same builder.
        return NetworkReceiptUtils.buildReceiptEscPos(receiptJson)
    }

    private fun sendBluetoothBytes(
        macAddress: String,
        promise: Promise,
        buildBytes: () -> ByteArray?
    ) {
        Thread {
            sendBluetoothBytesSync(promise, buildBytes, macAddress)
        }.start()
    }

    private fun decodeBluetoothBase64Bytes(base64Data: String): ByteArray? {
        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
        if (bytes == null || bytes.isEmpty()) {
            Failures.raise("No print data provided.")
            return null
        }
        return bytes
    }

    private fun buildBluetoothReceiptBytes(receiptJson: String): ByteArray {
        return NetworkReceiptUtils.buildReceiptEscPos(receiptJson)
    }

    /**
     * Order matters: the adapter is checked before any bytes are built, and the device is resolved
     * and discovery stopped before connecting.
     */
    private fun sendBluetoothBytesSync(
        promise: Promise,
        buildBytes: () -> ByteArray?,
        macAddress: String
    ) {
        var socket: BluetoothSocket? = null
        try {
            val adapter = getBluetoothAdapter()
            if (adapter == null || !adapter.isEnabled) {
                promise.reject("BLUETOOTH_DISABLED", "Bluetooth is disabled or not available.")
                return
            }

            val rawBytes = buildBytes()
            // The INVALID_DATA branch is reached only when a builder returns an empty array rather
            // than null.
            if (rawBytes!!.isEmpty()) {
                promise.reject("INVALID_DATA", "No print data generated.")
                return
            }

            // getRemoteDevice accepts only uppercase colon-separated addresses and throws for
            // invalid ones, so " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF"; an invalid
            // address still ends in PRINT_ERROR.
            val cleanMac = macAddress.trim().uppercase(Locale.ROOT)
            val device = adapter.getRemoteDevice(cleanMac)
            if (device == null) {
                promise.reject("DEVICE_NOT_FOUND", "Could not locate Bluetooth device: $cleanMac")
                return
            }

            try {
                // An ongoing discovery slows RFCOMM connections, so it is cancelled first; a
                // failure to cancel is ignored.
                if (adapter.isDiscovering) adapter.cancelDiscovery()
            } catch (_: Exception) {
            }

            socket = openBluetoothSocket(device, cleanMac)
            val outputStream = socket.outputStream

            var offset = 0
            val packetSize = 1024
            val delayMs = 14L

            // Data goes out in 1024-byte chunks with a 14 ms pause between chunks but none after
            // the last; 2500 bytes become 1024, 1024 and 452 with two pauses.
            while (offset < rawBytes.size) {
                val blockSize = min(packetSize, rawBytes.size - offset)
                outputStream.write(rawBytes, offset, blockSize)
                outputStream.flush()
                offset += blockSize
                if (offset < rawBytes.size) Thread.sleep(delayMs)
            }

            // Resolution and the close in finally come at least 600 ms after the last flush.
            Thread.sleep(600)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("PRINT_ERROR", e.message ?: "Failed to print over Bluetooth", e)
        } finally {
            // The socket is closed on every path, including early rejections where it is still
            // null; close errors are ignored.
            try {
                socket?.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Each factory's socket is connected in turn; the first that connects is returned and failed
     * ones are closed. If all four fail, the last error's message is reported, and the handshake
     * text is used only when that message is null.
     */
    private fun openBluetoothSocket(device: BluetoothDevice, cleanMac: String): BluetoothSocket {
        // Tried in order: secure SPP, insecure SPP, then RFCOMM channels 1 and 2 via reflection.
        val factories = listOf<() -> BluetoothSocket>(
            { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            {
                // createRfcommSocket(int) is not public API, so it is reached by reflection to
                // connect on a fixed channel; a reflection failure is caught like a connect
                // failure and the next factory is tried.
                device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(device, 1) as BluetoothSocket
            },
            {
                device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(device, 2) as BluetoothSocket
            }
        )

        var lastError: Exception? = null
        for (factory in factories) {
            var socket: BluetoothSocket? = null
            try {
                socket = factory()
                socket.connect()
                return socket
            } catch (e: Exception) {
                lastError = e
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
            }
        }

        throw Exception("Cannot connect to printer at $cleanMac: ${lastError?.message ?: "RFCOMM handshake failed"}")
    }

    private fun sendTcpBytesSync(
        buildBytes: () -> ByteArray?,
        promise: Promise,
        port: Int,
        ipAddress: String
    ) {
        var socket: Socket? = null
        try {
            val rawBytes = buildBytes()
            if (rawBytes!!.isEmpty()) {
                promise.reject("INVALID_DATA", "No print data generated.")
                return
            }

            // A port of zero or below becomes 9100, the usual raw printing port; for example 0
            // gives 9100.
            val resolvedPort = if (port > 0) port else 9100
            val targetIp = ipAddress.trim()

            socket = Socket()
            // Only the connect has a timeout (4500 ms); writes have none.
            socket.connect(InetSocketAddress(targetIp, resolvedPort), 4500)
            val outputStream = socket.getOutputStream()

            var offset = 0
            // TCP writes use 4096-byte chunks with no pause between them.
            val packetSize = 4096

            while (offset < rawBytes.size) {
                val blockSize = min(packetSize, rawBytes.size - offset)
                outputStream.write(rawBytes, offset, blockSize)
                outputStream.flush()
                offset += blockSize
            }

            // Resolution and the close in finally come 250 ms after the last flush.
            Thread.sleep(250)
            promise.resolve(true)
        } catch (e: Exception) {
            // The message reports the caller's raw address and port, not the trimmed address or
            // the resolved port; a port of 0 shows as ":0" even though 9100 was dialled.
            promise.reject(
                    "TCP_PRINT_ERROR",
                    "Failed to print via TCP at $ipAddress:$port - ${e.message}",
                    e
            )
        } finally {
            try {
                socket?.close()
            } catch (_: Exception) {
            }
        }
    }
}
