/*
 * Derives conversation ids and per-recipient wrap keys, seals and opens data with AES-GCM, and
 * does P-256 key agreement and signing with fixed 32-byte and 64-byte raw encodings, plus unpadded
 * base64url and hex text forms. A typical path runs p256SharedSecret into one of the wrap-key
 * functions, then into seal or open with AAD from the matching aad function. Both sides must
 * rebuild byte-identical AAD and key context. The members keep no mutable state; JCA objects are
 * created on each call, so calls need no setup or order. compatibilitySelfTest runs the same
 * functions against fixed vectors.
 */
package com.solsalia.sil

import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The private constructor leaves the companion object as the only entry point, so nothing is
 * instantiated.
 */
class SILCryptoProtocol private constructor() {
    /**
     * Holds one key pair as three 32-byte big-endian arrays: the private scalar and the public
     * point's x and y. These are the exact widths that p256SharedSecret, p256Sign and p256Verify
     * check for.
     */
    class P256KeyMaterial(
        @JvmField val privateD: ByteArray,
        @JvmField val publicX: ByteArray,
        @JvmField val publicY: ByteArray
    )

    companion object {
        /**
         * The index order matches decodeBase64: 0-25 are upper case, 26-51 lower case, 52-61
         * digits, then '-' and '_'.
         */
        private val BASE64_URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray()

        /**
         * Builds an order-independent id for a two-party conversation. The two keys are sorted,
         * joined by a newline, hashed with SHA-256 and prefixed with "direct:". Example:
         * customer:5 and store:12 give "customer:5\nstore:12" whichever side is local, so both
         * parties get the same "direct:" plus 64 lowercase hex digits.
         */
        @Throws(GeneralSecurityException::class)
        @JvmStatic
        fun directScopeRef(
            localUserKey: String?,
            peerUserKey: String?
        ): String {
            // Each key must be one of the listed roles, a colon and a positive decimal with no
            // leading zero, so customer:0 and store:07 both fail. Null and identical keys are
            // rejected as well.
            val pattern = "^(?:customer|store|employee|admin|chat_user):[1-9][0-9]*$"
            if (localUserKey == null || peerUserKey == null || localUserKey == peerUserKey ||
                !localUserKey.matches(Regex(pattern)) || !peerUserKey.matches(Regex(pattern))
            ) {
                throw GeneralSecurityException("invalid direct conversation identity")
            }
            // The comparison is plain String ordering by UTF-16 code units, not locale-aware.
            val canonical = if (localUserKey < peerUserKey) {
                localUserKey + "\n" + peerUserKey
            } else {
                peerUserKey + "\n" + localUserKey
            }
            return "direct:" + hex(MessageDigest.getInstance("SHA-256").digest(utf8(canonical)))
        }

        @JvmStatic
        fun utf8(value: String): ByteArray = value.toByteArray(StandardCharsets.UTF_8)

        /**
         * Encodes without '=' padding. Whole 3-byte groups give four characters, a trailing single
         * byte gives two and a trailing pair gives three. Example: the byte 0xff forms block
         * 0xff0000, whose top 6-bit groups are 63 and 48, so the result is "_w".
         */
        @JvmStatic
        fun base64Url(value: ByteArray): String {
            // (n*4+2)/3 is the unpadded output length, so the builder never grows.
            val output = StringBuilder((value.size * 4 + 2) / 3)
            var index = 0
            while (index + 2 < value.size) {
                val block = ((value[index++].toInt() and 0xff) shl 16) or
                    ((value[index++].toInt() and 0xff) shl 8) or
                    (value[index++].toInt() and 0xff)
                output.append(BASE64_URL[(block ushr 18) and 0x3f])
                    .append(BASE64_URL[(block ushr 12) and 0x3f])
                    .append(BASE64_URL[(block ushr 6) and 0x3f])
                    .append(BASE64_URL[block and 0x3f])
            }
            // Only 0, 1 or 2 bytes can remain after the loop. For 0, nothing more is appended.
            when (value.size - index) {
                1 -> {
                    val block = (value[index].toInt() and 0xff) shl 16
                    output.append(BASE64_URL[(block ushr 18) and 0x3f])
                        .append(BASE64_URL[(block ushr 12) and 0x3f])
                }
                2 -> {
                    val block = ((value[index].toInt() and 0xff) shl 16) or
                        ((value[index + 1].toInt() and 0xff) shl 8)
                    output.append(BASE64_URL[(block ushr 18) and 0x3f])
                        .append(BASE64_URL[(block ushr 12) and 0x3f])
                        .append(BASE64_URL[(block ushr 6) and 0x3f])
                }
            }
            return output.toString()
        }

        /**
         * Decodes unpadded base64url by shifting 6 bits per character into an accumulator and
         * writing a byte whenever 8 or more bits are held. Example: "_w" feeds 63 and 48, giving
         * 4080 in 12 bits, so 4080 ushr 4 = 0xff is written and the low 4 bits are dropped. Any
         * character outside the alphabet, '=' included, makes require throw
         * IllegalArgumentException.
         */
        @JvmStatic
        fun base64UrlData(value: String): ByteArray {
            // Each character adds 6 bits and a byte is written per 8, so length*6/8 rounded down
            // is the count produced. Example: 86 characters give 64 bytes, and one character gives
            // an empty array.
            var output = ByteArray(value.length * 6 / 8)
            var accumulator = 0
            var bits = 0
            var written = 0
            for (character in value) {
                val decoded = decodeBase64(character)
                require(decoded >= 0) { "Invalid base64url value" }
                accumulator = (accumulator shl 6) or decoded
                bits += 6
                if (bits >= 8) {
                    bits -= 8
                    output[written++] = (accumulator ushr bits).toByte()
                    // Only the unconsumed low bits are kept, so the accumulator stays under 14
                    // bits before the next shift.
                    accumulator = accumulator and ((1 shl bits) - 1)
                }
            }
            if (written != output.size) {
                output = output.copyOf(written)
            }
            return output
        }

        /**
         * Returns -1 for anything outside the alphabet, which base64UrlData rejects.
         */
        private fun decodeBase64(value: Char): Int = when {
            value in 'A'..'Z' -> value.code - 'A'.code
            value in 'a'..'z' -> value.code - 'a'.code + 26
            value in '0'..'9' -> value.code - '0'.code + 52
            value == '-' -> 62
            value == '_' -> 63
            else -> -1
        }

        /**
         * Builds AAD for a message body from a version label and the fields joined by newlines,
         * with plainSize as decimal text. open must get byte-identical AAD, so both sides need the
         * same token, scope, size and the same base64url iv string.
         */
        @JvmStatic
        fun messageAad(
            token: String,
            scopeType: String,
            scopeRef: String,
            plainSize: Int,
            iv: String
        ): ByteArray = utf8(lineJoin("AKRAM-E2EE-MESSAGE-v1", token, scopeType, scopeRef, plainSize, iv))

        /**
         * Binds a wrapped message key to the token and the recipient's userKey, so it cannot be
         * reused for another recipient.
         */
        @JvmStatic
        fun messageWrapAad(token: String, userKey: String): ByteArray =
            utf8("AKRAM-E2EE-MESSAGE-WRAP-v1\n$token\n$userKey")

        /**
         * Runs HKDF-SHA256 over an ECDH secret to get a 32-byte key. The salt hashes a label with
         * the token, and the info holds another label with userKey, so each token and recipient
         * get a different key. Its labels differ from fileWrapKey's, so message and file keys from
         * one secret never coincide.
         */
        @Throws(GeneralSecurityException::class)
        @JvmStatic
        fun messageWrapKey(sharedSecret: ByteArray, token: String, userKey: String): ByteArray {
            val salt = MessageDigest.getInstance("SHA-256")
                .digest(utf8("AkramChat-E2EE-Message-HKDF-Salt-v1\n$token"))
            return hkdfSha256(
                sharedSecret,
                salt,
                utf8("AkramChat-E2EE-Message-WrapKey-v1\n$userKey"),
                32
            )
        }

        /**
         * Version 1 file AAD binds the token, file name, MIME type, size and iv string.
         */
        @JvmStatic
        fun fileAad(
            token: String,
            originalName: String,
            mimeType: String,
            plainSize: Int,
            iv: String
        ): ByteArray = utf8(lineJoin("AKRAM-E2EE-FILE-v1", token, originalName, mimeType, plainSize, iv))

        @JvmStatic
        fun fileWrapAad(token: String, userKey: String): ByteArray =
            utf8("AKRAM-E2EE-WRAP-v1\n$token\n$userKey")

        /**
         * Same scheme as messageWrapKey but with file labels.
         */
        @Throws(GeneralSecurityException::class)
        @JvmStatic
        fun fileWrapKey(sharedSecret: ByteArray, token: String, userKey: String): ByteArray {
            val salt = MessageDigest.getInstance("SHA-256")
                .digest(utf8("AkramChat-E2EE-HKDF-Salt-v1\n$token"))
            return hkdfSha256(
                sharedSecret,
                salt,
                utf8("AkramChat-E2EE-WrapKey-v1\n$userKey"),
                32
            )
        }

        /**
         * Version 2 adds scope, clientTxId and attachmentIndex to the AAD. A sealed attachment
         * moved to another conversation, transaction or position then fails GCM authentication on
         * open.
         */
        @JvmStatic
        fun fileAadV2(
            token: String,
            scopeType: String,
            scopeRef: String,
            clientTxId: String,
            attachmentIndex: Int,
            originalName: String,
            mimeType: String,
            plainSize: Int,
            iv: String
        ): ByteArray = utf8(
            lineJoin(
                "AKRAM-E2EE-FILE-v2",
                token,
                scopeType,
                scopeRef,
                clientTxId,
                attachmentIndex,
                originalName,
                mimeType,
                plainSize,
                iv
            )
        )

        /**
         * Version 2 wrap AAD also carries recipientFingerprint, tying the wrapped key to one
         * recipient key as well as one userKey.
         */
        @JvmStatic
        fun fileWrapAadV2(
            token: String,
            scopeType: String,
            scopeRef: String,
            clientTxId: String,
            attachmentIndex: Int,
            userKey: String,
            recipientFingerprint: String
        ): ByteArray = utf8(
            lineJoin(
                "AKRAM-E2EE-WRAP-v2",
                token,
                scopeType,
                scopeRef,
                clientTxId,
                attachmentIndex,
                userKey,
                recipientFingerprint
            )
        )

        /**
         * Unlike v1, the whole newline-joined context goes into both the salt hash and the info.
         * Any differing field, such as attachmentIndex 0 versus 1, therefore gives an unrelated
         * key.
         */
        @Throws(GeneralSecurityException::class)
        @JvmStatic
        fun fileWrapKeyV2(
            sharedSecret: ByteArray,
            token: String,
            scopeType: String,
            scopeRef: String,
            clientTxId: String,
            attachmentIndex: Int,
            userKey: String,
            recipientFingerprint: String
        ): ByteArray {
            val context = lineJoin(
                token,
                scopeType,
                scopeRef,
                clientTxId,
                attachmentIndex,
                userKey,
                recipientFingerprint
            )
            val salt = MessageDigest.getInstance("SHA-256").digest(utf8("AkramChat-E2EE-HKDF-Salt-v2\n$context"))
            return hkdfSha256(sharedSecret, salt, utf8("AkramChat-E2EE-WrapKey-v2\n$context"), 32)
        }

        /**
         * AES-GCM with a 128-bit tag. The result is the ciphertext with the 16-byte tag appended,
         * so it is plaintext.size + 16 bytes. The key must be 16, 24 or 32 bytes, and the wrap
         * functions give 32. A nonce must never repeat under one key, because GCM loses
         * confidentiality and integrity on reuse.
         */
        @Throws(GeneralSecurityException::class)
        @JvmStatic
        fun seal(
            plaintext: ByteArray,
            key: ByteArray,
            nonce: ByteArray,
            aad: ByteArray
        ): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, nonce)
            )
            cipher.updateAAD(aad)
            return cipher.doFinal(plaintext)
        }

        /**
         * Reverses seal and expects the tag at the end. If the key, nonce, AAD or any byte
         * differs, doFinal throws AEADBadTagException, a GeneralSecurityException, and no
         * plaintext is returned.
         */
        @Throws(GeneralSecurityException::class)
        @JvmStatic
        fun open(
            ciphertextAndTag: ByteArray,
            key: ByteArray,
            nonce: ByteArray,
            aad: ByteArray
        ): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, nonce)
            )
            cipher.updateAAD(aad)
            return cipher.doFinal(ciphertextAndTag)
        }

        /**
         * ECDH on P-256: the provider returns the x coordinate of d times the peer point.
         * fixedWidth pads it to exactly 32 bytes, so both parties feed identical bytes to HKDF.
         * Each input must be 32 bytes, or privateKey and publicKey throw.
         */
        @Throws(GeneralSecurityException::class)
        @JvmStatic
        fun p256SharedSecret(
            privateD: ByteArray,
            publicX: ByteArray,
            publicY: ByteArray
        ): ByteArray {
            val privateKey = privateKey(privateD)
            val publicKey = publicKey(publicX, publicY)
            val agreement = KeyAgreement.getInstance("ECDH")
            agreement.init(privateKey)
            agreement.doPhase(publicKey, true)
            return fixedWidth(agreement.generateSecret(), 32)
        }

        /**
         * BigInteger.toByteArray can return 33 bytes when the top bit needs a 0x00 sign byte, or
         * fewer than 32 when leading bytes are zero. fixedWidth normalizes every case to 32 bytes.
         */
        @Throws(GeneralSecurityException::class)
        @JvmStatic
        fun generateP256KeyMaterial(): P256KeyMaterial {
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
            val pair = generator.generateKeyPair()
            val privateKey = pair.private as ECPrivateKey
            val publicKey = pair.public as ECPublicKey
            return P256KeyMaterial(
                fixedWidth(privateKey.s.toByteArray(), 32),
                fixedWidth(publicKey.w.affineX.toByteArray(), 32),
                fixedWidth(publicKey.w.affineY.toByteArray(), 32)
            )
        }

        /**
         * The JCA signer emits DER, which derToRaw turns into the 64-byte r||s layout that
         * p256Verify accepts. The signing nonce is random, so signing the same data twice gives
         * different bytes.
         */
        @Throws(GeneralSecurityException::class)
        @JvmStatic
        fun p256Sign(privateD: ByteArray, data: ByteArray): ByteArray {
            val signer = Signature.getInstance("SHA256withECDSA")
            signer.initSign(privateKey(privateD), SecureRandom())
            signer.update(data)
            return derToRaw(signer.sign())
        }

        /**
         * Converts the 64-byte r||s signature back to DER for the JCA verifier. It returns false
         * for a well-formed signature that does not match, and throws for wrong sizes.
         */
        @Throws(GeneralSecurityException::class)
        @JvmStatic
        fun p256Verify(publicX: ByteArray, publicY: ByteArray, rawSignature: ByteArray, data: ByteArray): Boolean {
            if (rawSignature.size != 64) throw GeneralSecurityException("invalid P-256 signature")
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(publicKey(publicX, publicY))
            verifier.update(data)
            return verifier.verify(rawToDer(rawSignature))
        }

        /**
         * Looks up the secp256r1 domain parameters on every call; both key builders below depend
         * on it.
         */
        @Throws(GeneralSecurityException::class)
        private fun p256Parameters(): ECParameterSpec =
            AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
                .getParameterSpec(ECParameterSpec::class.java)

        /**
         * Reads d as an unsigned big-endian integer. Only its length is checked here.
         */
        @Throws(GeneralSecurityException::class)
        private fun privateKey(privateD: ByteArray): ECPrivateKey {
            if (privateD.size != 32) throw GeneralSecurityException("invalid P-256 private key")
            return KeyFactory.getInstance("EC")
                .generatePrivate(ECPrivateKeySpec(BigInteger(1, privateD), p256Parameters())) as ECPrivateKey
        }

        /**
         * Both coordinates are read as unsigned big-endian integers, so a set top bit is never
         * taken as a sign.
         */
        @Throws(GeneralSecurityException::class)
        private fun publicKey(publicX: ByteArray, publicY: ByteArray): ECPublicKey {
            if (publicX.size != 32 || publicY.size != 32) {
                throw GeneralSecurityException("invalid P-256 public key")
            }
            return KeyFactory.getInstance("EC").generatePublic(
                ECPublicKeySpec(
                    ECPoint(BigInteger(1, publicX), BigInteger(1, publicY)),
                    p256Parameters()
                )
            ) as ECPublicKey
        }

        // Strips leading zero bytes and left-pads the big-endian value to the given width.
        @Throws(GeneralSecurityException::class)
        private fun fixedWidth(value: ByteArray, width: Int): ByteArray {
            var first = 0
            // The loop stops at the last byte, so all-zero input keeps one byte and yields all
            // zeros. Example: 33 bytes starting 00 80 give first = 1 and are copied to offset 0. A
            // 31-byte input is copied to offset 1.
            while (first < value.size - 1 && value[first].toInt() == 0) first++
            val length = value.size - first
            if (length > width) throw GeneralSecurityException("integer exceeds P-256 width")
            return ByteArray(width).also { System.arraycopy(value, first, it, width - length, length) }
        }

        /**
         * Parses SEQUENCE { INTEGER r, INTEGER s }. The tag must be 0x30, the length must equal
         * all remaining bytes, and no bytes may follow s. Each integer may be 33 bytes with a sign
         * byte, which fixedWidth strips, and longer values throw.
         */
        @Throws(GeneralSecurityException::class)
        private fun derToRaw(der: ByteArray): ByteArray {
            // A one-element array serves as a cursor shared by readByte, readLength and
            // readInteger, each advancing it past what it consumed.
            val offset = intArrayOf(0)
            if (readByte(der, offset) != 0x30) throw GeneralSecurityException("invalid ECDSA DER sequence")
            if (readLength(der, offset) != der.size - offset[0]) throw GeneralSecurityException("invalid ECDSA DER length")
            val r = readInteger(der, offset)
            val s = readInteger(der, offset)
            if (offset[0] != der.size) throw GeneralSecurityException("trailing ECDSA DER bytes")
            return ByteArray(64).also {
                System.arraycopy(fixedWidth(r, 32), 0, it, 0, 32)
                System.arraycopy(fixedWidth(s, 32), 0, it, 32, 32)
            }
        }

        @Throws(GeneralSecurityException::class)
        private fun rawToDer(raw: ByteArray): ByteArray {
            if (raw.size != 64) throw GeneralSecurityException("invalid raw ECDSA signature")
            // Each half is converted to minimal DER INTEGER content, from 1 to 33 bytes.
            val r = unsignedInteger(raw.copyOfRange(0, 32))
            val s = unsignedInteger(raw.copyOfRange(32, 64))
            // r and s are each at most 33 bytes, so the body is at most 2+33+2+33 = 70 bytes. That
            // stays under 128, which is why a single short-form length byte is enough for it.
            val bodyLength = 2 + r.size + 2 + s.size
            var cursor = 0
            // Writes 0x30 and the body length, then 0x02, length and bytes for r, then the same
            // for s.
            return ByteArray(2 + bodyLength).also { output ->
                output[cursor++] = 0x30
                output[cursor++] = bodyLength.toByte()
                output[cursor++] = 0x02
                output[cursor++] = r.size.toByte()
                System.arraycopy(r, 0, output, cursor, r.size)
                cursor += r.size
                output[cursor++] = 0x02
                output[cursor++] = s.size.toByte()
                System.arraycopy(s, 0, output, cursor, s.size)
            }
        }

        // Minimal DER INTEGER encoding: drops leading zeros, adds a 0x00 prefix when the high bit is set.
        private fun unsignedInteger(value: ByteArray): ByteArray {
            var first = 0
            while (first < value.size - 1 && value[first].toInt() == 0) first++
            val prefix = value[first].toInt() and 0x80 != 0
            return ByteArray(value.size - first + if (prefix) 1 else 0).also {
                System.arraycopy(value, first, it, if (prefix) 1 else 0, value.size - first)
            }
        }

        /**
         * Returns the byte as 0..255 and advances the cursor; reading past the end throws instead
         * of indexing out of range.
         */
        @Throws(GeneralSecurityException::class)
        private fun readByte(source: ByteArray, offset: IntArray): Int {
            if (offset[0] >= source.size) throw GeneralSecurityException("truncated ECDSA DER")
            return source[offset[0]++].toInt() and 0xff
        }

        /**
         * A first byte under 0x80 is the length itself. Otherwise its low bits count the length
         * bytes that follow, and only 1 or 2 are allowed. Example: 0x81 0x46 gives 70, while 0x80
         * (indefinite) or 0x83 throws.
         */
        @Throws(GeneralSecurityException::class)
        private fun readLength(source: ByteArray, offset: IntArray): Int {
            val first = readByte(source, offset)
            if (first and 0x80 == 0) return first
            val count = first and 0x7f
            if (count !in 1..2) throw GeneralSecurityException("unsupported ECDSA DER length")
            var length = 0
            repeat(count) { length = (length shl 8) or readByte(source, offset) }
            return length
        }

        /**
         * Requires tag 0x02 and a length of at least 1 that fits in the source. It returns the raw
         * content bytes, any sign byte included.
         */
        @Throws(GeneralSecurityException::class)
        private fun readInteger(source: ByteArray, offset: IntArray): ByteArray {
            if (readByte(source, offset) != 0x02) throw GeneralSecurityException("invalid ECDSA DER integer")
            val length = readLength(source, offset)
            if (length < 1 || offset[0] + length > source.size) {
                throw GeneralSecurityException("invalid ECDSA DER integer length")
            }
            val value = source.copyOfRange(offset[0], offset[0] + length)
            offset[0] += length
            return value
        }

        /**
         * HKDF-SHA256 per RFC 5869. Extract sets prk = HMAC(salt, input). Expand chains T(i) =
         * HMAC(prk, T(i-1) || info || i) from an empty T(0) until length bytes are filled. Every
         * caller asks for 32 bytes, which is exactly one block.
         */
        @Throws(GeneralSecurityException::class)
        private fun hkdfSha256(
            input: ByteArray,
            salt: ByteArray,
            info: ByteArray,
            length: Int
        ): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            // SecretKeySpec rejects an empty key, but every salt passed here is a 32-byte SHA-256
            // digest.
            mac.init(SecretKeySpec(salt, "HmacSHA256"))
            val prk = mac.doFinal(input)

            val output = ByteArray(length)
            var previous = ByteArray(0)
            var counter = 1
            var written = 0
            while (written < length) {
                mac.init(SecretKeySpec(prk, "HmacSHA256"))
                mac.update(previous)
                mac.update(info)
                mac.update(counter.toByte())
                previous = mac.doFinal()
                counter += 1
                // The final block is truncated when length is not a multiple of 32.
                val count = minOf(previous.size, length - written)
                System.arraycopy(previous, 0, output, written, count)
                written += count
            }
            return output
        }
        /**
         * Checks that this runtime reproduces fixed vectors: the message wrap key, the AAD digest,
         * the AES-GCM ciphertext and round trip, ECDH, sign and verify, and verifying an
         * externally produced raw signature. It returns false on the first mismatch.
         */
        @JvmStatic
        fun compatibilitySelfTest(): Boolean {
            try {
                // The secret is bytes 0..31 and the nonce is bytes 0..11. These fixed inputs make
                // every derived value deterministic.
                val secret = ByteArray(32) { it.toByte() }
                val nonce = ByteArray(12) { it.toByte() }
                val token = "test-token-01"
                val ivB64 = base64Url(nonce)
                val aad = messageAad(token, "direct", "direct:test-scope", 17, ivB64)
                if (base64Url(messageWrapKey(secret, token, "001")) != "hT5BrszCYA8TU5-9F236bHB8el7Z0lwUU5YVb1vc1O8") return false
                if (hex(MessageDigest.getInstance("SHA-256").digest(aad)) !=
                    "d540b6fec6d587d8bdd35f5bec7bfcbd46686e19208b874010d86ac79bd05bff"
                ) return false
                val plaintext = utf8("مرحبا صِل")
                val cipher = seal(plaintext, secret, nonce, aad)
                // With fixed key, nonce and AAD, GCM output is deterministic, so the ciphertext
                // can be compared exactly.
                if (base64Url(cipher) != "nocOqh1IGrNV5rdTBDDotAfF8tQIqx-bdKvtvD1vHCXW") return false
                if (!MessageDigest.isEqual(plaintext, open(cipher, secret, nonce, aad))) return false

                // With private scalar 1, ECDH returns the peer point's own x coordinate, so the
                // secret must equal gx. The same pair is then used to sign and verify.
                val one = ByteArray(32).also { it[31] = 1 }
                val gx = hexData("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296")
                val gy = hexData("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5")
                if (!MessageDigest.isEqual(gx, p256SharedSecret(one, gx, gy))) return false
                // Signing uses a random nonce, so only verification can be checked, not the
                // signature bytes.
                val signature = p256Sign(one, aad)
                if (!p256Verify(gx, gy, signature, aad)) return false
                // 86 base64url characters decode to 64 bytes, the raw r||s length p256Verify
                // requires.
                val webCryptoSignature = base64UrlData(
                    "oDRXyjdQO919PWXB-hjagZ2rOy8NKvCbaXR4KyCgrH-zl9ikG2SESgHWxslIuBkJcAaJVcD6e1SOfDNxOR2G_Q"
                )
                return p256Verify(gx, gy, webCryptoSignature, utf8("SIL-WebCrypto-P256-compat-v1"))
            } catch (_: GeneralSecurityException) {
                return false
            }
        }

        /**
         * Takes two hex digits per byte, and an odd trailing digit is ignored. toByte wraps
         * 0x80..0xff to negative values, which keeps the bit pattern.
         */
        private fun hexData(value: String): ByteArray = ByteArray(value.length / 2) {
            value.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }

        /**
         * Writes two lowercase digits per byte, using Locale.ROOT so output does not depend on the
         * default locale.
         */
        private fun hex(bytes: ByteArray): String {
            val output = StringBuilder(bytes.size * 2)
            for (value in bytes) output.append(String.format(Locale.ROOT, "%02x", value.toInt() and 0xff))
            return output.toString()
        }

        /**
         * Converts each value with toString, so Ints become decimal and null becomes "null". The
         * results are joined with single newlines and no trailing one.
         */
        private fun lineJoin(vararg values: Any?): String =
            values.joinToString("\n") { it.toString() }
    }
}
