/*
 * Checks a server-published JSON document for a newer release and downloads that release's
 * installer to a temporary file. checkForUpdate fetches the text with an HTTP GET, pulls fields
 * out with regular expressions instead of a JSON parser, and compares the versions found against
 * CURRENT_VERSION to set updateAvailable and forceUpdate. downloadInstaller runs separately and
 * takes an installer URL, such as the one the check returned. Both methods run on the IO
 * dispatcher and return failures as values: a result with success false, or a null file.
 */
package com.melnevio.version

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VersionService {
    companion object {
        /**
         * The baseline that both version comparisons in checkForUpdate measure against.
         */
        const val CURRENT_VERSION = "3.0.29"
        // The svd.version.url setting points the check at another server.
        private val VERSION_URL get() = System.getProperty("svd.version.url") ?: "https://updates.example/version.json"
    }

    /**
     * languageCode only selects the release notes. Any exception, including a malformed URL, ends
     * in the "Network error" result.
     */
    suspend fun checkForUpdate(languageCode: String = "en"): VersionCheckResult = withContext(Dispatchers.IO) {
        try {
            val url = URL(VERSION_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            val responseCode = connection.responseCode
            // Only 2xx responses have their body read; any other code, such as 404, gives "Server
            // error: 404".
            if (responseCode in 200..299) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }

                // Parse JSON manually (simple parsing for our use case)
                val latestVersion = extractJsonValue(response, "latest_version") ?: CURRENT_VERSION
                // A missing field falls back to CURRENT_VERSION, so its comparison returns 0 and
                // leaves that flag false.
                val minimumVersion = extractJsonValue(response, "minimum_version") ?: CURRENT_VERSION
                val downloadUrl = extractJsonValue(response, "download_url") ?: ""

                // Extract platform-specific installer URL
                val installerUrl = extractInstallerUrl(response)

                // Extract localized release notes
                val releaseNotes = extractLocalizedReleaseNotes(response, languageCode)

                val versionInfo = VersionInfo(
                    latestVersion = latestVersion,
                    minimumVersion = minimumVersion,
                    downloadUrl = downloadUrl,
                    installerUrl = installerUrl,
                    releaseNotes = releaseNotes
                )

                // For example, latest "3.1" against "3.0.29" compares [3,1] with [3,0,29]; the
                // second part, 1 > 0, gives 1, so an update is available.
                val isUpdateAvailable = compareVersions(latestVersion, CURRENT_VERSION) > 0
                val isForceUpdate = compareVersions(minimumVersion, CURRENT_VERSION) > 0

                VersionCheckResult(
                    success = true,
                    versionInfo = versionInfo,
                    updateAvailable = isUpdateAvailable,
                    forceUpdate = isForceUpdate
                )
            } else {
                VersionCheckResult(
                    success = false,
                    error = "Server error: $responseCode"
                )
            }
        } catch (e: Exception) {
            VersionCheckResult(
                success = false,
                error = "Network error: ${e.message}"
            )
        }
    }

    suspend fun downloadInstaller(
        installerUrl: String,
        onProgress: (Float) -> Unit = {}
    ): File? = withContext(Dispatchers.IO) {
        var targetFile: File? = null
        try {
            val connection = URL(installerUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // This is -1 when the server sends no length. Progress is then never reported and the
            // truncation check is skipped.
            val totalBytes = connection.contentLengthLong

            // Keep the installer's extension so the OS can run it
            val extension = installerUrl.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
            // For ".../setup.exe?x=1" the query is cut, then the name, then "exe", giving suffix
            // ".exe". With no dot the suffix is null, which createTempFile turns into ".tmp".
            targetFile = File.createTempFile("installer", if (extension.isEmpty()) null else ".$extension")

            connection.inputStream.use { input ->
                targetFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Reports a fraction from 0 to 1; 4096 of 8192 bytes reports 0.5.
                        if (totalBytes > 0) onProgress(downloaded.toFloat() / totalBytes)
                    }
                    // Throwing here closes both streams first, then the catch deletes the partial
                    // file and returns null.
                    if (totalBytes > 0 && downloaded < totalBytes) throw IOException("Download ended after $downloaded of $totalBytes bytes")
                }
            }
            targetFile
        } catch (e: Exception) {
            // targetFile is still null when the failure comes before the temp file exists, so
            // nothing is deleted.
            targetFile?.delete()
            null
        }
    }

    private fun extractInstallerUrl(json: String): String {
        // Detect current platform
        val platform = if (System.getProperty("os.name").lowercase().contains("mac")) "macos" else "windows"

        // Look for installer_urls section
        val installerUrlsPattern = Regex("\"installer_urls\"\\s*:\\s*\\{([^}]+)\\}")
        // The captured block ends at the first closing brace after installer_urls.
        val installerUrlsMatch = installerUrlsPattern.find(json)

        if (installerUrlsMatch != null) {
            val urlsBlock = installerUrlsMatch.groupValues[1]
            // Extract platform-specific URL: "macos": "url" or "windows": "url"
            val platformPattern = Regex("\"$platform\"\\s*:\\s*\"([^\"]+)\"")
            val platformMatch = platformPattern.find(urlsBlock)
            if (platformMatch != null) {
                return platformMatch.groupValues[1]
            }
        }

        // fallback to download_url
        return extractJsonValue(json, "download_url") ?: ""
    }

    /**
     * Returns 1, -1 or 0 by comparing dot-separated parts numerically from the left.
     */
    private fun compareVersions(v1: String, v2: String): Int {
        // A part that is not an integer counts as 0, so "3.0.x" becomes [3,0,0].
        val parts1 = v1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = v2.split(".").map { it.toIntOrNull() ?: 0 }

        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            // The shorter list is padded with zeros, so "3.0" and "3.0.0" compare equal.
            val p1 = parts1.getOrElse(i) { 0 }
            val p2 = parts2.getOrElse(i) { 0 }
            if (p1 > p2) return 1
            if (p1 < p2) return -1
        }
        return 0
    }

    private fun extractJsonValue(json: String, key: String): String? {
        // The key is placed into the pattern unescaped. Only a non-empty quoted value matches, so
        // numbers and empty strings give null, and the first match anywhere in the text wins.
        val pattern = Regex("\"$key\"\\s*:\\s*\"([^\"]+)\"")
        val match = pattern.find(json)
        return match?.groupValues?.get(1)
    }

    private fun extractLocalizedReleaseNotes(json: String, languageCode: String): String {
        // Try to extract localized release_notes
        val releaseNotesPattern = Regex("\"release_notes\"\\s*:\\s*\\{([^}]+)\\}")
        val releaseNotesMatch = releaseNotesPattern.find(json)

        if (releaseNotesMatch != null) {
            val releaseNotesBlock = releaseNotesMatch.groupValues[1]
            // Try to get the specific language, then English
            val langPattern = Regex("\"$languageCode\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
            val langMatch = langPattern.find(releaseNotesBlock)
            if (langMatch != null) {
                return langMatch.groupValues[1].replace("\\n", "\n")
            }
            // Fallback to English
            val enPattern = Regex("\"en\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
            val enMatch = enPattern.find(releaseNotesBlock)
            if (enMatch != null) {
                return enMatch.groupValues[1].replace("\\n", "\n")
            }
        }

        // Fallback to simple string
        val simpleValue = extractJsonValue(json, "release_notes")
        // When release_notes is an object with neither language, this pattern fails as well,
        // because the value starts with a brace, so the result is "".
        return simpleValue?.replace("\\n", "\n") ?: ""
    }
}
