/*
 * Hosts a conversation screen made of a header, a message list with a status overlay on top, and a
 * composer, all drawn from a single conversation model that is replaced on each update rather than
 * edited. Most update methods re-post themselves to the main thread when called from another
 * thread. They then build a new model and hand it to updateModel, which redraws only the parts
 * whose inputs changed. Voice progress instead swaps the adapter's data silently and rebinds one
 * ring in place. Actions from the header, the status view, the list rows and the composer all pass
 * through emit, which prefers the action listener and otherwise uses the callbacks object.
 */
package com.solsalia.sil

import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView

class SILThreadPulseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Vertical column that stacks the header, the list area and the composer; RTL handling is
     * applied to it as well as to the root.
     */
    private val page = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        SILKotlinTheme.applyRtl(this)
    }
    private val headerHost = FrameLayout(context)
    private val statusHost = FrameLayout(context)
    /**
     * With clipToPadding off, rows scroll through the padded edges instead of being clipped at
     * them.
     */
    private val list = ListView(context).apply {
        divider = null
        dividerHeight = 0
        clipToPadding = false
        setPadding(dp(10), dp(4), dp(10), dp(8))
    }
    private val composer = SILThreadPulseComposerView(context, ::emit)
    /**
     * The adapter reads the model through currentModel, which throws until the first updateModel
     * call, so rows must not need the model before then.
     */
    private val adapter = MessageAdapter(context, ::currentModel, ::emit)

    /**
     * Starts as a default instance so emit always has somewhere to send actions.
     */
    private var callbacks = SILThreadPulseCallbacks()
    private var actionListener: SILThreadPulseActionListener? = null
    private var model: SILThreadPulseConversationModel? = null
    private var avatarLoader: SILThreadPulseAvatarLoader? = null

    init {
        background = SILThreadPulseBackground()
        SILKotlinTheme.applyRtl(this)
        // Status sits in the same frame as the list, pinned to the top, so it overlays the list
        // instead of pushing it down.
        val center = FrameLayout(context).apply {
            addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(statusHost, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        }
        list.adapter = adapter
        page.addView(headerHost, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 gives the list area all space left after the header and the
        // composer.
        page.addView(center, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        page.addView(composer, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * This also clears any action listener, so call setActionListener after it if both are wanted;
     * otherwise every action goes to the callbacks.
     */
    fun setCallbacks(value: SILThreadPulseCallbacks?) { callbacks = value ?: SILThreadPulseCallbacks(); actionListener = null }
    fun setActionListener(value: SILThreadPulseActionListener?) { actionListener = value }
    /**
     * Redraws the header at once if a model exists; if not, the first updateModel call will use
     * the new loader.
     */
    fun setAvatarLoader(value: SILThreadPulseAvatarLoader?) { avatarLoader = value; model?.let(::renderHeader) }
    fun setAccessibilityOptIn(enabled: Boolean) {
        // When turned off, the view and all of its children are hidden from accessibility
        // services.
        importantForAccessibility = if (enabled) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    fun updateModel(value: SILThreadPulseConversationModel) {
        // Calls from other threads are re-posted and re-run on the main thread, because the views
        // below may only be touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post { updateModel(value) }
            return
        }
        val previous = model
        model = value
        // On the first model, previous is null, so the header, the status (null state differs) and
        // the list are all drawn; later calls redraw only parts whose inputs differ.
        if (previous == null || headerKey(previous) != headerKey(value)) renderHeader(value)
        if (previous?.state != value.state) renderStatus(value)
        // When the state does not allow cached content, the list is emptied even though the model
        // still holds its messages.
        if (previous?.messages != value.messages || previous?.mode != value.mode || previous?.state != value.state) adapter.update(if (value.state.mayShowCachedContent()) value.messages else emptyList())
        // The composer is refreshed on every call, and the load policy for the current state
        // decides whether it is enabled.
        composer.update(value.composer, SILThreadPulseLoadPolicy.allowsComposer(value.state))
    }

    fun updateJson(json: String?, draft: String?, sending: Boolean, recordingElapsedMs: Long): Boolean {
        val parsed = try {
            // A null json is parsed as an empty string, and the current model is passed to the
            // parser. Any throwable makes this return false and leaves the model and the views
            // unchanged.
            SILThreadPulseJsonAdapter.parse(json ?: "", SILThreadPulseComposer(
                draft = draft ?: "", sending = sending,
                recording = recordingElapsedMs.takeIf { it >= 0 }?.let { SILThreadPulseRecording(it.coerceAtMost(60_000L)) },
            ), model)
        } catch (_: Throwable) {
            return false
        }
        updateModel(parsed)
        return true
    }

    fun updateComposer(draft: String?, blocked: Boolean, sending: Boolean, recordingElapsedMs: Long) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post { updateComposer(draft, blocked, sending, recordingElapsedMs) }
            return
        }
        // A negative elapsed time means no recording, and longer times are capped: -1 gives null,
        // while 75_000 gives 60_000.
        val value = SILThreadPulseComposer(
            draft = draft ?: "", blocked = blocked, sending = sending,
            recording = recordingElapsedMs.takeIf { it >= 0 }?.let { SILThreadPulseRecording(minOf(it, 60_000L)) },
        )
        // Before the first model arrives, model stays null and the composer is shown disabled.
        model = model?.copy(composer = value)
        composer.update(value, model?.state?.let(SILThreadPulseLoadPolicy::allowsComposer) ?: false)
    }

    fun updateLoadSignal(signal: SILThreadPulseLoadSignal) {
        if (Looper.myLooper() != Looper.getMainLooper()) { post { updateLoadSignal(signal) }; return }
        // Signals that arrive before any model are dropped.
        val current = model ?: return
        // The message count goes to the policy along with the signal, so the same signal can lead
        // to different states depending on whether messages are already loaded.
        updateModel(current.copy(state = SILThreadPulseLoadPolicy.state(signal, current.messages.size)))
    }

    fun updateVoice(messageId: String, attachmentIndex: Int, durationMs: Long, positionMs: Long, playing: Boolean, loading: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post { updateVoice(messageId, attachmentIndex, durationMs, positionMs, playing, loading) }
            return
        }
        val current = model ?: return
        val id = SILThreadPulseAttachmentId(messageId, attachmentIndex)
        val safeDuration = durationMs.coerceAtLeast(0)
        // Duration is floored at 0 and position is clamped into [0, duration]: a duration of 1000
        // with a position of 1500 gives 1000, and a duration of -5 gives 0 for both.
        val value = SILThreadPulseVoicePlayback(safeDuration, positionMs.coerceIn(0, safeDuration), playing, loading)
        val updated = SILThreadPulseModelUpdates.updateVoice(current, id, value)
        // An identical instance means nothing changed, so no rebinding is done.
        if (updated === current) return
        model = updated
        // Rebind only the visible ring instead of refreshing the whole list.
        adapter.replaceWithoutNotify(updated.messages)
        // Only a ring currently attached with this id as its tag is rebound; off-screen rows pick
        // up the new data from the adapter when they are next bound.
        list.findViewWithTag<SILThreadPulseVoiceRing>(id)?.bind(SILThreadPulseModelUpdates.voice(updated, id)!!)
    }

    fun currentDraft(): String = composer.currentDraft()
    fun clearDraftForAcceptedSend() = composer.clearDraft()
    fun restoreDraftAfterFailedSend(value: String?) = composer.restoreDraftIfEmpty(value ?: "")

    internal fun currentModel() = model ?: throw IllegalArgumentException("Required value was null.")
    private fun renderHeader(value: SILThreadPulseConversationModel) {
        // The header is rebuilt from scratch on each call, and its actions are routed back through
        // emit.
        headerHost.removeAllViews()
        headerHost.addView(SILThreadPulseScreen.header(context, value, avatarLoader, SILThreadPulseActionListener(::emit)))
    }

    private fun renderStatus(value: SILThreadPulseConversationModel) {
        statusHost.removeAllViews()
        statusHost.addView(SILKotlinComponents.status(context, value.state, object : SILUiActionDispatcher {
            // Only the conversation-retry id produces an action; every other id from the status
            // view is ignored.
            override fun dispatch(actionId: SILUiActionId) { if (actionId.value == "conversation-retry") emit(SILThreadPulseAction.Retry) }
        }), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        statusHost.visibility = if (value.state == SILScreenState.Success) View.GONE else View.VISIBLE
    }

    internal fun emit(action: SILThreadPulseAction) {
        // When no action listener is set, the action is mapped to a callbacks method by dispatch.
        actionListener?.onAction(action) ?: dispatch(callbacks, action)
    }

    /**
     * The lists compare element by element, so the header is rebuilt only when one of these five
     * fields changes, not when messages or state change.
     */
    private fun headerKey(value: SILThreadPulseConversationModel) = listOf(value.mode, value.title, value.presence, value.avatarSource, value.storyState)
    private fun dp(value: Int) = SILKotlinTheme.dp(context, value)
}
