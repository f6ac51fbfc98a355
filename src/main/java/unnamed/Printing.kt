/*
 * Print data for ThermalPrinterModule: the error raised on empty data, and the ESC/POS bytes
 * built from receipt JSON such as
 * {"lines": [{"text": "Shop", "align": "center", "bold": true}, {"text": "Total 5.00"}]}:
 * each line has an optional alignment (left, center or right; left by default) and bold flag,
 * and the receipt ends with a paper feed and a cut. A receipt with no lines builds no bytes.
 */
package unnamed

import java.io.ByteArrayOutputStream
import org.json.JSONObject

object Failures {
    fun raise(message: String): Nothing = throw IllegalArgumentException(message)
}

object NetworkReceiptUtils {
    private const val ESC = 0x1B
    private const val GS = 0x1D
    private const val FEED_LINES = 4
    private val ALIGNMENTS = listOf("left", "center", "right")

    fun buildReceiptEscPos(receiptJson: String): ByteArray {
        val lines = JSONObject(receiptJson).optJSONArray("lines")
        if (lines == null || lines.length() == 0) return ByteArray(0)
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(ESC.toByte(), '@'.code.toByte()))
        for (i in 0 until lines.length()) {
            val line = lines.getJSONObject(i)
            val alignment = ALIGNMENTS.indexOf(line.optString("align", "left")).coerceAtLeast(0)
            val bold = if (line.optBoolean("bold")) 1 else 0
            out.write(byteArrayOf(ESC.toByte(), 'a'.code.toByte(), alignment.toByte()))
            out.write(byteArrayOf(ESC.toByte(), 'E'.code.toByte(), bold.toByte()))
            out.write(line.optString("text").toByteArray())
            out.write('\n'.code)
        }
        out.write(byteArrayOf(ESC.toByte(), 'd'.code.toByte(), FEED_LINES.toByte()))
        out.write(byteArrayOf(GS.toByte(), 'V'.code.toByte(), 0))
        return out.toByteArray()
    }
}
