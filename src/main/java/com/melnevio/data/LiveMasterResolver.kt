package com.melnevio.data

import java.net.URI
import java.util.Locale

object LiveMasterResolver {

    /** The room name of a chaturbate.com room page URL; null for the site's root, other hosts or a bad URL. */
    fun chaturbateRoomSlug(url: String): String? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (host != "chaturbate.com" && !host.endsWith(".chaturbate.com")) return null
        return uri.path.orEmpty().trim('/').substringBefore('/').takeIf { it.isNotBlank() }
    }
}
