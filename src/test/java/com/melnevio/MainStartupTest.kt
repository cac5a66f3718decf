/*
 * Runs main headless with a temporary home folder, so opening the window fails and the startup
 * error path runs to its end.
 */
package com.melnevio

import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.HeadlessException
import java.io.File

class MainStartupTest {

    @Test
    fun `a failed start writes svd-error log and shows the error dialog`(@TempDir home: File) {
        val saved = System.getProperty("user.home")
        System.setProperty("java.awt.headless", "true")
        System.setProperty("user.home", home.path)
        try {
            // Headless mode makes the window fail, and the error dialog then throws a
            // HeadlessException out of main after the error log is written.
            assertThrows(HeadlessException::class.java) { main() }
            val log = File(home, "svd-error.log").readText()
            assertTrue(log.startsWith("SVD Startup Error:"))
            assertTrue("Stack trace:\njava.awt.HeadlessException" in log, log)
            // The log is under .svd because defaultAppSupportDir picks that folder on systems
            // other than macOS and Windows.
            assertTrue("SVD 3.0.29 starting" in File(home, ".svd/debug.log").readText())
        } finally {
            System.setProperty("user.home", saved)
        }
    }
}
