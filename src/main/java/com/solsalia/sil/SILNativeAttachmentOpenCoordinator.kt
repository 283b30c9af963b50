/*
 * Opens an end-to-end encrypted chat attachment for preview. It checks the session and the
 * conversation snapshot, downloads the ciphertext, then decrypts it on a single background thread,
 * verifies the sender's identity and writes the plaintext into a fresh cache subdirectory. The
 * authorization epoch captured at the start is rechecked after the download and between slow
 * steps, so a changed session aborts the work. Before writing, the attachment's token and
 * ciphertext hash are compared with the latest snapshot, so a replaced attachment is not shown.
 */
package com.solsalia.sil

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class SILNativeAttachmentOpenCoordinator(
    context: Context,
    private val api: SILNativeAPIClient
) {
    /**
     * Result of a successful open: the decrypted file inside its own cache directory, the
     * decrypted name and MIME type, and the message id, index and voice flag exactly as passed to
     * open.
     */
    class Opened(
        val file: File,
        val name: String,
        val mime: String,
        val messageId: String?,
        val attachmentIndex: Int,
        val voice: Boolean
    )

    /**
     * In every path of open, exactly one of the two arguments is non-null.
     */
    fun interface Callback {
        fun complete(opened: Opened?, error: String?)
    }

    /**
     * Only the application context is kept, so the coordinator holds no activity; the vault, trust
     * check and cache directory all use it.
     */
    private val context = context.applicationContext
    /**
     * A single thread makes decryptions run one at a time in submission order.
     */
    private val crypto: ExecutorService = Executors.newSingleThreadExecutor()

    fun open(
        mode: String?,
        targetId: String?,
        messageId: String?,
        attachmentIndex: Int,
        voice: Boolean,
        callback: Callback
    ) {
        // The epoch captured here is what every later check compares against, so work started
        // under one session is never delivered under another.
        val authorization = SILNativeSessionStore.shared().current()
        val authorizationEpoch = authorization.authorizationEpoch
        // The key is taken from me, falling back to user; an empty result fails the guard below.
        val localUserKey = authorization.me.optString("key", authorization.user.optString("key", ""))
        val identity = authorization.e2ee.optJSONObject("identity")
        // Used only when the envelope names no recipient fingerprint of its own.
        val currentFingerprint = identity?.optString("fingerprint", "")?.lowercase(Locale.ROOT).orEmpty()
        val thread = SILNativeConversationStore.shared().current(mode, targetId)
        val message = findMessage(thread, messageId)
        val attachment = message?.optJSONArray("attachments")?.optJSONObject(attachmentIndex)
        val envelope = attachment?.optJSONObject("e2ee")
        val plainSize = attachment?.optInt("size", 0) ?: 0
        // The plaintext size must be 1 to 10485760 bytes, so a missing or zero size is refused;
        // for example, 10485761 fails.
        if (!authorization.authenticated || !authorization.e2eeReady || localUserKey.isEmpty() ||
            attachment == null || envelope == null || !envelope.optBoolean("enabled", false) ||
            plainSize !in 1..10485760
        ) {
            callback.complete(null, "تعذر العثور على المرفق المشفر داخل المحادثة")
            return
        }
        val target = try {
            // Resolves a relative or absolute attachment URL against a fixed base; a malformed
            // value is reported as an invalid link.
            URL(URL("https://service.example"), attachment.optString("url", "")).toString()
        } catch (_: Throwable) {
            callback.complete(null, "رابط المرفق غير صالح"); return
        }
        val declaredCipherSize = envelope.optInt("cipher_size", 0)
        // Without a declared size, allow the plaintext size plus a 16-byte authentication tag.
        val maximum = if (declaredCipherSize > 0) {
            declaredCipherSize
        } else {
            plainSize + 16
        }
        api.download(target, maximum) { ciphertext, transportError ->
            if (ciphertext == null) {
                callback.complete(null, safe(transportError, "تعذر تنزيل المرفق المشفر")); return@download
            }
            // Checked before queueing, so no decryption starts for a session that has already
            // changed.
            if (!SILNativeSessionStore.shared().isAuthorizationEpochCurrent(authorizationEpoch)) {
                callback.complete(null, "تغيّرت جلسة صِل قبل فتح المرفق"); return@download
            }
            crypto.execute {
                var temporaryDirectory: File? = null
                try {
                    requireAttachmentAuthorization(authorizationEpoch)
                    val records = JSONArray().put(senderRecord(envelope))
                    val recipientFingerprint = envelope.optString("recipient_fingerprint", "")
                        .lowercase(Locale.ROOT).ifEmpty { currentFingerprint }
                    // The fingerprint must be exactly 64 lowercase hex characters, the shape of a
                    // SHA-256 hex digest, before it is used to open the vault.
                    if (!Regex("^[a-f0-9]{64}$").matches(recipientFingerprint)) {
                        throw Exception("مفتاح التشفير غير موجود على هذا الجهاز")
                    }
                    val vault = SILSecureVault.read(context, recipientFingerprint)
                        ?: throw Exception("مفتاح التشفير غير موجود على هذا الجهاز")
                    val senderKey = envelope.optString("sender_key", "")
                    val scopeType = if (mode == "group") "group" else "direct"
                    val scopeRef = expectedAttachmentScope(
                        mode, targetId, thread?.recipient, localUserKey, senderKey
                    )
                    // Decryption is bound to the expected scope, the message's client_tx_id and
                    // the attachment index.
                    val decrypted = SILNativeMessageCrypto.decryptAttachment(
                        attachment, ciphertext, vault, localUserKey, scopeType, scopeRef,
                        message?.optString("client_tx_id", "").orEmpty(), attachmentIndex
                    )
                    requireAttachmentAuthorization(authorizationEpoch)
                    // The sender record built from the envelope is checked only after decryption,
                    // with an epoch check before and after.
                    SILNativeIdentityTrust.verify(context, records, localUserKey)
                    requireAttachmentAuthorization(authorizationEpoch)
                    val expectedToken = envelope.optString("token", "")
                    val expectedHash = envelope.optString("cipher_sha256", "")
                    // The conversation may have changed while downloading and decrypting.
                    if (!attachmentStillCurrent(
                            mode, targetId, messageId, attachmentIndex, expectedToken, expectedHash
                        )
                    ) throw Exception("تغيّر المرفق قبل اكتمال فتحه")
                    // A random directory per preview keeps concurrent previews apart, and cleanup
                    // removes only this preview's file.
                    val directoryName = "sil-preview-${UUID.randomUUID().toString().lowercase(Locale.ROOT)}"
                    val directory = File(context.cacheDir, directoryName)
                    temporaryDirectory = directory
                    // A false result from mkdirs is accepted only when the directory already
                    // exists.
                    if (!directory.mkdirs() && !directory.isDirectory) {
                        throw Exception("تعذر إنشاء معاينة آمنة للمرفق")
                    }
                    val outputFile = File(directory, SILNativeCoordinatorContract.safeName(decrypted.name))
                    requireAttachmentAuthorization(authorizationEpoch)
                    // Passing false truncates the file, and sync flushes the data to storage
                    // before the caller is given the file.
                    FileOutputStream(outputFile, false).use {
                        it.write(decrypted.data); it.flush(); it.fd.sync()
                    }
                    requireAttachmentAuthorization(authorizationEpoch)
                    callback.complete(
                        Opened(
                            outputFile, decrypted.name, decrypted.mime, messageId, attachmentIndex, voice
                        ), null
                    )
                } catch (cause: Throwable) {
                    // The directory is set only after it has been named, so a failure before that
                    // leaves nothing to delete.
                    temporaryDirectory?.let { deleteTree(it) }
                    callback.complete(
                        null, safe(cause.message, "تعذر فتح المرفق المشفر")
                    )
                }
            }
        }
    }

    /**
     * shutdownNow interrupts a running decryption and drops queued ones.
     */
    fun shutdown() { crypto.shutdownNow() }

    /**
     * A message matches when its id, normalized through identifier, equals messageId.
     */
    private fun findMessage(
        snapshot: SILNativeConversationStore.Snapshot?,
        messageId: String?
    ): JSONObject? = snapshot?.messages?.firstNotNullOfOrNull { message ->
        message.takeIf {
            messageId == SILNativeCoordinatorContract.identifier(it.opt("id"))
        }
    }

    /**
     * Rebuilds the scope the attachment should be bound to. A group gives "group:<id>", so target
     * "42" becomes "group:42"; a target that is not a positive number throws. In a direct chat the
     * peer is the sender, unless the local user sent it; then the peer is the recipient's key or
     * user_key, and failing that targetId.
     */
    private fun expectedAttachmentScope(
        mode: String?,
        targetId: String?,
        recipient: JSONObject?,
        localUserKey: String,
        senderKey: String
    ): String {
        if (mode == "group") {
            val groupId = targetId.orEmpty().toLongOrNull() ?: 0L
            if (groupId < 1L) throw Exception("نطاق المجموعة المشفرة غير صالح")
            return "group:$groupId"
        }
        val recipientKey = recipient?.optString("key", recipient.optString("user_key", ""))
        val peerKey = if (senderKey == localUserKey) recipientKey.orEmpty().ifEmpty { targetId.orEmpty() }
        else senderKey
        return try {
            SILCryptoProtocol.directScopeRef(localUserKey, peerKey)
        } catch (_: Throwable) {
            throw Exception("تعذر ربط المرفق بالمحادثة المباشرة")
        }
    }

    /**
     * Throws, so the catch in open reports the changed session and deletes any partial preview.
     */
    private fun requireAttachmentAuthorization(authorizationEpoch: Long) {
        if (!SILNativeSessionStore.shared().isAuthorizationEpochCurrent(authorizationEpoch)) {
            throw Exception("تغيّرت جلسة صِل قبل فتح المرفق")
        }
    }

    /**
     * Rereads the snapshot and compares the attachment's binding at the same index with the values
     * captured before decryption.
     */
    private fun attachmentStillCurrent(
        mode: String?,
        targetId: String?,
        messageId: String?,
        attachmentIndex: Int,
        expectedToken: String,
        expectedCipherSha256: String
    ): Boolean {
        val current = findMessage(
            SILNativeConversationStore.shared().current(mode, targetId), messageId
        )
        val envelope = current?.optJSONArray("attachments")
            ?.optJSONObject(attachmentIndex)?.optJSONObject("e2ee")
        return SILNativeCoordinatorContract.sameAttachmentBinding(
            envelope, expectedToken, expectedCipherSha256
        )
    }

    /**
     * Copies the sender_* envelope fields into a record for trust checking; with org.json, putting
     * a null value leaves that key out.
     */
    private fun senderRecord(envelope: JSONObject): JSONObject {
        return JSONObject().put("user_key", envelope.opt("sender_key"))
            .put("fingerprint", envelope.opt("sender_fingerprint"))
            .put("enc_public_jwk", envelope.opt("sender_enc_public_jwk"))
            .put("sign_public_jwk", envelope.opt("sender_sign_public_jwk"))
            .put("previous_fingerprint", envelope.opt("sender_previous_fingerprint"))
            .put("rotation_token", envelope.opt("sender_rotation_token"))
            .put("rotation_signature", envelope.opt("sender_rotation_signature"))
            .put("previous_enc_public_jwk", envelope.opt("sender_previous_enc_public_jwk"))
            .put("previous_sign_public_jwk", envelope.opt("sender_previous_sign_public_jwk"))
    }

    /**
     * Null, empty or whitespace-only text falls back, so "  " yields the fallback.
     */
    private fun safe(value: String?, fallback: String): String =
        value?.takeIf { it.trim { ch -> ch <= ' ' }.isNotEmpty() } ?: fallback

    /**
     * Deletes children first, because a non-empty directory cannot be deleted; failures are
     * ignored.
     */
    private fun deleteTree(target: File?) {
        if (target == null) return
        if (target.isDirectory) target.listFiles()?.forEach(::deleteTree)
        try { target.delete() } catch (_: Throwable) {}
    }
}
