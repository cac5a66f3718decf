/*
 * Checks the small helpers for room URLs, yt-dlp argument lists, the streamlink keep-or-drop
 * decision and the cookie cleanup, each through its inputs and results.
 */
package com.melnevio.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class HelpersTest {

    private val room = "https://chaturbate.com/someroom/"

    @Test
    fun chaturbateRoomSlug() {
        assertEquals("someroom", LiveMasterResolver.chaturbateRoomSlug(room))
        // Host matching ignores case and accepts subdomains, and the slug is the first path
        // segment.
        assertEquals("other", LiveMasterResolver.chaturbateRoomSlug("https://www.Chaturbate.com/other"))
        assertNull(LiveMasterResolver.chaturbateRoomSlug("https://chaturbate.com/"))
        assertNull(LiveMasterResolver.chaturbateRoomSlug("https://example.com/someroom/"))
        // A host that only ends with the domain name, with no dot before it, is rejected.
        assertNull(LiveMasterResolver.chaturbateRoomSlug("https://notchaturbate.com/someroom/"))
        // An unparsable string gives null instead of throwing.
        assertNull(LiveMasterResolver.chaturbateRoomSlug("::not a url"))
    }

    @Test
    fun `yt-dlp args for rooms, impersonation and referers`() {
        // Off Windows, a room URL starts with chrome impersonation and a Referer header for the
        // room site.
        assertEquals(listOf("--impersonate", "chrome", "--add-header", "Referer: https://chaturbate.com/"),
            mmcdnRoomArgs(room, isWindows = false).take(4))
        // With isWindows set, the impersonation target changes.
        assertEquals("edge-101:windows-10", mmcdnRoomArgs(room, isWindows = true)[1])
        // URLs outside the room site get no extra arguments.
        assertEquals(emptyList<String>(), mmcdnRoomArgs("https://example.com/v"))

        assertEquals(listOf("--impersonate", "chrome"), queryImpersonateArgs("https://example.com/v", true, false))
        assertEquals(emptyList<String>(), queryImpersonateArgs("https://example.com/v", false, false))
        // For a room URL the room arguments come back even with the second flag off, built with
        // the third argument as the Windows flag.
        assertEquals(mmcdnRoomArgs(room, true), queryImpersonateArgs(room, false, true))

        assertEquals(listOf("--add-header", "Referer: https://site/page"), probeSiteArgs("https://cdn/master.m3u8", "https://site/page"))
        // A blank referer adds no header.
        assertEquals(emptyList<String>(), probeSiteArgs("https://cdn/master.m3u8", " "))
        // A room URL takes the room arguments in place of the given referer.
        assertEquals(mmcdnRoomArgs(room), probeSiteArgs(room, "https://site/page"))
    }

    @Test
    fun keepStreamlinkAfterFailure() {
        // Streamlink is kept for mmcdn sources when muxing works, and dropped when muxing is
        // unavailable or the source is not mmcdn.
        assertTrue(keepStreamlinkAfterFailure(mmcdn = true, muxingUnavailable = false))
        assertFalse(keepStreamlinkAfterFailure(mmcdn = true, muxingUnavailable = true))
        assertFalse(keepStreamlinkAfterFailure(mmcdn = false, muxingUnavailable = false))
    }

    @Test
    fun `cleanupLeftovers deletes only cookie files`(@TempDir home: File) {
        val saved = System.getProperty("user.home")
        // Off Windows, moving user.home makes defaultAppSupportDir resolve inside the temp folder,
        // and finally restores it for later tests.
        System.setProperty("user.home", home.path)
        try {
            val dir = LiveProcessRegistry.defaultAppSupportDir().apply { mkdirs() }
            val cookies = File(dir, "cookies-123.txt").apply { writeText("x") }
            val log = File(dir, "debug.log").apply { writeText("x") }
            CookieArgs.cleanupLeftovers()
            assertFalse(cookies.exists())
            // Files that do not match cookies*.txt survive the cleanup.
            assertTrue(log.exists())
        } finally {
            System.setProperty("user.home", saved)
        }
    }
}
