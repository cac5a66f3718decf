/*
 * Picks SVD's per-user app-support folder, which holds the debug log and cookie files, from the OS
 * name and the home directory.
 */
package com.melnevio.data

import java.io.File

object LiveProcessRegistry {

    /** SVD's per-user app-support folder for this OS. */
    fun defaultAppSupportDir(): File {
        val os = System.getProperty("os.name").lowercase()
        val home = System.getProperty("user.home")
        return when {
            os.contains("mac") -> File(home, "Library/Application Support/SVD")
            // When APPDATA is unset, the folder goes under the home directory.
            os.contains("windows") -> File(System.getenv("APPDATA") ?: home, "SVD")
            else -> File(home, ".svd")
        }
    }
}
