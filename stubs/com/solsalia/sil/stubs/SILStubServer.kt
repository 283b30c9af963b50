package com.solsalia.sil.stubs

/*
 * Stand-in for the chat server the app talks to (https://service.example/chat/mobile-api.php and
 * the avatar host https://media-host.example), which can't be had here. It serves HTTPS on this
 * machine; the JVM reaches it under those names through its hosts file setting
 * (-Djdk.net.hosts.file) and trusts its certificate through javax.net.ssl.trustStore, both set by
 * the pom. State lives in memory and every answer is computed from the request: accounts,
 * sessions (cookie + csrf), devices and their approval, recovery codes, E2EE identities and their
 * rotation, threads and messages, profiles, settings, account deletion, the files it serves under
 * /media/ (avatars, attachments) on either name, the attachments' ciphertexts (downloaded with GET
 * under /chat/attachments/), and calls (TURN credentials, the call owned by the device that
 * started or answered it, the signals each side leaves for the other).
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SILStubServer private constructor() {
    class Account(val key: String, val number: String, var password: String) {
        var name = "مستخدم $number"
        var bio = ""
        var avatar = ""
        val trustedDevices = linkedSetOf<String>()
        /** The registered E2EE identity: fingerprint and public keys, as the app reads them. */
        var identity: JSONObject? = null
        val blocked = linkedSetOf<String>()
        var defaultRetentionDays = 0
    }

    class Group(val id: String, val name: String, val members: List<String>)

    /** One stored message: the envelope exactly as sent, and who hid it. */
    class Message(val id: Long, val thread: String, val senderKey: String, var text: String, val meta: JSONObject?) {
        val created = System.currentTimeMillis()
        var deletedForEveryone = false
        val hiddenFor = mutableSetOf<String>()
        val attachments = JSONArray()
        var clientTxId = ""
    }

    class Session(val id: String, val deviceId: String) {
        var csrf = token(16)
        var accountKey: String? = null
        var revoked = false
        var recoveryNumber = ""
        var recoveryVerified = false
        var approvalId = ""
    }

    class Approval(val id: String, val accountKey: String, val sessionId: String, val deviceId: String, val expiresAt: Long) {
        var status = "pending"
    }

    /** A form field or an uploaded file part, in the order the request sent them. */
    class Part(val name: String, val value: String, val fileName: String? = null, val data: ByteArray? = null)

    /** One parsed request: its action, form parts, session and device. */
    class Request(val action: String, val method: String, val parts: List<Part>, val session: Session) {
        fun field(name: String): String = parts.lastOrNull { it.name == name && it.fileName == null }?.value.orEmpty()
        fun all(name: String): List<Part> = parts.filter { it.name == name }
        val account: Account? get() = session.accountKey?.let { instance.accounts[it] }
    }

    /** A JSON answer, or (data) the bytes of a download. */
    class Answer(val status: Int, val body: JSONObject, val data: ByteArray? = null)

    /** An uploaded attachment's ciphertext, downloadable by the members of its thread. */
    class StoredFile(val thread: String, val data: ByteArray)

    val accounts = linkedMapOf<String, Account>()
    val sessions = mutableMapOf<String, Session>()
    val approvals = linkedMapOf<String, Approval>()
    val groups = linkedMapOf<String, Group>()
    val messages = mutableListOf<Message>()
    private val recoveryCodes = mutableMapOf<String, String>()
    private var nextCustomer = 1
    private var nextMessage = 1L
    private val files = linkedMapOf<Long, StoredFile>()
    private var nextFile = 1L
    /** The highest attachment envelope version e2ee_recipients reports; 1 makes the app write v1. */
    var attachmentMaxVersion = 2

    /** Forgets every account, session and message, so each test starts from an empty server. */
    @Synchronized fun reset() {
        accounts.clear(); sessions.clear(); approvals.clear(); recoveryCodes.clear(); groups.clear(); messages.clear()
        calls.clear(); held.clear()
        nextCustomer = 1
        nextMessage = 1L
        media.clear(); failures.clear()
        files.clear(); nextFile = 1L; attachmentMaxVersion = 2
    }

    /** An account made on the server side, as one registered elsewhere; trustedDevice names a device that already holds it. */
    @Synchronized fun register(number: String, password: String, name: String = "مستخدم $number", trustedDevice: String? = null): Account {
        val account = Account("customer:${nextCustomer++}", number, password)
        account.name = name
        trustedDevice?.let { account.trustedDevices.add(it) }
        accounts[account.key] = account
        return account
    }

    /** A group of these accounts, as made by its owner elsewhere. */
    @Synchronized fun createGroup(name: String, vararg numbers: String): Group {
        val group = Group((groups.size + 1).toString(), name, numbers.mapNotNull { accountByNumber(it)?.key })
        groups[group.id] = group
        return group
    }

    /** The approval requests waiting for the account's trusted devices. */
    @Synchronized fun pendingApprovals(number: String): List<Approval> =
        approvals.values.filter { it.status == "pending" && it.accountKey == accountByNumber(number)?.key }

    /** The 8-digit code the support side would read out for a recovery request of this number. */
    @Synchronized fun recoveryCode(number: String): String? = recoveryCodes[number]

    /** Ends every session of the account on the server, as an expiry or a revocation would. */
    @Synchronized fun revokeSessions(number: String) {
        val key = accountByNumber(number)?.key ?: return
        sessions.values.filter { it.accountKey == key }.forEach { it.revoked = true }
    }

    @Synchronized fun approve(approvalId: String, approved: Boolean): Boolean {
        val approval = approvals[approvalId]?.takeIf { it.status == "pending" } ?: return false
        approval.status = if (approved) "approved" else "rejected"
        if (approved) accounts[approval.accountKey]?.trustedDevices?.add(approval.deviceId)
        return true
    }

    fun accountByNumber(number: String): Account? = accounts.values.firstOrNull { it.number == number }

    @Synchronized private fun dispatch(request: Request): Answer {
        if (request.method == "POST" && request.action != "session" && request.field("csrf") != request.session.csrf) {
            return fail(419, "انتهت صلاحية الصفحة، أعد المحاولة")
        }
        return when (request.action) {
            "session" -> if (request.session.revoked) fail(401, "انتهت الجلسة") else ok(sessionEnvelope(request.session))
            "login" -> login(request)
            "register" -> register(request)
            "recovery_request", "recovery_renew" -> recoveryRequest(request)
            "recovery_verify" -> recoveryVerify(request)
            "recovery_redeem" -> recoveryRedeem(request)
            "approval_status" -> approvalStatus(request)
            "approval_cancel" -> {
                approvals[request.session.approvalId]?.takeIf { it.status == "pending" }?.status = "cancelled"
                request.session.approvalId = ""
                ok(JSONObject())
            }
            "logout" -> { request.session.accountKey = null; ok(JSONObject()) }
            else -> authorized(request)
        }
    }

    private fun authorized(request: Request): Answer {
        val account = request.account
        if (request.session.revoked || account == null) return fail(401, "انتهت الجلسة")
        failures.remove(request.action)?.let { return fail(it, "تعذر إكمال الطلب، أعد المحاولة") }
        if (request.action == "e2ee_identity_register") return registerIdentity(account, request)
        settingsFamily(account, request)?.let { return it }
        if (request.action == "profile_update") return updateProfile(account, request)
        if (request.action.startsWith("call_")) return callAction(account, request)
        val thread = thread(account, request) ?: return fail(404, "المحادثة غير موجودة")
        return when (request.action) {
            "messages", "group_messages" -> ok(threadAnswer(account, thread, request))
            "e2ee_recipients" -> recipients(account, thread)
            "send", "group_send" -> send(account, thread, request)
            "message_delete" -> deleteMessage(account, thread, request)
            "block" -> {
                val peer = thread.removePrefix("direct:").split("|").first { it != account.key }
                if (!account.blocked.remove(peer)) account.blocked.add(peer)
                ok(JSONObject().put("block_status", blockStatus(account, peer)))
            }
            "clear" -> {
                val hidden = JSONArray()
                visible(account, thread).forEach { it.hiddenFor.add(account.key); hidden.put(it.id) }
                ok(JSONObject().put("hidden_for_me_ids", hidden))
            }
            "profile" -> contactProfile(account, thread)
            "shared_files" -> sharedFiles(account, thread, request)
            else -> fail(404, "إجراء غير معروف")
        }
    }

    /** The thread a request names: "direct:<a>|<b>" for two accounts, "group:<id>" for a group it belongs to. */
    private fun thread(account: Account, request: Request): String? {
        val groupId = request.field("group_id")
        if (request.action.startsWith("group_") || request.field("scope") == "group" || groupId.isNotEmpty()) {
            return groups[groupId]?.takeIf { account.key in it.members }?.let { "group:${it.id}" }
        }
        val peer = accounts[request.field("to")]?.takeIf { it.key != account.key } ?: return null
        return "direct:" + listOf(account.key, peer.key).sorted().joinToString("|")
    }

    private fun members(thread: String): List<String> =
        if (thread.startsWith("group:")) groups[thread.removePrefix("group:")]?.members.orEmpty() else thread.removePrefix("direct:").split("|")

    private fun visible(account: Account, thread: String): List<Message> =
        messages.filter { it.thread == thread && account.key !in it.hiddenFor }

    private fun blockStatus(account: Account, peer: String): JSONObject =
        JSONObject().put("blocked_by_me", peer in account.blocked).put("blocked_me", accounts[peer]?.blocked?.contains(account.key) == true)

    private fun threadAnswer(account: Account, thread: String, request: Request): JSONObject {
        val before = request.field("before_id").toLongOrNull() ?: Long.MAX_VALUE
        val older = visible(account, thread).filter { it.id < before }
        val page = older.takeLast(PAGE)
        val answer = JSONObject().put("messages", JSONArray().also { list -> page.forEach { list.put(record(account, it)) } })
            .put("has_more", older.size > page.size).put("oldest_id", page.firstOrNull()?.id ?: 0).put("server_ts", System.currentTimeMillis() / 1000)
        if (thread.startsWith("direct:")) {
            val peer = members(thread).first { it != account.key }
            answer.put("recipient", profile(accounts.getValue(peer))).put("block_status", blockStatus(account, peer))
        }
        return answer
    }

    /** A message as one reader sees it; the envelope is returned as it was sent. */
    fun record(reader: Account, message: Message): JSONObject {
        val sender = accounts[message.senderKey]
        val time = java.time.Instant.ofEpochMilli(message.created).atZone(java.time.ZoneId.systemDefault())
        return JSONObject().put("id", message.id).put("mine", message.senderKey == reader.key)
            .put("sender_key", message.senderKey).put("sender_name", sender?.name ?: "")
            .put("time", "%02d:%02d".format(time.hour, time.minute)).put("date_label", time.toLocalDate().toString())
            .put("deleted_for_everyone", message.deletedForEveryone)
            .put("text", if (message.deletedForEveryone) "" else message.text)
            .put("message", if (message.deletedForEveryone) "" else message.text)
            .put("e2ee_message", if (message.deletedForEveryone) null else message.meta)
            .put("attachments", if (message.deletedForEveryone) JSONArray() else message.attachments)
            .put("client_tx_id", message.clientTxId).put("delivered", true)
    }

    private fun registerIdentity(account: Account, request: Request): Answer {
        val enc = JSONObject(request.field("enc_public_jwk"))
        val sign = JSONObject(request.field("sign_public_jwk"))
        val identity = JSONObject().put("fingerprint", fingerprint(enc, sign)).put("enc_public_jwk", enc).put("sign_public_jwk", sign)
        account.identity = identity
        return ok(JSONObject().put("identity", identity).put("e2ee", JSONObject().put("ready", true).put("identity", identity)))
    }

    /** The members' registered identities (the sender's own included), or who has none. */
    private fun recipients(account: Account, thread: String): Answer {
        val recipients = JSONArray()
        val missing = JSONArray()
        members(thread).mapNotNull { accounts[it] }.forEach { member ->
            val identity = member.identity
            if (identity == null) missing.put(member.key) else recipients.put(JSONObject(identity.toString()).put("user_key", member.key))
        }
        return ok(JSONObject().put("recipients", recipients).put("missing", missing).put("attachment_e2ee_max_version", attachmentMaxVersion))
    }

    private fun send(account: Account, thread: String, request: Request): Answer {
        val peer = members(thread).firstOrNull { it != account.key }
        if (thread.startsWith("direct:") && peer != null && (peer in account.blocked || accounts[peer]?.blocked?.contains(account.key) == true)) {
            return fail(403, "لا يمكن المراسلة في هذه المحادثة")
        }
        val meta = request.field("e2ee_message_meta").takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
        val message = Message(nextMessage++, thread, account.key, request.field("message"), meta)
        message.clientTxId = request.field("client_tx_id")
        attach(message, request)?.let { return it }
        messages += message
        return ok(JSONObject().put("message", record(account, message)))
    }

    /**
     * Stores each attachments[] file with the e2ee_meta[] field of the same position and lists it on
     * the message: its download url, name, mime and plain size from the meta, and the meta as e2ee.
     */
    private fun attach(message: Message, request: Request): Answer? {
        val metas = request.all("e2ee_meta[]").filter { it.fileName == null }
        request.all("attachments[]").filter { it.data != null }.forEachIndexed { index, upload ->
            val meta = metas.getOrNull(index)?.let { JSONObject(it.value) } ?: return fail(422, "بيانات تشفير المرفق ناقصة")
            val id = nextFile++
            files[id] = StoredFile(message.thread, upload.data!!)
            message.attachments.put(JSONObject().put("id", id).put("url", "$DOWNLOAD_PATH$id")
                .put("original_name", meta.optString("original_name")).put("mime", meta.optString("mime"))
                .put("size", meta.optInt("plain_size")).put("e2ee", meta))
        }
        return null
    }

    /** GET <DOWNLOAD_PATH><id>: an attachment's ciphertext, to a signed-in member of its thread only. */
    private fun download(session: Session, id: String): Answer {
        val account = session.accountKey?.let { accounts[it] }
        if (session.revoked || account == null) return fail(401, "انتهت الجلسة")
        val file = id.toLongOrNull()?.let { files[it] }?.takeIf { account.key in members(it.thread) } ?: return fail(404, "المرفق غير موجود")
        return Answer(200, JSONObject(), file.data)
    }

    private fun deleteMessage(account: Account, thread: String, request: Request): Answer {
        val message = visible(account, thread).firstOrNull { it.id.toString() == request.field("message_id") } ?: return fail(404, "الرسالة غير موجودة")
        if (request.field("for") != "everyone") {
            message.hiddenFor.add(account.key)
            return ok(JSONObject().put("hidden_for_me_ids", JSONArray().put(message.id)))
        }
        if (message.senderKey != account.key) return fail(403, "لا يمكن حذف رسالة غيرك لدى الطرفين")
        message.deletedForEveryone = true
        return ok(JSONObject().put("deleted_for_everyone_ids", JSONArray().put(message.id)))
    }

    private fun login(request: Request): Answer {
        val account = accountByNumber(request.field("identifier"))
        if (account == null || account.password != request.field("password")) return fail(422, "رقم صِل أو كلمة المرور غير صحيحة")
        if (account.trustedDevices.isNotEmpty() && request.session.deviceId !in account.trustedDevices) {
            val approval = Approval(token(8), account.key, request.session.id, request.session.deviceId, System.currentTimeMillis() + APPROVAL_TTL * 1000L)
            approvals[approval.id] = approval
            request.session.approvalId = approval.id
            return ok(JSONObject().put("approval_waiting", true).put("approval_id", approval.id).put("expires_in", APPROVAL_TTL))
        }
        return signIn(request.session, account)
    }

    private fun register(request: Request): Answer {
        val number = request.field("customer_number")
        val password = request.field("password")
        return when {
            !number.matches(Regex("^[0-9]{9}$")) -> fail(422, "رقم صِل يتكون من 9 أرقام")
            accountByNumber(number) != null -> fail(422, "رقم صِل مستخدم من قبل")
            password.length < 8 -> fail(422, "كلمة المرور 8 أحرف على الأقل")
            password != request.field("password_confirm") -> fail(422, "كلمتا المرور غير متطابقتين")
            request.field("terms") != "1" -> fail(422, "يلزم قبول شروط الاستخدام")
            else -> {
                val account = Account("customer:${nextCustomer++}", number, password)
                accounts[account.key] = account
                signIn(request.session, account)
            }
        }
    }

    private fun recoveryRequest(request: Request): Answer {
        val number = request.field("customer_number").ifEmpty { request.session.recoveryNumber }
        if (accountByNumber(number) == null) return fail(422, "لا يوجد حساب بهذا الرقم")
        val code = (10_000_000 + random.nextInt(90_000_000)).toString()
        recoveryCodes[number] = code
        request.session.recoveryNumber = number
        request.session.recoveryVerified = false
        val reference = "REC-" + token(3).uppercase()
        println("[stub server] recovery $reference for $number: code $code")
        return ok(JSONObject().put("mode", "recovery-code").put("reference", reference).put("recovery_state", "بانتظار الدعم الفني"))
    }

    private fun recoveryVerify(request: Request): Answer {
        val expected = recoveryCodes[request.session.recoveryNumber]
        if (expected == null || expected != request.field("code")) return fail(422, "رمز التفعيل غير صحيح")
        request.session.recoveryVerified = true
        return ok(JSONObject().put("mode", "recovery-password"))
    }

    private fun recoveryRedeem(request: Request): Answer {
        val account = accountByNumber(request.session.recoveryNumber)
        val password = request.field("password")
        return when {
            account == null || !request.session.recoveryVerified -> fail(422, "تحقق من رمز التفعيل أولًا")
            password.length < 8 -> fail(422, "كلمة المرور 8 أحرف على الأقل")
            password != request.field("password_confirm") -> fail(422, "كلمتا المرور غير متطابقتين")
            else -> {
                account.password = password
                recoveryCodes.remove(account.number)
                request.session.recoveryVerified = false
                account.trustedDevices.add(request.session.deviceId)
                signIn(request.session, account)
            }
        }
    }

    private fun approvalStatus(request: Request): Answer {
        val approval = approvals[request.field("approval_id")]?.takeIf { it.sessionId == request.session.id } ?: return fail(422, "طلب الاعتماد غير موجود")
        if (approval.status == "pending" && System.currentTimeMillis() > approval.expiresAt) approval.status = "expired"
        return when (approval.status) {
            "approved" -> signIn(request.session, accounts.getValue(approval.accountKey))
            "pending" -> ok(JSONObject().put("approval_waiting", true).put("approval_id", approval.id)
                .put("expires_in", ((approval.expiresAt - System.currentTimeMillis()) / 1000L).coerceAtLeast(1L)))
            else -> fail(422, "لم يُعتمد هذا الجهاز")
        }
    }

    private fun signIn(session: Session, account: Account): Answer {
        session.accountKey = account.key
        session.csrf = token(16)
        session.approvalId = ""
        account.trustedDevices.add(session.deviceId)
        return ok(sessionEnvelope(session))
    }

    /** The session as the app reads it; the threads are the other accounts. */
    fun sessionEnvelope(session: Session): JSONObject {
        val account = session.accountKey?.let { accounts[it] }
            ?: return JSONObject().put("authenticated", false).put("csrf", session.csrf)
        val conversations = JSONArray()
        accounts.values.filter { it.key != account.key }.forEach { conversations.put(profile(it)) }
        return JSONObject().put("authenticated", true).put("csrf", session.csrf)
            .put("me", profile(account))
            .put("e2ee", JSONObject().put("ready", true).put("identity", account.identity ?: JSONObject()))
            .put("conversations", conversations)
            .put("groups", JSONArray().also { list ->
                groups.values.filter { account.key in it.members }.forEach { list.put(JSONObject().put("id", it.id).put("name", it.name).put("members", it.members.size)) }
            })
    }

    // Calls: TURN credentials, start (owned by the starting device), answer (owned by the answering device), each end's
    // view of the call with the signals the other end left, end, and the call ringing for an account.

    /** One call between two accounts; each side's signals wait, in order, for the other side. */
    class CallRecord(val id: Long, val caller: String, val callee: String, val callerDevice: String, val video: Boolean, val startToken: String) {
        var state = "ringing"
        var calleeDevice = ""
        val signals = mutableListOf<JSONObject>()
    }

    /** Requests of an action held until release is counted down; answered once the held request is answered. */
    class Hold {
        val release = CountDownLatch(1)
        @Volatile var answered = false
    }

    val calls = mutableListOf<CallRecord>()
    private val held = ConcurrentHashMap<String, Hold>()
    private val turnSecret = token(16).toByteArray()
    private var nextSignal = 1L

    fun hold(action: String): Hold = Hold().also { held[action] = it }

    /** A call action as another device of this account sends it: the tests' far end of a call. */
    @Synchronized fun callAs(number: String, action: String, vararg fields: Pair<String, String>): JSONObject {
        val account = accountByNumber(number)!!
        val session = Session("far-end", "far-end-device").apply { accountKey = account.key }
        return callAction(account, Request(action, "POST", fields.map { Part(it.first, it.second) }, session)).body
    }

    private fun callAction(account: Account, request: Request): Answer {
        when (request.action) {
            "call_turn" -> {
                // TURN REST credentials: the username carries the expiry, the credential is its HMAC under the relay's secret.
                val username = "${System.currentTimeMillis() / 1000 + TURN_TTL}:${account.key}"
                val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }.doFinal(username.toByteArray())
                val server = JSONObject().put("urls", JSONArray().put("turn:turn.service.example:3478?transport=udp"))
                    .put("username", username).put("credential", Base64.getEncoder().encodeToString(mac))
                return ok(JSONObject().put("ice_servers", JSONArray().put(server)).put("ttl", TURN_TTL))
            }
            "call_incoming" -> return ok(JSONObject().put("call",
                calls.lastOrNull { it.callee == account.key && it.state == "ringing" }?.let { callJson(it, account, request.session) } ?: JSONObject.NULL))
            "call_start" -> {
                val thread = thread(account, request) ?: return fail(404, "المحادثة غير موجودة")
                val token = request.field("start_token")
                val record = calls.firstOrNull { it.caller == account.key && token.isNotEmpty() && it.startToken == token }
                    ?: CallRecord(calls.size + 1L, account.key, members(thread).first { it != account.key }, request.session.deviceId, request.field("kind") == "video", token).also { calls += it }
                return ok(JSONObject().put("call", callJson(record, account, request.session)))
            }
        }
        val record = calls.firstOrNull { it.id.toString() == request.field("call_id") && account.key in listOf(it.caller, it.callee) }
            ?: return fail(404, "المكالمة غير موجودة")
        val over = record.state == "ended" || record.state == "rejected"
        val answer = JSONObject()
        when (request.action) {
            "call_answer" -> {
                if (over || account.key != record.callee) return fail(409, "انتهت المكالمة")
                if (record.state == "ringing") { record.state = "answered"; record.calleeDevice = request.session.deviceId }
            }
            "call_signal" -> {
                if (over) return fail(409, "انتهت المكالمة")
                record.signals += JSONObject().put("id", nextSignal++).put("from", account.key).put("kind", request.field("kind")).put("payload", request.field("payload"))
            }
            "call_end" -> if (!over) record.state = if (request.field("reason") == "rejected" && account.key == record.callee) "rejected" else "ended"
            "call_state" -> {
                val after = request.field("after").toLongOrNull() ?: 0L
                answer.put("signals", JSONArray(record.signals.filter { it.getString("from") != account.key && it.getLong("id") > after }))
            }
            else -> return fail(404, "إجراء غير معروف")
        }
        return ok(answer.put("call", callJson(record, account, request.session)))
    }

    /** The call as one end sees it: owned when this device is the one that started or answered it. */
    private fun callJson(record: CallRecord, account: Account, session: Session): JSONObject {
        val outgoing = record.caller == account.key
        return JSONObject().put("id", record.id).put("state", record.state).put("video", record.video).put("incoming", !outgoing)
            .put("peer", profile(accounts.getValue(if (outgoing) record.callee else record.caller)))
            .put("owned", (if (outgoing) record.callerDevice else record.calleeDevice) == session.deviceId)
    }

    fun profile(account: Account): JSONObject = JSONObject().put("key", account.key).put("number", account.number)
        .put("name", account.name).put("bio", account.bio).put("avatar", account.avatar)

    // Profiles and shared files: the account's profile and its change, a thread's attachments, the
    // files under /media/, and the test hooks that put avatars and attachments there.

    /** Files served under /media/ by path; the bytes as uploaded. */
    private val media = mutableMapOf<String, ByteArray>()
    /** Actions whose next call fails with this status, as a server fault would. */
    private val failures = mutableMapOf<String, Int>()

    /** The account's avatar image, as uploaded elsewhere; its profile names it on the media host. */
    @Synchronized fun setAvatar(number: String, image: ByteArray) {
        val path = "/media/avatar-${token(6)}.png"
        media[path] = image
        accountByNumber(number)?.avatar = "https://media-host.example$path"
    }

    /**
     * A direct message with attachments, as sent elsewhere: each record is kept as given, with
     * "url" where its file's bytes are served.
     */
    @Synchronized fun storeAttachments(fromNumber: String, toNumber: String, files: List<Pair<JSONObject, ByteArray>>, clientTxId: String = ""): Message {
        val from = accountByNumber(fromNumber)!!
        val thread = "direct:" + listOf(from.key, accountByNumber(toNumber)!!.key).sorted().joinToString("|")
        val message = Message(nextMessage++, thread, from.key, "", null)
        message.clientTxId = clientTxId
        files.forEach { (record, bytes) ->
            val path = "/media/file-${token(6)}"
            media[path] = bytes
            message.attachments.put(JSONObject(record.toString()).put("url", "https://service.example$path"))
        }
        messages += message
        return message
    }

    /** The next call of this action fails with this status. */
    @Synchronized fun failNext(action: String, status: Int) { failures[action] = status }

    /** The peer's profile and how many files the thread holds for this reader. */
    private fun contactProfile(account: Account, thread: String): Answer {
        if (!thread.startsWith("direct:")) return fail(404, "الملف الشخصي غير موجود")
        val peer = accounts.getValue(members(thread).first { it != account.key })
        return ok(JSONObject().put("profile", profile(peer)).put("shared_files", withFiles(account, thread).sumOf { it.attachments.length() }))
    }

    /** A page of the thread's messages with attachments, newest last, older than before_id. */
    private fun sharedFiles(account: Account, thread: String, request: Request): Answer {
        val before = request.field("before_id").toLongOrNull() ?: Long.MAX_VALUE
        val older = withFiles(account, thread).filter { it.id < before }
        val page = older.takeLast(SHARED_PAGE)
        return ok(JSONObject().put("messages", JSONArray().also { list -> page.forEach { list.put(record(account, it)) } })
            .put("shared_has_more", older.size > page.size).put("shared_oldest_id", page.firstOrNull()?.id ?: 0))
    }

    private fun withFiles(account: Account, thread: String): List<Message> =
        visible(account, thread).filter { !it.deletedForEveryone && it.attachments.length() > 0 }

    /** Name and bio, checked as the app checks them; the answer is the session with the new profile. */
    private fun updateProfile(account: Account, request: Request): Answer {
        val name = request.field("display_name").trim()
        val bio = request.field("bio").trim()
        if (name.length !in 2..40) return fail(422, "يجب أن يكون الاسم بين حرفين و40 حرفًا")
        if (bio.length > 140) return fail(422, "النبذة طويلة جدًا")
        account.name = name
        account.bio = bio
        return ok(sessionEnvelope(request.session).put("profile", profile(account)))
    }

    private fun serveMedia(exchange: HttpExchange) {
        exchange.requestBody.readBytes()
        val bytes = synchronized(this) { media[exchange.requestURI.path] }
        send(exchange, if (bytes == null) 404 else 200, bytes ?: ByteArray(0), "application/octet-stream")
    }

    // Settings, linked devices, account deletion and identity rotation.

    /** Answers the settings family's actions; null for any other action. */
    private fun settingsFamily(account: Account, request: Request): Answer? = when (request.action) {
        "settings" -> ok(settings(account))
        "settings_save" -> {
            val days = request.field("default_retention_days").toIntOrNull()
            if (days == null || days !in RETENTION_DAYS) fail(422, "مدة الحذف غير صالحة")
            else { account.defaultRetentionDays = days; ok(settings(account)) }
        }
        "devices" -> ok(devices(account, request.session))
        "device_approve", "device_reject" -> {
            val approval = pending(account).firstOrNull { it.id == request.field("request_id") }
            when {
                request.session.deviceId !in account.trustedDevices -> fail(403, "يلزم جهاز معتمد لهذا الإجراء")
                approval == null -> fail(404, "طلب الاعتماد غير موجود")
                else -> { approve(approval.id, request.action == "device_approve"); ok(devices(account, request.session)) }
            }
        }
        "device_reset_others" -> {
            // This device stays; the others lose their approval and their sessions, old requests are cancelled.
            account.trustedDevices.retainAll(setOf(request.session.deviceId))
            sessions.values.filter { it.accountKey == account.key && it.deviceId != request.session.deviceId }.forEach { it.accountKey = null }
            pending(account).forEach { it.status = "cancelled" }
            ok(devices(account, request.session))
        }
        "account_delete" -> when {
            request.field("confirmation") != "حذف حسابي" -> fail(422, "اكتب عبارة حذف حسابي كما هي")
            request.field("password") != account.password -> fail(422, "كلمة المرور غير صحيحة")
            else -> {
                accounts.remove(account.key)
                sessions.values.filter { it.accountKey == account.key }.forEach { it.accountKey = null }
                approvals.values.removeAll { it.accountKey == account.key }
                ok(JSONObject())
            }
        }
        "e2ee_identity_rotate" -> {
            val registered = account.identity?.optString("fingerprint").orEmpty()
            when {
                request.session.deviceId != account.trustedDevices.firstOrNull() -> fail(403, "يلزم تنفيذ هذا الإجراء من الجهاز الرئيسي")
                request.field("force_reset") != "1" || request.field("reset_reason").isEmpty() -> fail(422, "طلب إعادة التشفير غير مكتمل")
                registered.isEmpty() || registered != request.field("expected_fingerprint") -> fail(409, "تغيّرت هوية التشفير المسجلة")
                else -> registerIdentity(account, request)
            }
        }
        else -> null
    }

    /** The approval requests of the account still waiting and not expired. */
    private fun pending(account: Account): List<Approval> =
        approvals.values.filter { it.accountKey == account.key && it.status == "pending" && System.currentTimeMillis() <= it.expiresAt }

    private fun deviceLabel(deviceId: String) = "جهاز " + deviceId.take(8)

    /** The server's settings rows: devices, encryption status and the default retention. */
    private fun settings(account: Account): JSONObject {
        val waiting = pending(account).isNotEmpty()
        val rows = JSONArray()
            .put(JSONObject().put("id", "devices").put("display", if (waiting) "طلب" else "")
                .put("subtitle", if (waiting) "يوجد طلب اعتماد ينتظر قرارك" else "الأجهزة المعتمدة: ${account.trustedDevices.size}"))
            .put(JSONObject().put("id", "encryption-status").put("display", if (account.identity == null) "تحقق" else "مُفعّل")
                .put("subtitle", if (account.identity == null) "لم تُسجَّل هوية التشفير بعد" else "هوية التشفير مسجلة للحساب"))
            .put(JSONObject().put("id", "default_retention_days").put("value", account.defaultRetentionDays.toString()))
        return JSONObject().put("subtitle", account.name).put("sections", JSONArray().put(JSONObject().put("rows", rows)))
    }

    /** The account's trusted devices (the first is the primary) and its waiting requests. */
    private fun devices(account: Account, session: Session): JSONObject {
        val devices = JSONArray()
        account.trustedDevices.forEachIndexed { index, id ->
            devices.put(JSONObject().put("label", deviceLabel(id)).put("slot", if (index == 0) "primary" else "secondary").put("is_current", id == session.deviceId))
        }
        val requests = JSONArray()
        pending(account).forEach { requests.put(JSONObject().put("request_id", it.id).put("label", deviceLabel(it.deviceId))) }
        return JSONObject().put("state", if (devices.length() + requests.length() == 0) "empty" else "content")
            .put("devices", devices).put("requests", requests)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            if (exchange.requestURI.path.startsWith("/media/")) return serveMedia(exchange)
            val cookies = cookies(exchange.requestHeaders.getFirst("Cookie"))
            val setCookies = mutableListOf<String>()
            val deviceId = cookies["sil_device"] ?: token(8).also { setCookies += "sil_device=$it; Path=/" }
            val method = exchange.requestMethod.uppercase()
            val query = form(exchange.requestURI.rawQuery.orEmpty())
            val body = exchange.requestBody.readBytes()
            val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val parts = if (contentType.startsWith("multipart/form-data")) multipart(body, contentType.substringAfter("boundary=")) else form(String(body, Charsets.UTF_8))
            val hold = (query + parts).firstOrNull { it.name == "action" }?.value?.let { held[it] }?.also { it.release.await(30, TimeUnit.SECONDS) }
            val answer = synchronized(this) {
                val session = cookies["sil_session"]?.let { sessions[it] }?.takeIf { it.deviceId == deviceId }
                    ?: Session(token(12), deviceId).also { sessions[it.id] = it; setCookies += "sil_session=${it.id}; Path=/" }
                val path = exchange.requestURI.path
                if (path.startsWith(DOWNLOAD_PATH)) return@synchronized download(session, path.removePrefix(DOWNLOAD_PATH))
                val action = (query + parts).firstOrNull { it.name == "action" }?.value ?: "session"
                dispatch(Request(action, method, query + parts, session))
            }
            setCookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
            if (answer.data != null) send(exchange, answer.status, answer.data, "application/octet-stream")
            else send(exchange, answer.status, answer.body.toString().toByteArray(Charsets.UTF_8), "application/json")
            hold?.answered = true
        } catch (failure: Throwable) {
            failure.printStackTrace()
            send(exchange, 500, JSONObject().put("success", false).put("message", "خطأ في الخادم").toString().toByteArray(), "application/json")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1L else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val APPROVAL_TTL = 120
        const val PAGE = 50
        val RETENTION_DAYS = setOf(0, 1, 7, 30)
        const val SHARED_PAGE = 20
        const val DOWNLOAD_PATH = "/chat/attachments/"
        const val TURN_TTL = 3600
        private val random = SecureRandom()
        private val instance = SILStubServer()
        private var server: HttpsServer? = null

        /** Starts the stand-in once per JVM on port 443 of the address service.example names. */
        @JvmStatic @Synchronized fun start(): SILStubServer {
            if (server == null) {
                val password = System.getProperty("sil.stub.keystore.password", "").toCharArray()
                val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("sil.stub.keystore")).use { load(it, password) } }
                // The JVM's first TLS provider serves (Robolectric puts Conscrypt first).
                val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
                val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
                server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("service.example"), 443), 64).apply {
                    httpsConfigurator = HttpsConfigurator(tls)
                    createContext("/") { instance.handle(it) }
                    executor = Executors.newFixedThreadPool(4)
                    start()
                }
            }
            return instance
        }

        fun ok(body: JSONObject): Answer = Answer(200, body.put("success", true))

        fun fail(status: Int, message: String): Answer = Answer(status, JSONObject().put("success", false).put("message", message))

        /** SHA-256 over the keys' fixed JSON layout, as the app computes identity fingerprints. */
        fun fingerprint(enc: JSONObject, sign: JSONObject): String {
            fun key(jwk: JSONObject) = "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"${jwk.optString("x")}\",\"y\":\"${jwk.optString("y")}\"}"
            val digest = java.security.MessageDigest.getInstance("SHA-256").digest("{\"enc\":${key(enc)},\"sign\":${key(sign)}}".toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        }

        fun token(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        private fun cookies(header: String?): Map<String, String> = header.orEmpty().split(";").mapNotNull {
            val pair = it.trim().split("=", limit = 2)
            if (pair.size == 2) pair[0] to pair[1] else null
        }.toMap()

        private fun form(text: String): List<Part> = text.split("&").filter { it.isNotEmpty() }.map {
            val pair = it.split("=", limit = 2)
            Part(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8"))
        }

        /** Splits a multipart body into its fields and file parts. */
        private fun multipart(body: ByteArray, boundary: String): List<Part> {
            val parts = mutableListOf<Part>()
            val text = String(body, Charsets.ISO_8859_1)
            for (chunk in text.split("--$boundary").drop(1)) {
                if (chunk.startsWith("--")) break
                val headerEnd = chunk.indexOf("\r\n\r\n")
                if (headerEnd < 0) continue
                val headers = chunk.substring(0, headerEnd)
                val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                parts += if (fileName != null) Part(name, "", fileName, content) else Part(name, String(content, Charsets.UTF_8))
            }
            return parts
        }
    }
}
