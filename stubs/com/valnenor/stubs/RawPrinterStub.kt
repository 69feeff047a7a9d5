// Stand-in for a network receipt printer (raw TCP, "port 9100" style, on the shop's LAN; none can be had
// here): a ServerSocket on 127.0.0.1 that accepts connections and keeps every ESC/POS byte it received.
package com.valnenor.stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class RawPrinterStub : AutoCloseable {
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val data = ByteArrayOutputStream()
    private val lock = Object()
    private var open = 0
    private var finished = 0
    val port: Int = socket.localPort

    init {
        thread(isDaemon = true, name = "raw-printer") {
            while (!socket.isClosed) {
                val conn = try { socket.accept() } catch (_: Exception) { break }
                synchronized(lock) { open++ }
                thread(isDaemon = true) {
                    try {
                        conn.use { c ->
                            val buf = ByteArray(8192)
                            val input = c.getInputStream()
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                synchronized(lock) { data.write(buf, 0, n) }
                            }
                        }
                    } catch (_: Exception) {
                    } finally {
                        synchronized(lock) { open--; finished++; lock.notifyAll() }
                    }
                }
            }
        }
    }

    /** Connections that have been closed by the sender (one per print job). */
    val jobCount: Int get() = synchronized(lock) { finished }

    /**
     * Every byte received so far. Waits up to [waitMs] for a sender to finish (at least one closed
     * connection and none still open), since the client may return before this side has read all.
     */
    fun received(waitMs: Long = 3000): ByteArray = synchronized(lock) {
        val end = System.currentTimeMillis() + waitMs
        while ((finished == 0 || open > 0) && System.currentTimeMillis() < end) lock.wait(50)
        data.toByteArray()
    }

    fun stop() = socket.close()
    override fun close() = stop()
}
