/*
 * Checks that StreamlinkPlugins.install writes, keeps or rewrites the plugin file and clears other
 * files from the plugin folder, and that isMmcdn recognises the live host by its URL.
 */
package com.melnevio.data

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class StreamlinkPluginsTest {

    @Test
    fun `install writes the bundled plugin, keeps an identical one and rewrites a changed one`(@TempDir tmp: File) {
        val dir = File(tmp, "plugins")
        assertEquals(dir, StreamlinkPlugins.install(dir))
        val plugin = File(dir, "svd_mmcdn.py")
        assertTrue(plugin.readText().contains("__plugin__"))

        // The timestamp staying unchanged after a second install shows that identical content is
        // not written again.
        plugin.setLastModified(1_000_000)
        StreamlinkPlugins.install(dir)
        assertEquals(1_000_000, plugin.lastModified())

        StreamlinkPlugins.install(dir, "new".toByteArray())
        assertArrayEquals("new".toByteArray(), plugin.readBytes())
        // With null content nothing is installed, null comes back and the folder is not created.
        assertNull(StreamlinkPlugins.install(File(tmp, "none"), null))
        assertFalse(File(tmp, "none").exists())
    }

    @Test
    fun `install sweeps stale files but spares a fresh tmp`(@TempDir dir: File) {
        val stale = File(dir, "old.py").apply { writeText("x") }
        // A .tmp file two minutes old counts as stale, while one just written is spared.
        val oldTmp = File(dir, "a.tmp").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 120_000) }
        val freshTmp = File(dir, "b.tmp").apply { writeText("x") }
        // Subfolders are swept along with stale files, since only the plugin and the fresh tmp
        // remain.
        File(dir, "folder/inner").mkdirs()
        StreamlinkPlugins.install(dir, "p".toByteArray())
        assertEquals(setOf("svd_mmcdn.py", "b.tmp"), dir.list()!!.toSet())
        assertFalse(stale.exists() || oldTmp.exists())
        assertTrue(freshTmp.exists())
    }

    @Test
    fun isMmcdn() {
        assertTrue(StreamlinkPlugins.isMmcdn("https://edge5.LIVE.mmcdn.com/x/playlist.m3u8"))
        // The host has to end with the live domain, matched without regard to case, so a longer
        // host that merely contains it is rejected.
        assertFalse(StreamlinkPlugins.isMmcdn("https://live.mmcdn.com.evil.com/x"))
        assertFalse(StreamlinkPlugins.isMmcdn("not a url"))
        assertFalse(StreamlinkPlugins.isMmcdn(""))
    }
}
