package com.valnenor.app.core

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thermal (ESC/POS) printing: PDF pages rendered through Android's PdfRenderer and sent as a
 * raster to the saved printer, over Bluetooth (RFCOMM serial) or a raw TCP socket (port 9100).
 * Print calls block on the network; run them on the IO dispatcher. They return null on success
 * or a user-facing error text.
 */
object ThermalPrint {
    /** Serial Port Profile, the service every Bluetooth receipt printer offers. */
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Receipt width in mm for a print mode: "thermal58" is 58 mm, any other mode 80 mm. */
    fun widthMm(mode: String): Int = if (mode == "thermal58") 58 else 80

    /** ESC/POS printable width in dots at 203 dpi: 384 for 58 mm, 576 for 80 mm. */
    fun dotsFor(mode: String): Int = if (widthMm(mode) == 58) 384 else 576

    /** BLUETOOTH_CONNECT is a runtime permission from API 31; below that it is granted at install. */
    fun hasBtPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Paired (bonded) Bluetooth devices, by name; empty without permission or adapter. */
    @SuppressLint("MissingPermission")
    fun bondedPrinters(ctx: Context): List<BtPrinter> {
        // Checked before any Bluetooth call because the MissingPermission lint is suppressed here;
        // without it the list is empty.
        if (!hasBtPermission(ctx)) return emptyList()
        // No BluetoothManager service or no adapter (a device without Bluetooth) also gives an
        // empty list.
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        // A null bonded set counts as no paired devices.
        return (adapter.bondedDevices ?: emptySet())
            .map { BtPrinter(it.name ?: it.address, it.address) }
            .sortedBy { it.name }
    }

    /** The agent's printers; the port is the text of the settings field (9100 if not a number). */
    fun listAgentPrinters(host: String, port: String): List<String> =
        AgentClient.printers(host.trim(), port.trim().toIntOrNull() ?: 9100)

    /** Each PDF page rendered white-backed at [width] px wide; the height keeps the page ratio. */
    private fun pdfToBitmaps(ctx: Context, pdf: ByteArray, width: Int): List<Bitmap> {
        // PdfRenderer needs a seekable file descriptor, so the bytes are staged in the cache.
        val file = File.createTempFile("render", ".pdf", ctx.cacheDir)
        try {
            file.writeBytes(pdf)
            // The renderer owns the descriptor and closes it with itself (or when opening fails).
            PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                return (0 until renderer.pageCount).map { i ->
                    renderer.openPage(i).use { page ->
                        val h = (width.toLong() * page.height / page.width).toInt().coerceAtLeast(1)
                        // Example: a 595×842 pt page at 576 dots gives 576 * 842 / 595 = 815 rows.
                        // The product is taken as Long so it cannot overflow Int, and at least 1
                        // row is kept.
                        val bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
                        // The renderer draws only page content. The white base makes empty areas
                        // white in the PNGs as well, and raster prints no dot for them.
                        bmp.eraseColor(Color.WHITE)
                        // With a null clip and a null transform, the page is scaled to fill the
                        // whole bitmap.
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                        // The bitmap outlives the page; use closes the page after this value is
                        // returned.
                        bmp
                    }
                }
            }
        } finally {
            // Runs after the renderer has closed its descriptor, and also on failure, so no staged
            // PDF stays in the cache.
            file.delete()
        }
    }

    /** One PNG per page, Base64.NO_WRAP; empty when the PDF cannot be rendered. */
    fun pdfToPngsBase64(ctx: Context, pdf: ByteArray, width: Int): List<String> = try {
        // Any render or encode failure makes the whole result empty, never a partial list.
        pdfToBitmaps(ctx, pdf, width).map { bmp ->
            val bos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
            Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        }
    } catch (_: Exception) { emptyList() }

    /** The PDF as a complete ESC/POS job (raster pages, feed, cut), Base64.NO_WRAP. Throws if it cannot be rendered. */
    fun pdfToEscPosBase64(ctx: Context, pdf: ByteArray, dots: Int): String =
        Base64.encodeToString(pdfToEscPos(ctx, pdf, dots), Base64.NO_WRAP)

    private fun pdfToEscPos(ctx: Context, pdf: ByteArray, dots: Int): ByteArray {
        val pages = pdfToBitmaps(ctx, pdf, dots)
        // Without this check, a zero-page PDF would only feed and cut blank paper; the error makes
        // printPdf report a render failure instead.
        if (pages.isEmpty()) throw IllegalStateException("the PDF has no pages")
        val out = ByteArrayOutputStream()
        // ESC @ resets the printer to its defaults before any raster data.
        out.write(INIT)
        // Pages follow one another with no gap; each page is sent as its own set of bands.
        pages.forEach { out.write(raster(it)) }
        out.write(FEED_CUT)
        return out.toByteArray()
    }

    private val INIT = byteArrayOf(0x1B, 0x40)                                  // ESC @
    /**
     * ESC d 4 feeds 4 lines, then GS V 66 0 cuts. This is sent once, after the last page.
     */
    private val FEED_CUT = byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 66, 0)        // ESC d 4, GS V 66 0

    /** GS v 0 raster bit image, in bands of up to 256 rows; a dark pixel prints a dot. */
    private fun raster(bmp: Bitmap): ByteArray {
        // Each row packs 8 pixels per byte, leftmost pixel in the high bit. Example: 576 dots take
        // 72 bytes and 384 take 48. A width not divisible by 8 leaves the tail bits of the last
        // byte at 0.
        val w = bmp.width; val bytesPerRow = (w + 7) / 8
        val out = ByteArrayOutputStream()
        val px = IntArray(w)
        var top = 0
        while (top < bmp.height) {
            // Example: 815 rows go out as bands of 256, 256, 256 and 47.
            val rows = minOf(256, bmp.height - top)
            // GS v 0 with mode 0, then the width in bytes and the height in rows, each sent low
            // byte first.
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0,
                (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
                (rows and 0xFF).toByte(), (rows shr 8).toByte()))
            for (y in top until top + rows) {
                // One row at a time into the reused px buffer, so only a single row of pixels is
                // held.
                bmp.getPixels(px, 0, w, 0, y, w, 1)
                val line = ByteArray(bytesPerRow)
                for (x in 0 until w) {
                    val c = px[x]
                    // Integer luma with 299/587/114 weights. Example: pure red 255 gives 76, which
                    // is below 128 and so counts as dark.
                    val lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                    // Only pixels that are mostly opaque and dark set a bit. Transparent pixels
                    // stay blank whatever their colour.
                    if (Color.alpha(c) > 127 && lum < 128) line[x / 8] = (line[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
                }
                out.write(line)
            }
            top += rows
        }
        return out.toByteArray()
    }

    /** Prints the receipt PDF at the saved mode's width over the saved transport (Bluetooth or TCP). */
    fun printPdf(ctx: Context, pdf: ByteArray): String? {
        // The width follows the saved mode (384 dots for thermal58, else 576). A render failure
        // becomes a message and is never thrown.
        val job = try { pdfToEscPos(ctx, pdf, dotsFor(Prefs.printMode)) }
        catch (_: Exception) { return "Could not render the receipt." }
        return send(ctx, Prefs.printTransport, Prefs.printTcpHost, Prefs.printTcpPort, job)
    }

    /** [printPdf] on the IO dispatcher. */
    suspend fun printReceipt(ctx: Context, pdf: ByteArray): String? =
        withContext(Dispatchers.IO) { printPdf(ctx, pdf) }

    /** A short test page over the saved transport and target. */
    fun testPrint(ctx: Context): String? = testPrint(ctx, Prefs.printTransport,
        Prefs.printAgentHost, Prefs.printAgentPort.toString(), Prefs.printAgentPrinter ?: "",
        Prefs.printTcpHost, Prefs.printTcpPort.toString())

    /**
     * A short test page over [transport]: the agent gets a test image; Bluetooth (the saved
     * printer) and TCP get ESC/POS text, which needs no PDF rendering.
     */
    fun testPrint(
        ctx: Context, transport: String, agentHost: String, agentPort: String, agentPrinter: String,
        tcpHost: String, tcpPort: String,
    ): String? = if (transport == "agent") {
        // A blank or non-numeric port field falls back to 9100.
        AgentClient.testPrint(agentHost.trim(), agentPort.trim().toIntOrNull() ?: 9100, agentPrinter)
    } else {
        // Plain ASCII in the printer's own font. INIT first clears any mode left over from an
        // earlier job.
        val job = INIT + "ValneNor - printer OK\n".toByteArray(Charsets.US_ASCII) + FEED_CUT
        send(ctx, transport, tcpHost.trim(), tcpPort.trim().toIntOrNull() ?: 9100, job)
    }

    /** Writes an ESC/POS job to the TCP printer or, for any other transport, to the saved Bluetooth printer. */
    private fun send(ctx: Context, transport: String, tcpHost: String, tcpPort: Int, job: ByteArray): String? =
        if (transport == "tcp") sendTcp(tcpHost, tcpPort, job) else sendBt(ctx, job)

    private fun sendTcp(host: String, port: Int, job: ByteArray): String? {
        // Checked before connecting so a missing host gets the setup hint rather than a network
        // error.
        if (host.isBlank()) return "No printer IP set (Settings → Print)."
        return try {
            // use closes the socket after the write, whether it succeeds or fails.
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 8000)
                s.soTimeout = 20000
                // Flushed before the socket closes so the whole job is handed over.
                s.getOutputStream().apply { write(job); flush() }
            }
            null
        } catch (_: Exception) { "Could not reach the printer at $host:$port." }
    }

    @SuppressLint("MissingPermission")
    private fun sendBt(ctx: Context, job: ByteArray): String? {
        val address = Prefs.printBtAddress
        // Checked in this order (address, permission, adapter) so that each case gets its own
        // message.
        if (address.isNullOrBlank()) return "No Bluetooth printer chosen (Settings → Print)."
        if (!hasBtPermission(ctx)) return "Bluetooth permission denied."
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return "This device has no Bluetooth."
        return try {
            // A malformed saved address throws here and ends up as the "could not reach" text
            // below.
            adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP).use { sock ->
                // Discovery slows a connection down, so it is stopped first.
                adapter.cancelDiscovery()
                sock.connect()
                sock.outputStream.apply { write(job); flush() }
            }
            null
        } catch (_: Exception) { "Could not reach ${Prefs.printBtName ?: address} over Bluetooth." }
    }
}
