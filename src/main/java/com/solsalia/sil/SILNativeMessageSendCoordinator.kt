/*
 * Sends end-to-end encrypted text messages and attachments to a single POST endpoint. Each send
 * first asks the server for the recipients' keys with e2ee_recipients. It then moves to a
 * dedicated single-thread executor, where it verifies recipient identities, reads the local
 * identity key from the secure vault, encrypts, and posts the result. Every request goes through
 * requestGuarded, which rejects replies once the session's authorization epoch has changed and
 * retries once with a fresh CSRF token on status 419. Replies are unwrapped by payload, which
 * turns any failure into an exception whose message reaches the caller's Callback.
 */
package com.solsalia.sil

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class SILNativeMessageSendCoordinator(
  context: Context,
  private val api: SILNativeAPIClient
) {
  /**
   * Only the application context is stored, so the reference kept here is not tied to the lifetime
   * of whatever Context was passed in.
   */
  private val context = context.applicationContext
  /**
   * A single worker runs all encryption, so concurrent sends are encrypted one at a time in
   * submission order.
   */
  private val crypto = Executors.newSingleThreadExecutor()

  fun send(text: String?, mode: String?, targetId: String?, callback: Callback) {
    // The epoch captured here is the reference for every later check; if the session changes
    // mid-send, each step fails with the same session-changed error.
    val session = SILNativeSessionStore.shared().current(); val authorizationEpoch = session.authorizationEpoch
    val localUserKey = session.me.optString("key", "")
    val fingerprint = session.e2ee.optJSONObject("identity")?.optString("fingerprint", "")?.lowercase().orEmpty()
    // The fingerprint is lowercased before the check, so 64 hex characters in either case pass,
    // while 63 characters or any non-hex character fail at once without a network call.
    if (!session.authenticated || !session.e2eeReady || session.csrf.isEmpty() || localUserKey.isEmpty() ||
      !fingerprint.matches(Regex("^[a-f0-9]{64}$"))) {
      callback.complete(false, "هوية التشفير الأصلية غير جاهزة على هذا الجهاز")
      return
    }
    // Direct messages address the peer with to and groups with group_id; a null targetId is sent
    // as an empty value.
    val recipientFields = linkedMapOf("csrf" to session.csrf, (if (mode == "group") "group_id" else "to") to (targetId ?: ""))
    requestGuarded("e2ee_recipients", recipientFields, authorizationEpoch, true) { recipientsResponse ->
      try {
        requireCurrent(authorizationEpoch)
        val response = payload(recipientsResponse)
        val missing = response.optJSONArray("missing")
        // A single recipient without an E2EE key aborts the whole send, so nobody receives a
        // partially encrypted message.
        if (missing != null && missing.length() > 0) {
          throw Exception(if (mode == "group") "أحد أعضاء المجموعة لم يفعّل التشفير الطرفي بعد" else "الطرف الآخر لم يفعّل التشفير الطرفي بعد")
        }
        val recipients = response.optJSONArray("recipients")
        if (recipients == null || recipients.length() == 0) throw Exception("تعذر العثور على مفاتيح التشفير للمستلمين")
        // Encryption and vault access leave the network callback thread here; the epoch is checked
        // again because work may wait in the executor's queue.
        crypto.execute {
          try {
            requireCurrent(authorizationEpoch)
            // Identity verification runs before the private key is read, so a failed check stops
            // the send before any encryption happens.
            SILNativeIdentityTrust.verify(context, recipients, localUserKey)
            val identity = SILSecureVault.read(context, fingerprint)
              ?: throw Exception("مفتاح التشفير غير موجود على هذا الجهاز")
            // getString and getJSONObject throw if the envelope lacks ciphertext or meta, and the
            // catch below reports that as a failure.
            val envelope = SILNativeMessageCrypto.encrypt(text, mode, targetId, recipients, identity)
            val sendFields = linkedMapOf("csrf" to session.csrf, "message" to envelope.getString("ciphertext"),
              "e2ee_message" to "1", "e2ee_message_meta" to envelope.getJSONObject("meta").toString(),
              (if (mode == "group") "group_id" else "to") to (targetId ?: ""))
            requestGuarded(if (mode == "group") "group_send" else "send", sendFields, authorizationEpoch, true) { sendResponse ->
              try {
                requireCurrent(authorizationEpoch)
                payload(sendResponse)
                callback.complete(true, "")
              } catch (error: Throwable) {
                callback.complete(false, safe(error))
              }
            }
          } catch (error: Throwable) {
            // Failures on the crypto thread are posted to the main looper, whereas failures inside
            // network callbacks are reported on whatever thread that callback runs on.
            Handler(Looper.getMainLooper()).post { callback.complete(false, safe(error)) }
          }
        }
      } catch (error: Throwable) {
        callback.complete(false, safe(error))
      }
    }
  }

  /**
   * Follows the same recipient lookup and checks as send, but builds the multipart entries by hand
   * so that encrypted files can be added.
   */
  fun sendAttachments(files: JSONArray?, mode: String?, targetId: String?, callback: Callback) {
    if (files == null || files.length() == 0) {
      callback.complete(false, "لم يتم اختيار مرفق صالح")
      return
    }
    val session = SILNativeSessionStore.shared().current(); val authorizationEpoch = session.authorizationEpoch
    val localUserKey = session.me.optString("key", "")
    val fingerprint = session.e2ee.optJSONObject("identity")?.optString("fingerprint", "")?.lowercase().orEmpty()
    if (!session.authenticated || !session.e2eeReady || session.csrf.isEmpty() || localUserKey.isEmpty() ||
      !fingerprint.matches(Regex("^[a-f0-9]{64}$"))) {
      callback.complete(false, "هوية التشفير الأصلية غير جاهزة على هذا الجهاز")
      return
    }
    val recipientFields = linkedMapOf("csrf" to session.csrf, (if (mode == "group") "group_id" else "to") to (targetId ?: ""))
    requestGuarded("e2ee_recipients", recipientFields, authorizationEpoch, true) { recipientsResponse ->
      try {
        requireCurrent(authorizationEpoch)
        val response = payload(recipientsResponse)
        val missing = response.optJSONArray("missing")
        if (missing != null && missing.length() > 0) throw Exception(if (mode == "group") "أحد أعضاء المجموعة لم يفعّل التشفير الطرفي بعد" else "الطرف الآخر لم يفعّل التشفير الطرفي بعد")
        val recipients = response.optJSONArray("recipients")
        if (recipients == null || recipients.length() == 0) throw Exception("تعذر العثور على مفاتيح التشفير للمستلمين")
        // A recipient response advertising attachment_e2ee_max_version 2 or higher selects the V2
        // writer; only V2 gets a client transaction id, which is shared by all files of this send.
        val writerVersion = attachmentWriterVersion(response); val clientTxId = if (writerVersion >= 2) SILNativeMessageCrypto.newClientTransactionId() else ""
        crypto.execute {
          try {
            requireCurrent(authorizationEpoch)
            SILNativeIdentityTrust.verify(context, recipients, localUserKey)
            val identity = SILSecureVault.read(context, fingerprint) ?: throw Exception("مفتاح التشفير غير موجود على هذا الجهاز")
            val action = if (mode == "group") "group_send" else "send"
            val scope = if (mode == "group") "group" else "direct"
            val scopeRef = if (writerVersion >= 2) SILNativeMessageCrypto.attachmentScopeRef(mode, targetId, recipients) else ""
            // The message field is empty because the content travels only in the encrypted
            // attachments.
            val entries = JSONArray()
              .put(JSONObject().put("key", "action").put("value", action))
              .put(JSONObject().put("key", "ajax").put("value", action))
              .put(JSONObject().put("key", "csrf").put("value", session.csrf))
              .put(JSONObject().put("key", "message").put("value", ""))
              .put(JSONObject().put("key", "e2ee").put("value", "1"))
              .put(JSONObject().put("key", if (mode == "group") "group_id" else "to").put("value", targetId))
            if (writerVersion >= 2) entries.put(JSONObject().put("key", "client_tx_id").put("value", clientTxId))
            // At most the first five entries of files are processed; the rest are skipped.
            for (index in 0 until minOf(5, files.length())) {
              val attachment = files.optJSONObject(index) ?: throw Exception("تعذر قراءة أحد المرفقات")
              // Invalid Base64 and an empty result both surface as the same generic read error for
              // the attachment.
              val bytes = try { Base64.decode(attachment.optString("base64", ""), Base64.DEFAULT) } catch (ignored: Throwable) { throw Exception("تعذر قراءة أحد المرفقات") }
              if (bytes.isEmpty()) throw Exception("تعذر قراءة أحد المرفقات")
              // V2 binds each file to its scope, scope reference, transaction id and position
              // index, for example the second file with index 1.
              val encrypted = if (writerVersion >= 2)
                SILNativeMessageCrypto.encryptAttachmentV2(bytes, attachment.optString("name", "مرفق"),
                  attachment.optString("mime", "application/octet-stream"), recipients, identity,
                  scope, scopeRef, clientTxId, index)
              else SILNativeMessageCrypto.encryptAttachment(bytes, attachment.optString("name", "مرفق"),
                attachment.optString("mime", "application/octet-stream"), recipients, identity)
              // Each file becomes a base64File entry with an opaque content type, followed by its
              // metadata entry, so the files and e2ee_meta entries stay in the same order.
              entries.put(JSONObject().put("key", "attachments[]").put("type", "base64File")
                .put("fileName", encrypted.fileName).put("contentType", "application/octet-stream")
                .put("value", Base64.encodeToString(encrypted.ciphertext, Base64.NO_WRAP)))
              entries.put(JSONObject().put("key", "e2ee_meta[]").put("value", encrypted.meta.toString()))
            }
            // The entries already carry a csrf entry, which replacingCsrf can swap out if the
            // server answers 419.
            requestGuarded(entries, authorizationEpoch, true) { sendResponse ->
              try {
                requireCurrent(authorizationEpoch)
                payload(sendResponse)
                callback.complete(true, "")
              } catch (error: Throwable) {
                callback.complete(false, safe(error))
              }
            }
          } catch (error: Throwable) {
            Handler(Looper.getMainLooper()).post { callback.complete(false, safe(error)) }
          }
        }
      } catch (error: Throwable) {
        callback.complete(false, safe(error))
      }
    }
  }

  /**
   * shutdownNow interrupts running work and discards queued sends; the callbacks of discarded
   * sends are never invoked.
   */
  fun shutdown() {
    crypto.shutdownNow()
  }

  /**
   * Wraps named fields into the entry format with action and ajax both set to the action name;
   * used only for the unguarded session refresh.
   */
  private fun request(action: String, fields: Map<String, String>, callback: SILNativeAPIClient.Callback) {
    try {
      val entries = JSONArray().put(JSONObject().put("key", "action").put("value", action))
        .put(JSONObject().put("key", "ajax").put("value", action))
      for ((key, value) in fields) entries.put(JSONObject().put("key", key).put("value", value))
      request(entries, callback)
    } catch (error: Throwable) {
      callback.complete(failureResult(safe(error)))
    }
  }

  private fun request(entries: JSONArray, callback: SILNativeAPIClient.Callback) {
    try {
      // A 20-character lowercase hex id, made from the first 20 of the 32 hex digits of a random
      // UUID.
      val requestId = UUID.randomUUID().toString().replace("-", "").lowercase().substring(0, 20)
      api.execute(requestId, JSONObject()
        .put("url", ENDPOINT).put("method", "POST").put("entries", entries).toString(), callback)
    } catch (error: Throwable) {
      callback.complete(failureResult(safe(error)))
    }
  }

  /**
   * Builds the same entries as the unguarded request and passes them on to the epoch-checked
   * overload.
   */
  private fun requestGuarded(
    action: String,
    fields: Map<String, String>,
    authorizationEpoch: Long,
    mayRefreshCsrf: Boolean,
    callback: SILNativeAPIClient.Callback
  ) {
    try {
      val entries = JSONArray().put(JSONObject().put("key", "action").put("value", action))
        .put(JSONObject().put("key", "ajax").put("value", action))
      for ((key, value) in fields) entries.put(JSONObject().put("key", key).put("value", value))
      requestGuarded(entries, authorizationEpoch, mayRefreshCsrf, callback)
    } catch (error: Throwable) {
      callback.complete(failureResult(safe(error)))
    }
  }

  private fun requestGuarded(
    entries: JSONArray,
    authorizationEpoch: Long,
    mayRefreshCsrf: Boolean,
    callback: SILNativeAPIClient.Callback
  ) {
    // The epoch is checked before sending, so nothing goes out for a session that has already been
    // replaced.
    if (!SILNativeSessionStore.shared().isAuthorizationEpochCurrent(authorizationEpoch)) {
      callback.complete(failureResult("تغيّرت جلسة صِل قبل اكتمال الإرسال"))
      return
    }
    request(entries) { result ->
      if (!SILNativeSessionStore.shared().isAuthorizationEpochCurrent(authorizationEpoch)) {
        callback.complete(failureResult("تغيّرت جلسة صِل قبل اكتمال الإرسال"))
        return@request
      }
      // Anything other than 419, or any 419 on a retry, is passed through unchanged for the
      // caller's payload check.
      if (!mayRefreshCsrf || result.optInt("status", 0) != 419) {
        callback.complete(result)
        return@request
      }
      // Status 419: refresh the session once and retry with the new CSRF token.
      request("session", emptyMap()) { sessionResponse ->
        try {
          requireCurrent(authorizationEpoch); payload(sessionResponse)
          // After the refresh, the CSRF token is read from the session store, not from the reply;
          // an unauthenticated session or an empty token ends the send.
          val csrf = SILNativeSessionStore.shared().current().let { session ->
            if (session.authenticated && session.csrf.isNotEmpty()) session.csrf else throw Exception("انتهت جلسة صِل")
          }
          // Passing false makes this the only retry, so a second 419 goes back to the caller
          // instead of looping.
          requestGuarded(replacingCsrf(entries, csrf), authorizationEpoch, false, callback)
        } catch (error: Throwable) {
          callback.complete(failureResult(safe(error)))
        }
      }
    }
  }

  /**
   * Throws rather than returning a result, so that the surrounding try blocks turn a changed
   * session into a failed Callback.
   */
  private fun requireCurrent(authorizationEpoch: Long) {
    if (!SILNativeSessionStore.shared().isAuthorizationEpochCurrent(authorizationEpoch)) {
      throw Exception("تغيّرت جلسة صِل قبل اكتمال الإرسال")
    }
  }

  /**
   * Messages that are null or contain only whitespace or control characters fall back to the
   * generic send error.
   */
  private fun safe(error: Throwable?): String =
    error?.message?.takeUnless { it.trim { char -> char <= ' ' }.isEmpty() } ?: "تعذر إرسال الرسالة"

  fun interface Callback {
    fun complete(success: Boolean, message: String)
  }

  companion object {
    private const val ENDPOINT = "https://service.example/chat/mobile-api.php"

    /**
     * A null response, or one without the field, counts as version 1; any value of 2 or more is
     * capped at 2.
     */
    @JvmStatic
    fun attachmentWriterVersion(recipientResponse: JSONObject?): Int =
      if (recipientResponse != null && recipientResponse.optInt("attachment_e2ee_max_version", 1) >= 2) 2 else 1

    private fun replacingCsrf(original: JSONArray, csrf: String): JSONArray {
      // Copies the entries by serializing and re-parsing them, so the retry does not change the
      // original array; a csrf entry is appended if none exists.
      val copy = JSONArray(original.toString()); var replaced = false
      for (index in 0 until copy.length()) {
        val entry = copy.optJSONObject(index) ?: continue
        if (entry.optString("key", "") == "csrf") { entry.put("value", csrf); replaced = true }
      }
      if (!replaced) copy.put(JSONObject().put("key", "csrf").put("value", csrf))
      return copy
    }

    /**
     * Status 0 ensures that payload treats this as a failure and reports transport_error.
     */
    private fun failureResult(message: String): JSONObject =
      JSONObject().put("status", 0).put("transport_error", message)

    private fun payload(result: JSONObject?): JSONObject {
      val status = result?.optInt("status", 0) ?: 0
      val payload = result?.optJSONObject("payload")
      // Success needs a 2xx status, a payload object and success true; for example, status 200
      // with success false still throws.
      if (status !in 200..299 || payload == null || !payload.optBoolean("success", false)) {
        // The payload's message is used first, then transport_error when no payload exists, and
        // the generic error otherwise.
        throw Exception(payload?.optString("message", "تعذر إرسال الرسالة")
          ?: result?.optString("transport_error", "تعذر إرسال الرسالة") ?: "تعذر إرسال الرسالة")
      }
      return payload
    }
  }
}
