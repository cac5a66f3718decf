package com.melnevio.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Time-stamped debug lines appended to a file in the app-support folder. */
object DebugLog {

    val path: File get() = File(LiveProcessRegistry.defaultAppSupportDir(), "debug.log")

    // Logging must never break the caller, so every failure is swallowed.
    fun log(tag: String, message: String) {
        runCatching {
            path.parentFile.mkdirs()
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date())
            path.appendText("$stamp [$tag] $message\n")
        }
    }
}
