/*
 * Builds the streamlink command line for recording a live playlist into a .ts file, names that
 * file, and locates the bundled streamlink binary. args puts the host-specific options from
 * mmcdnArgs first, then the shared download and muxing options, and ends with the URL and stream
 * choice. outputFileName uses the explicit name or a room label plus a timestamp, then replaces
 * characters that are illegal in file names. Two string-match predicates sort streamlink's text
 * output into missing-muxer failures and failures already decisive when the URL is resolved.
 */
package com.melnevio.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Helpers for the streamlink recording mode: CLI argument assembly and streamlink
 * binary resolution. Side-effect-free except [findBinary]/[ensureExecutable]
 * (which only stat and chmod bundled files).
 */
object StreamlinkRecorder {

    // Per-platform bundle file name.
    val BINARY_NAME: String =
        if (System.getProperty("os.name").lowercase().contains("windows")) "streamlink.exe"
        else "streamlink_svd"

    /**
     * SEGMENT_THREADS is the default for the threads parameter of args. SEGMENT_ATTEMPTS is always
     * used as passed.
     */
    const val SEGMENT_THREADS = 5
    const val SEGMENT_ATTEMPTS = 3

    // --ringbuffer-size feeds the muxer from a memory buffer instead of straight off the download
    // socket.
    //
    // --force: overwrite the output file if it already exists.
    //
    // For media-MMCDN playlists the bundled plugin dir and CDN headers (mmcdnArgs) are prepended;
    // for other hosts that list is empty.
    fun args(
        masterUrl: String,
        outputPath: String,
        ffmpegPath: String,
        threads: Int = SEGMENT_THREADS,
        pluginDir: String? = null,
    ): List<String> = buildList {
        // The host-specific options come first. The URL and "best" stay last because streamlink
        // takes them as positional arguments.
        addAll(mmcdnArgs(masterUrl, pluginDir))
        add("--ffmpeg-ffmpeg"); add(ffmpegPath)
        // The "force" setting keeps progress output on even when streamlink is not attached to a
        // terminal.
        add("--progress"); add("force")
        add("--stream-segment-threads"); add(threads.toString())
        add("--stream-segment-attempts"); add(SEGMENT_ATTEMPTS.toString())
        add("--ringbuffer-size"); add("32M")
        add("--force")
        add("-o"); add(outputPath)
        add(masterUrl)
        // "best" selects the highest-quality stream streamlink finds.
        add("best")
    }

    /**
     * Live media-MMCDN only: the `--plugin-dir` pointing at the bundled SVD plugin (when given)
     * plus `--http-disable-dh` and the Referer/Origin headers.
     * Everything else gets none.
     */
    fun mmcdnArgs(masterUrl: String, pluginDir: String?): List<String> {
        // Other hosts get no extra arguments, even when a pluginDir is given.
        if (!StreamlinkPlugins.isMmcdn(masterUrl)) return emptyList()
        // A null pluginDir, for example after a failed install, still sends the headers and the DH
        // option without the plugin.
        val plugin = if (pluginDir != null) listOf("--plugin-dir", pluginDir) else emptyList()
        return plugin + listOf(
            "--http-disable-dh",
            "--http-header", "Referer=https://chaturbate.com/",
            "--http-header", "Origin=https://chaturbate.com",
        )
    }

    // Matches streamlink's output messages (no structured error codes exist): FFmpeg missing
    // or muxing unsupported.
    fun isMuxingUnavailable(output: String?): Boolean =
        !output.isNullOrBlank() && (
            "No valid FFmpeg binary was found" in output || "Muxing streams is unsupported" in output)

    // A failure that is decisive at resolution time: the plugin declined the URL, the URL
    // couldn't be opened, or nothing playable was found.
    fun isFatalError(output: String?): Boolean =
        !output.isNullOrBlank() && (
            "error: No plugin can handle URL" in output ||
                "error: Unable to open URL" in output ||
                "error: No playable streams found" in output)

    /**
     * Output file name, sanitized and ending in `.ts`.
     *
     * - with an explicit name → that name without its extension
     * - otherwise → `<room> <yyyy-MM-dd HH_mm>` (start timestamp)
     */
    fun outputFileName(pageUrl: String, explicitName: String?, nowMs: Long): String {
        // For example, "clip.mp4" becomes "clip" and "a.b.c" becomes "a.b". A name with no dot is
        // kept whole, and every result ends in ".ts".
        val base = if (!explicitName.isNullOrBlank()) {
            explicitName.substringBeforeLast('.')
        } else {
            // The pattern uses the JVM's default time zone and underscores instead of colons,
            // since a colon is replaced during sanitizing anyway.
            val stamp = SimpleDateFormat("yyyy-MM-dd HH_mm").format(Date(nowMs))
            siteLabel(pageUrl) + " " + stamp
        }
        return sanitize(base) + ".ts"
    }

    private fun siteLabel(pageUrl: String): String {
        // A room slug from the resolver wins. Otherwise a label is taken from the URL path.
        LiveMasterResolver.chaturbateRoomSlug(pageUrl)?.let { return it }
        val afterScheme = pageUrl.substringAfter("://", pageUrl)
            .substringBefore('?')
            .substringBefore('#')
        val path = afterScheme.trim('/')
        val lastSegment = path.substringAfterLast('/', "").takeIf { it.isNotBlank() }
        return lastSegment ?: path.substringBefore('/').takeIf { it.isNotBlank() } ?: "live"
    }

    // Replace path/filename-illegal characters with full-width look-alikes so the name is safe
    // on every target OS.
    private fun sanitize(name: String): String = name
        .replace("/", "／").replace("\\", "＼").replace(":", "：")
        .replace("*", "＊").replace("?", "？").replace("\"", "＂")
        .replace("<", "＜").replace(">", "＞").replace("|", "｜")
        .trim()
        .ifBlank { "live" }

    /** Resolve the streamlink binary from the given bundle directories (filesystem only). */
    fun findBinary(bundleDirs: List<File>): String? {
        // In each folder, in list order, the binary is looked for directly, then in a
        // streamlink_svd subfolder, then in streamlink/bin. The first file found wins.
        for (dir in bundleDirs) {
            File(dir, BINARY_NAME).takeIf { it.isFile }?.let { return ensureExecutable(it) }
            File(File(dir, "streamlink_svd"), BINARY_NAME).takeIf { it.isFile }?.let { return ensureExecutable(it) }
            File(File(dir, "streamlink"), "bin/$BINARY_NAME").takeIf { it.isFile }?.let { return ensureExecutable(it) }
        }
        return null
    }

    private fun ensureExecutable(f: File): String {
        // A failed chmod is ignored, and the path is returned anyway.
        if (!f.canExecute()) runCatching { f.setExecutable(true) }
        return f.absolutePath
    }
}
