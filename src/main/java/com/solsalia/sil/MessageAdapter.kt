/*
 * Feeds thread messages to a list view, building each row as a vertical container with an optional
 * centred day header above the message row. Actions raised by a row go to emit through
 * SILThreadPulseActionListener.
 */
package com.solsalia.sil

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

internal class MessageAdapter(
    private val context: Context,
    private val model: () -> SILThreadPulseConversationModel,
    private val emit: (SILThreadPulseAction) -> Unit
) : BaseAdapter() {
    private var messages = emptyList<SILThreadPulseMessage>()

    fun update(value: List<SILThreadPulseMessage>) {
        // Equal lists return early, so no rebind is triggered.
        if (messages == value) return
        messages = value
        notifyDataSetChanged()
    }

    /**
     * No notification is sent, so the view shows the new list only after a later refresh.
     */
    fun replaceWithoutNotify(value: List<SILThreadPulseMessage>) { messages = value }
    override fun getCount() = messages.size
    override fun getItem(position: Int) = messages[position]
    // FNV-1a hash over the UTF-8 bytes of the message id
    override fun getItemId(position: Int) = messages[position].id.toByteArray(Charsets.UTF_8).fold(0xcbf29ce484222325uL.toLong()) { acc, byte ->
        (acc xor (byte.toLong() and 0xffL)) * 0x100000001b3L
    }
    /**
     * Row ids come only from the message id string.
     */
    override fun hasStableIds() = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled container is cleared below, so no old header or row survives reuse.
        val container = (convertView as? LinearLayout) ?: LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        container.removeAllViews()
        val item = getItem(position)
        // The first row compares against an empty day, so days A, A, B put headers at rows 0 and
        // 2.
        val previousDay = messages.getOrNull(position - 1)?.day.orEmpty()
        if (item.day.isNotBlank() && item.day != previousDay) {
            container.addView(TextView(context).apply {
                text = item.day; textSize = 11f; setTextColor(SILKotlinTheme.secondary); gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER; SILKotlinTheme.applyArabicText(this, true)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8); bottomMargin = dp(4) })
        }
        val previous = messages.getOrNull(position - 1)
        // A block starts at the first row or when mine, sender or day differs from the row above.
        val startsBlock = previous == null || previous.mine != item.mine || previous.sender != item.sender || previous.day != item.day
        // In group chats, follow-up messages from the same sender hide the sender name
        val displayedItem = if (model().mode == SILThreadPulseMode.GROUP && !item.mine && !startsBlock) item.copy(sender = "") else item
        container.addView(SILThreadPulseScreen.messageRow(context, model(), displayedItem, SILThreadPulseActionListener(emit)), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2); bottomMargin = dp(3) })
        return container
    }

    private fun dp(value: Int) = SILKotlinTheme.dp(context, value)
}
