package com.melnevio.data

object CookieArgs {

    /** Deletes the cookie files (`cookies*.txt`) that earlier runs left in the app-support folder. */
    fun cleanupLeftovers() {
        LiveProcessRegistry.defaultAppSupportDir().listFiles()
            ?.filter { it.isFile && it.name.startsWith("cookies") && it.name.endsWith(".txt") }
            ?.forEach { it.delete() }
    }
}
