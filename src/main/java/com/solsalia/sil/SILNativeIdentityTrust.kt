/*
 * Checks that each recipient's declared fingerprint equals a SHA-256 over its encryption and
 * signing P-256 public keys, then compares it with a per-user pin kept in SILSecureVault under
 * VAULT_KEY. A first-seen user is pinned at once, and a fingerprint already in that user's history
 * is accepted unchanged. Any other change needs verifiedRotation, which checks a signature made by
 * the previously pinned signing key over the payload built by rotationPayload. Every failure
 * throws before the single write at the end, so no pin changes unless every recipient passes.
 */
package com.solsalia.sil

import android.content.Context

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

// Pins recipient identity fingerprints and rejects key changes that lack a valid signed rotation.
internal class SILNativeIdentityTrust private constructor() {
    companion object {
        @Throws(Exception::class)
        @JvmStatic
        fun verify(context: Context, recipients: JSONArray?, localUserKey: String?) {
            // load throws on a malformed stored document, so verify stops before any recipient is
            // checked.
            val document = load(context)
            val pins = document.optJSONObject("pins") ?: JSONObject()
            // A null array gives zero iterations, but the pin document is still written back
            // below.
            val count = recipients?.length() ?: 0
            for (index in 0 until count) {
                val recipient = recipients?.optJSONObject(index)
                val userKey = recipient?.optString("user_key", "").orEmpty()
                val fingerprintRaw = recipient?.optString("fingerprint", "").orEmpty()
                // Lowercased so that an uppercase hex fingerprint can still equal the lowercase
                // hex produced by identityFingerprint.
                val fingerprint = fingerprintRaw.lowercase(Locale.ROOT)
                val encKey = recipient?.optJSONObject("enc_public_jwk")
                val signKey = recipient?.optJSONObject("sign_public_jwk")
                // A missing entry yields an empty user key and fails USER_KEY; identityFingerprint
                // throws rather than returning false when any coordinate is not 32 bytes.
                if (
                    !USER_KEY.matcher(userKey).matches() ||
                    !isValidFingerprint(fingerprint) ||
                    encKey == null ||
                    signKey == null ||
                    identityFingerprint(encKey, signKey) != fingerprint
                ) {
                    throw Exception("بصمة المفتاح العام للطرف الآخر غير صحيحة")
                }
                // The local user's own keys are validated above but are never pinned.
                if (userKey == localUserKey) {
                    continue
                }

                val pin = pins.optJSONObject(userKey)
                val pinnedRaw = pin?.optString("fingerprint", "").orEmpty()
                val pinned = pinnedRaw.lowercase(Locale.ROOT)
                val history = pin?.optJSONArray("history")
                // With no usable pin, the current fingerprint is pinned as first seen with an
                // empty history.
                if (pinned.isEmpty()) {
                    pins.put(
                        userKey,
                        JSONObject()
                            .put("fingerprint", fingerprint)
                            .put("history", JSONArray())
                            .put("stored_at", System.currentTimeMillis())
                    )
                } else if (pinned != fingerprint && !contains(history, fingerprint)) {
                    // A fingerprint that differs from the pin and is absent from its history must
                    // come with a valid signed rotation, or sending stops here.
                    if (!verifiedRotation(recipient!!, pinned)) {
                        throw Exception("تغيّرت بصمة مفتاح التشفير للطرف الآخر. تم إيقاف الإرسال لحمايتك.")
                    }
                    val nextHistory = JSONArray()
                    // Keeps at most the 19 newest old entries so that, once the outgoing pin is
                    // added, at most 20 remain; e.g. 25 entries give start 6 and copy indices 6 to
                    // 24.
                    val start = Math.max(0, (history?.length() ?: 0) - 19)
                    val historyCount = history?.length() ?: 0
                    for (historyIndex in start until historyCount) {
                        val value =
                            history
                                ?.optString(historyIndex, "")
                                ?.lowercase(Locale.ROOT)
                                .orEmpty()
                        // Drops malformed entries and duplicates carried in the stored history.
                        if (isValidFingerprint(value) && !contains(nextHistory, value)) {
                            nextHistory.put(value)
                        }
                    }
                    if (isValidFingerprint(pinned) && !contains(nextHistory, pinned)) {
                        nextHistory.put(pinned)
                    }
                    // Trims from the oldest end if the copied history plus the outgoing pin still
                    // exceed 20.
                    while (nextHistory.length() > 20) {
                        nextHistory.remove(0)
                    }
                    pins.put(
                        userKey,
                        JSONObject()
                            .put("fingerprint", fingerprint)
                            .put("history", nextHistory)
                            .put("stored_at", System.currentTimeMillis())
                    )
                }
            }
            // Pins of users not in this recipients array are written back unchanged.
            document.put("v", 1).put("pins", pins)
            SILSecureVault.write(context, VAULT_KEY, document.toString())
        }

        @Throws(Exception::class)
        private fun load(context: Context): JSONObject {
            // An empty vault gives a fresh version-1 document, while a stored document with
            // another version or no pins object throws instead of being reset.
            val value = SILSecureVault.read(context, VAULT_KEY)
            if (value.isNullOrEmpty()) {
                return JSONObject().put("v", 1).put("pins", JSONObject())
            }
            val document = JSONObject(value)
            if (document.optInt("v", 0) != 1 || document.optJSONObject("pins") == null) {
                throw Exception("مخزن بصمات جهات الاتصال غير صالح")
            }
            return document
        }

        /**
         * Most checks return false, but identityFingerprint and coordinate can still throw on a
         * bad coordinate. The chain runs in this order: previous_fingerprint must equal the pin,
         * the previous keys must hash to it, and the new keys must hash to the declared
         * fingerprint. The token and signature must be base64url of bounded length, and the
         * signature must decode to 64 bytes; an unpadded 64-byte value is 86 characters, inside
         * the range of 80 to 120.
         */
        @Throws(Exception::class)
        private fun verifiedRotation(recipient: JSONObject, pinned: String): Boolean {
            if (!isValidFingerprint(pinned)) {
                return false
            }
            val previousFingerprint =
                recipient
                    .optString("previous_fingerprint", "")
                    .lowercase(Locale.ROOT)
            if (pinned != previousFingerprint) {
                return false
            }
            val previousEncKey = recipient.optJSONObject("previous_enc_public_jwk")
            val previousSignKey = recipient.optJSONObject("previous_sign_public_jwk")
            val newEncKey = recipient.optJSONObject("enc_public_jwk")
            val newSignKey = recipient.optJSONObject("sign_public_jwk")
            if (
                previousEncKey == null ||
                previousSignKey == null ||
                newEncKey == null ||
                newSignKey == null ||
                identityFingerprint(previousEncKey, previousSignKey) != pinned
            ) {
                return false
            }
            val newFingerprint = identityFingerprint(newEncKey, newSignKey)
            val declaredFingerprint =
                recipient
                    .optString("fingerprint", "")
                    .lowercase(Locale.ROOT)
            if (newFingerprint != declaredFingerprint) {
                return false
            }
            val token = recipient.optString("rotation_token", "")
            val signatureText = recipient.optString("rotation_signature", "")
            if (token.length < 20 || token.length > 64) {
                return false
            }
            if (
                !Regex("^[A-Za-z0-9_-]+$").matches(token) ||
                signatureText.length < 80 ||
                signatureText.length > 120
            ) {
                return false
            }
            if (!Regex("^[A-Za-z0-9_-]+$").matches(signatureText)) {
                return false
            }
            val signature = SILCryptoProtocol.base64UrlData(signatureText)
            if (signature.size != 64) {
                return false
            }
            // The signature is checked against the previously pinned signing key, not the new one.
            return SILCryptoProtocol.p256Verify(
                coordinate(previousSignKey.optString("x", "")),
                coordinate(previousSignKey.optString("y", "")),
                signature,
                rotationPayload(
                    recipient,
                    newEncKey,
                    newSignKey
                )
            )
        }

        /**
         * Builds the signed bytes as compact JSON text with a fixed key order, so the signer must
         * produce exactly this text, byte for byte, including the lowercased fingerprints.
         */
        private fun rotationPayload(
            recipient: JSONObject,
            newEncKey: JSONObject,
            newSignKey: JSONObject
        ): ByteArray {
            val previousFingerprint =
                recipient
                    .optString("previous_fingerprint", "")
                    .lowercase(Locale.ROOT)
            val newFingerprint =
                recipient
                    .optString("fingerprint", "")
                    .lowercase(Locale.ROOT)
            return (
                "{\"v\":1,\"user_key\":\"${recipient.optString("user_key", "")}\"," +
                    "\"previous_fingerprint\":\"$previousFingerprint\"," +
                    "\"new_fingerprint\":\"$newFingerprint\"," +
                    "\"rotation_token\":\"${recipient.optString("rotation_token", "")}\"," +
                    "\"enc_public_jwk\":{${publicFields(newEncKey)}}," +
                    "\"sign_public_jwk\":{${publicFields(newSignKey)}}}"
                ).toByteArray(StandardCharsets.UTF_8)
        }

        /**
         * Only x and y come from the JWK; kty, crv and ext are fixed, so other members never
         * change the signed bytes.
         */
        private fun publicFields(jwk: JSONObject): String =
            "\"kty\":\"EC\",\"crv\":\"P-256\"," +
                "\"x\":\"${jwk.optString("x", "")}\"," +
                "\"y\":\"${jwk.optString("y", "")}\",\"ext\":true"

        /**
         * Each coordinate is validated before hashing, so a bad key throws instead of yielding a
         * fingerprint. The hash covers fixed-order compact JSON of the two keys.
         */
        @Throws(Exception::class)
        private fun identityFingerprint(encryptionJwk: JSONObject, signingJwk: JSONObject): String {
            val encryptionX = encryptionJwk.optString("x", "")
            val encryptionY = encryptionJwk.optString("y", "")
            val signingX = signingJwk.optString("x", "")
            val signingY = signingJwk.optString("y", "")
            coordinate(encryptionX)
            coordinate(encryptionY)
            coordinate(signingX)
            coordinate(signingY)
            val payload =
                "{\"enc\":{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"$encryptionX\",\"y\":\"$encryptionY\"}," +
                "\"sign\":{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"$signingX\",\"y\":\"$signingY\"}}"
            val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(StandardCharsets.UTF_8))
            val result = StringBuilder(64)
            for (value in digest) {
                // Each byte becomes two lowercase hex digits, so 32 digest bytes give the 64
                // characters FINGERPRINT expects.
                result.append(String.format(Locale.ROOT, "%02x", value.toInt() and 0xff))
            }
            return result.toString()
        }

        @Throws(Exception::class)
        private fun coordinate(value: String?): ByteArray {
            // A P-256 coordinate is 32 bytes, so any other decoded length is rejected.
            val bytes = SILCryptoProtocol.base64UrlData(value.orEmpty())
            if (bytes.size != 32) {
                throw Exception("مفتاح P-256 غير صالح")
            }
            return bytes
        }

        private fun isValidFingerprint(value: String?): Boolean =
            value != null && FINGERPRINT.matcher(value).matches()

        /**
         * Stored entries are lowercased before comparison, but target is compared as passed, so
         * callers pass it lowercase.
         */
        private fun contains(source: JSONArray?, target: String): Boolean {
            if (source == null) {
                return false
            }
            for (index in 0 until source.length()) {
                val value = source.optString(index, "").lowercase(Locale.ROOT)
                if (target == value) {
                    return true
                }
            }
            return false
        }

        private const val VAULT_KEY = "16b7e1cedcd8730134cc90e4e33e69431f88fedc307a071d6edf5a7d1ac8f686"

        /**
         * Lowercase hex of a SHA-256 digest, i.e. 64 characters.
         */
        private val FINGERPRINT: Pattern =
            Pattern.compile("^[a-f0-9]{64}$")
        /**
         * A role prefix, a colon and a positive integer without leading zeros, e.g. store:42.
         */
        private val USER_KEY: Pattern =
            Pattern.compile("^(?:customer|store|employee|admin|chat_user):[1-9][0-9]*$")
    }
}
