/*
 * Manages the device's end-to-end encryption identity, which is two P-256 key pairs: one for key
 * agreement and one for signing. The private halves are kept in SILSecureVault under a SHA-256
 * fingerprint of the public halves. ensure reads the server bootstrap and either proves the stored
 * private keys still match the registered identity, or generates, stores and registers a new
 * identity. forceResetMissingLocalKey replaces an identity only when the vault holds no record for
 * it, and submitForceReset sends the rotation with at most one session refresh and replay. Key
 * generation and vault checks run on one background executor, and forceResetInFlight lets only one
 * reset run at a time.
 */
package com.solsalia.sil

import android.content.Context
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes the API client used for the register, rotate and session requests; every public operation
 * reports its result through a Completion or ForceResetCompletion callback rather than a return
 * value.
 */
class SILNativeIdentityCoordinator(context: Context, private val api: SILNativeAPIClient) {
    /**
     * created is true only when createAndRegister finished a new registration; every verification
     * path reports false.
     */
    interface Completion { fun complete(success: Boolean, created: Boolean, message: String) }
    /**
     * needsReconciliation is true when the rotation may have reached the server but its outcome is
     * unconfirmed; fingerprint is the new fingerprint once one was generated, and otherwise empty.
     */
    interface ForceResetCompletion {
        fun complete(success: Boolean, fingerprint: String, message: String, needsReconciliation: Boolean)
    }

    /**
     * Keeps the application context so the coordinator does not hold on to a shorter-lived context
     * passed in by the caller.
     */
    private val context = context.applicationContext
    /**
     * One thread, so key generation, vault reads and writes, and verification for all operations
     * run one after another rather than in parallel.
     */
    private val crypto = Executors.newSingleThreadExecutor()
    /**
     * Single source for salts, IVs, recovery secrets, rotation tokens and verification nonces.
     */
    private val random = SecureRandom()
    /**
     * Guarded by the coordinator lock; set by forceResetMissingLocalKey and cleared by each final
     * outcome of the background task or the server callbacks.
     */
    private var forceResetInFlight = false

    /**
     * Example: a bootstrap of {e2ee:{ready:true, identity:{}}} has an empty identity, so a new
     * identity is created. A null bootstrap, or ready false, fails at once on the caller thread
     * with created false.
     */
    fun ensure(bootstrap: JSONObject?, completion: Completion) {
        val e2ee = bootstrap?.optJSONObject("e2ee")
        if (e2ee == null || !e2ee.optBoolean("ready", false)) {
            completion.complete(false, false, "تهيئة التشفير الطرفي في الخادم غير مكتملة")
            return
        }
        val identity = e2ee.optJSONObject("identity")
        if (identity != null && identity.length() > 0) {
            verifyExisting(identity, completion)
        } else {
            createAndRegister(completion)
        }
    }

    /**
     * shutdownNow drops queued tasks, so their completions are never called.
     */
    fun shutdown() { crypto.shutdownNow() }

    /**
     * Copies the identity through its JSON text before the background task sees it, so later
     * changes the caller makes to its own object do not reach the check.
     */
    fun verifyExistingIdentity(identity: JSONObject?, completion: Completion) {
        if (identity == null || identity.length() == 0) {
            completion.complete(false, false, "هوية التشفير المسجلة غير موجودة")
            return
        }
        verifyExisting(JSONObject(identity.toString()), completion)
    }

    /**
     * The precondition checks run under the coordinator lock on the caller thread, so testing and
     * setting forceResetInFlight cannot interleave with another call. Each rejection before the
     * background task reports an empty fingerprint and needsReconciliation false, because nothing
     * has been generated or sent yet.
     */
    @Synchronized
    fun forceResetMissingLocalKey(
        identity: JSONObject?,
        trustedCurrentDevice: Boolean,
        authorizationEpoch: Long,
        generation: Long,
        sessionRefreshFields: Map<String, String>,
        isGenerationCurrent: (Long) -> Boolean,
        completion: ForceResetCompletion
    ) {
        if (forceResetInFlight) {
            completion.complete(
                false,
                "",
                "إعادة إنشاء التشفير قيد التنفيذ",
                false
            )
            return
        }
        // Proceeds only when the caller vouches for this device and the shared session store
        // reports an authenticated session.
        if (!trustedCurrentDevice
            || !SILNativeSessionStore.shared().current().authenticated
        ) {
            completion.complete(
                false,
                "",
                "يلزم تنفيذ هذا الإجراء من جهاز موثوق داخل جلسة قائمة",
                false
            )
            return
        }
        // Works on a copy. A missing identity or fingerprint becomes an empty string, which fails
        // the 64-hex-digit check below; uppercase hex passes because it is lowercased first.
        val previousFingerprint =
            identity?.let { JSONObject(it.toString()) }
                ?.optString("fingerprint", "")
                ?.lowercase(Locale.ROOT)
                ?: ""
        if (!Regex("^[a-f0-9]{64}$").matches(previousFingerprint)) {
            completion.complete(
                false,
                "",
                "بصمة التشفير الحالية غير صالحة",
                false
            )
            return
        }

        // A vault read that throws counts as failure rather than absence, because the reset may go
        // ahead only when the key is positively known to be missing.
        val existingVaultRecord = try {
            SILSecureVault.read(context, previousFingerprint)
        } catch (_: Throwable) {
            completion.complete(
                false,
                "",
                "تعذر تأكيد غياب المفتاح المحلي",
                false
            )
            return
        }
        // An empty stored string counts as absent, the same as verifyExisting's isNullOrEmpty
        // test.
        if (existingVaultRecord != null && existingVaultRecord.isNotEmpty()) {
            completion.complete(
                false,
                "",
                "المفتاح المحلي موجود؛ أُوقف إنشاء هوية بديلة",
                false
            )
            return
        }

        // Set before the lock is released; from here on the background task and the server
        // callbacks are responsible for clearing it.
        forceResetInFlight = true
        crypto.execute {
            var newFingerprint = ""
            var remoteMutationSubmitted = false
            try {
                // Checked before any key is generated, so a reset whose epoch or generation has
                // moved on does no work. The throw lands in the catch, which does not call
                // completion while the same check still fails.
                requireCurrent(authorizationEpoch, generation, isGenerationCurrent)
                val encryption =
                    SILCryptoProtocol.generateP256KeyMaterial()
                val signing =
                    SILCryptoProtocol.generateP256KeyMaterial()
                val encPublicJwk = publicJwk(encryption)
                val signPublicJwk = publicJwk(signing)
                val encPrivateJwk =
                    privateJwk(encryption, "deriveBits")
                val signPrivateJwk =
                    privateJwk(signing, "sign")
                val fingerprint =
                    fingerprint(encPublicJwk, signPublicJwk)
                newFingerprint = fingerprint
                // These 32 random bytes become the recovery secret: it encrypts privateBundle and
                // is also kept in the vault record.
                val recoverySecretData = ByteArray(32)
                random.nextBytes(recoverySecretData)
                val recoverySecret =
                    SILCryptoProtocol.base64Url(recoverySecretData)
                val privateBundle = wrap(
                    encPrivateJwk,
                    signPrivateJwk,
                    recoverySecret
                )
                // The 16-byte rotation token is sent through the policy fields and is not part of
                // the vault record.
                val rotationTokenData = ByteArray(16)
                random.nextBytes(rotationTokenData)
                val rotationToken =
                    SILCryptoProtocol.base64Url(rotationTokenData)
                val vaultRecord =
                    JSONObject()
                        .put("fingerprint", fingerprint)
                        .put("enc_private_jwk", encPrivateJwk)
                        .put("sign_private_jwk", signPrivateJwk)
                        .put("recovery_secret", recoverySecret)
                        .put(
                            "stored_at",
                            System.currentTimeMillis()
                        )

                // The new private keys are written and then read back before anything is sent. A
                // null read throws, so the rotation request is never made for a key that did not
                // reach the vault.
                SILSecureVault.write(
                    context,
                    fingerprint,
                    vaultRecord.toString()
                )
                val storedRecord =
                    SILSecureVault.read(context, fingerprint)
                        ?: throw IllegalStateException(
                            "لم تؤكد خزنة Android حفظ المفتاح الجديد"
                        )
                val expectedIdentity =
                    JSONObject()
                        .put("fingerprint", fingerprint)
                        .put("enc_public_jwk", encPublicJwk)
                        .put("sign_public_jwk", signPublicJwk)
                val verificationNonce = ByteArray(32)
                random.nextBytes(verificationNonce)
                // Runs the full signing and key-agreement proof on the text the vault returned, so
                // a record altered or truncated in storage fails here rather than after the server
                // has switched identities.
                verifyPrivateVaultRecord(
                    storedRecord,
                    expectedIdentity,
                    verificationNonce
                )

                // Checked again because generating keys and running wrap's 310000-round PBKDF2 can
                // take long enough for the session or generation to change.
                requireCurrent(authorizationEpoch, generation, isGenerationCurrent)
                val fields = SILIdentityForceResetPolicy.fields(
                    previousFingerprint,
                    encPublicJwk,
                    signPublicJwk,
                    privateBundle,
                    rotationToken
                )
                // Set before the call, so an exception thrown from inside submitForceReset is
                // reported with needsReconciliation true.
                remoteMutationSubmitted = true
                submitForceReset(
                    fields,
                    fingerprint,
                    authorizationEpoch,
                    generation,
                    sessionRefreshFields,
                    isGenerationCurrent,
                    true,
                    completion
                )
            } catch (error: Throwable) {
                // Cleared under the coordinator lock whether or not the caller is still current,
                // so a stale failure does not block later resets.
                synchronized(this) { forceResetInFlight = false }
                // A failure belonging to an outdated epoch or generation is dropped without
                // calling completion.
                if (SILNativeSessionStore.shared()
                        .isAuthorizationEpochCurrent(authorizationEpoch)
                    && isGenerationCurrent(generation)
                ) {
                    completion.complete(
                        false,
                        newFingerprint,
                        safe(error),
                        remoteMutationSubmitted
                    )
                }
            }
        }
    }

    /**
     * Runs on the executor and calls completion there. It succeeds only when the registered
     * fingerprint has a vault record that passes verifyPrivateVaultRecord. A missing record fails
     * without a replacement being generated; replacing it is left to forceResetMissingLocalKey.
     */
    private fun verifyExisting(identity: JSONObject, completion: Completion) {
        crypto.execute {
            try {
                val fingerprint = identity.optString("fingerprint", "").lowercase(Locale.ROOT)
                if (!Regex("^[a-f0-9]{64}$").matches(fingerprint)) throw Exception("هوية التشفير المسجلة غير صالحة")
                val record = SILSecureVault.read(context, fingerprint)
                if (record.isNullOrEmpty()) {
                    throw Exception("مفتاح التشفير غير موجود على هذا الجهاز. لن يستبدله صِل تلقائيًا حفاظًا على رسائلك القديمة.")
                }
                val verificationNonce = ByteArray(32)
                random.nextBytes(verificationNonce)
                verifyPrivateVaultRecord(record, identity, verificationNonce)
                completion.complete(true, false, "")
            } catch (error: Throwable) {
                completion.complete(false, false, safe(error))
            }
        }
    }

    /**
     * mayRefreshCsrf is true on the first send and false on the replay, so at most two rotation
     * requests are made. forceResetInFlight stays set across the refresh and the replay, and is
     * cleared just before each final outcome.
     */
    private fun submitForceReset(
        fields: Map<String, String>,
        newFingerprint: String,
        authorizationEpoch: Long,
        generation: Long,
        sessionRefreshFields: Map<String, String>,
        isGenerationCurrent: (Long) -> Boolean,
        mayRefreshCsrf: Boolean,
        completion: ForceResetCompletion
    ) {
        api.request(
            "e2ee_identity_rotate",
            "POST",
            fields
        ) { body, error, status ->
            if (!SILNativeSessionStore.shared()
                    .isAuthorizationEpochCurrent(authorizationEpoch)
                || !isGenerationCurrent(generation)
            ) {
                synchronized(this) { forceResetInFlight = false }
                return@request
            }
            if (SILIdentityForceResetPolicy
                    .shouldRefreshCsrf(
                        status,
                        mayRefreshCsrf
                    )
            ) {
                // Refresh the session once, then replay the rotation without allowing another refresh.
                api.request(
                    "session",
                    "POST",
                    sessionRefreshFields
                ) { sessionBody, sessionError, sessionStatus ->
                    if (!SILNativeSessionStore.shared()
                            .isAuthorizationEpochCurrent(authorizationEpoch)
                        || !isGenerationCurrent(generation)
                    ) {
                        synchronized(this) {
                            forceResetInFlight = false
                        }
                        return@request
                    }

                    // The refresh succeeds only with no error, a status in 200..299 and
                    // authenticated true in the body; for example, 204 passes the range and 302
                    // does not. On failure the rotation's outcome is unknown, so
                    // needsReconciliation is true.
                    if (sessionError != null
                        || sessionStatus !in 200..299
                        || sessionBody?.optBoolean("authenticated", false) != true
                    ) {
                        val message =
                            synchronized(this) {
                                forceResetInFlight = false
                                sessionError
                                    ?: "تعذر تجديد جلسة صِل لتأكيد التشفير الجديد"
                            }
                        completion.complete(
                            false,
                            newFingerprint,
                            message,
                            true
                        )
                        return@request
                    }

                    // Replays with the fields from replayFields and the same new fingerprint; the
                    // vault already holds the new key, so nothing is generated again.
                    submitForceReset(
                        SILIdentityForceResetPolicy
                            .replayFields(fields),
                        newFingerprint,
                        authorizationEpoch,
                        generation,
                        sessionRefreshFields,
                        isGenerationCurrent,
                        false,
                        completion
                    )
                }
                return@request
            }
            // Cleared before completion, so the callback can start another reset.
            synchronized(this) { forceResetInFlight = false }
            // Success requires serverConfirmed to accept the body for the new fingerprint. Any
            // other reply, including a 2xx body that the policy rejects, reports
            // needsReconciliation true.
            if (error == null && body != null
                && SILIdentityForceResetPolicy.serverConfirmed(
                    body,
                    newFingerprint
                )
            ) {
                completion.complete(
                    true,
                    newFingerprint,
                    "",
                    false
                )
                return@request
            }
            completion.complete(
                false,
                newFingerprint,
                error ?: "لم يؤكد الخادم مفتاح التشفير الجديد",
                true
            )
        }
    }

    /**
     * Generates and stores a fresh identity, then registers its public keys and the wrapped
     * private bundle. The vault write comes before the request. Success requires the server's
     * echoed fingerprint, once lowercased, to equal the local one; for example, an uppercase echo
     * of the same hex still matches.
     */
    private fun createAndRegister(completion: Completion) {
        crypto.execute {
            try {
                val encryption = SILCryptoProtocol.generateP256KeyMaterial()
                val signing = SILCryptoProtocol.generateP256KeyMaterial()
                val encPublicJwk = publicJwk(encryption)
                val signPublicJwk = publicJwk(signing)
                val encPrivateJwk = privateJwk(encryption, "deriveBits")
                val signPrivateJwk = privateJwk(signing, "sign")
                val fingerprint = fingerprint(encPublicJwk, signPublicJwk)
                val recoverySecret = ByteArray(32)
                random.nextBytes(recoverySecret)
                val recoveryText = SILCryptoProtocol.base64Url(recoverySecret)
                val privateBundle = wrap(encPrivateJwk, signPrivateJwk, recoveryText)
                val vaultRecord = JSONObject().put("fingerprint", fingerprint)
                    .put("enc_private_jwk", encPrivateJwk)
                    .put("sign_private_jwk", signPrivateJwk)
                    .put("recovery_secret", recoveryText)
                    .put("stored_at", System.currentTimeMillis())
                // LinkedHashMap keeps the three fields in insertion order. The recovery secret
                // itself is not sent, only the bundle encrypted with it.
                val fields = LinkedHashMap<String, String>()
                fields["enc_public_jwk"] = encPublicJwk.toString()
                fields["sign_public_jwk"] = signPublicJwk.toString()
                fields["private_bundle"] = privateBundle.toString()
                SILSecureVault.write(context, fingerprint, vaultRecord.toString())
                api.request("e2ee_identity_register", "POST", fields) { body, error, _ ->
                    if (error != null || body == null) {
                        completion.complete(false, false, error ?: "تعذر تسجيل هوية التشفير")
                        return@request
                    }
                    val registered = body.optJSONObject("identity")?.optString("fingerprint", "")?.lowercase(Locale.ROOT) ?: ""
                    if (fingerprint != registered) {
                        completion.complete(false, false, "رفض صِل حفظ مفتاح تشفير غير مطابق")
                        return@request
                    }
                    completion.complete(true, true, "")
                }
            } catch (error: Throwable) {
                completion.complete(false, false, safe(error))
            }
        }
    }

    /**
     * PBKDF2-HMAC-SHA256 with a fresh 16-byte salt and 310000 iterations derives 256 bits from the
     * recovery secret. That key drives AES-256-GCM with a fresh 12-byte IV and a 128-bit tag. The
     * returned object carries every parameter needed to derive the key again from the secret, but
     * neither the secret nor the key.
     */
    private fun wrap(encPrivateJwk: JSONObject, signPrivateJwk: JSONObject, recoverySecret: String): JSONObject {
        val salt = ByteArray(16)
        val iv = ByteArray(12)
        random.nextBytes(salt)
        random.nextBytes(iv)
        val pbkdf = PBEKeySpec(recoverySecret.toCharArray(), salt, RECOVERY_ITERATIONS, 256)
        val recoveryKeyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(pbkdf).encoded
        pbkdf.clearPassword()
        val plaintext = JSONObject().put("v", 1).put("enc_private_jwk", encPrivateJwk).put("sign_private_jwk", signPrivateJwk)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(recoveryKeyBytes, "AES"), GCMParameterSpec(128, iv))
        // The fixed AAD ties the ciphertext to this recovery format; decryption must supply the
        // same bytes or the GCM tag check fails.
        cipher.updateAAD(RECOVERY_AAD)
        val ciphertext = cipher.doFinal(plaintext.toString().toByteArray(StandardCharsets.UTF_8))
        // The derived key bytes are zeroed once the cipher has used them, just as the password
        // characters were cleared after derivation.
        Arrays.fill(recoveryKeyBytes, 0.toByte())
        return JSONObject().put("v", 1).put("kdf", "PBKDF2-SHA256").put("iterations", RECOVERY_ITERATIONS)
            .put("salt", SILCryptoProtocol.base64Url(salt)).put("iv", SILCryptoProtocol.base64Url(iv))
            .put("ciphertext", SILCryptoProtocol.base64Url(ciphertext))
    }

    companion object {
        /**
         * Written into each bundle's iterations field, so every bundle records the count it was
         * made with.
         */
        private const val RECOVERY_ITERATIONS = 310000
        private val RECOVERY_AAD = "AkramChat-E2EE-Recovery-v1".toByteArray(StandardCharsets.UTF_8)
        /**
         * Builds a public JWK with ext true and no key_ops. privateJwk adds d and a single key_ops
         * entry: deriveBits for the agreement key, sign for the signing key.
         */
        private fun publicJwk(key: SILCryptoProtocol.P256KeyMaterial) = JSONObject().put("kty", "EC").put("crv", "P-256")
            .put("x", SILCryptoProtocol.base64Url(key.publicX)).put("y", SILCryptoProtocol.base64Url(key.publicY)).put("ext", true)
        private fun privateJwk(key: SILCryptoProtocol.P256KeyMaterial, keyOperation: String) = publicJwk(key)
            .put("d", SILCryptoProtocol.base64Url(key.privateD)).put("key_ops", JSONArray().put(keyOperation))
        /**
         * Rebuilds a public JWK from any EC JWK by copying only x and y; verifyPrivateVaultRecord
         * uses this to drop d and key_ops from the stored private keys before fingerprinting.
         */
        private fun publicJwk(key: JSONObject) = JSONObject().put("kty", "EC").put("crv", "P-256")
            .put("x", key.optString("x", "")).put("y", key.optString("y", "")).put("ext", true)
        /**
         * Asymmetric check: the left (stored private) JWK may omit kty and crv, which then default
         * to EC and P-256, but the right (published) JWK must state both. Example: a left JWK
         * without crv and a right JWK with crv P-256 and equal x and y return true.
         */
        private fun samePublic(left: JSONObject, right: JSONObject): Boolean {
            return left.optString("kty", "EC") == "EC"
                && left.optString("crv", "P-256") == "P-256"
                && right.optString("kty", "") == "EC"
                && right.optString("crv", "") == "P-256"
                && left.optString("x", "") == right.optString("x", "")
                && left.optString("y", "") == right.optString("y", "")
        }
        /**
         * Any decoded length other than 32 throws; a 31-byte coordinate, for example, is rejected.
         */
        private fun coordinate(value: String?): ByteArray {
            val bytes = SILCryptoProtocol.base64UrlData(value ?: "")
            if (bytes.size != 32) throw Exception("مفتاح P-256 غير صالح")
            return bytes
        }
        /**
         * The canonical text leaves out ext, key_ops and d, so a private JWK and its public form
         * give the same fingerprint. The 32 digest bytes print as 64 lowercase hex digits,
         * matching the fingerprint regex used elsewhere; a byte of -1 masks to 255 and prints as
         * ff.
         */
        private fun fingerprint(enc: JSONObject, sign: JSONObject): String {
            // Each coordinate must decode to 32 bytes before hashing.
            coordinate(enc.optString("x", ""))
            coordinate(enc.optString("y", ""))
            coordinate(sign.optString("x", ""))
            coordinate(sign.optString("y", ""))
            // Match the required UTF-8 canonical JSON byte-for-byte:
            val canonical = "{\"enc\":{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"${enc.optString("x", "")}\",\"y\":\"${enc.optString("y", "")}\"}," +
                "\"sign\":{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"${sign.optString("x", "")}\",\"y\":\"${sign.optString("y", "")}\"}}"
            return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(StandardCharsets.UTF_8)).joinToString("") { String.format(Locale.ROOT, "%02x", it.toInt() and 0xff) }
        }
        /**
         * Uses the exception's message when it has non-whitespace text; a null error, a null
         * message or a blank message gives the fixed fallback text.
         */
        private fun safe(error: Throwable?) = error?.message?.takeIf { it.trim().isNotEmpty() } ?: "تعذر تهيئة مفتاح التشفير الأصلي"

        /**
         * Throws instead of returning a flag, so a stale reset ends in forceResetMissingLocalKey's
         * catch.
         */
        private fun requireCurrent(
            authorizationEpoch: Long,
            generation: Long,
            isGenerationCurrent: (Long) -> Boolean
        ) {
            if (!SILNativeSessionStore.shared()
                    .isAuthorizationEpochCurrent(authorizationEpoch)
                || !isGenerationCurrent(generation)
            ) {
                throw IllegalStateException(
                    "انتهت صلاحية عملية إعادة التشفير"
                )
            }
        }

        /**
         * Proves that a stored vault record belongs to the published identity, checking in order:
         * the fingerprint format, the record's fingerprint, the four JWKs, the recomputed
         * fingerprint and public coordinates, a signature round trip, then a key-agreement round
         * trip. Each failure throws with a user-facing message, and returning normally is the only
         * success signal.
         */
        internal fun verifyPrivateVaultRecord(
            stored: String,
            identity: JSONObject,
            verificationNonce: ByteArray
        ) {
            require(verificationNonce.size == 32) {
                "اختبار المفتاح المحلي غير صالح"
            }
            val expectedFingerprint =
                identity.optString("fingerprint", "").lowercase(Locale.ROOT)
            if (!Regex("^[a-f0-9]{64}$").matches(
                    expectedFingerprint
                )
            ) {
                throw Exception("هوية التشفير المسجلة غير صالحة")
            }
            // JSONObject throws on malformed stored text, and callers report that like any other
            // failure.
            val record = JSONObject(stored)
            if (record.optString("fingerprint", "")
                    .lowercase(Locale.ROOT) != expectedFingerprint
            ) {
                throw Exception("سجل المفتاح المحلي لا يطابق البصمة المطلوبة")
            }
            val encPrivateJwk = record.optJSONObject("enc_private_jwk")
            val signPrivateJwk = record.optJSONObject("sign_private_jwk")
            val encPublicJwk = identity.optJSONObject("enc_public_jwk")
            val signPublicJwk = identity.optJSONObject("sign_public_jwk")
            if (encPrivateJwk == null || signPrivateJwk == null
                || encPublicJwk == null || signPublicJwk == null
            ) {
                throw Exception("مفتاح التشفير المحلي غير صالح")
            }
            // Recomputed from the private JWKs' own x and y, so a record whose coordinates were
            // changed after fingerprinting no longer matches. MessageDigest.isEqual takes the same
            // time wherever the two strings differ.
            val localFingerprint = fingerprint(
                publicJwk(encPrivateJwk),
                publicJwk(signPrivateJwk)
            )
            if (!MessageDigest.isEqual(
                    localFingerprint.toByteArray(
                        StandardCharsets.US_ASCII
                    ),
                    expectedFingerprint.toByteArray(
                        StandardCharsets.US_ASCII
                    )
                )
                || !samePublic(encPrivateJwk, encPublicJwk)
                || !samePublic(signPrivateJwk, signPublicJwk)
            ) {
                throw Exception(
                    "المفتاح المحلي لا يطابق هوية التشفير المسجلة للحساب"
                )
            }

            // Signing the random nonce with d and verifying it with the published x and y shows
            // that d belongs to the published signing key, which matching x and y alone would not
            // prove.
            val signature = SILCryptoProtocol.p256Sign(
                coordinate(signPrivateJwk.optString("d", "")),
                verificationNonce
            )
            if (!SILCryptoProtocol.p256Verify(
                    coordinate(signPublicJwk.optString("x", "")),
                    coordinate(signPublicJwk.optString("y", "")),
                    signature,
                    verificationNonce
                )
            ) {
                throw Exception(
                    "فشل اختبار توقيع مفتاح التشفير المحلي"
                )
            }

            // A throwaway key pair checks the agreement key in both directions: the stored d with
            // the ephemeral public point, and the ephemeral d with the published point. The two
            // 32-byte secrets are equal only when d matches the published enc key.
            val ephemeralKey =
                SILCryptoProtocol.generateP256KeyMaterial()
            val privateSideSecret = SILCryptoProtocol.p256SharedSecret(
                coordinate(encPrivateJwk.optString("d", "")),
                ephemeralKey.publicX,
                ephemeralKey.publicY
            )
            val publishedPublicSecret = SILCryptoProtocol.p256SharedSecret(
                ephemeralKey.privateD,
                coordinate(encPublicJwk.optString("x", "")),
                coordinate(encPublicJwk.optString("y", ""))
            )
            if (privateSideSecret.size != 32
                || publishedPublicSecret.size != 32
                || !MessageDigest.isEqual(
                    privateSideSecret,
                    publishedPublicSecret
                )
            ) {
                throw Exception(
                    "فشل اختبار مفتاح تبادل التشفير المحلي"
                )
            }
        }
    }
}
