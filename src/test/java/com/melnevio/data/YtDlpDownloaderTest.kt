/*
 * Drives YtDlpDownloader end to end against media that ffmpeg generates and a local HTTP server
 * serves: a plain file download, a live HLS recording ended by stop(), and failing input. The
 * streamlink found on the PATH is symlinked into a bundle folder, which each downloader receives
 * as its only search folder. ffmpeg, streamlink, yt-dlp and a POSIX shell must be installed for
 * these tests.
 */
package com.melnevio.data

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files

/** Runs the real yt-dlp, streamlink and ffmpeg against media served from this machine. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class YtDlpDownloaderTest {

    private val media = Files.createTempDirectory("media").toFile()
    private val bundle = Files.createTempDirectory("bundle").toFile()
    /**
     * Port 0 lets the OS choose a free port, and base reads it once the server is bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Each call renders a four-second test pattern into the media folder and asserts that ffmpeg
     * exits with 0.
     */
    private fun ffmpeg(vararg args: String) =
        assertEquals(0, ProcessBuilder(listOf("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
            "-i", "testsrc=duration=4:size=160x120:rate=10", "-c:v", "libx264", "-g", "10") + args)
            .directory(media).inheritIO().start().waitFor())

    @BeforeAll
    fun start() {
        ffmpeg("clip.mp4")
        // A live playlist: segments without the end tag.
        ffmpeg("-f", "hls", "-hls_time", "1", "live.m3u8")
        // Without the end tag the playlist looks like a live stream that keeps going, so the
        // recording only ends when stop() is called.
        File(media, "live.m3u8").apply { writeText(readText().replace("#EXT-X-ENDLIST", "")) }
        server.createContext("/") { exchange ->
            val file = File(media, exchange.requestURI.path)
            val bytes = if (file.isFile) file.readBytes() else ByteArray(0)
            // A missing file answers 404, and a length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The shell lookup returns the absolute path of streamlink on the PATH.
        val streamlink = ProcessBuilder("sh", "-c", "command -v streamlink").start().inputStream.reader().readText().trim()
        Files.createSymbolicLink(File(bundle, StreamlinkRecorder.BINARY_NAME).toPath(), File(streamlink).toPath())
    }

    @AfterAll
    fun stop() = server.stop(0)

    @Test
    fun `a video downloads into the folder with progress`() {
        val folder = Files.createTempDirectory("out").toFile()
        val lines = mutableListOf<String>()
        // An empty file name keeps the server's name for the clip.
        runBlocking { YtDlpDownloader(listOf(bundle)).download("$base/clip.mp4", folder, "", false) { lines += it } }
        assertTrue(File(folder, "clip.mp4").length() > 0)
        assertTrue(lines.any { it.startsWith("[download]") && "100%" in it })
    }

    @Test
    fun `a live playlist records through streamlink until Stop`() {
        val folder = Files.createTempDirectory("out").toFile()
        val downloader = YtDlpDownloader(listOf(bundle))
        val lines = mutableListOf<String>()
        val message = runBlocking {
            val job = async { downloader.download("$base/live.m3u8", folder, "rec.mp4", false) { lines += it } }
            // Polls until the .ts file exists and streamlink has reported writing, so stop() ends
            // a recording that is actually running.
            while (!File(folder, "rec.ts").exists() || lines.none { "Written" in it }) delay(200)
            downloader.stop()
            job.await()
        }
        // The requested rec.mp4 is recorded as rec.ts, and the returned message names that file.
        assertEquals("Recorded into ${File(folder, "rec.ts").path}", message)
        assertTrue(File(folder, "rec.ts").length() > 0)
        // Streamlink's own output lines reach the progress callback.
        assertTrue(lines.any { it.startsWith("[cli][info] Opening stream") })
    }

    @Test
    fun `a URL that no tool can open fails with the tool's error`() {
        val folder = Files.createTempDirectory("out").toFile()
        val error = assertThrows(IOException::class.java) {
            // A 404 surfaces as an IOException that carries the tool's ERROR line.
            runBlocking { YtDlpDownloader(listOf(bundle)).download("$base/missing.mp4", folder, null, false) {} }
        }
        assertTrue(error.message!!.startsWith("ERROR:"), error.message)
        assertThrows(IllegalArgumentException::class.java) {
            // A blank URL is rejected with IllegalArgumentException.
            runBlocking { YtDlpDownloader(listOf(bundle)).download(" ", folder, null, false) {} }
        }
    }
}
