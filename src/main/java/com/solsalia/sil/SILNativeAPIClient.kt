/*
 * Turns app-level API calls into JSON request descriptors and runs them over HttpURLConnection
 * against one endpoint, sharing cookies with the WebView CookieManager. The public request
 * variants build a descriptor of method, URL and typed entries. deliverNativeRequest then passes
 * it to execute under a fresh 20-character hex id and reduces the raw result to payload, error and
 * status. execute runs one request at a time on a single background thread, while download uses a
 * two-thread pool, and both post their callbacks to the main looper. Both capture the session
 * store's authorization epoch before work starts and reset session, conversation, decryptor and
 * cookie state on a 401.
 */
package com.solsalia.sil

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Executes API requests through a trusted, cookie-aware native channel. */
class SILNativeAPIClient(context: Context) {
    /**
     * Receives the raw result of execute: id, status, payload and, on failure or a stale epoch,
     * transport_error.
     */
    fun interface Callback { fun complete(result: JSONObject) }
    /**
     * Receives either the downloaded bytes with a null error, or null bytes with an error message.
     */
    fun interface DownloadCallback { fun complete(data: ByteArray?, error: String?) }
    /**
     * Receives the parsed payload, a null error only when the response was accepted, and the HTTP
     * status, which is 0 when no response was read.
     */
    fun interface NativeCallback { fun complete(payload: JSONObject?, error: String?, status: Int) }

    /**
     * One thread, so execute requests run strictly in submission order; a slow request delays
     * every later one.
     */
    private val requestExecutor = Executors.newSingleThreadExecutor()
    /**
     * Downloads get their own two threads, so at most two transfer at once and they never wait
     * behind API requests.
     */
    private val downloadExecutor = Executors.newFixedThreadPool(2)
    /**
     * Every callback this class invokes is posted here, so results reach callers on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Consumes accepted responses in execute and has its authorization cleared on any 401.
     */
    private val messageDecryptor = SILNativeMessageDecryptCoordinator(context)

    /** Sends one API action as a GET query or a POST form and reports the structured result. */
    fun request(action: String?, method: String?, fields: Map<String, String>?, callback: NativeCallback) {
        try {
            // A null method defaults to POST; other values are upper-cased, so "get" takes the
            // query path.
            val httpMethod = method?.uppercase() ?: "POST"
            val descriptor = JSONObject().put("method", httpMethod)
            if (httpMethod == "GET" || httpMethod == "HEAD") {
                // GET and HEAD carry the action and fields only in the query string with an empty
                // entry list, so no CSRF token is added on this path.
                val url = StringBuilder(ENDPOINT).append("?action=").append(URLEncoder.encode(action, "UTF-8"))
                fields?.forEach { (key, value) -> url.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8")) }
                descriptor.put("url", url.toString()).put("entries", JSONArray())
            } else {
                descriptor.put("url", ENDPOINT)
                // The action is sent under both action and ajax; because a JSONObject holds one
                // value per key, a field named action, ajax or csrf replaces the value set here.
                val form = JSONObject().put("action", action).put("ajax", action)
                val csrf = SILNativeSessionStore.shared().current().csrf
                if (csrf.isNotEmpty()) { form.put("csrf", csrf) }
                fields?.forEach { (key, value) -> form.put(key, value) }
                val entries = JSONArray()
                // Flattens the form into string entries, the shape execute and
                // SILNativeAPIContract.encodedForm read.
                form.names()?.let { names -> for (i in 0 until names.length()) { val key = names.optString(i, ""); entries.put(JSONObject().put("key", key).put("value", form.optString(key, "")).put("type", "string")) } }
                descriptor.put("entries", entries)
            }
            deliverNativeRequest(descriptor, callback)
        } catch (failure: Throwable) {
            // Any failure while building the descriptor, such as encoding a null action, is
            // reported with status 0 and never reaches execute.
            main.post { callback.complete(null, SILNativeAPIContract.safeMessage(failure), 0) }
        }
    }

    /** Executes a POST whose body preserves repeated ordered fields. */
    fun requestRepeated(action: String?, fields: Map<String, String>?, repeated: Map<String, List<String>>?, callback: NativeCallback) {
        // Empty file arguments mean deliverForm adds no file part, so execute sends this as a
        // url-encoded POST.
        deliverForm(action, fields, repeated, "", "", "", "", callback)
    }

    /** Executes a multipart POST with one file part. */
    fun requestFile(action: String?, fields: Map<String, String>?, fileKey: String?, base64: String?, fileName: String?, contentType: String?, callback: NativeCallback) {
        // The file part is added only when both fileKey and base64 are non-empty; otherwise this
        // becomes a plain form POST.
        deliverForm(action, fields, null, fileKey, base64, fileName, contentType, callback)
    }

    /** Executes a multipart POST with repeated ordered fields and one file part. */
    fun requestFileRepeated(action: String?, fields: Map<String, String>?, repeated: Map<String, List<String>>?, fileKey: String?, base64: String?, fileName: String?, contentType: String?, callback: NativeCallback) {
        deliverForm(action, fields, repeated, fileKey, base64, fileName, contentType, callback)
    }

    /**
     * Entries go into a JSONArray, so duplicate keys and their order survive: fields first, then
     * every value of each repeated key, then the file. For example, repeated ids mapped to [3, 7]
     * yields two ids entries, 3 then 7. A missing file name or content type falls back to
     * attachment.bin and application/octet-stream.
     */
    private fun deliverForm(action: String?, fields: Map<String, String>?, repeated: Map<String, List<String>>?, fileKey: String?, base64: String?, fileName: String?, contentType: String?, callback: NativeCallback) {
        try { val entries = JSONArray(); entries.put(stringEntry("action", action)).put(stringEntry("ajax", action)); val csrf = SILNativeSessionStore.shared().current().csrf; if (csrf.isNotEmpty()) entries.put(stringEntry("csrf", csrf)); fields?.forEach { (key, value) -> entries.put(stringEntry(key, value)) }; repeated?.forEach { (key, values) -> values?.forEach { value -> entries.put(stringEntry(key, value)) } }; if (!fileKey.isNullOrEmpty() && !base64.isNullOrEmpty()) entries.put(JSONObject().put("key", fileKey).put("value", base64).put("type", "base64File").put("fileName", fileName ?: "attachment.bin").put("contentType", contentType ?: "application/octet-stream")) ; deliverNativeRequest(JSONObject().put("method", "POST").put("url", ENDPOINT).put("entries", entries), callback) }
        catch (failure: Throwable) { main.post { callback.complete(null, SILNativeAPIContract.safeMessage(failure), 0) } }
    }

    /**
     * A null value becomes an empty string so every entry carries a value.
     */
    private fun stringEntry(key: String, value: String?): JSONObject = JSONObject().put("key", key).put("value", value ?: "").put("type", "string")

    /**
     * The id is the first 20 hex digits of a dash-free lower-case UUID, so
     * 123e4567-e89b-12d3-a456-... gives 123e4567e89b12d3a456, which passes execute's id check. A
     * result is accepted only with no transport error, a 2xx status, an object payload and an
     * explicit success flag. Otherwise the error is the transport error, else the payload's
     * message, else a fixed fallback. Payload and status are passed on even when not accepted.
     */
    private fun deliverNativeRequest(descriptor: JSONObject, callback: NativeCallback) { val id = java.util.UUID.randomUUID().toString().replace("-", "").lowercase().substring(0, 20); execute(id, descriptor.toString()) { result -> val status = result.optInt("status", 0); val payload = result.optJSONObject("payload"); val transport = result.optString("transport_error", ""); val accepted = transport.isEmpty() && status in 200..299 && payload != null && SILStrictResponsePolicy.explicitSuccess(payload.opt("success")); callback.complete(payload, if (accepted) null else if (transport.isNotEmpty()) transport else payload?.optString("message", "تعذر الاتصال بخادم صِل") ?: "تعذر الاتصال بخادم صِل", status) } }

    fun execute(requestId: String?, payloadJson: String?, callback: Callback) {
        // An id that is not exactly 20 lower-case hex characters returns at once, and the callback
        // is never called.
        if (requestId == null || !requestId.matches(Regex("^[a-f0-9]{20}$"))) return
        // Capture the epoch at request start and consume authority only when it is still current.
        val issuedEpoch = SILNativeSessionStore.shared().captureAuthorizationEpoch()
        requestExecutor.execute {
            var connection: HttpURLConnection? = null
            val result = try {
                // A null payload becomes an empty descriptor, which means a GET to ENDPOINT.
                val requestDescriptor = JSONObject(payloadJson ?: "{}")
                val method = requestDescriptor.optString("method", "GET").uppercase()
                val targetUrl = requestDescriptor.optString("url", ENDPOINT)
                val url = SILNativeAPIContract.trustedURL(targetUrl)
                val activeConnection = url.openConnection() as HttpURLConnection
                connection = activeConnection
                connection.requestMethod = method
                connection.connectTimeout = 20000
                connection.readTimeout = 65000
                connection.useCaches = false
                // Redirects are not followed, so a 3xx comes back as the status and its body is
                // read from the input stream.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
                connection.setRequestProperty("X-Host-PWA-Mode", "standalone")
                connection.setRequestProperty("X-Sil-Mobile-Client", "SIL/2.1.0")
                connection.setRequestProperty("User-Agent", "SIL/2.1.0 HostSILNative/2.1.0")
                connection.setRequestProperty("Cache-Control", "no-cache")
                // Cookies come from the WebView store for this URL and are sent only when not
                // blank.
                manager().getCookie(url.toString())?.takeIf { SILNativeAPIContract.javaTrim(it).isNotEmpty() }?.let { connection.setRequestProperty("Cookie", it) }
                if (method == "GET" || method == "HEAD") {
                    connection.connect()
                } else {
                    val entries = requestDescriptor.optJSONArray("entries") ?: JSONArray()
                    // A single base64File entry anywhere switches the whole body to multipart.
                    val multipart = hasFile(entries)
                    connection.doOutput = true
                    if (multipart) {
                        val boundary = "SILNativeForm${UUID.randomUUID().toString().replace("-", "")}"
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                        connection.connect()
                        connection.outputStream.use { stream -> writeMultipart(entries, boundary, stream) }
                    } else {
                        val body = SILNativeAPIContract.encodedForm(entries).toByteArray(Charsets.UTF_8)
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                        // The fixed length is the UTF-8 byte count, not the character count, so a
                        // two-byte Arabic letter counts as 2.
                        connection.setFixedLengthStreamingMode(body.size)
                        connection.connect()
                        connection.outputStream.use { it.write(body) }
                    }
                }
                val status = connection.responseCode
                // Statuses of 400 and above are read from the error stream, so error bodies are
                // still parsed as JSON.
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                // A body over MAX_JSON_BYTES throws inside readLimited and surfaces as a transport
                // error.
                val bytes = readLimited(stream, MAX_JSON_BYTES)
                // An empty body becomes JSONObject.NULL; any other JSON value is kept, so the
                // payload may be an array or string rather than an object.
                val parsed = if (bytes.isEmpty()) JSONObject.NULL else JSONTokener(String(bytes, Charsets.UTF_8)).nextValue()
                val response = JSONObject().put("id", requestId).put("status", status).put("payload", parsed)
                // A 401 drops authorization everywhere regardless of the epoch, clears every
                // WebView cookie, and returns the response without committing it.
                if (status == 401) {
                    SILNativeSessionStore.shared().resetAuthorization("unauthorized")
                    SILNativeConversationStore.shared().clearAll("unauthorized")
                    messageDecryptor.clearAuthorization()
                    removeCookies()
                } else if (SILNativeSessionStore.shared().isAuthorizationEpochCurrent(issuedEpoch)) {
                    // Cookies are stored only while the captured epoch is still current; if it
                    // changed in between, the result is false, cookies are wiped and the response
                    // is marked expired.
                    val cookiesCurrent = SILNativeSessionStore.shared().performIfAuthorizationEpochCurrent(issuedEpoch) {
                        storeCookies(activeConnection, url)
                    }
                    if (!cookiesCurrent) {
                        removeCookies()
                        response.put("transport_error", "انتهت صلاحية الطلب")
                    }
                    val payload = parsed as? JSONObject
                    // SILStrictResponsePolicy decides whether to commit, from the status, the
                    // payload's success value and whether the cookies were stored.
                    val envelopeAccepted = SILStrictResponsePolicy.shouldCommit(status, payload?.opt("success"), cookiesCurrent)
                    if (envelopeAccepted) {
                        SILNativeSessionStore.shared().consume(requestDescriptor, status, parsed)
                        // The epoch is checked again after the session store consumes, so the
                        // conversation store and decryptor take the response only while that epoch
                        // is still current.
                        if (SILNativeSessionStore.shared().isAuthorizationEpochCurrent(issuedEpoch)) {
                            SILNativeConversationStore.shared().consume(requestDescriptor, status, parsed)
                            messageDecryptor.consume(requestDescriptor, status, parsed)
                        }
                    }
                } else {
                    // The epoch changed while the request ran, so nothing is stored and the
                    // response is marked expired.
                    response.put("transport_error", "انتهت صلاحية الطلب")
                }
                connection.disconnect()
                response
            } catch (failure: Throwable) {
                // Failures become a status-0 result with a transport error, or an empty object if
                // even that cannot be built; the connection is disconnected in both cases.
                try { JSONObject().put("id", requestId).put("status", 0).put("payload", JSONObject.NULL).put("transport_error", SILNativeAPIContract.safeMessage(failure)) } catch (ignored: Throwable) { JSONObject() } finally { connection?.disconnect() }
            }
            main.post { callback.complete(result) }
        }
    }

    /** Downloads a bounded binary response from a trusted URL. */
    fun download(target: String?, maximumBytes: Int, callback: DownloadCallback) {
        // Limits outside 1..10_485_776 fail on the main thread before any connection is opened.
        if (maximumBytes !in 1..10_485_776) {
            main.post { callback.complete(null, "حجم المرفق المشفر غير صالح") }
            return
        }
        // Captured before queuing, so a session change while the download waits in the pool makes
        // it fail.
        val issuedEpoch = SILNativeSessionStore.shared().captureAuthorizationEpoch()
        downloadExecutor.execute {
            var connection: HttpURLConnection? = null
            var bytes: ByteArray? = null
            var error: String? = null
            try {
                val url = SILNativeAPIContract.trustedURL(target)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 20000
                    readTimeout = 65000
                    useCaches = false
                    instanceFollowRedirects = false
                    setRequestProperty("Accept", "application/octet-stream")
                    setRequestProperty("X-Requested-With", "XMLHttpRequest")
                    setRequestProperty("X-Host-PWA-Mode", "standalone")
                    setRequestProperty("X-Sil-Mobile-Client", "SIL/2.1.0")
                    setRequestProperty("User-Agent", "SIL/2.1.0 HostSILNative/2.1.0")
                    setRequestProperty("Cache-Control", "no-store")
                }
                manager().getCookie(url.toString())?.takeIf { SILNativeAPIContract.javaTrim(it).isNotEmpty() }?.let { connection.setRequestProperty("Cookie", it) }
                connection.connect()
                val status = connection.responseCode
                // Same 401 handling as execute, then thrown so the callback gets an error instead
                // of bytes.
                if (status == 401) {
                    SILNativeSessionStore.shared().resetAuthorization("unauthorized")
                    SILNativeConversationStore.shared().clearAll("unauthorized")
                    messageDecryptor.clearAuthorization()
                    removeCookies()
                    throw IllegalStateException("انتهت صلاحية جلسة صِل")
                }
                // Checked only once the status is known, so a response that arrives after a
                // session change is discarded.
                if (!SILNativeSessionStore.shared().isAuthorizationEpochCurrent(issuedEpoch)) throw IllegalStateException("انتهت صلاحية الطلب")
                if (status !in 200..299) throw IllegalStateException("تعذر تنزيل المرفق المشفر")
                // contentLength is -1 when the header is absent, which passes this check;
                // readLimited then enforces the limit while reading.
                if (connection.contentLength > maximumBytes) throw IllegalStateException("حجم المرفق المشفر غير متطابق")
                // A body of exactly maximumBytes is accepted, one byte more throws, and an empty
                // body is an error.
                bytes = readLimited(connection.inputStream, maximumBytes).takeIf { it.isNotEmpty() } ?: throw IllegalStateException("المرفق المشفر فارغ")
            } catch (failure: Throwable) { error = SILNativeAPIContract.safeMessage(failure) } finally { connection?.disconnect() }
            val delivered = bytes; val message = error
            main.post { callback.complete(delivered, message) }
        }
    }

    /**
     * shutdownNow interrupts running work and drops queued tasks, whose callbacks are then never
     * posted.
     */
    fun shutdown() { requestExecutor.shutdownNow(); downloadExecutor.shutdownNow(); messageDecryptor.shutdown() }

    private fun hasFile(entries: JSONArray): Boolean { for (i in 0 until entries.length()) if (entries.optJSONObject(i)?.optString("type") == "base64File") return true; return false }

    /**
     * Writes each object entry as its own part in array order and ends with the closing boundary.
     * File values are base64-decoded, so malformed base64 throws here and becomes execute's
     * transport error.
     */
    private fun writeMultipart(entries: JSONArray, boundary: String, output: OutputStream) {
        for (i in 0 until entries.length()) {
            val entry = entries.optJSONObject(i) ?: continue
            val key = SILNativeAPIContract.escape(entry.optString("key"))
            output.write("--$boundary\r\n".utf8())
            if (entry.optString("type") == "base64File") {
                // The file name is sanitized and then escaped, while the content type is written
                // unchanged.
                val name = SILNativeAPIContract.sanitizedFilename(entry.optString("fileName", "attachment.bin"))
                val type = entry.optString("contentType", "application/octet-stream")
                output.write("Content-Disposition: form-data; name=\"$key\"; filename=\"${SILNativeAPIContract.escape(name)}\"\r\n".utf8())
                output.write("Content-Type: $type\r\n\r\n".utf8())
                output.write(Base64.decode(entry.optString("value"), Base64.DEFAULT))
                output.write("\r\n".utf8())
            } else {
                output.write("Content-Disposition: form-data; name=\"$key\"\r\n\r\n".utf8())
                output.write(entry.optString("value").utf8())
                output.write("\r\n".utf8())
            }
        }
        output.write("--$boundary--\r\n".utf8())
    }

    private fun String.utf8(): ByteArray = toByteArray(Charsets.UTF_8)
    private fun manager(): CookieManager = CookieManager.getInstance()
    /**
     * Copies every Set-Cookie header, matched case-insensitively, into the WebView store under the
     * request URL, then flushes.
     */
    private fun storeCookies(connection: HttpURLConnection, url: URL) { val cookieManager = manager(); connection.headerFields?.forEach { (name, values) -> if (name.equals("set-cookie", true)) values?.forEach { value -> value?.let { cookieManager.setCookie(url.toString(), it) } } }; cookieManager.flush() }
    /**
     * Removes every cookie in the WebView store, not only those for ENDPOINT, and flushes so the
     * removal persists.
     */
    private fun removeCookies() { val cookieManager = manager(); cookieManager.removeAllCookies(null); cookieManager.flush() }
    /**
     * Reads in 16 KiB chunks and throws once the running total exceeds limit, so with
     * MAX_JSON_BYTES (8 MiB) a body of 8,388,609 bytes fails. A null stream yields an empty array.
     */
    private fun readLimited(stream: InputStream?, limit: Int): ByteArray { if (stream == null) return ByteArray(0); stream.use { source -> val output = ByteArrayOutputStream(); val buffer = ByteArray(16 * 1024); var total = 0; while (true) { val count = source.read(buffer); if (count == -1) break; total += count; if (total > limit) throw IllegalStateException("استجابة الخادم أكبر من الحد الآمن"); output.write(buffer, 0, count) }; return output.toByteArray() } }

    private companion object {
        const val ENDPOINT = "https://service.example/chat/mobile-api.php"
        const val MAX_JSON_BYTES = 8388608
    }
}
