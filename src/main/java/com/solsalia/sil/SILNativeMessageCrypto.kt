package com.solsalia.sil

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/*
 * Envelope formats. Binary values are unpadded base64url, hashes lowercase hex, JWKs P-256 public
 * keys {kty, crv, x, y}.
 *
 * Message: encrypt returns {"ciphertext": AES-GCM ciphertext+tag, "meta": {...}}. The app posts the
 * ciphertext as "message" and the meta as "e2ee_message_meta"; the server returns the message record
 * with "text" = the posted message and "e2ee_message" = the posted meta object, unchanged.
 *   v 1, enabled true, token, iv, plain_size (UTF-8 bytes), cipher_sha256 (SHA-256 of the ciphertext
 *   bytes), scope_type "direct"|"group", scope_ref "direct:<hex>"|"group:<id>",
 *   sender_key, sender_fingerprint, sender_enc_public_jwk, sender_sign_public_jwk and, when the
 *   sender's e2ee_recipients entry has them, sender_previous_fingerprint, sender_rotation_token,
 *   sender_rotation_signature, sender_previous_enc_public_jwk, sender_previous_sign_public_jwk,
 *   signature: P-256 r||s by the sender's signing key over
 *     "SIL-E2EE-SIGNATURE-v1\n<kind>\n<token>\n<cipher_sha256>\n<sender_key>\n<sender_fingerprint>"
 *     (kind "message" or "file"),
 *   keys: [{user_key, recipient_fingerprint, iv, wrapped_key}], one per recipient device, the
 *     sender's own devices included, ordered by user_key: the content key sealed under the wrap key
 *     derived from ECDH(sender enc key, recipient enc key).
 * There is no top-level recipient_fingerprint: a reader falls back to its own identity and picks its
 * entry in keys.
 *
 * Attachment: encryptAttachment (v1) and encryptAttachmentV2 (v2) return fileName "<token>.bin", the
 * raw ciphertext (plain size + 16 bytes) and the meta, posted as "e2ee_meta[]" beside each
 * "attachments[]" file. The server returns each attachment with "url", "size" = meta plain_size and
 * "e2ee" = the posted meta object, and, for v2, the message's "client_tx_id".
 *   The message fields above (kind "file", v 1 or 2, no scope in v1) plus cipher_size, original_name,
 *   mime, and for v2 client_tx_id and attachment_index.
 */
object SILNativeMessageCrypto {
    class EncryptedAttachment(val fileName: String, val ciphertext: ByteArray, val meta: JSONObject)
    class DecryptedAttachment(val name: String, val mime: String, val data: ByteArray)

    private val random = SecureRandom()

    @JvmStatic
    fun encrypt(text: String?, mode: String?, targetId: String?, recipients: JSONArray, identity: String): JSONObject {
        val sender = Sender(JSONObject(identity), recipients)
        val scopeType = if (mode == "group") "group" else "direct"
        val scopeRef = attachmentScopeRef(mode, targetId, recipients)
        val plaintext = SILCryptoProtocol.utf8(text ?: "")
        val token = randomText(24)
        val contentKey = randomBytes(32)
        val nonce = randomBytes(12)
        val iv = SILCryptoProtocol.base64Url(nonce)
        val ciphertext = SILCryptoProtocol.seal(
            plaintext, contentKey, nonce, SILCryptoProtocol.messageAad(token, scopeType, scopeRef, plaintext.size, iv)
        )
        val meta = sealedMeta("message", sender, token, iv, plaintext.size, ciphertext, recipients, contentKey) { userKey, _, shared ->
            SILCryptoProtocol.messageWrapKey(shared, token, userKey) to SILCryptoProtocol.messageWrapAad(token, userKey)
        }.put("scope_type", scopeType).put("scope_ref", scopeRef)
        return JSONObject().put("ciphertext", SILCryptoProtocol.base64Url(ciphertext)).put("meta", meta)
    }

    @JvmStatic
    fun decrypt(message: JSONObject, record: String, localUserKey: String, expectedScope: String): String {
        val envelope = message.optJSONObject("e2ee_message") ?: throw Exception("الرسالة غير مشفرة")
        val scopeType = expectedScope.substringBefore(':')
        if (envelope.optString("scope_type", "") != scopeType || envelope.optString("scope_ref", "") != expectedScope) {
            throw Exception("الرسالة المشفرة لا تخص هذه المحادثة")
        }
        val ciphertext = SILCryptoProtocol.base64UrlData(message.optString("text", ""))
        val token = verifySender(envelope, "message", ciphertext)
        val contentKey = contentKey(envelope, record, localUserKey) { userKey, _, shared ->
            SILCryptoProtocol.messageWrapKey(shared, token, userKey) to SILCryptoProtocol.messageWrapAad(token, userKey)
        }
        val iv = envelope.optString("iv", "")
        val plainSize = envelope.optInt("plain_size", -1)
        val plaintext = SILCryptoProtocol.open(
            ciphertext, contentKey, SILCryptoProtocol.base64UrlData(iv),
            SILCryptoProtocol.messageAad(token, scopeType, expectedScope, plainSize, iv)
        )
        if (plaintext.size != plainSize) throw Exception("حجم الرسالة المشفرة غير مطابق")
        return String(plaintext, Charsets.UTF_8)
    }

    @JvmStatic
    fun encryptAttachment(data: ByteArray, name: String, mime: String, recipients: JSONArray, identity: String): EncryptedAttachment =
        sealAttachment(data, name, mime, recipients, identity, null, { token, iv ->
            SILCryptoProtocol.fileAad(token, name, mime, data.size, iv)
        }) { token, userKey, _, shared ->
            SILCryptoProtocol.fileWrapKey(shared, token, userKey) to SILCryptoProtocol.fileWrapAad(token, userKey)
        }

    @JvmStatic
    fun encryptAttachmentV2(
        data: ByteArray,
        name: String,
        mime: String,
        recipients: JSONArray,
        identity: String,
        scope: String,
        scopeRef: String,
        clientTxId: String,
        attachmentIndex: Int
    ): EncryptedAttachment {
        val binding = JSONObject().put("v", 2).put("scope_type", scope).put("scope_ref", scopeRef)
            .put("client_tx_id", clientTxId).put("attachment_index", attachmentIndex)
        return sealAttachment(data, name, mime, recipients, identity, binding, { token, iv ->
            SILCryptoProtocol.fileAadV2(token, scope, scopeRef, clientTxId, attachmentIndex, name, mime, data.size, iv)
        }) { token, userKey, fingerprint, shared ->
            SILCryptoProtocol.fileWrapKeyV2(shared, token, scope, scopeRef, clientTxId, attachmentIndex, userKey, fingerprint) to
                SILCryptoProtocol.fileWrapAadV2(token, scope, scopeRef, clientTxId, attachmentIndex, userKey, fingerprint)
        }
    }

    @JvmStatic
    fun decryptAttachment(
        attachment: JSONObject,
        ciphertext: ByteArray,
        vault: String,
        localUserKey: String,
        scopeType: String,
        scopeRef: String,
        clientTxId: String,
        attachmentIndex: Int
    ): DecryptedAttachment {
        val envelope = attachment.optJSONObject("e2ee") ?: throw Exception("المرفق غير مشفر")
        val token = verifySender(envelope, "file", ciphertext)
        val name = envelope.optString("original_name", "")
        val mime = envelope.optString("mime", "application/octet-stream")
        val plainSize = envelope.optInt("plain_size", -1)
        val iv = envelope.optString("iv", "")
        // v2 binds the file to its conversation, transaction and index; v1 carries no scope.
        val v2 = envelope.optInt("v", 1) >= 2
        val contentKey = contentKey(envelope, vault, localUserKey) { userKey, fingerprint, shared ->
            if (v2) {
                SILCryptoProtocol.fileWrapKeyV2(shared, token, scopeType, scopeRef, clientTxId, attachmentIndex, userKey, fingerprint) to
                    SILCryptoProtocol.fileWrapAadV2(token, scopeType, scopeRef, clientTxId, attachmentIndex, userKey, fingerprint)
            } else {
                SILCryptoProtocol.fileWrapKey(shared, token, userKey) to SILCryptoProtocol.fileWrapAad(token, userKey)
            }
        }
        val aad = if (v2) {
            SILCryptoProtocol.fileAadV2(token, scopeType, scopeRef, clientTxId, attachmentIndex, name, mime, plainSize, iv)
        } else {
            SILCryptoProtocol.fileAad(token, name, mime, plainSize, iv)
        }
        val data = SILCryptoProtocol.open(ciphertext, contentKey, SILCryptoProtocol.base64UrlData(iv), aad)
        if (data.size != plainSize) throw Exception("حجم المرفق المشفر غير مطابق")
        return DecryptedAttachment(name, mime, data)
    }

    /** 16 random bytes as 22 base64url characters, shared by every attachment of one send. */
    @JvmStatic
    fun newClientTransactionId(): String = randomText(16)

    /**
     * "group:<id>" for a group, else the direct scope of the two user keys among the recipients
     * (the peer's devices and the sender's own).
     */
    @JvmStatic
    fun attachmentScopeRef(mode: String?, targetId: String?, recipients: JSONArray): String {
        if (mode == "group") {
            val groupId = targetId.orEmpty().toLongOrNull() ?: 0L
            if (groupId < 1L) throw Exception("نطاق المجموعة المشفرة غير صالح")
            return "group:$groupId"
        }
        val userKeys = ordered(recipients).map { it.optString("user_key", "") }.distinct()
        if (userKeys.size != 2) throw Exception("تعذر ربط الرسالة بالمحادثة المباشرة")
        return SILCryptoProtocol.directScopeRef(userKeys[0], userKeys[1])
    }

    /** The sender's private keys from its vault record and its own entry among the recipients. */
    private class Sender(record: JSONObject, recipients: JSONArray) {
        val fingerprint: String = record.optString("fingerprint", "").lowercase(Locale.ROOT)
        val encD = coordinate(record.optJSONObject("enc_private_jwk"), "d")
        val signD = coordinate(record.optJSONObject("sign_private_jwk"), "d")
        private val entry = ordered(recipients).firstOrNull {
            it.optString("fingerprint", "").lowercase(Locale.ROOT) == fingerprint
        } ?: throw Exception("هوية هذا الجهاز غير مدرجة بين مستلمي الرسالة")
        val userKey: String = entry.optString("user_key", "")

        fun describe(meta: JSONObject): JSONObject = meta.put("sender_key", userKey)
            .put("sender_fingerprint", fingerprint)
            .put("sender_enc_public_jwk", entry.optJSONObject("enc_public_jwk"))
            .put("sender_sign_public_jwk", entry.optJSONObject("sign_public_jwk"))
            .put("sender_previous_fingerprint", entry.opt("previous_fingerprint"))
            .put("sender_rotation_token", entry.opt("rotation_token"))
            .put("sender_rotation_signature", entry.opt("rotation_signature"))
            .put("sender_previous_enc_public_jwk", entry.opt("previous_enc_public_jwk"))
            .put("sender_previous_sign_public_jwk", entry.opt("previous_sign_public_jwk"))
    }

    private fun sealAttachment(
        data: ByteArray,
        name: String,
        mime: String,
        recipients: JSONArray,
        identity: String,
        binding: JSONObject?,
        aad: (String, String) -> ByteArray,
        derive: (String, String, String, ByteArray) -> Pair<ByteArray, ByteArray>
    ): EncryptedAttachment {
        val sender = Sender(JSONObject(identity), recipients)
        val token = randomText(24)
        val contentKey = randomBytes(32)
        val nonce = randomBytes(12)
        val iv = SILCryptoProtocol.base64Url(nonce)
        val ciphertext = SILCryptoProtocol.seal(data, contentKey, nonce, aad(token, iv))
        val meta = sealedMeta("file", sender, token, iv, data.size, ciphertext, recipients, contentKey) { userKey, fingerprint, shared ->
            derive(token, userKey, fingerprint, shared)
        }.put("cipher_size", ciphertext.size).put("original_name", name).put("mime", mime)
        binding?.keys()?.forEach { meta.put(it, binding.get(it)) }
        return EncryptedAttachment("$token.bin", ciphertext, meta)
    }

    /** Wraps the content key for every recipient device and signs the ciphertext hash. */
    private fun sealedMeta(
        kind: String,
        sender: Sender,
        token: String,
        iv: String,
        plainSize: Int,
        ciphertext: ByteArray,
        recipients: JSONArray,
        contentKey: ByteArray,
        derive: (String, String, ByteArray) -> Pair<ByteArray, ByteArray>
    ): JSONObject {
        val cipherSha256 = sha256Hex(ciphertext)
        val keys = ArrayList<JSONObject>()
        for (recipient in ordered(recipients)) {
            val userKey = recipient.optString("user_key", "")
            val fingerprint = recipient.optString("fingerprint", "").lowercase(Locale.ROOT)
            val encKey = recipient.optJSONObject("enc_public_jwk")
            val shared = SILCryptoProtocol.p256SharedSecret(sender.encD, coordinate(encKey, "x"), coordinate(encKey, "y"))
            val (wrapKey, wrapAad) = derive(userKey, fingerprint, shared)
            val wrapNonce = randomBytes(12)
            keys.add(
                JSONObject().put("user_key", userKey).put("recipient_fingerprint", fingerprint)
                    .put("iv", SILCryptoProtocol.base64Url(wrapNonce))
                    .put("wrapped_key", SILCryptoProtocol.base64Url(SILCryptoProtocol.seal(contentKey, wrapKey, wrapNonce, wrapAad)))
            )
        }
        val signature = SILCryptoProtocol.p256Sign(sender.signD, signedData(kind, token, cipherSha256, sender.userKey, sender.fingerprint))
        val meta = JSONObject().put("v", 1).put("enabled", true).put("token", token).put("iv", iv)
            .put("plain_size", plainSize).put("cipher_sha256", cipherSha256)
        return sender.describe(meta).put("signature", SILCryptoProtocol.base64Url(signature))
            .put("keys", JSONArray(keys.sortedWith(RecipientManifestComparator)))
    }

    /** Checks the ciphertext hash and the sender's signature; returns the envelope's token. */
    private fun verifySender(envelope: JSONObject, kind: String, ciphertext: ByteArray): String {
        val token = envelope.optString("token", "")
        val cipherSha256 = sha256Hex(ciphertext)
        if (token.isEmpty() || cipherSha256 != envelope.optString("cipher_sha256", "")) {
            throw Exception("النص المشفر لا يطابق بصمته")
        }
        val signKey = envelope.optJSONObject("sender_sign_public_jwk")
        val signed = signedData(
            kind, token, cipherSha256, envelope.optString("sender_key", ""),
            envelope.optString("sender_fingerprint", "").lowercase(Locale.ROOT)
        )
        if (!SILCryptoProtocol.p256Verify(
                coordinate(signKey, "x"), coordinate(signKey, "y"),
                SILCryptoProtocol.base64UrlData(envelope.optString("signature", "")), signed
            )
        ) throw Exception("توقيع مرسل الرسالة غير صالح")
        return token
    }

    /** Opens this device's entry in keys with the vault record's encryption key. */
    private fun contentKey(
        envelope: JSONObject,
        record: String,
        localUserKey: String,
        derive: (String, String, ByteArray) -> Pair<ByteArray, ByteArray>
    ): ByteArray {
        val owner = JSONObject(record)
        val fingerprint = owner.optString("fingerprint", "").lowercase(Locale.ROOT)
        val keys = envelope.optJSONArray("keys") ?: JSONArray()
        val entry = ordered(keys).firstOrNull {
            it.optString("user_key", "") == localUserKey &&
                it.optString("recipient_fingerprint", "").lowercase(Locale.ROOT) == fingerprint
        } ?: throw Exception("لم يُشفَّر المحتوى لهذا الجهاز")
        val senderKey = envelope.optJSONObject("sender_enc_public_jwk")
        val shared = SILCryptoProtocol.p256SharedSecret(
            coordinate(owner.optJSONObject("enc_private_jwk"), "d"), coordinate(senderKey, "x"), coordinate(senderKey, "y")
        )
        val (wrapKey, wrapAad) = derive(localUserKey, fingerprint, shared)
        return SILCryptoProtocol.open(
            SILCryptoProtocol.base64UrlData(entry.optString("wrapped_key", "")), wrapKey,
            SILCryptoProtocol.base64UrlData(entry.optString("iv", "")), wrapAad
        )
    }

    private fun signedData(kind: String, token: String, cipherSha256: String, senderKey: String, senderFingerprint: String): ByteArray =
        SILCryptoProtocol.utf8("SIL-E2EE-SIGNATURE-v1\n$kind\n$token\n$cipherSha256\n$senderKey\n$senderFingerprint")

    private fun ordered(recipients: JSONArray): List<JSONObject> =
        (0 until recipients.length()).map {
            recipients.optJSONObject(it) ?: throw Exception("تعذر قراءة مفاتيح المستلمين")
        }.sortedWith(OrderedRecipientsComparator())

    private fun coordinate(jwk: JSONObject?, name: String): ByteArray {
        val bytes = SILCryptoProtocol.base64UrlData(jwk?.optString(name, "").orEmpty())
        if (bytes.size != 32) throw Exception("مفتاح P-256 غير صالح")
        return bytes
    }

    private fun sha256Hex(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { String.format(Locale.ROOT, "%02x", it.toInt() and 0xff) }

    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also { random.nextBytes(it) }

    private fun randomText(size: Int): String = SILCryptoProtocol.base64Url(randomBytes(size))
}
