/*
 * Holds the update server's version data and the result of one update check, which the window
 * reads to offer or force an update.
 */
package com.melnevio.version

data class VersionInfo(
    val latestVersion: String,
    val minimumVersion: String,
    val downloadUrl: String,
    val installerUrl: String,
    val releaseNotes: String,
)

data class VersionCheckResult(
    val success: Boolean,
    val versionInfo: VersionInfo? = null,
    val updateAvailable: Boolean = false,
    val forceUpdate: Boolean = false,
    val error: String? = null,
)
