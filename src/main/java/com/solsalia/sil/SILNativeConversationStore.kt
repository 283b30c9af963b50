/*
 * Keeps an in-memory cache of chat threads, keyed by mode and target id. It is fed by successful
 * JSON responses and by decryption results produced on the device, and it tells listeners when
 * something changes. consume works out the action and the thread from the request. Under the
 * instance lock it merges message records and id lists for status changes into a ThreadState,
 * raises the revision only when something changed, and builds a deep-copied Snapshot. The listener
 * list is copied inside the lock, and the callbacks are posted to the main looper after the lock
 * is released. applyDecryption and clearAll follow the same lock-copy-post pattern.
 */
package com.solsalia.sil

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.util.Collections

/**
 * The constructor is private, so every caller works with the single instance returned by shared().
 */
class SILNativeConversationStore private constructor() {
    /**
     * The id lists are copied into unmodifiable lists, so later changes to the caller's sets do
     * not leak into a delivered Change; a Change from clearAll carries key "*" and revision 0.
     */
    class Change(
        @JvmField val action: String?,
        @JvmField val key: String,
        inserted: List<String>,
        updated: List<String>,
        removed: List<String>,
        @JvmField val revision: Long
    ) {
        @JvmField val inserted: List<String> = Collections.unmodifiableList(ArrayList(inserted))
        @JvmField val updated: List<String> = Collections.unmodifiableList(ArrayList(updated))
        @JvmField val removed: List<String> = Collections.unmodifiableList(ArrayList(removed))
    }

    /**
     * Every JSON value is deep-copied, so listeners can read a Snapshot on the main thread while
     * consume keeps mutating the live ThreadState.
     */
    class Snapshot(@JvmField val key: String, state: ThreadState) {
        @JvmField val mode = state.mode
        @JvmField val targetId = state.targetId
        @JvmField val messages: List<JSONObject>
        @JvmField val recipient = copy(state.recipient)
        @JvmField val presence = copy(state.presence)
        @JvmField val blockStatus = copy(state.blockStatus)
        @JvmField val callEvents = immutableCopy(state.callEvents)
        @JvmField val retentionDays = state.retentionDays
        @JvmField val hasMore = state.hasMore
        @JvmField val oldestId = state.oldestId
        @JvmField val serverTimestamp = state.serverTimestamp
        @JvmField val revision = state.revision

        init {
            val orderedMessages = ArrayList<JSONObject>()
            // Messages follow orderedIds order, and an id with no record in byId is skipped rather
            // than producing a null entry.
            state.orderedIds.forEach { id -> state.byId[id]?.let { orderedMessages.add(copy(it)) } }
            messages = Collections.unmodifiableList(orderedMessages)
        }
    }

    /**
     * onChanged runs on the main thread; snapshot is null when a thread was deleted or everything
     * was cleared.
     */
    fun interface Listener {
        fun onChanged(change: Change, snapshot: Snapshot?)
    }

    /**
     * key() yields strings such as "group:42" or "direct:7", which are the keys of the threads
     * map.
     */
    private class ThreadContext(val mode: String, val targetId: String) {
        fun key(): String = "$mode:$targetId"
    }

    /**
     * ThreadState is mutable and is only changed while the store's lock is held; byId and
     * orderedIds are updated together so that each id in orderedIds has a record.
     */
    class ThreadState(val mode: String, val targetId: String) {
        val byId = mutableMapOf<String, JSONObject>()
        val orderedIds = mutableListOf<String>()
        var retentionDays: Int? = null
        var hasMore = false
        var recipient = JSONObject()
        var presence = JSONObject()
        var blockStatus = JSONObject()
        var callEvents: List<JSONObject> = mutableListOf()
        var serverTimestamp = 0L
        var revision = 0L
        var oldestId = 0
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Threads are keyed by "mode:targetId".
     */
    private val threads = mutableMapOf<String, ThreadState>()
    private val listeners = mutableListOf<Listener>()

    /**
     * Null listeners and duplicates are ignored, so each listener is notified at most once per
     * change.
     */
    @Synchronized fun addListener(listener: Listener?) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener)
    }

    @Synchronized fun removeListener(listener: Listener?) { listeners.remove(listener) }

    fun consume(request: JSONObject?, httpStatus: Int, json: Any?) {
        // A missing "success" field counts as success; only an explicit false stops processing.
        if (httpStatus !in 200..299 || json !is JSONObject) return
        if (json.has("success") && !json.optBoolean("success", false)) return
        val action = action(request)
        // Logout and account deletion wipe every thread, whatever the request targets.
        if (action == "logout" || action == "account_delete") {
            clearAll(action); return
        }
        // A request without a usable target id leaves the store untouched.
        val context = context(action, request) ?: return
        val change: Change
        val snapshot: Snapshot?
        val targets: List<Listener>
        synchronized(this) {
            val key = context.key()
            if (action == "conversation_delete" || action == "group_delete") {
                // Deleting a thread that is not cached does nothing; the change reports all its
                // ids as removed, with a revision one past the last.
                val removed = threads.remove(key) ?: return
                change = Change(action, key, emptyList(), emptyList(), removed.orderedIds, removed.revision + 1L)
                snapshot = null
            } else {
                // The thread is created even if nothing below changes, so a later current() call
                // returns an empty snapshot for it instead of null.
                val thread = threads.getOrPut(key) { ThreadState(context.mode, context.targetId) }
                // Linked sets drop ids that appear in several arrays and keep the order in which
                // ids first appear.
                val inserted = linkedSetOf<String>()
                val updated = linkedSetOf<String>()
                val removed = linkedSetOf<String>()
                var metadataChanged = false
                // Records are merged in this order: messages, edited_messages, then the single
                // message, so a later copy of the same id wins.
                mergeRecords(thread, json.optJSONArray("messages"), inserted, updated)
                mergeRecords(thread, json.optJSONArray("edited_messages"), inserted, updated)
                json.optJSONObject("message")?.let { mergeRecord(thread, it, inserted, updated) }
                // Hidden ids are removed from both byId and orderedIds, keeping the two in step.
                identifiers(json.optJSONArray("hidden_for_me_ids")).forEach { id ->
                    if (thread.byId.remove(id) != null) { thread.orderedIds.remove(id); removed.add(id) }
                }
                identifiers(json.optJSONArray("deleted_for_everyone_ids")).forEach { id ->
                    val record = thread.byId[id] ?: return@forEach
                    // A record that is already a tombstone with empty text is skipped, so a
                    // repeated delete does not count as an update.
                    if (record.optBoolean("deleted_for_everyone", false) && record.optString("message", "").isEmpty()) return@forEach
                    // A modified copy replaces the record instead of mutating it in place; if a
                    // put fails, the old record stays.
                    try { thread.byId[id] = copy(record).put("deleted_for_everyone", true).put("message", "").put("attachments", JSONArray()); updated.add(id) } catch (_: Throwable) {}
                }
                identifiers(json.optJSONArray("delivered_ids")).forEach { id ->
                    val record = thread.byId[id] ?: return@forEach
                    if (!record.optBoolean("delivered", false)) { try { thread.byId[id] = copy(record).put("delivered", true); updated.add(id) } catch (_: Throwable) {} }
                }
                identifiers(json.optJSONArray("read_ids")).forEach { id ->
                    val record = thread.byId[id] ?: return@forEach
                    // Marking a record read also sets is_read and delivered, because read implies
                    // delivered.
                    if (!record.optBoolean("read", false)) { try { thread.byId[id] = copy(record).put("read", true).put("is_read", true).put("delivered", true); updated.add(id) } catch (_: Throwable) {} }
                }
                // Ids are sorted as numbers, so "9" comes before "10", unlike a string sort.
                thread.orderedIds.sortBy { number(it) }
                json.optJSONObject("recipient")?.let { if (!same(thread.recipient, it)) { thread.recipient = copy(it); metadataChanged = true } }
                json.optJSONObject("presence")?.let { if (!same(thread.presence, it)) { thread.presence = copy(it); metadataChanged = true } }
                json.optJSONObject("block_status")?.let { if (!same(thread.blockStatus, it)) { thread.blockStatus = copy(it); metadataChanged = true } }
                json.optJSONArray("call_events")?.let { val events = array(it); if (!sameArray(thread.callEvents, events)) { thread.callEvents = events; metadataChanged = true } }
                if (json.has("retention_days")) {
                    // An explicit JSON null clears the retention; a value that is not a number
                    // reads as 0.
                    val value = if (json.isNull("retention_days")) null else json.optInt("retention_days", 0)
                    if (thread.retentionDays != value) { thread.retentionDays = value; metadataChanged = true }
                }
                if (json.has("has_more")) {
                    val value = json.optBoolean("has_more", false)
                    if (thread.hasMore != value) { thread.hasMore = value; metadataChanged = true }
                }
                if (json.has("oldest_id")) {
                    val value = json.optInt("oldest_id", 0)
                    if (thread.oldestId != value) { thread.oldestId = value; metadataChanged = true }
                }
                // server_ts is stored but does not count as a change on its own.
                if (json.has("server_ts")) thread.serverTimestamp = json.optLong("server_ts", 0L)
                // An id inserted and then updated in the same response is reported only as
                // inserted.
                updated.removeAll(inserted)
                // When nothing changed, the method returns before raising the revision or
                // notifying anyone.
                if (!metadataChanged && inserted.isEmpty() && updated.isEmpty() && removed.isEmpty()) return
                thread.revision += 1L
                change = Change(action, key, sorted(inserted), sorted(updated), sorted(removed), thread.revision)
                snapshot = Snapshot(key, thread)
            }
            // Listeners are copied so that callbacks can add or remove listeners without
            // disturbing this delivery.
            targets = ArrayList(listeners)
        }
        // Posting happens outside the lock, so a listener that calls back into the store cannot
        // block on it.
        main.post { targets.forEach { it.onChanged(change, snapshot) } }
    }

    @Synchronized fun current(mode: String?, targetId: String?): Snapshot? {
        // A null mode defaults to "direct", matching the mode that context() picks for requests
        // that are not group requests.
        val key = (mode ?: "direct") + ":" + (targetId ?: "")
        return threads[key]?.let { Snapshot(key, it) }
    }

    fun applyDecryption(mode: String?, targetId: String?, messageId: String?, token: String?, text: String?, error: String?) {
        if (messageId == null) return
        val change: Change
        val snapshot: Snapshot
        val targets: List<Listener>
        synchronized(this) {
            val key = value(mode) + ":" + value(targetId)
            val thread = threads[key] ?: return
            val record = thread.byId[messageId] ?: return
            // A token mismatch means the record now holds a different envelope, so a stale
            // decryption result is dropped.
            if (envelopeToken(record) != value(token)) return
            val previousText = if (record.has("native_text")) record.optString("native_text", "") else null
            val previousError = if (record.has("native_decryption_error")) record.optString("native_decryption_error", "") else null
            // An empty error string counts as no error; for example, error "" when the record has
            // no native_decryption_error and the text is unchanged means nothing happens.
            if (previousText == text && previousError == error?.ifEmpty { null }) return
            val updated = copy(record)
            // If editing the copy fails, the method returns and the stored record is unchanged.
            try { if (text == null) updated.remove("native_text") else updated.put("native_text", text); if (error.isNullOrEmpty()) updated.remove("native_decryption_error") else updated.put("native_decryption_error", error) } catch (_: Throwable) { return }
            thread.byId[messageId] = updated
            thread.revision += 1L
            change = Change("native_decryption", key, emptyList(), listOf(messageId), emptyList(), thread.revision)
            snapshot = Snapshot(key, thread)
            targets = ArrayList(listeners)
        }
        main.post { targets.forEach { it.onChanged(change, snapshot) } }
    }

    fun clearAll(reason: String?) {
        val targets: List<Listener>
        // An already empty store sends no notification.
        synchronized(this) { if (threads.isEmpty()) return; threads.clear(); targets = ArrayList(listeners) }
        val change = Change(reason, "*", emptyList(), emptyList(), emptyList(), 0L)
        main.post { targets.forEach { it.onChanged(change, null) } }
    }

    companion object {
        @JvmStatic fun shared(): SILNativeConversationStore = instance
        private val instance = SILNativeConversationStore()

        /**
         * Entries in the array that are not objects are skipped.
         */
        private fun mergeRecords(thread: ThreadState, records: JSONArray?, inserted: MutableSet<String>, updated: MutableSet<String>) {
            if (records == null) return
            for (index in 0 until records.length()) records.optJSONObject(index)?.let { mergeRecord(thread, it, inserted, updated) }
        }

        private fun mergeRecord(thread: ThreadState, source: JSONObject, inserted: MutableSet<String>, updated: MutableSet<String>) {
            // Records without a positive integer id are ignored.
            val id = identifier(source.opt("id")) ?: return
            // The source is copied before it is stored, so the caller's JSONObject is never kept.
            val incoming = preservingNativeState(thread.byId[id], copy(source))
            val existing = thread.byId[id]
            if (existing == null) { thread.byId[id] = incoming; thread.orderedIds.add(id); inserted.add(id) }
            else if (!same(existing, incoming)) { thread.byId[id] = incoming; updated.add(id) }
        }

        private fun context(action: String, request: JSONObject?): ThreadContext? {
            val entries = entryMap(request)
            // A thread is a group when the action starts with "group_" or the scope entry is
            // "group"; its id is then read from group_id rather than to.
            val group = action.startsWith("group_") || entries["scope"] == "group"
            val id = value(entries[if (group) "group_id" else "to"])
            return if (id.isEmpty()) null else ThreadContext(if (group) "group" else "direct", id)
        }

        private fun action(request: JSONObject?): String {
            if (request == null) return "session"
            try {
                val raw = request.optString("url", "")
                if (raw.isNotEmpty()) {
                    val query = URI(raw).rawQuery.orEmpty()
                    for (part in query.split("&")) {
                        val separator = part.indexOf('=')
                        val name = if (separator < 0) part else part.substring(0, separator)
                        // An action parameter written without "=" yields an empty action, which is
                        // returned as is.
                        if (name == "action") return URLDecoder.decode(if (separator < 0) "" else part.substring(separator + 1), "UTF-8")
                    }
                }
            } catch (_: Throwable) {}
            val entries = entryMap(request)
            return value(entries["action"]).ifEmpty { value(entries["ajax"]) }.ifEmpty { "session" }
        }

        private fun entryMap(request: JSONObject?): MutableMap<String, String> {
            val result = mutableMapOf<String, String>()
            val entries = request?.optJSONArray("entries") ?: return result
            // Entries with empty keys are skipped, and a later duplicate key overwrites an earlier
            // one.
            for (index in 0 until entries.length()) entries.optJSONObject(index)?.let { if (it.optString("key", "").isNotEmpty()) result[it.optString("key")] = it.optString("value", "") }
            return result
        }

        private fun identifiers(source: JSONArray?): List<String> {
            val result = mutableListOf<String>()
            if (source == null) return result
            for (index in 0 until source.length()) identifier(source.opt(index))?.let { result.add(it) }
            return result
        }

        /**
         * Numbers and numeric strings become canonical positive ids: 12.7 becomes "12" and "007"
         * becomes "7", while "0", "-3" and text that is not numeric give null.
         */
        private fun identifier(value: Any?): String? = when (value) {
            is Number -> value.toLong().takeIf { it > 0L }?.toString()
            else -> try { value.toString().toLong().takeIf { it > 0L }?.toString() } catch (_: Throwable) { null }
        }
        /**
         * Unparsable ids sort as 0.
         */
        private fun number(value: String): Long = try { value.toLong() } catch (_: Throwable) { 0L }
        private fun value(value: String?): String = value ?: ""
        // Keeps locally decrypted text when the incoming record carries the same encrypted envelope.
        private fun preservingNativeState(existing: JSONObject?, incoming: JSONObject): JSONObject {
            // Decrypted state is carried over only when both the envelope token and the cipher
            // hash match the existing record.
            if (envelopeToken(existing) != envelopeToken(incoming) || envelopeHash(existing) != envelopeHash(incoming)) return incoming
            try {
                existing?.let {
                    if (it.has("native_text")) incoming.put("native_text", it.optString("native_text", ""))
                    if (it.has("native_decryption_error")) incoming.put("native_decryption_error", it.optString("native_decryption_error", ""))
                }
            } catch (_: Throwable) {}
            return incoming
        }
        private fun envelopeToken(record: JSONObject?): String = record?.optJSONObject("e2ee_message")?.optString("token", "") ?: ""
        private fun envelopeHash(record: JSONObject?): String = record?.optJSONObject("e2ee_message")?.optString("cipher_sha256", "") ?: ""
        /**
         * Equality compares the serialized JSON text, so two objects with the same content can
         * differ if their keys serialize in a different order.
         */
        private fun same(left: JSONObject?, right: JSONObject?): Boolean = (left?.toString() ?: "") == (right?.toString() ?: "")
        private fun sameArray(left: List<JSONObject>, right: List<JSONObject>): Boolean = left.size == right.size && left.indices.all { same(left[it], right[it]) }
        /**
         * Copies by serializing and parsing the JSON again; null or a parse failure yields an
         * empty object.
         */
        private fun copy(source: JSONObject?): JSONObject = try { JSONObject(source?.toString() ?: "{}") } catch (_: Throwable) { JSONObject() }
        private fun array(source: JSONArray?): List<JSONObject> {
            val result = mutableListOf<JSONObject>()
            if (source == null) return result
            for (index in 0 until source.length()) source.optJSONObject(index)?.let { result.add(copy(it)) }
            return result
        }
        private fun immutableCopy(source: List<JSONObject>?): List<JSONObject> = Collections.unmodifiableList(source.orEmpty().map { copy(it) })
        /**
         * Ids in a change are listed in numeric order, as orderedIds is.
         */
        private fun sorted(source: Set<String>): List<String> = source.sortedBy { number(it) }
    }
}
