/*
 * Checks how StreamlinkRecorder builds its command line, names output files, classifies error
 * output and finds the streamlink binary among bundle folders.
 */
package com.melnevio.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.text.SimpleDateFormat

class StreamlinkRecorderTest {

    @Test
    fun `args put mmcdn options first and the URL and stream last`() {
        val mmcdn = "https://edge1.live.mmcdn.com/live-hls/amlst:room/playlist.m3u8"
        val args = StreamlinkRecorder.args(mmcdn, "out.ts", "ffmpeg", pluginDir = "/plugins")
        // For mmcdn URLs the plugin folder and --http-disable-dh lead, and a Referer for the room
        // site is added.
        assertEquals(listOf("--plugin-dir", "/plugins", "--http-disable-dh"), args.take(3))
        assertTrue("Referer=https://chaturbate.com/" in args)
        // The output option, the URL and the best quality always come last.
        assertEquals(listOf("-o", "out.ts", mmcdn, "best"), args.takeLast(4))

        // Other URLs start with the ffmpeg path, forced progress and the segment thread count, and
        // get no plugin folder.
        val plain = StreamlinkRecorder.args("https://example.com/live.m3u8", "out.ts", "ff", threads = 2, pluginDir = "/plugins")
        assertEquals(listOf("--ffmpeg-ffmpeg", "ff", "--progress", "force", "--stream-segment-threads", "2"), plain.take(6))
        assertFalse("--plugin-dir" in plain)
        // With a null plugin folder there is no --plugin-dir, so --http-disable-dh comes first.
        assertEquals(listOf("--http-disable-dh"), StreamlinkRecorder.mmcdnArgs(mmcdn, null).take(1))
    }

    @Test
    fun `output names use the explicit name or the room and start time, sanitized`() {
        // An explicit name keeps its base and takes a .ts extension.
        assertEquals("clip.ts", StreamlinkRecorder.outputFileName("https://x.com/a", "clip.mp4", 0))
        // A colon in the name is replaced by a full-width colon.
        assertEquals("a：b.ts", StreamlinkRecorder.outputFileName("https://x.com/a", "a:b", 0))
        // The stamp for time 0 is formatted in the local time zone, as outputFileName is expected
        // to do.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH_mm").format(0L)
        // Without a usable name, the name comes from the room slug, else the last path segment
        // without the query, else the host, followed by the start time.
        assertEquals("someroom $stamp.ts", StreamlinkRecorder.outputFileName("https://chaturbate.com/someroom/", null, 0))
        assertEquals("show $stamp.ts", StreamlinkRecorder.outputFileName("https://site.tv/live/show?x=1", " ", 0))
        assertEquals("site.tv $stamp.ts", StreamlinkRecorder.outputFileName("https://site.tv/", null, 0))
    }

    @Test
    fun `failure matchers`() {
        // Both matchers work on message text, including multi-line output; null never matches, and
        // a read timeout is not fatal.
        assertTrue(StreamlinkRecorder.isMuxingUnavailable("error: No valid FFmpeg binary was found"))
        assertTrue(StreamlinkRecorder.isMuxingUnavailable("Muxing streams is unsupported"))
        assertFalse(StreamlinkRecorder.isMuxingUnavailable(null))
        assertTrue(StreamlinkRecorder.isFatalError("[cli]\nerror: No playable streams found on this URL"))
        assertTrue(StreamlinkRecorder.isFatalError("error: Unable to open URL: x"))
        assertFalse(StreamlinkRecorder.isFatalError("error: Read timeout"))
    }

    @Test
    fun `findBinary searches the folders in order, each directly, then streamlink_svd, then streamlink bin`(@TempDir tmp: File) {
        val (a, b, c) = listOf("a", "b", "c").map { File(tmp, it) }
        fun binary(path: String) = File(tmp, path).apply { parentFile.mkdirs(); writeText("") }
        val name = StreamlinkRecorder.BINARY_NAME
        // With no binary in any folder, the result is null.
        assertNull(StreamlinkRecorder.findBinary(listOf(a, b)))
        val nested = binary("b/streamlink/bin/$name")
        assertEquals(nested.absolutePath, StreamlinkRecorder.findBinary(listOf(a, b)))
        // A binary found under streamlink/bin is made executable.
        assertTrue(nested.canExecute())
        binary("a/streamlink/bin/$name")
        val sub = binary("a/streamlink_svd/$name")
        // Folder a now holds both nested layouts, so it wins over b, and within it streamlink_svd
        // comes before streamlink/bin.
        assertEquals(sub.absolutePath, StreamlinkRecorder.findBinary(listOf(a, b)))
        // Folder c is listed first, so its direct binary is returned before anything in a.
        assertEquals(binary("c/$name").absolutePath, StreamlinkRecorder.findBinary(listOf(c, a)))
    }
}
