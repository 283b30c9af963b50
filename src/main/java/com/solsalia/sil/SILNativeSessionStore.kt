package com.solsalia.sil

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

/**
 * Process-wide session of the signed-in account, fed from parsed server responses. A response
 * that carries "authenticated" replaces the whole session; any other accepted response may only
 * refresh "csrf" and "e2ee". Listeners are always called on the main looper and never while the
 * lock is held.
 */
class SILNativeSessionStore private constructor() {
    /**
     * Detached copy of the session. Every JSON object is re-parsed, so it may be read on any
     * thread.
     */
    class Snapshot(
        @JvmField val authenticated: Boolean,
        @JvmField val csrf: String,
        me: JSONObject,
        user: JSONObject,
        e2ee: JSONObject,
        conversations: List<JSONObject>,
        groups: List<JSONObject>,
        @JvmField val authorizationEpoch: Long,
    ) {
        @JvmField val me = copy(me)
        @JvmField val user = copy(user)
        @JvmField val e2ee = copy(e2ee)
        @JvmField val conversations: List<JSONObject> = Collections.unmodifiableList(conversations.map { copy(it) })
        @JvmField val groups: List<JSONObject> = Collections.unmodifiableList(groups.map { copy(it) })

        /** E2EE is ready once the server has it enabled and an identity is registered. */
        @JvmField val e2eeReady = e2ee.optBoolean("ready", false) &&
            e2ee.optJSONObject("identity")?.optString("fingerprint", "").orEmpty().isNotEmpty()
    }

    fun interface Listener { fun onChanged(snapshot: Snapshot) }

    private val main = Handler(Looper.getMainLooper())
    private val epoch = SILAuthorizationEpoch()
    private val listeners = mutableListOf<Listener>()
    private var authenticated = false
    private var csrf = ""
    private var me = JSONObject()
    private var user = JSONObject()
    private var e2ee = JSONObject()
    private var conversations: List<JSONObject> = emptyList()
    private var groups: List<JSONObject> = emptyList()

    @Synchronized fun addListener(listener: Listener?) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener)
    }

    @Synchronized fun removeListener(listener: Listener?) { listeners.remove(listener) }

    @Synchronized fun current(): Snapshot =
        Snapshot(authenticated, csrf, me, user, e2ee, conversations, groups, epoch.capture())

    fun captureAuthorizationEpoch(): Long = epoch.capture()

    fun isAuthorizationEpochCurrent(captured: Long): Boolean = epoch.isCurrent(captured)

    /** Runs the block under the store lock, so no reset can slip between the check and the work. */
    @Synchronized fun performIfAuthorizationEpochCurrent(captured: Long, block: () -> Unit): Boolean {
        if (!epoch.isCurrent(captured)) return false
        block()
        return true
    }

    /** Signs the session out locally; work captured under the old epoch stops matching. */
    fun resetAuthorization(reason: String) {
        synchronized(this) {
            epoch.reset()
            authenticated = false
            csrf = ""
            me = JSONObject(); user = JSONObject(); e2ee = JSONObject()
            conversations = emptyList(); groups = emptyList()
        }
        notifyListeners()
    }

    /**
     * Applies one committed response. logout and account_delete sign out and clear the threads
     * here: the epoch moves on, so the API client hands the answer to no other store. A change of
     * the signed in account moves the epoch forward.
     */
    fun consume(request: JSONObject?, status: Int, body: Any?) {
        if (status !in 200..299 || body !is JSONObject) return
        val action = action(request)
        if (action == "logout" || action == "account_delete") {
            SILNativeConversationStore.shared().clearAll(action)
            resetAuthorization(action)
            return
        }
        synchronized(this) {
            if (body.has("authenticated")) {
                val nextAuthenticated = body.optBoolean("authenticated", false)
                val nextMe = body.optJSONObject("me") ?: JSONObject()
                if (nextAuthenticated != authenticated || nextMe.optString("key", "") != me.optString("key", "")) epoch.advance()
                authenticated = nextAuthenticated
                me = copy(nextMe)
                user = copy(body.optJSONObject("user") ?: nextMe)
                e2ee = copy(body.optJSONObject("e2ee"))
                conversations = array(body.optJSONArray("conversations"))
                groups = array(body.optJSONArray("groups"))
                csrf = body.optString("csrf", "")
            } else {
                body.optString("csrf", "").takeIf { it.isNotEmpty() }?.let { csrf = it }
                body.optJSONObject("e2ee")?.let { e2ee = copy(it) }
            }
        }
        notifyListeners()
    }

    private fun notifyListeners() {
        val snapshot = current()
        val targets = synchronized(this) { ArrayList(listeners) }
        main.post { targets.forEach { it.onChanged(snapshot) } }
    }

    companion object {
        private val instance = SILNativeSessionStore()

        @JvmStatic fun shared(): SILNativeSessionStore = instance

        /** The form "action" entry wins over "ajax"; a GET names it in the url's query. */
        private fun action(request: JSONObject?): String {
            val url = request?.optString("url", "").orEmpty()
            Regex("[?&]action=([^&]*)").find(url)?.let { return java.net.URLDecoder.decode(it.groupValues[1], "UTF-8") }
            val entries = request?.optJSONArray("entries") ?: return "session"
            val fields = mutableMapOf<String, String>()
            for (index in 0 until entries.length()) entries.optJSONObject(index)?.let { fields[it.optString("key", "")] = it.optString("value", "") }
            return fields["action"].orEmpty().ifEmpty { fields["ajax"].orEmpty() }.ifEmpty { "session" }
        }

        private fun copy(source: JSONObject?): JSONObject = try { JSONObject(source?.toString() ?: "{}") } catch (_: Throwable) { JSONObject() }

        private fun array(source: JSONArray?): List<JSONObject> {
            val result = mutableListOf<JSONObject>()
            if (source == null) return result
            for (index in 0 until source.length()) source.optJSONObject(index)?.let { result.add(copy(it)) }
            return result
        }
    }
}
