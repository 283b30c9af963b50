/*
 * Resolves a possibly relative source against a fixed HTTPS base and allows only that host or its
 * subdomains on the default port. It then downloads with timeouts, no redirects and the WebView
 * cookie for the URL, and decodes the body into a downsampled Bitmap. fetchBitmap returns null for
 * a non-2xx status, an oversized declared length or an undecodable image. It throws for a
 * disallowed URL or a body that exceeds the limit while it is being read.
 */
package com.solsalia.sil

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.CookieManager

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

// Bounded HTTPS media fetcher restricted to the trusted host and its subdomains.
internal object SILNativeMediaLoader {
    private val baseUrl: URL = URL("https://media-host.example")

    @Throws(Exception::class)
    @JvmStatic
    fun trustedUrl(source: String?): URL {
        // A relative path resolves onto the base host, while an absolute URL keeps its own host
        // and must pass the checks below.
        val resolved = URL(baseUrl, source?.trim().orEmpty())
        val uri = resolved.toURI()
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        // -1 means no explicit port, which for https is 443.
        val port = uri.port
        val valid =
            uri.scheme.equals("https", ignoreCase = true) &&
            (host == "media-host.example" || host.endsWith(".media-host.example")) &&
            uri.userInfo == null &&
            (port == -1 || port == 443)
        if (!valid) {
            throw SecurityException("Untrusted media destination")
        }
        return resolved
    }

    @Throws(Exception::class)
    @JvmStatic
    fun fetchBitmap(source: String?, maxWidth: Int, maxHeight: Int): Bitmap? {
        val resolved = trustedUrl(source)
        val connection = resolved.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.useCaches = false
            // A 3xx is not followed and falls into the non-2xx null return, so the request never
            // leaves the checked host.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", "SIL/2.1.0 ExampleSILNative/2.1.0")
            val cookie = CookieManager.getInstance().getCookie(resolved.toString())
            if (!cookie.isNullOrEmpty()) {
                connection.setRequestProperty("Cookie", cookie)
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                return null
            }
            // -1 means the length is unknown and passes here; readBounded enforces the limit while
            // streaming.
            val length = connection.contentLengthLong
            if (length > MAX_DOWNLOAD_BYTES) {
                return null
            }
            val bytes =
                connection.inputStream.use { input -> readBounded(input) }
            return decodeDownsampled(bytes, maxWidth, maxHeight)
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(32 * 1024)
        var total = 0
        while (true) {
            val read = input.read(buffer)
            if (read == -1) {
                break
            }
            if (read == 0) {
                continue
            }
            // Written as a subtraction so the check cannot overflow Int; e.g. a total 100 bytes
            // under the limit plus a read of 200 throws.
            if (total > MAX_DOWNLOAD_BYTES - read) {
                throw IOException("Media exceeds size limit")
            }
            output.write(buffer, 0, read)
            total += read
        }
        return output.toByteArray()
    }

    private fun decodeDownsampled(data: ByteArray, maxWidth: Int, maxHeight: Int): Bitmap? {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // Only the header is decoded here; data that is not an image reports no dimensions.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }

        val targetWidth = Math.max(1, maxWidth)
        val targetHeight = Math.max(1, maxHeight)
        var sample = 1
        // Doubles the sample until each side is at most twice its target; e.g. 4000x3000 with a
        // 500x500 target stops at 4, giving 1000x750. The Long multiply keeps a large target from
        // overflowing.
        while (
            bounds.outWidth / sample > targetWidth * 2L ||
            bounds.outHeight / sample > targetHeight * 2L
        ) {
            if (sample > Int.MAX_VALUE / 2) {
                return null
            }
            sample *= 2
        }

        val options = BitmapFactory.Options()
        options.inSampleSize = sample
        return BitmapFactory.decodeByteArray(data, 0, data.size, options)
    }

    /**
     * 10 MiB, shared by the declared-length check and the streaming check.
     */
    private const val MAX_DOWNLOAD_BYTES = 10 * 1024 * 1024
}
