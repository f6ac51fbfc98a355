/*
 * The start: runs the app under Robolectric, the Android host, and plays React Native's
 * JavaScript side and no more. The Application from the manifest starts, the launcher activity
 * opens, then the words of the command line are read in order:
 *   --listen PORT            a network printer on 127.0.0.1:PORT that prints what it receives
 *   --bluetooth on|off       the Bluetooth adapter's state
 *   --device NAME,MAC,CLASS  a paired Bluetooth device (CLASS such as 0x600 for imaging)
 *   METHOD ARG...            a call of ThermalPrinter's @ReactMethod of that name; a JSON
 *                            argument may be a file's path
 * Each call's promise is waited for and its outcome printed, then the bytes a printer received.
 */
package example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import com.belviren.app.MainApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

fun main(args: Array<String>) {
    System.setProperty("start.args", args.joinToString("\u0000"))
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** A promise as JavaScript sees it: its outcome, once settled, as one printable line. */
class JsPromise : Promise {
    val outcome = CompletableFuture<String>()

    override fun resolve(value: Any?) {
        outcome.complete("resolved $value")
    }

    override fun reject(code: String, message: String?) {
        outcome.complete("rejected $code: $message")
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    private val printed = LinkedBlockingQueue<ByteArray>()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        Robolectric.buildActivity(activityClass, launch).setup()
        println("started ${app.javaClass.simpleName}, opened ${activityClass.simpleName}")

        val context = ReactApplicationContext(app)
        val module = app.reactNativeHost.value.packages
            .flatMap { it.createNativeModules(context) }
            .first { it.getName() == "ThermalPrinter" }
        val methods = module.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }
            .associateBy { it.name }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val paired = mutableSetOf<BluetoothDevice>()

        val words = System.getProperty("start.args").split("\u0000").filter { it.isNotEmpty() }.iterator()
        while (words.hasNext()) {
            when (val word = words.next()) {
                "--listen" -> listen(words.next().toInt())
                "--bluetooth" -> shadowOf(adapter).setEnabled(words.next() == "on")
                "--device" -> {
                    val (name, mac, major) = words.next().split(",")
                    val device = adapter.getRemoteDevice(mac)
                    shadowOf(device).setName(name)
                    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
                    shadowOf(device).setBluetoothClass(BluetoothClass(Integer.decode(major)))
                    paired += device
                    shadowOf(adapter).setBondedDevices(paired)
                }
                else -> {
                    val method = methods[word] ?: error("ThermalPrinter has no method $word")
                    val given = method.parameterTypes.dropLast(1).map { it to words.next() }
                    val inputs = given.map<Pair<Class<*>, String>, Any> { (type, text) ->
                        when {
                            type == Int::class.javaPrimitiveType -> text.toInt()
                            File(text).isFile -> File(text).readText()
                            else -> text
                        }
                    }
                    val sink = if (word.startsWith("printBluetooth")) bluetoothSink() else null
                    val promise = JsPromise()
                    println("$word ${given.joinToString(" ") { it.second }}")
                    method.invoke(module, *inputs.toTypedArray(), promise)
                    val outcome = promise.outcome.get(30, TimeUnit.SECONDS)
                    println("  $outcome")
                    val bytes = when {
                        outcome != "resolved true" -> null
                        sink != null -> sink.get(10, TimeUnit.SECONDS)
                        else -> printed.poll(5, TimeUnit.SECONDS)
                    }
                    if (bytes != null && bytes.isNotEmpty()) {
                        println("  printer received ${bytes.size} bytes: ${bytes.joinToString(" ") { "%02x".format(it) }}")
                    }
                }
            }
        }
    }

    /** A network printer on this machine: each connection's bytes, once it closes, are printed. */
    private fun listen(port: Int) {
        val server = ServerSocket(port, 1, InetAddress.getLoopbackAddress())
        println("printer listening on 127.0.0.1:${server.localPort}")
        thread(isDaemon = true) {
            while (true) server.accept().use { printed.put(it.getInputStream().readAllBytes()) }
        }
    }
}

/**
 * The Bluetooth printer's side of the RFCOMM socket the module will open: the shadows share
 * one socket, made anew after a reset. The bytes end when the writing thread has ended.
 */
fun bluetoothSink(): CompletableFuture<ByteArray> {
    ShadowBluetoothDevice.reset()
    val device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:00")
    val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
    val sink = shadowOf(socket).outputStreamSink
    val bytes = CompletableFuture<ByteArray>()
    thread(isDaemon = true) {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        try {
            while (true) {
                val count = sink.read(buffer)
                if (count < 0) break
                out.write(buffer, 0, count)
            }
        } catch (_: java.io.IOException) {
            // The writer has ended: everything it wrote has been read.
        }
        bytes.complete(out.toByteArray())
    }
    return bytes
}
