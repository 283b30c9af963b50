/*
 * Decrypts end-to-end encrypted chat messages in the background after a successful network request
 * returns message ids. consume reads the conversation target from the request, collects ids from
 * the response and records the current authorization epoch. It then queues decrypt on one worker
 * thread. decrypt rechecks that epoch before each message and again before each write, so results
 * from an outdated sign-in are dropped. Each message is decrypted with its recipient's vault
 * record, checked against the expected conversation scope, its sender identity and the replay
 * table, and then either the text or an error string is written to the conversation store.
 */
package com.solsalia.sil

import android.content.Context
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

internal class SILNativeMessageDecryptCoordinator(context: Context) {
    private val context = context.applicationContext
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Maps "senderFingerprint|token" to the first "thread|message|ciphertext" binding seen for it;
     * insertion order lets the oldest entry be evicted first.
     */
    private val replayBindings = LinkedHashMap<String, String>()

    fun consume(request: JSONObject?, status: Int, response: Any?) {
        if (status !in 200..299 || response !is JSONObject) return
        val thread = threadContext(request) ?: return
        val ids = changedIds(response)
        if (ids.isEmpty()) return
        // The epoch is taken on the calling thread, so work queued before an authorization change
        // is discarded when it runs.
        val epoch = SILNativeSessionStore.shared().captureAuthorizationEpoch()
        executor.execute { decrypt(thread, ids, epoch) }
    }

    /**
     * After shutdownNow, queued decrypt tasks are dropped, and a later consume makes execute throw
     * RejectedExecutionException.
     */
    fun shutdown() { executor.shutdownNow() }

    @Synchronized
    fun clearAuthorization() { replayBindings.clear() }

    private fun decrypt(thread: ThreadContext, ids: Set<String>, epoch: Long) {
        if (!SILNativeSessionStore.shared().isAuthorizationEpochCurrent(epoch)) return
        val session = SILNativeSessionStore.shared().current()
        // Falls back from me.key to user.key; if both are empty, the whole batch is skipped.
        val localUserKey = session.me.optString("key", session.user.optString("key", "")).ifEmpty { return }
        val localFingerprint = session.e2ee.optJSONObject("identity")?.optString("fingerprint", "")?.lowercase().orEmpty()
        val snapshot = SILNativeConversationStore.shared().current(thread.mode, thread.targetId) ?: return
        for (message in snapshot.messages) {
            if (!SILNativeSessionStore.shared().isAuthorizationEpochCurrent(epoch)) return
            val id = SILNativeCoordinatorContract.identifier(message.opt("id")) ?: continue
            if (!ids.contains(id)) continue
            val enc = message.optJSONObject("e2ee_message") ?: continue
            if (!enc.optBoolean("enabled", false)) continue
            val token = enc.optString("token", "")
            // A missing recipient fingerprint falls back to this device's own identity
            // fingerprint; the result must be exactly 64 lowercase hex characters.
            val recipientFingerprint = enc.optString("recipient_fingerprint", "").lowercase().ifEmpty { localFingerprint }
            if (!recipientFingerprint.matches(Regex("^[a-f0-9]{64}$"))) {
                applyIfCurrent(thread, id, token, null, "مفتاح التشفير غير موجود على هذا الجهاز", epoch)
                continue
            }
            try {
                val record = SILSecureVault.read(context, recipientFingerprint)
                    ?: throw IllegalStateException("مفتاح التشفير غير موجود على هذا الجهاز")
                val senderKey = enc.optString("sender_key", "")
                val senderFingerprint = enc.optString("sender_fingerprint", "").lowercase()
                // A message that claims to come from the local user but carries a different
                // fingerprint is rejected.
                if (senderKey == localUserKey && senderFingerprint != localFingerprint) {
                    throw Exception("هوية مرسل الرسالة لا تطابق هوية هذا الجهاز")
                }
                val expectedScope = expectedScope(thread, snapshot.recipient, localUserKey, senderKey)
                val text = SILNativeMessageCrypto.decrypt(message, record, localUserKey, expectedScope)
                // Identity trust is checked only for other senders, and only after decryption has
                // succeeded.
                if (senderKey != localUserKey) {
                    SILNativeIdentityTrust.verify(context, JSONArray().put(senderRecord(enc)), localUserKey)
                }
                val cipherSha256 = enc.optString("cipher_sha256", "")
                // For example, group 7, message 42 and ciphertext hash "ab" give "group:7|42|ab".
                val bindingKey = "${thread.mode}:${thread.targetId}|$id|$cipherSha256"
                if (!acceptReplay(token, senderFingerprint, bindingKey)) {
                    throw Exception("تم رفض إعادة تشغيل رسالة مشفرة في سياق مختلف")
                }
                applyIfCurrent(thread, id, token, text, null, epoch)
            } catch (error: Throwable) {
                // Every failure, including the messages thrown above, becomes the shown error; a
                // null or blank message falls back to the generic text.
                val errorText = error.message?.takeUnless { it.trim { ch -> ch <= ' ' }.isEmpty() } ?: "تعذر فك الرسالة المشفرة"
                applyIfCurrent(thread, id, token, null, errorText, epoch)
            }
        }
    }

    private fun applyIfCurrent(thread: ThreadContext, id: String, token: String, text: String?, error: String?, epoch: Long) {
        if (SILNativeSessionStore.shared().isAuthorizationEpochCurrent(epoch)) {
            SILNativeConversationStore.shared().applyDecryption(thread.mode, thread.targetId, id, token, text, error)
        }
    }

    // A sender token is accepted only for the first thread/message/ciphertext binding it was seen with.
    @Synchronized
    private fun acceptReplay(token: String, senderFingerprint: String, binding: String): Boolean {
        val key = "$senderFingerprint|$token"
        val previous = replayBindings[key]
        // A repeat of the same token is accepted only with the identical binding, so a redelivered
        // message passes but reuse in another thread or message fails.
        if (previous != null) return previous == binding
        replayBindings[key] = binding
        // Once the table holds more than REPLAY_LIMIT entries, the single oldest one is removed,
        // so it never keeps more than 4096.
        if (replayBindings.size > REPLAY_LIMIT) replayBindings.keys.iterator().apply { if (hasNext()) { next(); remove() } }
        return true
    }

    private fun expectedScope(thread: ThreadContext, recipient: JSONObject?, localUserKey: String, senderKey: String): String {
        if (thread.mode == "group") {
            // For example, "12" gives "group:12", while "abc" or "0" throws.
            val groupId = try { thread.targetId.toLong() } catch (_: Throwable) { throw Exception("نطاق المجموعة المشفرة غير صالح") }
            if (groupId < 1L) throw Exception("نطاق المجموعة المشفرة غير صالح")
            return "group:$groupId"
        }
        val recipientKey = recipient?.optString("key", recipient.optString("user_key", "")).orEmpty()
        // For the user's own outgoing message, the peer is the recipient's key, or the target id
        // if that key is empty; for an incoming message, the peer is the sender.
        val peerKey = if (senderKey == localUserKey) recipientKey.ifEmpty { thread.targetId } else senderKey
        return try {
            SILCryptoProtocol.directScopeRef(localUserKey, peerKey)
        } catch (_: Throwable) {
            throw Exception("تعذر ربط الرسالة بالمحادثة المباشرة")
        }
    }

    /**
     * Renames the sender_* fields into the record shape that identity verification expects; a
     * field missing from the message is put as null, and org.json then leaves that key out.
     */
    private fun senderRecord(encrypted: JSONObject): JSONObject = JSONObject()
        .put("user_key", encrypted.opt("sender_key"))
        .put("fingerprint", encrypted.opt("sender_fingerprint"))
        .put("enc_public_jwk", encrypted.opt("sender_enc_public_jwk"))
        .put("sign_public_jwk", encrypted.opt("sender_sign_public_jwk"))
        .put("previous_fingerprint", encrypted.opt("sender_previous_fingerprint"))
        .put("rotation_token", encrypted.opt("sender_rotation_token"))
        .put("rotation_signature", encrypted.opt("sender_rotation_signature"))
        .put("previous_enc_public_jwk", encrypted.opt("sender_previous_enc_public_jwk"))
        .put("previous_sign_public_jwk", encrypted.opt("sender_previous_sign_public_jwk"))

    private fun changedIds(payload: JSONObject): Set<String> {
        // The set drops duplicates across messages, edited_messages and the single message, and
        // keeps first-seen order.
        val ids = LinkedHashSet<String>()
        for (key in listOf("messages", "edited_messages")) {
            val array = payload.optJSONArray(key) ?: continue
            for (index in 0 until array.length()) SILNativeCoordinatorContract.identifier(array.optJSONObject(index)?.opt("id"))?.let(ids::add)
        }
        SILNativeCoordinatorContract.identifier(payload.optJSONObject("message")?.opt("id"))?.let(ids::add)
        return ids
    }

    private fun threadContext(request: JSONObject?): ThreadContext? {
        val fields = LinkedHashMap<String, String>()
        request?.optJSONArray("entries")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Entries are key/value pairs; a repeated key keeps the last value.
                fields[item.optString("key", "")] = item.optString("value", "")
            }
        }
        var action = fields["action"] ?: fields["ajax"]
        // An "action" parameter in the request URL takes precedence over the form entries.
        try {
            val raw = request?.optString("url", "") ?: ""
            // A malformed URL throws and is swallowed, which leaves the action taken from the form
            // entries.
            val query = if (raw.isEmpty()) null else URI(raw).rawQuery
            if (query != null) {
                for (part in query.split("&")) {
                    val split = part.indexOf('=')
                    val name = if (split < 0) part else part.substring(0, split)
                    if (name == "action") {
                        // An "action" with no "=" becomes the empty string.
                        action = URLDecoder.decode(if (split >= 0) part.substring(split + 1) else "", "UTF-8")
                        break
                    }
                }
            }
        } catch (_: Throwable) {
        }
        // For example, action=group_send with group_id=5 gives ("group", "5"); a missing or empty
        // target id returns null, and consume then stops.
        val group = action?.startsWith("group_") == true || fields["scope"] == "group"
        val targetId = fields[if (group) "group_id" else "to"]?.takeIf { it.isNotEmpty() } ?: return null
        return ThreadContext(if (group) "group" else "direct", targetId)
    }

    private data class ThreadContext(val mode: String, val targetId: String)
    private companion object { const val REPLAY_LIMIT = 4096 }
}
