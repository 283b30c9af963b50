/*
 * Maps a load signal and the number of messages already on screen to a screen state. It then
 * decides from that state whether the composer is usable. Existing content turns LOADING into
 * Refreshing and marks Offline or Error as retaining content, which keeps the composer enabled.
 */
package com.solsalia.sil

object SILThreadPulseLoadPolicy {
    private val retry = SILScreenAction(SILUiActionId.from("conversation-retry"), "إعادة المحاولة")

    @JvmStatic
    fun state(signal: SILThreadPulseLoadSignal, messageCount: Int): SILScreenState {
        val hasContent = messageCount > 0
        // A negative count throws IllegalArgumentException.
        require(messageCount >= 0) { "Message count must not be negative" }
        return when (signal) {
            SILThreadPulseLoadSignal.LOADING -> if (hasContent) SILScreenState.Refreshing else SILScreenState.Loading("جارٍ تحميل المحادثة…")
            SILThreadPulseLoadSignal.READY -> if (hasContent) SILScreenState.Success else SILScreenState.Empty("لا توجد رسائل بعد", "ابدأ المحادثة برسالة جديدة")
            SILThreadPulseLoadSignal.OFFLINE -> SILScreenState.Offline("لا يوجد اتصال بالإنترنت", retry, hasContent)
            SILThreadPulseLoadSignal.ERROR -> SILScreenState.Error("تعذر تحميل المحادثة", retry, hasContent)
        }
    }

    @JvmStatic
    fun allowsComposer(state: SILScreenState): Boolean = when (state) {
        SILScreenState.Success,
        SILScreenState.Refreshing,
        is SILScreenState.Empty -> true
        is SILScreenState.Offline -> state.retainContent
        is SILScreenState.Error -> state.retainContent
        else -> false
    }
}
