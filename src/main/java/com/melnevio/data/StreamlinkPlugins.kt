/*
 * Unpacks the single bundled streamlink plugin from the classpath into a folder under the
 * app-support directory and returns that folder for --plugin-dir. It also decides which URLs the
 * plugin applies to. install skips the write when the file on disk already matches, writes through
 * a temp file that is then moved over the target, and deletes everything else in the folder. Any
 * failure is logged and becomes null, so recording goes on with plain arguments.
 */
package com.melnevio.data

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale

/**
 * SVD-bundled streamlink plugins, unpacked to the app-support directory so a stock
 * `streamlink --plugin-dir <dir>` picks them up.
 */
object StreamlinkPlugins {

    /**
     * FILE_NAME must match the resource's file name, because the sweep keeps only that name.
     */
    private const val RESOURCE = "/streamlink-plugins/svd_mmcdn.py"
    private const val FILE_NAME = "svd_mmcdn.py"

    /**
     * Install into the app-support dir and return its path for `--plugin-dir`, or null when the
     * extraction isn't usable.
     */
    fun pluginDir(): String? =
        install(File(LiveProcessRegistry.defaultAppSupportDir(), "streamlink-plugins"))?.absolutePath

    /**
     * Install [source] (the bundled plugin) into [dir] idempotently and sweep stale artifacts.
     * Null when the resource is absent or any filesystem step fails — never throws.
     */
    fun install(dir: File, source: ByteArray? = readResource()): File? = runCatching {
        // When no bundled bytes are found, the result is null and nothing is created on disk.
        val bytes = source ?: return@runCatching null
        dir.mkdirs()

        // Idempotent: skip the write when the installed plugin is already byte-identical.
        val target = File(dir, FILE_NAME)
        // On the first run the file is written. A later run with identical bytes skips the write.
        // If the bundled resource changes, the contents differ and the file is rewritten.
        if (!target.isFile || !target.readBytes().contentEquals(bytes)) {
            // Write to a unique temp then replace, so concurrent startups never corrupt
            // the final file.
            val tmp = File.createTempFile(FILE_NAME, ".tmp", dir)
            try {
                tmp.writeBytes(bytes)
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } finally {
                // After a successful move the temp file no longer exists, so this only removes a
                // temp left behind by a failed write or move.
                tmp.delete()
            }
        }

        // Sweep: drop anything else in the directory (stale plugins, orphaned temps).
        // Fresh *.tmp files are spared so a concurrent startup's in-flight temp survives;
        // >1 min old means it is safe to reap.
        val staleTmp = System.currentTimeMillis() - 60_000
        // For example, a .tmp file modified 30 s ago is kept and one 90 s old is deleted. Any
        // other file or folder is deleted recursively. listFiles returns null for an unreadable
        // folder, and then nothing is swept.
        dir.listFiles()
            ?.filter { it.name != FILE_NAME && (!it.name.endsWith(".tmp") || it.lastModified() <= staleTmp) }
            ?.forEach { it.deleteRecursively() }

        dir
    }.onFailure { error ->
        // Log the failure class only — the exception message may contain a path.
        DebugLog.log(
            "streamlink",
            "플러그인 풀기 실패(${error.javaClass.simpleName}) — 인자만으로 받아요",
        )
    }.getOrNull()

    private fun readResource(): ByteArray? =
        StreamlinkPlugins::class.java.getResourceAsStream(RESOURCE)?.use { it.readBytes() }

    /**
     * True when [url] is a media-MMCDN room (`*.live.mmcdn.com`) — the host the bundled plugin serves.
     * An empty/unparseable URL is not a match.
     */
    fun isMmcdn(url: String): Boolean {
        val host = runCatching { URI(url).host }.getOrNull()?.lowercase(Locale.ROOT)
        return host?.endsWith(".live.mmcdn.com") == true
    }
}
