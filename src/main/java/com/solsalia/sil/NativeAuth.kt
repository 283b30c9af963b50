/*
 * Hosts a Compose sign-in screen inside a full-screen, right-to-left FrameLayout that is laid over
 * the activity's content view. JSON from the caller is parsed into an immutable model held in
 * Compose state, while typed values live in a separate input holder. Screen actions flow back
 * through emit to the listener. The views are built lazily on the first show and are dropped only
 * by destroy.
 */
package com.solsalia.sil

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import org.json.JSONObject

class NativeAuth(
    private val activity: MainActivity,
    private val listener: Listener,
) {
    interface Listener {
        fun onAction(action: String, payload: JSONObject)
    }
    private var root: FrameLayout? = null
    private var composeView: ComposeView? = null
    /**
     * Held in Compose state, so each model assigned in update recomposes the screen set up in
     * build.
     */
    private var model by mutableStateOf(NativeAuthComposeModel())
    private val inputs = NativeAuthComposeInputState()

    /**
     * Detach makes this false without discarding the views, so a later show can reattach the same
     * tree.
     */
    val isShowing: Boolean get() = root?.parent != null

    fun setAccessibilityEnabled(enabled: Boolean) {
        val mode = if (enabled) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        root?.importantForAccessibility = mode
        composeView?.importantForAccessibility = mode
    }

    /**
     * The model is updated before the lazy build so the first composition already sees the
     * payload; a repeat call while attached only refreshes the model.
     */
    fun show(source: String?) {
        update(source)
        if (root == null) build()
        if (isShowing) return
        activity.prepareForNativeAuth()
        activity.findViewById<ViewGroup>(android.R.id.content).addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    fun update(source: String?) {
        runCatching {
            // A null or empty source becomes an empty object, which resets every field except mode
            // to its default; malformed JSON throws inside runCatching and leaves the previous
            // model untouched.
            val payload = JSONObject(source.orEmpty().ifEmpty { "{}" })
            // A missing mode keeps the current one, and an unknown mode falls back to login
            // through validMode.
            model = NativeAuthComposeModel(
                mode = NativeAuthContract.validMode(payload.optString("mode", model.mode)),
                approvalWaiting = payload.optBoolean("approval_waiting", false),
                busy = payload.optBoolean("busy", false),
                notice = payload.optString("notice", ""),
                noticeError = payload.optBoolean("notice_error", false),
                reference = payload.optString("reference", ""),
                recoveryState = payload.optString("recovery_state", ""),
            )
            // A code is copied only when it is non-empty and different, so an absent code never
            // wipes what the user typed.
            payload.optString("code", "").takeIf { it.isNotEmpty() && it != inputs.recoveryCode }?.let { inputs.recoveryCode = it }
        }
    }

    fun detach() {
        (root?.parent as? ViewGroup)?.removeView(root)
    }

    fun hide() {
        detach()
        activity.ensureNativeSurfaceVisible()
    }

    /**
     * Secrets are cleared before the composition is disposed; afterwards show has to rebuild the
     * views from scratch.
     */
    fun destroy() {
        clearAllSecrets()
        composeView?.disposeComposition()
        composeView = null
        detach()
        root = null
    }

    fun clearLoginSecrets() = inputs.clearLoginSecrets()

    fun clearAllSecrets() = inputs.clearAllSecrets()

    private fun build() {
        val accessible = activity.nativeAccessibilityEnabled()
        val mode = if (accessible) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        root = FrameLayout(activity).apply {
            setBackgroundColor(SILKotlinTheme.background)
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            importantForAccessibility = mode
        }
        composeView = ComposeView(activity).apply {
            importantForAccessibility = mode
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SILComposeTheme(true) {
                    NativeAuthComposeScreen(model, inputs, ::emit)
                }
            }
        }
        root?.addView(composeView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun emit(action: String, payload: JSONObject?) {
        // Listeners never receive null, because a missing payload becomes an empty object.
        listener.onAction(action, payload ?: JSONObject())
    }

}
