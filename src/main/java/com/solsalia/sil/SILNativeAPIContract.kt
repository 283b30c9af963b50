/*
 * Helpers that shape parts of outgoing requests. They accept a URL only over https on one host or
 * its subdomains, build form bodies, and strip quotes and backslashes from strings. They also
 * clean filenames and produce short error text. encodedForm percent-encodes each key and value
 * through rfc3986, and javaTrim supplies the blank rule used by trustedURL and safeMessage.
 */
package com.solsalia.sil

import org.json.JSONArray
import java.net.URLEncoder

internal object SILNativeAPIContract {
    private const val ENDPOINT = "https://service.example/chat/mobile-api.php"

    internal fun trustedURL(value: String?): java.net.URL {
        // A null or blank value falls back to ENDPOINT, while a non-blank value is used untrimmed.
        // Malformed input throws from URL or toURI before the host check.
        val url = java.net.URL(
            value?.takeIf { javaTrim(it).isNotEmpty() } ?: ENDPOINT)
        val uri = url.toURI()
        val host = uri.host?.lowercase(java.util.Locale.ROOT).orEmpty()
        // The host is lowercased with the ROOT locale first. The leading dot in endsWith accepts
        // "a.service.example" and rejects "xservice.example".
        val trusted = uri.scheme.equals("https", true) &&
            (host == "service.example" || host.endsWith(".service.example"))
        if (!trusted) throw SecurityException("وجهة الطلب غير موثوقة")
        return url
    }

    internal fun encodedForm(entries: JSONArray): String = buildString {
        for (index in 0 until entries.length()) {
            // Entries that are not objects are skipped without adding a separator, and a missing
            // key or value encodes as empty text.
            val entry = entries.optJSONObject(index) ?: continue
            if (isNotEmpty()) append('&')
            append(rfc3986(entry.optString("key")))
            append('=')
            append(rfc3986(entry.optString("value")))
        }
    }

    /** RFC 3986 form encoding. */
    internal fun rfc3986(value: String?): String = URLEncoder.encode(value.orEmpty(), "UTF-8")
        .replace("+", "%20")
        .replace("%7E", "~")
        .replace("*", "%2A")

    internal fun escape(value: String?): String = value.orEmpty()
        .replace('\\', '_')
        .replace('"', '_')

    internal fun sanitizedFilename(value: String?): String {
        // Each run of slashes, backslashes or control characters becomes one underscore, so "a//b"
        // becomes "a_b".
        val safe = value.orEmpty().replace(Regex("[\\\\/\\x00-\\x1f\\x7f]+"), "_")
        return when {
            safe.isEmpty() -> "attachment.bin"
            safe.length > 180 -> safe.substring(0, 180)
            else -> safe
        }
    }

    internal fun safeMessage(error: Throwable?): String {
        val message = error?.message?.let { javaTrim(it) }
        // A missing or blank message becomes the fixed fallback text. The result is cut to at most
        // 220 characters.
        return (if (message.isNullOrEmpty()) "تعذر الاتصال بخادم صِل" else message)
            .let { if (it.length > 220) it.substring(0, 220) else it }
    }

    /** Trims characters up to and including U+0020 from both ends, like Java's String.trim(). */
    fun javaTrim(value: String): String {
        var start = 0
        var end = value.length - 1
        var startFound = false
        // start advances to the first character above U+0020, then end moves back to the last one.
        // For "  ab " this gives start 2 and end 3, so the result is "ab", and all-blank input
        // returns "".
        while (start <= end) {
            val index = if (startFound) end else start
            val whitespace = value[index] <= ' '
            when {
                !startFound && !whitespace -> startFound = true
                !startFound -> start++
                !whitespace -> break
                else -> end--
            }
        }
        return value.substring(start, end + 1)
    }
}
