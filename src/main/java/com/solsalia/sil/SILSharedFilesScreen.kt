/*
 * Turns a JSON payload into a shared-files screen model and builds a ListView that displays and
 * edits it. create keeps the current SILSharedFilesState in a local variable behind a small
 * controller object. Each search edit, filter tap, sort tap or file open reduces that state
 * through SILSharedFilesReducer, reports an action string to the listener, and calls render.
 * render asks the reducer for a presentation and flattens it into SharedRow entries for
 * SharedAdapter. The adapter binds each row kind to a heading, file row, status block or load-more
 * button, reusing recycled views through holders stored in the view tag.
 */
package com.solsalia.sil

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import java.util.Locale
import org.json.JSONObject

/** Builds the shared-files screen: parses its model from JSON and renders filters, sections and status rows in a list. */
internal object SILSharedFilesScreen {
    /**
     * Skips any entry in "items" that is not an object or lacks a trimmed message_id, a
     * non-negative attachment_index or a non-blank name, and clamps a negative size to 0. Unknown
     * filter or sort names make valueOf throw, so they fall back to ALL or NEWEST. Any status
     * string other than the four listed becomes Ready.
     */
    @JvmStatic
    fun fromJson(source: JSONObject): SILSharedFilesScreenModel {
        val items = buildList {
            val array = source.optJSONArray("items") ?: return@buildList
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                val identityMessage = value.optString("message_id", "").trim()
                val identityAttachment = value.optInt("attachment_index", -1)
                val name = value.optString("name", "").trim()
                // Both identity parts and the name are required, so a later open or a stable row
                // id always has a usable message id and index.
                if (identityMessage.isEmpty() || identityAttachment < 0 || name.isEmpty()) continue
                // If building the item or its identity throws, only this entry is dropped and the
                // loop goes on to the next index.
                runCatching {
                    add(
                        SILSharedFileItem(
                            actionIdentity = SILSharedFileActionIdentity(identityMessage, identityAttachment),
                            name = name,
                            mimeType = value.optString("mime", ""),
                            sizeBytes = value.optLong("size", 0L).coerceAtLeast(0L),
                            dateLabel = value.optString("date", ""),
                            timeLabel = value.optString("time", ""),
                            sectionTitle = value.optString("section", ""),
                            order = value.optLong("order", 0L)
                        )
                    )
                }
            }
        }
        // Failure carries whether items were parsed, so an offline or error state can still show
        // them, and offline differs from error only by the boolean flag.
        val state = SILSharedFilesState(
            items = items,
            query = source.optString("query", ""),
            filter = runCatching { SILSharedFilesFilter.valueOf(source.optString("filter", SILSharedFilesFilter.ALL.name)) }
                .getOrDefault(SILSharedFilesFilter.ALL),
            sort = runCatching { SILSharedFilesSort.valueOf(source.optString("sort", SILSharedFilesSort.NEWEST.name)) }
                .getOrDefault(SILSharedFilesSort.NEWEST),
            status = when (source.optString("status", "ready")) {
                "loading" -> SILSharedFilesStatus.Loading
                "offline" -> SILSharedFilesStatus.Failure(source.optString("error", "لا يوجد اتصال"), true, items.isNotEmpty())
                "error" -> SILSharedFilesStatus.Failure(source.optString("error", "تعذر تحميل الملفات"), false, items.isNotEmpty())
                "refreshing" -> SILSharedFilesStatus.Refreshing
                else -> SILSharedFilesStatus.Ready
            },
            pagination = SILSharedFilesPagination(
                SILSharedFilesPage(
                    hasMore = source.optBoolean("has_more", false),
                    oldestId = source.optLong("oldest_id", 0L).coerceAtLeast(0L)
                )
            ),
            opening = run {
                // The opening identity marks a file whose open is already in progress; it stays
                // null unless both the id and a non-negative index are present.
                val messageId = source.optString("opening_message_id", "").trim()
                val attachmentIndex = source.optInt("opening_attachment_index", -1)
                if (messageId.isEmpty() || attachmentIndex < 0) {
                    null
                } else {
                    runCatching { SILSharedFileActionIdentity(messageId, attachmentIndex) }.getOrNull()
                }
            }
        )
        // The title falls back to an Arabic default when the key is absent, while an absent
        // subtitle becomes empty and the header then omits it.
        return SILSharedFilesScreenModel(
            title = source.optString("title", "الملفات المشتركة"),
            subtitle = source.optString("subtitle", ""),
            state = state
        )
    }

    /**
     * Returns only the ListView; the search box, filters, summary and header sit inside its
     * non-selectable header view, so they scroll away with the rows.
     */
    @JvmStatic
    fun create(
        context: Context,
        model: SILSharedFilesScreenModel,
        listener: SILSharedFilesScreenListener
    ): android.view.View {
        // Every listener below reads and replaces this one variable through the controller, so the
        // state lives only as long as these closures.
        var current = model.state
        val controller = object {
            val state: SILSharedFilesState get() = current
            fun reduce(event: SILSharedFilesEvent) {
                current = SILSharedFilesReducer.reduce(current, event)
            }
        }
        // Bottom padding with clipToPadding off lets the last row scroll up past the padding
        // instead of being cut at the list edge.
        val list = ListView(context).apply {
            setBackgroundColor(Color.BLACK)
            divider = null
            dividerHeight = 0
            clipToPadding = false
            setPadding(context.dp(4), 0, context.dp(4), context.dp(28))
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        val controls = context.column().apply {
            // The back button reports "close" with empty strings and -1, the same argument shape
            // every action here uses when a slot is unused.
            addView(context.header(model.title, model.subtitle) { listener.onAction("close", "", "", -1) }, match())
        }
        val search = EditText(context).apply {
            hint = "ابحث باسم الملف"
            // The text is set before the TextWatcher is attached further down, so restoring a
            // saved query does not emit a QueryChanged event or a listener call.
            setText(controller.state.query)
            // Moves the cursor to the end of the restored query.
            setSelection(text.length)
            textSize = 16f
            setTextColor(Color.WHITE)
            setHintTextColor(SILKotlinTheme.secondary)
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = true
            minimumHeight = context.dp(52)
            setPadding(context.dp(18), 0, context.dp(18), 0)
            setBackground(context.rounded(SILKotlinTheme.surface, 26))
            SILKotlinTheme.applyArabicText(this)
        }
        controls.addView(search, context.spaced(8, 10))
        // At a font scale of 1.5 or more, or a width under 360dp, the four filters go into a
        // two-by-two grid instead of one row.
        val compact = context.resources.configuration.fontScale >= 1.5f ||
            context.resources.configuration.screenWidthDp < 360
        val filters = LinearLayout(context).apply {
            orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
        }
        val filterRows = if (compact) List(2) {
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
            }
        } else emptyList()
        val filterButtons = mutableListOf<Pair<SILSharedFilesFilter, TextView>>()
        listOf(
            SILSharedFilesFilter.ALL to "الكل",
            SILSharedFilesFilter.MEDIA to "وسائط",
            SILSharedFilesFilter.DOCUMENTS to "مستندات",
            SILSharedFilesFilter.AUDIO to "صوت"
        ).forEachIndexed { index, (filter, label) ->
            val button = context.filterButton(label, controller.state.filter == filter) { }
            filterButtons += filter to button
            // In compact mode index / 2 puts ALL and MEDIA (indices 0 and 1) in the first row and
            // DOCUMENTS and AUDIO (2 and 3) in the second.
            val parent = if (compact) filterRows[index / 2] else filters
            parent.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = context.dp(3)
                marginEnd = context.dp(3)
                // Only the second compact row gets a top margin, which separates the two rows.
                if (compact && index >= 2) topMargin = context.dp(6)
            })
        }
        filterRows.forEach { filters.addView(it, match()) }
        controls.addView(filters, context.spaced(2, 10))
        val summary = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
        }
        // The polite live region makes screen readers announce the new file count after a query or
        // filter change.
        val count = context.label("", 14f, false).apply {
            setTextColor(SILKotlinTheme.secondary)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        summary.addView(count, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The label is provisional; render rewrites the text and content description from the
        // actual sort.
        val sortButton = context.filterButton("الأحدث", false) { }.apply { minWidth = context.dp(96) }
        summary.addView(sortButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        controls.addView(summary, context.spaced(2, 6))
        // Passing false makes the header unselectable, so list focus and clicks land on its child
        // controls and not on the header as a whole.
        list.addHeaderView(controls, null, false)
        val adapter = SharedAdapter(context, listener)
        list.adapter = adapter

        // Rebuilds every row from scratch on each call and hands them to the adapter in one
        // replace, so the rows always follow the latest reduced state.
        fun render() {
            val presentation = SILSharedFilesReducer.present(controller.state)
            count.text = "${presentation.visibleCount} ملف"
            filterButtons.forEach { (filter, button) ->
                context.applyFilterState(button, controller.state.filter == filter)
            }
            sortButton.text = if (controller.state.sort == SILSharedFilesSort.NEWEST) "الأحدث" else "الأقدم"
            sortButton.contentDescription = "ترتيب الملفات: ${sortButton.text}"
            val rows = mutableListOf<SharedRow>()
            // Content counts as known on Success or when the reducer says the current state may
            // keep showing cached items.
            val hasKnownContent = presentation.screenState is SILScreenState.Success ||
                presentation.screenState.mayShowCachedContent()
            // Without known content the whole list body is a single full-height status block, and
            // no sections or load-more row are added.
            if (!hasKnownContent) {
                rows += SharedRow.Status(presentation.screenState, compact = false)
            } else {
                // With cached content, an error, offline or refreshing state appears as a compact
                // banner above the sections instead of replacing them.
                when (presentation.screenState) {
                    is SILScreenState.Error, is SILScreenState.Offline ->
                        rows += SharedRow.Status(presentation.screenState, compact = true)
                    is SILScreenState.Refreshing ->
                        rows += SharedRow.Status(presentation.screenState, compact = true)
                    else -> {}
                }
                presentation.sections.forEach { section ->
                    rows += SharedRow.Heading(section.title)
                    section.items.forEach { rows += SharedRow.File(it) }
                }
                // A load-more row is added only when the presentation has a next cursor, and it
                // sits after the last section.
                presentation.nextCursor?.let { rows += SharedRow.More(it) }
            }
            adapter.replace(rows, presentation.opening)
        }

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each keystroke reduces the state first and then notifies the listener, so render and
            // any caller see the same query.
            override fun afterTextChanged(value: Editable?) {
                val query = value?.toString().orEmpty()
                controller.reduce(SILSharedFilesEvent.QueryChanged(query))
                listener.onAction("shared-query", query, "", -1)
                render()
            }
        })
        filterButtons.forEach { (filter, button) ->
            button.setOnClickListener {
                controller.reduce(SILSharedFilesEvent.FilterChanged(filter))
                listener.onAction("shared-filter", filter.name, "", -1)
                render()
            }
        }
        sortButton.setOnClickListener {
            // Sort toggles between the two values; any value other than NEWEST switches back to
            // NEWEST.
            val next = if (controller.state.sort == SILSharedFilesSort.NEWEST) SILSharedFilesSort.OLDEST else SILSharedFilesSort.NEWEST
            controller.reduce(SILSharedFilesEvent.SortChanged(next))
            listener.onAction("shared-sort", next.name, "", -1)
            render()
        }
        // Taps are ignored while an open is in progress. The state is reduced and rendered before
        // the listener is told, so every row is already disabled when the caller starts opening.
        adapter.onOpen = { identity ->
            if (controller.state.opening == null) {
                controller.reduce(SILSharedFilesEvent.OpenStarted(identity))
                render()
                listener.onAction("shared-open", "", identity.messageId, identity.attachmentIndex)
            }
        }
        // The first render fills the list before it is returned, so the caller never sees it
        // empty.
        render()
        return list
    }

    /**
     * The invisible view at the end matches the back button's width, which keeps the title block
     * centred between two equal side slots.
     */
    private fun Context.header(title: String, subtitle: String, close: () -> Unit): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            val back = ImageView(context).apply {
                setImageResource(R.drawable.sil_ic_back_profile)
                imageTintList = ColorStateList.valueOf(Color.WHITE)
                setPadding(context.dp(11), context.dp(11), context.dp(11), context.dp(11))
                setBackground(context.rounded(SILKotlinTheme.surface, 24))
                contentDescription = "رجوع"
                isClickable = true
                isFocusable = true
                markAsButton()
                setOnClickListener { close() }
            }
            addView(back, LinearLayout.LayoutParams(context.dp(SILKotlinTheme.TOUCH_TARGET_DP), context.dp(SILKotlinTheme.TOUCH_TARGET_DP)))
            val texts = context.column().apply {
                addView(context.label(title, 23f, true).apply { gravity = Gravity.CENTER }, match())
                if (subtitle.isNotBlank()) addView(context.label(subtitle, 13f, false).apply {
                    gravity = Gravity.CENTER
                    setTextColor(SILKotlinTheme.secondary)
                }, match())
            }
            addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = context.dp(12)
                marginEnd = context.dp(12)
            })
            addView(View(context), LinearLayout.LayoutParams(context.dp(SILKotlinTheme.TOUCH_TARGET_DP), context.dp(1)))
            setPadding(0, context.dp(12), 0, context.dp(12))
        }

    /**
     * Each button announces itself as a Button to accessibility services, and its selected flag
     * and fill colour start from the same boolean.
     */
    private fun Context.filterButton(value: String, selected: Boolean, click: () -> Unit): TextView = label(value, 14f, true).apply {
        gravity = Gravity.CENTER
        minimumHeight = context.dp(SILKotlinTheme.TOUCH_TARGET_DP)
        setPadding(context.dp(8), 0, context.dp(8), 0)
        background = context.rounded(if (selected) SILKotlinTheme.accent else SILKotlinTheme.surface, 24)
        contentDescription = value
        isSelected = selected
        isClickable = true
        isFocusable = true
        markAsButton()
        setOnClickListener { click() }
    }

    /**
     * Updates an existing button in place on every render rather than recreating it, so its click
     * listener survives filter changes.
     */
    private fun Context.applyFilterState(button: TextView, selected: Boolean) {
        button.isSelected = selected
        button.background = rounded(if (selected) SILKotlinTheme.accent else SILKotlinTheme.surface, 24)
    }

    /**
     * Marks the text as an accessibility heading so screen-reader users can jump between sections.
     */
    private fun sectionTitle(context: Context, title: String): TextView =
        context.label(title, 19f, true).apply {
            setPadding(context.dp(8), context.dp(8), context.dp(8), context.dp(4))
            ViewCompat.setAccessibilityHeading(this, true)
        }

    /**
     * The row layout is built only when no recycled view arrives, and its child views are kept in
     * a FileHolder tag. Later binds only set text, icon, enabled state and the click action.
     */
    private fun bindFileRow(
        context: Context,
        recycled: View?,
        item: SILSharedFileItem,
        opening: SILSharedFileActionIdentity?,
        onOpen: ((SILSharedFileActionIdentity) -> Unit)?
    ): View {
        val row = recycled as? LinearLayout ?: LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = context.dp(88)
            setPadding(context.dp(14), context.dp(10), context.dp(14), context.dp(10))
            background = context.rounded(SILKotlinTheme.surface, 22)
            val icon = ImageView(context).apply {
                imageTintList = ColorStateList.valueOf(Color.WHITE)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            addView(icon, LinearLayout.LayoutParams(context.dp(36), context.dp(36)).apply { marginEnd = context.dp(12) })
            val texts = context.column()
            val name = context.label("", 15f, true).apply { maxLines = 2 }
            val detail = context.label("", 12f, false).apply { setTextColor(SILKotlinTheme.secondary) }
            texts.addView(name, match())
            texts.addView(detail, match())
            addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            isClickable = true
            isFocusable = true
            markAsButton()
            tag = FileHolder(icon, name, detail)
        }
        // ListView hands back only views of the same view type, and type 1 rows are always built
        // with a FileHolder tag, so this cast holds.
        val holder = row.tag as FileHolder
        // Blank parts are dropped before joining. For example, 0 bytes, "Mon" and "10:00" give
        // "Mon · 10:00", with the time wrapped in left-to-right isolate marks.
        val details = listOf(
            formatSize(item.sizeBytes).ltrIsolated(),
            item.dateLabel,
            item.timeLabel.ltrIsolated()
        ).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
        holder.icon.setImageResource(item.iconRes())
        holder.name.text = item.name.directionalFileName()
        holder.detail.text = details
        holder.detail.visibility = if (details.isBlank()) View.GONE else View.VISIBLE
        // While any file is opening, every file row is disabled, not only the one being opened.
        val disabled = opening != null
        row.isEnabled = !disabled
        // The row being opened keeps full opacity and the others dim to 0.55, so the active one
        // stands out.
        row.alpha = if (disabled && opening != item.actionIdentity) 0.55f else 1f
        row.contentDescription = listOf(
            item.name,
            details,
            if (opening == item.actionIdentity) "جارٍ فتح الملف" else "فتح الملف"
        ).filter { it.isNotBlank() }.joinToString("، ")
        // The click is re-checked against the disabled flag captured at bind time, because the row
        // reuses its listener until the next bind.
        row.setOnClickListener { if (!disabled) onOpen?.invoke(item.actionIdentity) }
        return row
    }

    /**
     * Builds the copy and retry button once per recycled view, then rebinds the text, height and
     * retry visibility for the given state.
     */
    private fun bindStatus(
        context: Context,
        recycled: View?,
        state: SILScreenState,
        compact: Boolean,
        listener: SILSharedFilesScreenListener
    ): View {
        val root = recycled as? LinearLayout ?: context.column().apply {
            gravity = Gravity.CENTER
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            val copy = context.label("", 15f, false).apply { gravity = Gravity.CENTER }
            val retry = context.filterButton("إعادة المحاولة", true) { }
            addView(copy, match())
            addView(retry, context.spaced(10, 0))
            tag = StatusHolder(copy, retry)
        }
        // Loading, error and offline states show their own message; an empty state prefers its
        // description and uses its title only when the description is blank.
        val text = when (state) {
            is SILScreenState.Loading -> state.message
            is SILScreenState.Error -> state.message
            is SILScreenState.Offline -> state.message
            is SILScreenState.Refreshing -> "جارٍ تحديث الملفات\u2026"
            is SILScreenState.SearchEmpty -> "لا توجد نتائج مطابقة"
            is SILScreenState.Empty -> state.description.ifBlank { state.title }
            else -> ""
        }
        val statusHolder = root.tag as StatusHolder
        // A compact banner is 76dp tall and a full status block 220dp, matching the compact flag
        // chosen in render.
        root.minimumHeight = context.dp(if (compact) 76 else 220)
        statusHolder.copy.text = text
        statusHolder.retry.visibility = if (state is SILScreenState.Error || state is SILScreenState.Offline) View.VISIBLE else View.GONE
        // Retry always reports "shared-retry" with "0" as its value; it is visible only for error
        // and offline states.
        statusHolder.retry.setOnClickListener { listener.onAction("shared-retry", "0", "", -1) }
        return root
    }

    /**
     * The when covers every kind with no else branch, so a new SILSharedFileKind would require a
     * new branch here.
     */
    private fun SILSharedFileItem.iconRes(): Int = when (kind) {
        SILSharedFileKind.IMAGE, SILSharedFileKind.VIDEO -> R.drawable.sil_ic_shared_profile
        SILSharedFileKind.AUDIO -> R.drawable.sil_ic_play_profile
        SILSharedFileKind.DOCUMENT -> R.drawable.sil_ic_document_shared
    }

    /**
     * Whole units below 1 MB, one decimal above. For example, 1536 bytes gives "1 KB" by integer
     * division and 3145728 gives "3.0 MB". Locale.ROOT keeps a dot as the decimal separator.
     */
    private fun formatSize(bytes: Long): String = when {
        bytes <= 0L -> ""
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> "${bytes / 1024L} KB"
        else -> String.format(Locale.ROOT, "%.1f MB", bytes.toDouble() / (1024.0 * 1024.0))
    }

    /** Adds left-to-right marks around the extension so it stays attached to the name in RTL text. */
    private fun String.directionalFileName(): String {
        // A leading dot (dot 0) or a trailing dot leaves the name unchanged. "report.pdf" becomes
        // "report", a mark, ".pdf" and a mark.
        val dot = lastIndexOf('.')
        if (dot <= 0 || dot >= lastIndex) return this
        return "${substring(0, dot)}\u200e${substring(dot)}\u200e"
    }

    /** Wraps the value in left-to-right isolate marks. */
    private fun String.ltrIsolated(): String = if (isBlank()) "" else "\u2066$this\u2069"

    /**
     * Only the reported class name changes. Screen readers then call the view a button while its
     * clicks and focus stay the view's own.
     */
    private fun View.markAsButton() {
        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
            }
        })
    }

    /**
     * Holds the current rows and the opening identity together, so every getView call sees one
     * consistent snapshot.
     */
    private class SharedAdapter(
        private val context: Context,
        private val listener: SILSharedFilesScreenListener
    ) : BaseAdapter() {
        private var rows: List<SharedRow> = emptyList()
        private var opening: SILSharedFileActionIdentity? = null
        var onOpen: ((SILSharedFileActionIdentity) -> Unit)? = null

        /**
         * Both fields are replaced before notifyDataSetChanged, so rebinding rows read the new
         * opening identity when they set their enabled state.
         */
        fun replace(next: List<SharedRow>, activeOpening: SILSharedFileActionIdentity?) {
            rows = next
            opening = activeOpening
            notifyDataSetChanged()
        }

        override fun getCount(): Int = rows.size
        override fun getItem(position: Int): SharedRow = rows[position]
        /**
         * A file id combines the message hash and the attachment index, as hash × 31 + index. A
         * load-more row uses its cursor, and headings and status rows use their hash.
         */
        override fun getItemId(position: Int): Long = when (val row = rows[position]) {
            is SharedRow.Heading -> row.title.hashCode().toLong()
            is SharedRow.File -> row.item.actionIdentity.messageId.hashCode().toLong() * 31L + row.item.actionIdentity.attachmentIndex
            is SharedRow.More -> row.cursor
            is SharedRow.Status -> row.state.hashCode().toLong()
        }

        override fun hasStableIds(): Boolean = true
        /**
         * Four view types keep headings, files, status blocks and load-more buttons from ever
         * being recycled into each other.
         */
        override fun getViewTypeCount(): Int = 4

        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is SharedRow.Heading -> 0
            is SharedRow.File -> 1
            is SharedRow.Status -> 2
            is SharedRow.More -> 3
        }

        /**
         * Headings and load-more rows are plain TextViews that are reused directly, while file and
         * status rows go through their bind helpers.
         */
        override fun getView(position: Int, recycled: View?, parent: ViewGroup): View = when (val row = rows[position]) {
            is SharedRow.Heading -> (recycled as? TextView ?: sectionTitle(context, "")).also { it.text = row.title }
            is SharedRow.File -> bindFileRow(context, recycled, row.item, opening, onOpen)
            is SharedRow.Status -> bindStatus(context, recycled, row.state, row.compact, listener)
            is SharedRow.More -> (recycled as? TextView ?: context.filterButton("تحميل ملفات أقدم", false) { }).apply {
                text = "تحميل ملفات أقدم"
                contentDescription = text
                // Load-more is disabled and dimmed to 0.45 while a file is opening, the same lock
                // the file rows use.
                isEnabled = opening == null
                alpha = if (isEnabled) 1f else 0.45f
                setOnClickListener {
                    // The cursor is sent as a decimal string in the value slot of the action.
                    if (isEnabled) listener.onAction("shared-load-more", row.cursor.toString(), "", -1)
                }
            }
        }
    }

    /**
     * One entry per list row. The four cases line up with the four view types and the four getView
     * branches.
     */
    private sealed interface SharedRow {
        data class Heading(val title: String) : SharedRow
        data class File(val item: SILSharedFileItem) : SharedRow
        data class Status(val state: SILScreenState, val compact: Boolean) : SharedRow
        data class More(val cursor: Long) : SharedRow
    }

    /**
     * Stored in a file row's tag, so rebinding does not search the view tree for its children.
     */
    private data class FileHolder(
        val icon: ImageView,
        val name: TextView,
        val detail: TextView
    )

    private data class StatusHolder(
        val copy: TextView,
        val retry: TextView
    )

    /**
     * Every label starts white. Callers that need the secondary colour override it after creation.
     */
    private fun Context.label(value: String, size: Float, bold: Boolean): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        SILKotlinTheme.applyArabicText(this, bold)
    }

    private fun Context.column(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
        gravity = Gravity.START
    }

    /**
     * Every rounded surface gets the theme border colour, with 1 as the border-width argument to
     * SILNativeTheme.shape.
     */
    private fun Context.rounded(fill: Int, radius: Int): GradientDrawable =
        SILNativeTheme.shape(this, fill, SILKotlinTheme.border, 1, radius)

    private fun match(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    /**
     * Both margins are given in dp and converted to pixels here.
     */
    private fun Context.spaced(top: Int, bottom: Int): LinearLayout.LayoutParams =
        match().apply {
            topMargin = dp(top)
            bottomMargin = dp(bottom)
        }

    private fun Context.dp(value: Int): Int = SILKotlinTheme.dp(this, value)
}
