/*
 * Calls ThermalPrinterModule's methods as JavaScript would, through JsPromise, and checks each
 * outcome line and the exact bytes a printer receives. Network printers are loopback ServerSockets
 * read to end of stream. Bluetooth printers are bonded devices on the shadow adapter, and
 * bluetoothSink collects what is written to the RFCOMM socket. Each test starts with the
 * permission granted and Bluetooth on, then turns state off or breaks a connection to reach the
 * rejection paths.
 */
package com.belviren.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import example.JsPromise
import example.bluetoothSink
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import unnamed.NetworkReceiptUtils

@RunWith(RobolectricTestRunner::class)
class ThermalPrinterModuleTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * single, not first: the test fails if ThermalPrinter is registered more than once.
     */
    private val module = app.reactNativeHost.value.packages
        .flatMap { it.createNativeModules(ReactApplicationContext(app)) }
        .single { it.getName() == "ThermalPrinter" } as ThermalPrinterModule
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val mac = "66:77:88:99:AA:BB"
    /**
     * A two-line receipt: one line centred and bold, one with default left alignment and no bold.
     */
    private val receipt = """{"lines": [{"text": "Cafe", "align": "center", "bold": true}, {"text": "Tea"}]}"""

    /**
     * Runs before each test, so tests that need Bluetooth off or unsupported change it themselves.
     */
    @Before
    fun bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Blocks up to 30 s for the outcome line. A promise that never settles fails the test with a
     * TimeoutException instead of hanging.
     */
    private fun call(method: (Promise) -> Unit): String {
        val promise = JsPromise()
        method(promise)
        return promise.outcome.get(30, TimeUnit.SECONDS)
    }

    /** A network printer on a free loopback port, and the bytes of the one connection it takes. */
    private fun printer(): Pair<Int, CompletableFuture<ByteArray>> {
        // Port 0 picks a free port. The thread accepts one connection, reads until the module
        // closes its socket, and then closes the server.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val bytes = CompletableFuture<ByteArray>()
        thread { server.use { bytes.complete(it.accept().use { socket -> socket.getInputStream().readAllBytes() }) } }
        return server.localPort to bytes
    }

    /**
     * Only configures the device; tests that list devices still put it into the adapter's bonded
     * set. A null name covers the nameless case.
     */
    private fun pair(name: String?, address: String, deviceClass: Int): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(device).setBluetoothClass(BluetoothClass(deviceClass))
        return device
    }

    /**
     * NO_WRAP keeps the encoding on one line with no inserted newlines.
     */
    private fun base64(bytes: ByteArray) = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)

    @Test
    fun isBluetoothEnabledFollowsTheAdapter() {
        assertEquals("resolved true", call { module.isBluetoothEnabled(it) })
        shadowOf(adapter).setEnabled(false)
        assertEquals("resolved false", call { module.isBluetoothEnabled(it) })
    }

    @Test
    fun getBluetoothDevicesListsLikelyPrintersFirstThenByName() {
        shadowOf(adapter).setBondedDevices(setOf(
            pair("Anker", "00:00:00:00:00:01", 0x400),
            pair("XP-80", "00:00:00:00:00:02", 0x400),
            pair("Label", "00:00:00:00:00:03", 0x600),
            pair(null, "00:00:00:00:00:04", 0x400),
        ))
        // Expected order: the two printer candidates first (Label, then XP-80 by name), then
        // Anker, then the nameless device, reported as Unknown Thermal Printer. 0x600 prints as
        // 1536, 0x400 as 1024, and bondState 12 is BOND_BONDED.
        assertEquals(
            "resolved [" +
                "{name=Label, address=00:00:00:00:00:03, bondState=12, majorDeviceClass=1536, isPrinterCandidate=true}, " +
                "{name=XP-80, address=00:00:00:00:00:02, bondState=12, majorDeviceClass=1024, isPrinterCandidate=true}, " +
                "{name=Anker, address=00:00:00:00:00:01, bondState=12, majorDeviceClass=1024, isPrinterCandidate=false}, " +
                "{name=Unknown Thermal Printer, address=00:00:00:00:00:04, bondState=12, majorDeviceClass=1024, isPrinterCandidate=false}]",
            call { module.getBluetoothDevices(it) })
    }

    @Test
    fun printTcpSendsAllBytesInChunks() {
        // The seed fixes the 10000 bytes, so a failure repeats. Only complete, in-order delivery
        // is checked.
        val data = Random(1).nextBytes(10000)
        val (port, received) = printer()
        // The spaces around the host expect the module to trim it.
        assertEquals("resolved true", call { module.printTcp(" 127.0.0.1 ", port, base64(data), it) })
        assertArrayEquals(data, received.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun printTcpReceiptSendsEscPos() {
        val (port, received) = printer()
        assertEquals("resolved true", call { module.printTcpReceipt("127.0.0.1", port, receipt, it) })
        // Traced from buildReceiptEscPos: ESC @ first; Cafe gets ESC a 1 (center) and ESC E 1
        // (bold); Tea falls back to ESC a 0 and ESC E 0; then ESC d 4 feeds four lines and GS V 0
        // cuts.
        val expected = byteArrayOf(0x1B, 0x40) +
            byteArrayOf(0x1B, 0x61, 1, 0x1B, 0x45, 1) + "Cafe\n".toByteArray() +
            byteArrayOf(0x1B, 0x61, 0, 0x1B, 0x45, 0) + "Tea\n".toByteArray() +
            byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 0)
        assertArrayEquals(expected, received.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun printBluetoothSendsAllBytes() {
        pair("XP-80", mac, 0x600)
        val data = Random(2).nextBytes(2500)
        val received = bluetoothSink()
        // Spaces and lower case, against the upper-case address paired above, expect the module to
        // normalise the address.
        assertEquals("resolved true", call { module.printBluetooth(" 66:77:88:99:aa:bb ", base64(data), it) })
        assertArrayEquals(data, received.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun printBluetoothReceiptSendsEscPos() {
        pair("XP-80", mac, 0x600)
        val received = bluetoothSink()
        assertEquals("resolved true", call { module.printBluetoothReceipt(mac, receipt, it) })
        // The Bluetooth receipt must carry exactly the builder's bytes.
        assertArrayEquals(NetworkReceiptUtils.buildReceiptEscPos(receipt), received.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun bluetoothOffOrMissingRejects() {
        shadowOf(adapter).setEnabled(false)
        assertEquals("rejected BLUETOOTH_DISABLED: Bluetooth is turned off. Please enable Bluetooth.",
            call { module.getBluetoothDevices(it) })
        // Both methods use BLUETOOTH_DISABLED but with different messages.
        assertEquals("rejected BLUETOOTH_DISABLED: Bluetooth is disabled or not available.",
            call { module.printBluetooth(mac, base64(byteArrayOf(1)), it) })
        // Once the adapter is unsupported, the listing reports BLUETOOTH_UNAVAILABLE instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("rejected BLUETOOTH_UNAVAILABLE: Bluetooth is not supported on this device.",
            call { module.getBluetoothDevices(it) })
    }

    @Test
    fun emptyOrMalformedDataRejects() {
        // Over TCP the empty-data message is wrapped with host and port under TCP_PRINT_ERROR.
        // Over Bluetooth it is PRINT_ERROR with the bare message.
        assertEquals("rejected TCP_PRINT_ERROR: Failed to print via TCP at 127.0.0.1:0 - No print data provided.",
            call { module.printTcp("127.0.0.1", 0, "", it) })
        assertEquals("rejected PRINT_ERROR: No print data provided.", call { module.printBluetooth(mac, "", it) })
        // Malformed JSON is matched only by prefix, since the rest comes from the JSON parser.
        assertTrue(call { module.printTcpReceipt("127.0.0.1", 0, "{lines: [", it) }.startsWith("rejected TCP_PRINT_ERROR"))
        // An empty lines array makes buildReceiptEscPos return no bytes, which becomes
        // INVALID_DATA.
        assertEquals("rejected INVALID_DATA: No print data generated.",
            call { module.printBluetoothReceipt(mac, """{"lines": []}""", it) })
    }

    @Test
    fun refusedConnectionRejectsOverTcpAndFallsBackOverBluetooth() {
        // The port is freed as soon as it is found, so nothing listens there and the connection is
        // refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertTrue(call { module.printTcp("127.0.0.1", port, base64(byteArrayOf(1)), it) }
            .startsWith("rejected TCP_PRINT_ERROR: Failed to print via TCP at 127.0.0.1:$port"))
        bluetoothSink()
        // bluetoothSink's reset gives the shadows one shared socket, so the exception set here is
        // met by the module's own connect.
        val socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(java.util.UUID.randomUUID())
        shadowOf(socket).setConnectException(IOException("refused"))
        // A refused secure socket falls back to the next way of connecting.
        assertEquals("resolved true", call { module.printBluetooth(mac, base64(byteArrayOf(1)), it) })
    }
}
