/*
 * Points VersionService at a local server through the svd.version.url property and checks update
 * detection, forced updates, release-note language fallback, server errors and installer
 * downloads, including one cut short.
 */
package com.melnevio.version

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.InetSocketAddress

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VersionServiceTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * status and body are read on each request, so a test sets them before it calls check.
     */
    private var status = 200
    private var body = ""
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @BeforeAll
    fun start() {
        server.createContext("/") { exchange ->
            val bytes = if (exchange.requestURI.path == "/version.json") body.toByteArray() else ByteArray(20_000) { 1 }
            // cut.exe promises more bytes than it sends, as a dropped connection does
            exchange.sendResponseHeaders(status, if (exchange.requestURI.path == "/cut.exe") 1_000_000L else bytes.size.toLong())
            // For /cut.exe the client is told to expect 1,000,000 bytes but receives 20,000 before
            // the stream closes.
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Set once for the class, so every check here fetches from this server.
        System.setProperty("svd.version.url", "$base/version.json")
    }

    @AfterAll
    fun stop() {
        server.stop(0)
        // Cleared so the property does not carry over into other test classes.
        System.clearProperty("svd.version.url")
    }

    /**
     * Builds the server's JSON, with one installer URL for each OS and release notes for each
     * language.
     */
    private fun versionJson(latest: String, minimum: String) = """
        {"latest_version": "$latest", "minimum_version": "$minimum", "download_url": "$base/dl.zip",
         "installer_urls": {"macos": "$base/SVD.dmg", "windows": "$base/SVD.exe"},
         "release_notes": {"en": "Fixes\nmore", "ko": "수정"}}
    """

    private fun check(language: String = "en") = runBlocking { VersionService().checkForUpdate(language) }

    @Test
    fun `a newer version is offered with its notes, a higher minimum forces it`() {
        body = versionJson("3.1.0", "3.0.0")
        // The notes come back in the requested language.
        val result = check("ko")
        assertTrue(result.success && result.updateAvailable)
        assertFalse(result.forceUpdate)
        assertEquals("수정", result.versionInfo!!.releaseNotes)
        // The installer URL depends on the OS: the dmg on macOS and the exe elsewhere.
        assertTrue(result.versionInfo!!.installerUrl.endsWith(if (System.getProperty("os.name").lowercase().contains("mac")) "/SVD.dmg" else "/SVD.exe"))

        // A minimum of 3.0.30 is above the current version, so the update becomes forced.
        body = versionJson("3.1.0", "3.0.30")
        assertTrue(check().forceUpdate)
    }

    @Test
    fun `the same version is no update and notes fall back to English`() {
        body = versionJson(VersionService.CURRENT_VERSION, "3.0")
        // With the latest version equal to the current one there is no update, and a language with
        // no notes of its own falls back to English.
        val result = check("de")
        assertTrue(result.success)
        assertFalse(result.updateAvailable || result.forceUpdate)
        assertEquals("Fixes\nmore", result.versionInfo!!.releaseNotes)
    }

    @Test
    fun `a server error fails the check`() {
        // status is reset in finally because every test in the class shares the server.
        status = 500
        try {
            val result = check()
            assertFalse(result.success)
            assertNull(result.versionInfo)
            // A non-200 answer gives no version data and an error naming the status code.
            assertEquals("Server error: 500", result.error)
        } finally {
            status = 200
        }
    }

    @Test
    fun `downloadInstaller writes the file and reports progress up to 1`() {
        val progress = mutableListOf<Float>()
        val file = runBlocking { VersionService().downloadInstaller("$base/SVD.exe") { progress += it } }!!
        assertEquals(20_000, file.length())
        assertTrue(file.name.endsWith(".exe"))
        // The last progress value is exactly 1 once all 20,000 bytes have arrived.
        assertEquals(1f, progress.last())
        file.delete()
    }

    @Test
    fun `a download cut short gives no installer`() {
        // A short read gives null instead of a partial installer file.
        assertNull(runBlocking { VersionService().downloadInstaller("$base/cut.exe") })
    }
}
