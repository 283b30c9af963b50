/*
 * Runs a native conversation screen laid over the activity's content view. It turns raw JSON or
 * store snapshots into a model for SILThreadPulseView, handles that view's callbacks, and reports
 * user intents to Listener.onAction as named actions. A generation counter ties asynchronous work
 * to the conversation shown when that work started, and results that come back under another
 * generation are dropped. This covers attachment picking, the microphone permission prompt,
 * voice-note encoding, send completions and menu choices. Voice notes are recorded into
 * per-recording cache folders, encoded to base64 on a two-thread executor and submitted like
 * picked files, while received voice files play through one MediaPlayer keyed by message id and
 * attachment index. prepare or update feeds the model, showPrepared builds and attaches the view,
 * and destroy tears it all down.
 */
package com.solsalia.sil

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one conversation at a time. Worker tasks here touch no fields directly and hand their
 * results back through handler, which reads the mutable state on the main looper.
 */
class NativeConversation(
    private val activity: MainActivity,
    private val listener: Listener,
) {
    /**
     * Receives each intent this class does not handle itself. Actions include send, attachments,
     * voice, attachment, profile, block, clear, delete-me, delete-everyone, retry and close. Any
     * payload passed through emit carries id, mode and generation.
     */
    interface Listener {
        fun onAction(action: String, payload: JSONObject?)
    }

    // Bumped whenever the shown conversation changes, so stale async results can be ignored.
    @Volatile
    private var presentationGeneration = 0L
    /**
     * Created by build on the first showPrepared and reused afterwards. Until then every push to
     * the view is skipped through the null-safe calls.
     */
    private var pulseView: SILThreadPulseView? = null
    /**
     * Last model handed to the view, kept so that build can show it on a view created after update
     * or prepare ran.
     */
    private var presentationJson = "{}"
    /**
     * Re-applied by build, so a signal set before the view exists is not lost.
     */
    private var presentationLoadSignal = SILThreadPulseLoadSignal.LOADING
    /**
     * Mirror of the composer text, fed by onDraftChanged. It is cleared when a send is accepted
     * and may be restored after a failed one.
     */
    private var draftText = ""
    /**
     * Generation at the moment the document picker opened, or -1 when no pick is pending.
     * onAttachmentResult consumes it to drop picks made for another conversation.
     */
    private var pendingPickerGeneration = -1L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two workers, shared by avatar decoding, voice-note encoding and reading picked files.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private var root: FrameLayout? = null
    private var id = ""
    /**
     * Compared against "direct" and "group" throughout. The block option, the blocked flag and the
     * presence text depend on it.
     */
    private var mode = "direct"
    private var name = "محادثة"
    private var avatarSource = ""
    private var story = ""
    /**
     * While true, sending text, sending attachments and starting a recording all return early.
     */
    private var blocked = false
    /**
     * Set when a send or attachment action is emitted. It is cleared by the matching completion
     * for the current generation, or by prepare or invalidatePresentation.
     */
    private var sending = false
    /**
     * Parsed copy of the model's messages, used by the hold menu, canDeleteMessage and
     * hasAttachment.
     */
    private val messages = mutableListOf<Message>()

    /**
     * The root has a parent only between showPrepared and hide, so this reads as "currently on
     * screen".
     */
    fun isShowing(): Boolean {
        return root?.parent != null
    }

    /**
     * A null mode counts as "direct" and a null id as "", so a fresh instance (mode "direct", id
     * "") matches (null, null).
     */
    fun matches(expectedMode: String?, targetId: String?): Boolean {
        return mode == (expectedMode ?: "direct") && id == (targetId ?: "")
    }


    /**
     * Used by dialogs that captured the generation when they opened, so a choice made after the
     * conversation changed is ignored.
     */
    fun matches(expectedMode: String?, targetId: String?, generation: Long): Boolean {
        return matches(expectedMode, targetId) && presentationGeneration == generation
    }
    fun generation(): Long = presentationGeneration

    /**
     * Deleting for everyone also needs the message to be one's own, while deleting only for
     * oneself needs just that it exists. Unknown ids give false.
     */
    fun canDeleteMessage(messageId: String?, everyone: Boolean): Boolean {
        val item = messages.firstOrNull { it.id == messageId } ?: return false
        return !everyone || item.mine
    }

    /**
     * getOrNull makes indexes past the end return false, as negatives do through the early check.
     */
    fun hasAttachment(messageId: String?, attachmentIndex: Int): Boolean {
        if (attachmentIndex < 0) return false
        return messages.firstOrNull { it.id == messageId }?.attachments?.getOrNull(attachmentIndex) != null
    }

    /**
     * Switching to a different target bumps the generation and discards per-conversation state,
     * including any voice files. Re-preparing the same target keeps the draft, sending flag and
     * voice files, but still resets messages, name and load signal to a placeholder.
     */
    fun prepare(nextMode: String?, targetId: String?) {
        val wantedMode = nextMode ?: "direct"
        val wantedId = targetId ?: ""
        if (id != wantedId || mode != wantedMode) {
            presentationGeneration += 1
            pendingPickerGeneration = -1L
            pendingRecordPermissionGeneration = -1L
            resetVoiceSession()
            messages.clear()
            sending = false
            draftText = ""
            avatarSource = ""
            story = ""
            blocked = false
        }
        mode = wantedMode
        id = wantedId
        messages.clear()
        name = if (mode == "group") "مجموعة صِل" else "محادثة"
        presentationLoadSignal = SILThreadPulseLoadSignal.LOADING
        // A minimal model with no messages, so the view can show the header name while the signal
        // is LOADING.
        presentationJson = try {
            JSONObject()
                .put("id", id)
                .put("mode", mode)
                .put("name", name)
                .put("messages", JSONArray())
                .toString()
        } catch (_: Throwable) {
            "{}"
        }
        // -1 tells the view that no recording is in progress.
        pulseView?.updateJson(presentationJson, draftText, sending, -1L)
        applyPresentationLoadSignal()
    }

    fun beginLoading() {
        presentationLoadSignal = SILThreadPulseLoadSignal.LOADING
        applyPresentationLoadSignal()
    }

    /**
     * A failure reported for an older generation belongs to a conversation no longer shown and is
     * ignored.
     */
    fun showLoadFailure(offline: Boolean, generation: Long) {
        if (generation != presentationGeneration) return
        presentationLoadSignal = if (offline) {
            SILThreadPulseLoadSignal.OFFLINE
        } else {
            SILThreadPulseLoadSignal.ERROR
        }
        applyPresentationLoadSignal()
    }

    private fun applyPresentationLoadSignal() {
        pulseView?.updateLoadSignal(presentationLoadSignal)
    }



    /**
     * NO_HIDE_DESCENDANTS hides the whole conversation subtree from accessibility services, not
     * just the root.
     */
    fun setAccessibilityEnabled(enabled: Boolean) {
        root?.importantForAccessibility = if (enabled) {
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        pulseView?.setAccessibilityOptIn(enabled)
    }

    fun show(model: String?) {
        update(model)
        showPrepared()
    }

    /**
     * Does nothing if already attached. Otherwise it builds on first use, lets the activity
     * prepare, and adds the root at full size (-1 is MATCH_PARENT) over android.R.id.content. The
     * root starts 28dp to the left and slides to 0 over 220 ms.
     */
    fun showPrepared() {
        if (isShowing()) return
        if (root == null) build()
        activity.prepareForNativeConversation()
        val conversationRoot = root ?: return
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        conversationRoot.translationX = (-dp(28)).toFloat()
        content.addView(conversationRoot, FrameLayout.LayoutParams(-1, -1))
        conversationRoot.animate().translationX(0f).setDuration(220).start()
        refreshComposer()
    }

    /**
     * Clearing the pending permission generation stops a late grant from starting a recording on a
     * hidden screen. The root and pulse view are kept for the next showPrepared.
     */
    fun hide() {
        pendingRecordPermissionGeneration = -1L
        resetVoiceSession()
        val conversationRoot = root
        val parent = conversationRoot?.parent
        if (parent is ViewGroup) parent.removeView(conversationRoot)
    }

    /**
     * Refreshes the composer's elapsed time every 250 ms and stops rescheduling itself once
     * finishRecording has cleared recorder.
     */
    private val recordingTick = object : Runnable {
        override fun run() {
            if (recorder == null) return
            refreshComposer()
            handler.postDelayed(this, 250)
        }
    }

    /**
     * A file for the same message and index replaces the cached one, and the older file is deleted
     * unless it is the same object. Playback then starts at once.
     */
    fun receiveVoice(file: File?, messageId: String?, attachmentIndex: Int) {
        if (file == null || !file.isFile) return
        val key = voiceKey(messageId, attachmentIndex)
        voiceFiles.put(key, file)?.let { old ->
            if (old != file) deleteVoiceFile(old)
        }
        startVoice(key)
    }

    /**
     * The active key is captured before it is cleared, so that note's controls can be reset to
     * zero. An in-progress recording is discarded without sending, and every cached voice file is
     * deleted.
     */
    fun resetVoiceSession() {
        val previousVoiceKey = activeVoiceKey
        finishRecording(false)
        handler.removeCallbacks(voiceTick)
        try { voicePlayer?.stop() } catch (_: Throwable) {}
        try { voicePlayer?.release() } catch (_: Throwable) {}
        voicePlayer = null
        activeVoiceKey = ""
        updatePulseVoice(previousVoiceKey, 0, 0, false, false)
        ArrayList(voiceFiles.values).forEach(::deleteVoiceFile)
        voiceFiles.clear()
        updateVoiceControls()
    }

    /**
     * Same reset as switching conversations in prepare, but id, mode and messages are kept.
     * Pending pick, permission and send results from before are all dropped.
     */
    fun invalidatePresentation() {
        presentationGeneration += 1
        pendingPickerGeneration = -1L
        pendingRecordPermissionGeneration = -1L
        sending = false
        draftText = ""
        resetVoiceSession()
        refreshComposer()
    }

    /**
     * Stops recording and playback, detaches the view, and stops the worker pool with interrupts.
     */
    fun destroy() {
        resetVoiceSession()
        hide()
        executor.shutdownNow()
    }

    /**
     * Example: ("m1", 2) gives "m1:2", and (null, -3) gives ":0". updatePulseVoice splits on the
     * last colon, so ids that contain colons still parse.
     */
    private fun voiceKey(messageId: String?, attachmentIndex: Int): String {
        return (messageId ?: "") + ":" + attachmentIndex.coerceAtLeast(0)
    }

    /**
     * A tap on the active note pauses or resumes it and restarts the tick only when resuming. Any
     * other note plays from the cache if present. Otherwise a "voice" action is emitted, and
     * receiveVoice accepts a file for that message id and index and plays it.
     */
    private fun toggleVoice(messageId: String?, attachmentIndex: Int) {
        val key = voiceKey(messageId, attachmentIndex)
        val player = voicePlayer
        if (key == activeVoiceKey && player != null) {
            if (player.isPlaying) {
                player.pause()
                handler.removeCallbacks(voiceTick)
            } else {
                player.start()
                handler.removeCallbacks(voiceTick)
                handler.post(voiceTick)
            }
            updateVoiceControls()
            return
        }
        if (voiceFiles.containsKey(key)) {
            startVoice(key)
        } else {
            emit("voice", JSONObject().apply {
                try {
                    put("message_id", messageId)
                    put("attachment_index", attachmentIndex)
                } catch (_: Throwable) {}
            })
        }
    }

    /**
     * The old player is released and its controls are reset before the new one is prepared
     * synchronously. activeVoiceKey and voicePlayer are set only after prepare succeeds, and any
     * failure releases the half-built player and clears both.
     */
    private fun startVoice(key: String) {
        val file = voiceFiles[key] ?: return
        if (!file.isFile) return
        try { voicePlayer?.stop() } catch (_: Throwable) {}
        try { voicePlayer?.release() } catch (_: Throwable) {}
        // The stopped note's controls return to their start.
        updatePulseVoice(activeVoiceKey, 0, 0, false, false)
        var created: MediaPlayer? = null
        try {
            val nextPlayer = MediaPlayer().also { created = it }
            nextPlayer.setDataSource(file.absolutePath)
            // Rewinds to 0 and keeps the player, so the next toggle on this key replays from the
            // start through player.start().
            nextPlayer.setOnCompletionListener {
                try { it.seekTo(0) } catch (_: Throwable) {}
                handler.removeCallbacks(voiceTick)
                updateVoiceControls()
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            nextPlayer.setOnErrorListener { _, _, _ ->
                handler.removeCallbacks(voiceTick)
                updateVoiceControls()
                true
            }
            nextPlayer.prepare()
            activeVoiceKey = key
            voicePlayer = nextPlayer
            nextPlayer.start()
            handler.removeCallbacks(voiceTick)
            handler.post(voiceTick)
        } catch (_: Throwable) {
            try { created?.release() } catch (_: Throwable) {}
            activeVoiceKey = ""
            voicePlayer = null
            updateVoiceControls()
        }
    }

    /**
     * Only the active note can seek. The position is clamped to 0..duration: with a 30000 ms note,
     * 45000 becomes 30000 and -5 becomes 0.
     */
    private fun seekVoiceTo(messageId: String?, attachmentIndex: Int, positionMs: Int) {
        val key = voiceKey(messageId, attachmentIndex)
        val player = voicePlayer ?: return
        if (key != activeVoiceKey) return
        try { player.seekTo(maxOf(0, minOf(player.duration, positionMs))) } catch (_: Throwable) {}
        updateVoiceControls()
    }

    /**
     * Reads live state from the player. If a read throws in a bad player state, the view receives
     * zeros and playing = false.
     */
    private fun updateVoiceControls() {
        var duration = 0
        var position = 0
        var playing = false
        try {
            val player = voicePlayer
            if (player != null) {
                duration = player.duration
                position = player.currentPosition
                playing = player.isPlaying
            }
        } catch (_: Throwable) {}
        updatePulseVoice(activeVoiceKey, duration, position, playing, false)
    }

    /**
     * Turns the key back into id and index: "m1:2" has its separator at 2, giving "m1" and 2. ":0"
     * (separator 0) and "m1:" (separator at the end) are skipped, and a non-numeric index throws
     * and is swallowed.
     */
    private fun updatePulseVoice(
        key: String,
        duration: Int,
        position: Int,
        playing: Boolean,
        loading: Boolean
    ) {
        val pulse = pulseView ?: return
        if (key.isEmpty()) return
        val separator = key.lastIndexOf(':')
        if (separator <= 0 || separator >= key.length - 1) return
        try {
            val voiceId = key.substring(0, separator)
            val voiceIndex = key.substring(separator + 1).toInt()
            pulse.updateVoice(
                voiceId,
                voiceIndex,
                duration.coerceAtLeast(0).toLong(),
                position.coerceAtLeast(0).toLong(),
                playing,
                loading
            )
        } catch (_: Throwable) {}
    }

    /**
     * Also removes the parent directory when its name starts with "sil-preview-" or
     * "sil-recording-". File.delete on a directory succeeds only when it is empty.
     */
    private fun deleteVoiceFile(file: File?) {
        if (file == null) return
        try {
            file.delete()
            val parent = file.parentFile
            if (parent?.name?.let { it.startsWith("sil-preview-") || it.startsWith("sil-recording-") } == true) parent.delete()
        } catch (_: Throwable) {}
    }

    /**
     * The raw string is stored and pushed to the view even when it fails to parse. In that case
     * the parsed fields keep their earlier values. id and mode also keep their current values when
     * the keys are absent, and the name default follows the freshly read mode.
     */
    fun update(model: String?) {
        presentationJson = if (model.isNullOrEmpty()) "{}" else model
        try {
            val json = JSONObject(presentationJson)
            id = json.value("id", id)
            mode = json.value("mode", mode)
            name = json.value("name", if (mode == "group") "مجموعة صِل" else "محادثة")
            avatarSource = json.value("avatar", "")
            story = json.value("story_status", "")
            blocked = json.optBoolean("blocked", false)
            parse(json.optJSONArray("messages"))
        } catch (_: Throwable) {
        }
        pulseView?.updateJson(
            presentationJson,
            draftText,
            sending,
            if (recorder == null) -1L else maxOf(0L, System.currentTimeMillis() - recordingStartedAt)
        )
    }

    /**
     * Returns false when either snapshot is null, when it belongs to another conversation, or when
     * no model can be built, for example because one message is still awaiting decryption. Only a
     * built model moves the signal to READY.
     */
    fun update(snapshot: SILNativeConversationStore.Snapshot?, session: SILNativeSessionStore.Snapshot?): Boolean {
        if (snapshot == null || session == null || !matches(snapshot.mode, snapshot.targetId)) return false
        val model = nativeModel(snapshot, session) ?: return false
        presentationLoadSignal = SILThreadPulseLoadSignal.READY
        update(model.toString())
        applyPresentationLoadSignal()
        return true
    }

    /**
     * Builds the view model from store snapshots. The matching session row is found by "id" among
     * groups or by "key" among conversations. If none matches, an empty row makes every lookup
     * fall back. A single message that nativeMessage rejects makes the whole model null.
     */
    private fun nativeModel(
        snapshot: SILNativeConversationStore.Snapshot,
        session: SILNativeSessionStore.Snapshot
    ): JSONObject? {
        return try {
            val source = if (snapshot.mode == "group") session.groups else session.conversations
            val identityKey = if (snapshot.mode == "group") "id" else "key"
            var row = JSONObject()
            for (item in source) {
                if (snapshot.targetId == item.value(identityKey, "")) {
                    row = item
                    break
                }
            }
            val output = JSONArray()
            for (sourceMessage in snapshot.messages) {
                output.put(nativeMessage(sourceMessage) ?: return null)
            }
            // Name prefers the session row, then the recipient, then the current name. Avatar
            // prefers the recipient, then the row, then the current avatar.
            val resolvedName = row.value("name", "").ifEmpty {
                snapshot.recipient.value("name", "")
            }.ifEmpty { name }
            val resolvedAvatar = snapshot.recipient.value("avatar", "")
                .ifEmpty { row.value("avatar", "") }
                .ifEmpty { avatarSource }
            // Groups show a member count from the row. Direct chats use presenceText only when the
            // presence object has any keys.
            val presence = when {
                snapshot.mode == "group" -> "${row.optInt("members", 0)} أعضاء · مشفرة من طرف إلى طرف"
                snapshot.presence.length() != 0 -> presenceText(snapshot.presence)
                else -> ""
            }
            // Direct chats take blocked_by_me from the block status first, then from the row, and
            // otherwise keep the current flag. Groups are never shown as blocked.
            val resolvedBlocked = if (snapshot.mode == "direct") {
                when {
                    snapshot.blockStatus.has("blocked_by_me") ->
                        snapshot.blockStatus.optBoolean("blocked_by_me", false)
                    row.has("blocked_by_me") ->
                        row.optBoolean("blocked_by_me", false)
                    else -> blocked
                }
            } else {
                false
            }
            JSONObject()
                .put("id", snapshot.targetId)
                .put("mode", snapshot.mode)
                .put("name", resolvedName)
                .put("avatar", resolvedAvatar)
                .put("presence", presence)
                .put("story_status", row.value("story_status", story))
                .put("blocked", resolvedBlocked)
                .put("messages", output)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Normalises one store message into the shape parse reads. A deleted message shows its
     * deletion label. An encrypted message with no native_text and no decryption error returns
     * null, which defers the whole model. With an error it shows a fixed lock label. Attachment
     * fields fall back across alternative keys: name/original_name, mime/mime_type/type and
     * size/file_size. Delivery marks are set only for one's own messages.
     */
    private fun nativeMessage(row: JSONObject): JSONObject? {
        val deleted = row.optBoolean("deleted_for_everyone", false)
        val content = when {
            deleted -> row.value("deleted_label", "تم حذف هذه الرسالة")
            row.optJSONObject("e2ee_message") != null -> {
                if (!row.has("native_text")) {
                    if (row.optString("native_decryption_error", "").isEmpty()) return null
                    "🔒 تعذر فك الرسالة"
                } else {
                    row.optString("native_text", "")
                }
            }
            else -> row.value("text", "")
        }
        val attachments = JSONArray()
        row.optJSONArray("attachments")?.let { source ->
            for (index in 0 until source.length()) {
                val item = source.optJSONObject(index) ?: continue
                attachments.put(
                    JSONObject()
                        .put("name", item.value("name", item.value("original_name", "مرفق")))
                        .put("mime", item.value("mime", item.value("mime_type", item.value("type", ""))))
                        .put("size", item.optInt("size", item.optInt("file_size", 0)))
                )
            }
        }
        val mine = row.optBoolean("mine", false)
        return JSONObject()
            .put("id", row.value("id", ""))
            .put("text", content)
            .put("mine", mine)
            .put("sender", row.value("sender_name", ""))
            .put("time", row.value("time", ""))
            .put(
                "state",
                if (mine) {
                    if (row.optBoolean("read", false)) "✓✓" else if (row.optBoolean("delivered", false)) "✓✓" else "✓"
                } else {
                    ""
                }
            )
            .put("day", row.value("date_label", ""))
            .put("deleted", deleted)
            .put("attachments", attachments)
    }

    /**
     * Checked in order: an explicit visible = false, then online, then a server-provided label. A
     * missing or non-positive last_seen_ts gives an unknown label, and otherwise the age is
     * bucketed. Example: 125 s gives 2 minutes, 7200 s gives 2 hours, and 86400 s or more gives a
     * generic earlier label.
     */
    private fun presenceText(value: JSONObject): String {
        if (value.has("visible") && !value.optBoolean("visible", false)) {
            return "الحالة غير ظاهرة"
        }
        if (value.optBoolean("online", false)) {
            return "متصل الآن"
        }
        val presentedLabel = value.optString("label", "")
        if (presentedLabel.isNotEmpty()) {
            return presentedLabel
        }
        val age = value.optInt("last_seen_age_seconds", 0).coerceAtLeast(0)
        if (value.optLong("last_seen_ts", 0L) <= 0L) {
            return "آخر اتصال غير معروف"
        }
        return when {
            age < 60 -> "آخر اتصال منذ لحظات"
            age < 3600 -> "آخر اتصال منذ ${(age / 60).coerceAtLeast(1)} د"
            age < 86_400 -> "آخر اتصال منذ ${(age / 3600).coerceAtLeast(1)} س"
            else -> "آخر اتصال سابقًا"
        }
    }

    /**
     * Absent keys and JSON null both give the fallback. Other values are stringified, so a numeric
     * id 42 becomes "42".
     */
    private fun JSONObject.value(key: String, fallback: String): String {
        val raw = opt(key)
        return if (raw == null || raw === JSONObject.NULL) fallback else raw.toString()
    }

    /**
     * Rebuilds the list from scratch. Rows without an id are left out here, so the hold menu and
     * the delete and attachment checks cannot find them.
     */
    private fun parse(rows: JSONArray?) {
        messages.clear()
        if (rows == null) return
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val message = Message()
            message.id = row.value("id", "")
            if (message.id.isEmpty()) continue
            message.text = row.value("text", "")
            message.sender = row.value("sender", "")
            message.time = row.value("time", "")
            message.state = row.value("state", "")
            message.day = row.value("day", "")
            message.mine = row.optBoolean("mine", false)
            message.deleted = row.optBoolean("deleted", false)
            val attachments = row.optJSONArray("attachments")
            if (attachments != null) {
                for (attachmentIndex in 0 until attachments.length()) {
                    val item = attachments.optJSONObject(attachmentIndex) ?: continue
                    message.attachments.add(
                        Attachment().apply {
                            name = item.value("name", "مرفق")
                            mime = item.value("mime", "")
                            size = item.optInt("size", 0)
                        }
                    )
                }
            }
            messages.add(message)
        }
    }

    /**
     * Runs once per instance. It lays the screen out right-to-left, routes each view callback to
     * an action or a local handler, loads avatars off the main thread, and applies system insets
     * as padding. The current model and load signal are then pushed, because update may have run
     * before the view existed.
     */
    private fun build() {
        val conversationRoot = FrameLayout(activity)
        conversationRoot.layoutDirection = View.LAYOUT_DIRECTION_RTL
        val pulse = SILThreadPulseView(activity)
        pulse.setAccessibilityOptIn(activity.nativeAccessibilityEnabled())
        pulse.setCallbacks(object : SILThreadPulseCallbacks() {
            override fun onBack() {
                closeAnimated()
            }

            override fun onOpenProfile() {
                emit("profile", null)
            }

            override fun onOpenStory() {
                emit("story", null)
            }

            override fun onStartAudioCall() {
                emit("audio", null)
            }

            override fun onStartVideoCall() {
                emit("video", null)
            }

            override fun onOpenMenu() {
                showMenu()
            }

            override fun onRetry() {
                emit("retry", null)
            }

            override fun onHoldMessage(messageId: String) {
                messages.firstOrNull { it.id == messageId }?.let { showMessageMenu(it) }
            }

            override fun onOpenAttachment(messageId: String, attachmentIndex: Int) {
                emit("attachment", JSONObject().apply {
                    try {
                        put("message_id", messageId)
                        put("attachment_index", attachmentIndex)
                    } catch (_: Throwable) {}
                })
            }

            override fun onToggleVoice(messageId: String, attachmentIndex: Int) {
                toggleVoice(messageId, attachmentIndex)
            }

            override fun onSeekVoice(messageId: String, attachmentIndex: Int, positionMs: Long) {
                seekVoiceTo(messageId, attachmentIndex, positionMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
            }

            override fun onPickAttachments() {
                pickAttachments()
            }

            override fun onDraftChanged(text: String) {
                draftText = text
            }

            override fun onSendText(text: String) {
                sendTextValue(text)
            }

            override fun onStartRecording() {
                requestAndStartRecording()
            }

            override fun onFinishRecording(send: Boolean) {
                finishRecording(send)
            }
        })
        // Decodes at most 256x256 on the executor and sets the bitmap on the main thread. Failures
        // and null bitmaps leave the target unchanged.
        pulse.setAvatarLoader { source, target ->
            executor.execute {
                try {
                    val bitmap = SILNativeMediaLoader.fetchBitmap(source, 256, 256)
                    if (bitmap != null) handler.post { target.setImageBitmap(bitmap) }
                } catch (_: Throwable) {}
            }
        }
        conversationRoot.addView(pulse, FrameLayout.LayoutParams(-1, -1))
        // Top padding follows the status bar and cutout, and bottom padding follows the navigation
        // bar or the keyboard, so the composer sits above the IME. The insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(conversationRoot) { view, insets ->
            val systemInsets = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()
            )
            val bottomInsets = insets.getInsets(
                WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime()
            )
            view.setPadding(0, systemInsets.top, 0, bottomInsets.bottom)
            insets
        }
        root = conversationRoot
        pulseView = pulse
        pulse.updateJson(presentationJson, draftText, sending, -1L)
        applyPresentationLoadSignal()
        ViewCompat.requestApplyInsets(conversationRoot)
    }

    /**
     * Elapsed recording time in ms, or -1 when idle. A recording started 1500 ms ago passes 1500.
     */
    private fun refreshComposer() {
        pulseView?.updateComposer(
            draftText,
            blocked,
            sending,
            if (recorder == null) -1L else maxOf(0L, System.currentTimeMillis() - recordingStartedAt)
        )
    }

    /**
     * Text is trimmed, and empty text is ignored. The draft is cleared up front and sending
     * blocks further sends until completeTextSend or completeAttachmentSend runs for this
     * generation.
     */
    private fun sendTextValue(raw: String?) {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty() || blocked || sending) return
        draftText = ""
        // Clears the view's own text field as well, so a failed send can put the draft back.
        pulseView?.clearDraftForAcceptedSend()
        sending = true
        refreshComposer()
        emit("send", JSONObject().apply {
            try { put("text", text) } catch (_: Throwable) {}
        })
    }

    /**
     * The server-supplied draft is restored only if the live composer text is blank. Example: if
     * the user typed "hi" after sending, "hi" stays and the failed text is not put back. A result
     * for an older generation is ignored.
     */
    fun completeTextSend(success: Boolean, draft: String?, message: String?, generation: Long) {
        if (generation != presentationGeneration) return
        sending = false
        val liveDraft = pulseView?.currentDraft() ?: draftText
        if (!success && liveDraft.trim().isEmpty()) {
            draftText = draft ?: ""
        }
        if (!success && liveDraft.trim().isEmpty()) {
            pulseView?.restoreDraftAfterFailedSend(draftText)
        }
        refreshComposer()
        if (!success) {
            val text = if (message.isNullOrBlank()) "تعذر إرسال الرسالة" else message
            AlertDialog.Builder(activity).setTitle("تعذر الإرسال").setMessage(text).setPositiveButton("حسنًا", null).show()
        }
    }

    /**
     * Text and attachment sends share the sending flag, so only one send of either kind is in
     * flight at a time.
     */
    fun completeAttachmentSend(success: Boolean, message: String?, generation: Long) {
        // A result for an older generation is ignored. The generation change already reset the
        // sending flag.
        if (generation != presentationGeneration) return
        sending = false
        refreshComposer()
        if (!success) {
            val text = if (message.isNullOrBlank()) "تعذر إرسال المرفق" else message
            AlertDialog.Builder(activity)
                .setTitle("تعذر إرسال المرفق")
                .setMessage(text)
                .setPositiveButton("حسنًا", null)
                .show()
        }
    }

    /**
     * Not tied to a generation, so it shows even if the conversation changed meanwhile.
     */
    fun showAttachmentError(message: String?) {
        val text = if (message.isNullOrBlank()) "تعذر فتح المرفق المشفر" else message
        AlertDialog.Builder(activity)
            .setTitle("تعذر فتح المرفق")
            .setMessage(text)
            .setPositiveButton("حسنًا", null)
            .show()
    }

    /**
     * An empty file list does not set sending. Otherwise the payload carries an array of {name,
     * mime, base64} objects.
     */
    private fun submitAttachments(files: JSONArray?) {
        if (files == null || files.length() == 0 || blocked || sending) return
        sending = true
        refreshComposer()
        emit("attachments", JSONObject().apply {
            try { put("files", files) } catch (_: Throwable) {}
        })
    }

    /**
     * Refreshes the progress every 67 ms while playing, and stops rescheduling once the player
     * pauses, completes or is gone.
     */
    private val voiceTick = object : Runnable {
        override fun run() {
            updateVoiceControls()
            if (voicePlayer?.isPlaying == true) {
                handler.postDelayed(this, 67)
            }
        }
    }

    /**
     * Without the permission, the generation is recorded and the system prompt is shown.
     * onRecordPermissionResult then starts recording only if that same conversation is still shown
     * and free to send.
     */
    private fun requestAndStartRecording() {
        if (!isShowing() || blocked || sending) return
        val permissionGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!permissionGranted) {
            pendingRecordPermissionGeneration = presentationGeneration
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                RECORD_AUDIO_REQUEST
            )
            return
        }
        startRecording()
    }

    /**
     * One-shot: the pending generation is consumed whether or not the grant arrives in time.
     */
    fun onRecordPermissionResult(granted: Boolean) {
        val generation = pendingRecordPermissionGeneration
        pendingRecordPermissionGeneration = -1L
        if (!granted || generation != presentationGeneration || !isShowing() || blocked || sending) return
        startRecording()
    }

    /**
     * Each recording gets its own randomly named cache folder, so deleteVoiceFile can remove the
     * folder with the file. MediaRecorder requires the source, format and encoder to be set in
     * this order before prepare. Recorder state is stored only after start succeeds, and a failure
     * releases the recorder and deletes the file.
     */
    private fun startRecording() {
        if (recorder != null || blocked || sending || !isShowing()) return
        val directory = File(
            activity.cacheDir,
            "sil-recording-${UUID.randomUUID().toString().lowercase()}"
        )
        if (!directory.mkdirs() && !directory.isDirectory) return
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        val file = File(directory, "voice-note-$timestamp.m4a")
        var created: MediaRecorder? = null
        try {
            // The context-taking constructor is used from API 31, where the no-argument one is
            // deprecated.
            val nextRecorder = (if (Build.VERSION.SDK_INT >= 31) {
                MediaRecorder(activity)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }).also { created = it }
            nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            nextRecorder.setAudioChannels(1)
            nextRecorder.setAudioSamplingRate(44_100)
            nextRecorder.setAudioEncodingBitRate(64_000)
            nextRecorder.setOutputFile(file.absolutePath)
            // After 60 s the info listener finishes and sends the note automatically.
            nextRecorder.setMaxDuration(60_000)
            nextRecorder.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    finishRecording(true)
                }
            }
            nextRecorder.prepare()
            nextRecorder.start()
            recorder = nextRecorder
            recordingFile = file
            recordingStartedAt = System.currentTimeMillis()
            handler.removeCallbacks(recordingTick)
            handler.post(recordingTick)
            refreshComposer()
        } catch (_: Throwable) {
            try { created?.release() } catch (_: Throwable) {}
            deleteVoiceFile(file)
            recorder = null
            recordingFile = null
            refreshComposer()
        }
    }

    /**
     * Recorder state is cleared before stop, so a second call returns at once. stop throws when
     * nothing usable was captured, which marks the note as not stopped. Notes are discarded when
     * not sending, not stopped, shorter than 450 ms, empty, or larger than MAX_ATTACHMENT_BYTES.
     * Example: a 300 ms press is dropped.
     */
    private fun finishRecording(send: Boolean) {
        val activeRecorder = recorder ?: return
        val elapsed = System.currentTimeMillis() - recordingStartedAt
        val file = recordingFile
        recorder = null
        recordingFile = null
        recordingStartedAt = 0L
        handler.removeCallbacks(recordingTick)
        var stopped = true
        try { activeRecorder.stop() } catch (_: Throwable) { stopped = false }
        try { activeRecorder.reset(); activeRecorder.release() } catch (_: Throwable) {}
        refreshComposer()
        if (!send || !stopped || elapsed < 450 || file == null || !file.isFile || file.length() <= 0 || file.length() > MAX_ATTACHMENT_BYTES) {
            deleteVoiceFile(file)
            return
        }
        val generation = presentationGeneration
        // Reads and encodes on a worker, and the finally block deletes the recording whether
        // encoding worked or not. The result is submitted only if the same conversation is still
        // shown and free to send.
        executor.execute {
            val files = try {
                FileInputStream(file).use { input ->
                    val bytes = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytes.write(buffer, 0, read)
                    }
                    JSONArray().put(
                        JSONObject()
                            .put("name", file.name)
                            .put("mime", "audio/mp4")
                            .put("base64", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
                    )
                }
            } catch (_: Throwable) {
                null
            } finally {
                deleteVoiceFile(file)
            }
            handler.post {
                if (files != null && generation == presentationGeneration && isShowing() && !blocked && !sending) {
                    submitAttachments(files)
                }
            }
        }
    }

    /**
     * Any type, multiple selection allowed. onAttachmentResult consumes the generation recorded
     * here.
     */
    private fun pickAttachments() {
        pendingPickerGeneration = presentationGeneration
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        activity.startActivityForResult(intent, PICK_ATTACHMENT_REQUEST)
    }

    /**
     * A pick made for another generation, or with no pick pending, is ignored. Multi-select keeps
     * at most the first 5 items: picking 7 keeps 5. Each file is read on a worker, and unreadable,
     * empty or oversized files are left out one by one. The list is submitted only if the
     * generation is unchanged, and submitAttachments ignores an empty list.
     */
    fun onAttachmentResult(data: Intent?) {
        val pickerGeneration = pendingPickerGeneration
        pendingPickerGeneration = -1L
        if (data == null || pickerGeneration < 0L || pickerGeneration != presentationGeneration) return
        val selected = mutableListOf<Uri>()
        val clip = data.clipData
        if (clip != null) {
            val count = minOf(5, clip.itemCount)
            for (index in 0 until count) selected.add(clip.getItemAt(index).uri)
        } else {
            data.data?.let(selected::add)
        }
        executor.execute {
            val files = JSONArray()
            for (uri in selected) {
                try {
                    val name = displayName(uri)
                    val mime = activity.contentResolver.getType(uri) ?: "application/octet-stream"
                    val bytes = ByteArrayOutputStream()
                    activity.contentResolver.openInputStream(uri)?.use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var size = 0
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            size += read
                            // Over the limit the buffer is emptied, so the file is dropped by the
                            // size() check below. Exactly 10485760 bytes still passes.
                            if (size > MAX_ATTACHMENT_BYTES) {
                                bytes.reset()
                                break
                            }
                            bytes.write(buffer, 0, read)
                        }
                    }
                    if (bytes.size() != 0) {
                        files.put(
                            JSONObject()
                                .put("name", name)
                                .put("mime", mime)
                                .put("base64", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
                        )
                    }
                } catch (_: Throwable) {}
            }
            handler.post {
                if (pickerGeneration == presentationGeneration) submitAttachments(files)
            }
        }
    }

    /**
     * Uses the provider's display name when the query returns a row. Otherwise it falls back to
     * the last path segment, then to a fixed label.
     */
    private fun displayName(uri: Uri): String? {
        try {
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) return cursor.getString(0)
            }
        } catch (_: Throwable) {}
        return uri.lastPathSegment ?: "مرفق"
    }

    /**
     * id, mode and generation are captured so that a choice made after switching conversations
     * does nothing. Index 0 opens the profile or the group settings. Index 1 toggles the block
     * only in direct chats. The last option asks for confirmation, and that confirmation checks
     * the match again.
     */
    private fun showMenu() {
        val capturedId = id
        val capturedMode = mode
        val capturedGeneration = presentationGeneration
        val options = mutableListOf(if (mode == "group") "إعدادات المجموعة" else "عرض الملف الشخصي")
        if (mode == "direct") options.add(if (blocked) "إلغاء الحظر" else "حظر")
        options.add("حذف رسائل الدردشة")
        AlertDialog.Builder(activity)
            .setTitle(name)
            .setItems(options.toTypedArray()) { _, which ->
                if (!matches(capturedMode, capturedId, capturedGeneration)) return@setItems
                when {
                    which == 0 -> emit(if (capturedMode == "group") "group-menu" else "profile", null)
                    capturedMode == "direct" && which == 1 -> emit("block", null)
                    else -> AlertDialog.Builder(activity)
                        .setMessage("حذف جميع رسائل هذه الدردشة؟")
                        .setPositiveButton("حذف") { _, _ ->
                            if (matches(capturedMode, capturedId, capturedGeneration)) {
                                emit("clear", null)
                            }
                        }
                        .setNegativeButton("إلغاء", null)
                        .show()
                }
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    /**
     * Options vary with the message (copy only with text, delete for everyone only for one's own),
     * so the choice is matched by label rather than by index.
     */
    private fun showMessageMenu(item: Message) {
        val capturedId = id
        val capturedMode = mode
        val capturedGeneration = presentationGeneration
        val options = mutableListOf<String>()
        if (item.text.isNotEmpty()) options.add("نسخ")
        options.add("حذف لدي")
        if (item.mine) options.add("حذف لدى الطرفين")
        AlertDialog.Builder(activity)
            .setItems(options.toTypedArray()) { _, which ->
                if (!matches(capturedMode, capturedId, capturedGeneration)) return@setItems
                val chosen = options[which]
                when (chosen) {
                    "نسخ" -> (activity.getSystemService("clipboard") as ClipboardManager).setPrimaryClip(ClipData.newPlainText("رسالة صِل", item.text))
                    else -> emit(if (chosen == "حذف لدى الطرفين") "delete-everyone" else "delete-me", JSONObject().apply {
                        try { put("message_id", item.id) } catch (_: Throwable) {}
                    })
                }
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    /**
     * id, mode and generation overwrite any same-named keys already in extra.
     */
    private fun emit(action: String, extra: JSONObject?) {
        val payload = extra ?: JSONObject()
        try {
            payload.put("id", id)
            payload.put("mode", mode)
            payload.put("generation", presentationGeneration)
        } catch (_: Throwable) {
        }
        listener.onAction(action, payload)
    }

    /**
     * Slides left by the root's width over 190 ms, then emits close. It does not detach the root
     * itself.
     */
    private fun closeAnimated() {
        val conversationRoot = root
        if (conversationRoot == null) {
            emit("close", null)
            return
        }
        conversationRoot.animate().translationX((-conversationRoot.width).toFloat()).setDuration(190).withEndAction { emit("close", null) }.start()
    }

    /**
     * Handled the same as the view's back button, including the exit animation.
     */
    fun requestSystemBack() {
        closeAnimated()
    }

    private fun dp(value: Int): Int {
        return Math.round(value * activity.resources.displayMetrics.density)
    }

    /**
     * Parsed form of one model message, read by the hold menu and the delete and attachment
     * checks.
     */
    private class Message {
        var id = ""
        var text = ""
        var mine = false
        var deleted = false
        var sender = ""
        var time = ""
        var state = ""
        var day = ""
        val attachments = mutableListOf<Attachment>()
    }

    private class Attachment {
        var name = "مرفق"
        var mime = ""
        var size = 0
    }

    /**
     * The request codes are passed to startActivityForResult and requestPermissions. The limit is
     * 10 MiB (10485760 bytes), applied to picked files and recorded notes.
     */
    companion object {
        const val PICK_ATTACHMENT_REQUEST = 4317
        const val RECORD_AUDIO_REQUEST = 4318
        private const val MAX_ATTACHMENT_BYTES = 10 * 1024 * 1024
    }

    /**
     * Maps a voice key to its cached file. Entries are owned here: a file is deleted when replaced
     * or when resetVoiceSession runs.
     */
    private val voiceFiles = linkedMapOf<String, File>()
    private var voicePlayer: MediaPlayer? = null
    /**
     * Non-null only between a successful start and finishRecording. recordingTick and
     * refreshComposer use it as the "is recording" flag.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    /**
     * Wall-clock start in ms, used for the elapsed time and the 450 ms minimum.
     */
    private var recordingStartedAt = 0L
    private var pendingRecordPermissionGeneration = -1L
    /**
     * Key of the note loaded in voicePlayer, or "" when none. Only this key can pause, resume or
     * seek.
     */
    private var activeVoiceKey = ""
}
