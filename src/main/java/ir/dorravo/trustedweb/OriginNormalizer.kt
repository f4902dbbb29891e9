package ir.dorravo.trustedweb

import java.net.URI
import java.util.Locale

/** Normalizes an HTTPS origin to its lower-case host form without the default port. */
internal object OriginNormalizer {
    fun normalize(value: String): String {
        // Parse errors are rewrapped as IllegalArgumentException, so callers handle one exception
        // type.
        val uri = try {
            URI(value)
        } catch (exception: Exception) {
            throw IllegalArgumentException("Invalid HTTPS origin", exception)
        }
        val host = uri.host
        val path = uri.rawPath
        require(
            uri.scheme.equals("https", ignoreCase = true) &&
            !host.isNullOrEmpty() &&
            uri.userInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            (path == null || path.isEmpty() || path == "/") &&
            (uri.port == -1 || uri.port in 1..65535)
        ) {
            "origin must be an HTTPS origin without credentials, path, query or fragment"
        }
        return URI("https", null, host.lowercase(Locale.ROOT), uri.port.takeIf { it != 443 } ?: -1, null, null, null).toString()
    }
}
