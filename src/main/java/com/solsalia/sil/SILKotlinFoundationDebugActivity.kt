/*
 * Builds a debug-only preview of one Kotlin screen, chosen from the launching intent's string
 * extras, and shows sample data so each visual state can be inspected without live data. When a
 * "feature" extra names a known screen, onCreate builds that screen's model from the "state" extra
 * (plus flags such as "cached_error", "private" and "busy") and passes it to the screen's create
 * factory together with a listener that only shows a Toast. Full screens are set as the content
 * view directly, and the profile screens are wrapped in an inset-aware ScrollView. A missing or
 * unknown feature falls through to a generic foundation screen rendered through
 * SILKotlinScreenHost, whose state also comes from the "state" extra.
 */
package com.solsalia.sil

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Debug preview activity for the Kotlin screens, chosen by the "feature" and "state" extras. */
class SILKotlinFoundationDebugActivity : Activity() {
    /**
     * Two exits: a recognised feature returns early after setting its own content view, and every
     * other path (no "feature" extra, or a feature that maps to null) reaches the foundation
     * preview at the bottom of the method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The let block runs only when the "feature" extra is present; a null extra skips straight
        // to the foundation preview.
        intent.getStringExtra("feature")?.let { feature ->
            val profileListener = object : SILProfileScreenListener {
                // displayName and bio are received but not shown; only id reaches the Toast.
                override fun onAction(id: String, displayName: String, bio: String) {
                    Toast.makeText(
                        this@SILKotlinFoundationDebugActivity,
                        id,
                        Toast.LENGTH_SHORT,
                    ).show()
                }

                override fun onAvatarTarget(source: String, target: ImageView) {
                    // No avatar image is loaded in debug previews.
                }
            }
            // Evaluates to the built view, or to null for an unrecognised feature string, and that
            // null is what sends control on to the foundation preview.
            val featureView = when (feature) {
                "shared-files" -> {
                    // The message id and attachment index passed with each action are ignored
                    // here; the Toast shows only the action id.
                    val listener = object : SILSharedFilesScreenListener {
                        override fun onAction(
                            id: String,
                            value: String,
                            messageId: String,
                            attachmentIndex: Int,
                        ) {
                            Toast.makeText(
                                this@SILKotlinFoundationDebugActivity,
                                id,
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                    // A missing or unrecognised "state" value lands in the else branch, which is
                    // the only branch that fills in items and pagination; "empty" uses the same
                    // Ready status but with no items.
                    val state = when (intent.getStringExtra("state")) {
                        "loading" -> SILSharedFilesState(
                            status = SILSharedFilesStatus.Loading,
                        )
                        "empty" -> SILSharedFilesState(
                            status = SILSharedFilesStatus.Ready,
                        )
                        "error" -> SILSharedFilesState(
                            status = SILSharedFilesStatus.Failure(
                                "تعذر تحميل الملفات المشتركة",
                            ),
                        )
                        else -> SILSharedFilesState(
                            status = if (intent.getBooleanExtra("cached_error", false)) {
                                // This failure keeps the sample items below and sets
                                // retainContent, previewing an error shown over previously
                                // loaded content.
                                SILSharedFilesStatus.Failure(
                                    "تعذر تحديث الملفات. المحتوى السابق ما زال متاحًا.",
                                    retainContent = true,
                                )
                            } else SILSharedFilesStatus.Ready,
                            items = listOf(
                                SILSharedFileItem(
                                    actionIdentity = SILSharedFileActionIdentity(
                                        messageId = "101",
                                        attachmentIndex = 0,
                                    ),
                                    name = "صورة العائلة.jpg",
                                    mimeType = "image/jpeg",
                                    sizeBytes = 845_000L,
                                    dateLabel = "6 سبتمبر",
                                    timeLabel = "14:20",
                                    sectionTitle = "سبتمبر 2026",
                                    order = 300L,
                                ),
                                SILSharedFileItem(
                                    actionIdentity = SILSharedFileActionIdentity(
                                        messageId = "100",
                                        attachmentIndex = 1,
                                    ),
                                    name = "وثيقة المشروع النهائية.pdf",
                                    mimeType = "application/pdf",
                                    sizeBytes = 2_400_000L,
                                    dateLabel = "5 سبتمبر",
                                    timeLabel = "18:10",
                                    sectionTitle = "سبتمبر 2026",
                                    order = 200L,
                                ),
                                SILSharedFileItem(
                                    actionIdentity = SILSharedFileActionIdentity(
                                        messageId = "99",
                                        attachmentIndex = 0,
                                    ),
                                    name = "رسالة صوتية.m4a",
                                    mimeType = "audio/mp4",
                                    sizeBytes = 188_000L,
                                    dateLabel = "18 أغسطس",
                                    timeLabel = "09:05",
                                    sectionTitle = "أغسطس 2026",
                                    order = 100L,
                                ),
                            ),
                            pagination = SILSharedFilesPagination(
                                SILSharedFilesPage(
                                    hasMore = true,
                                    oldestId = 80,
                                ),
                            ),
                        )
                    }
                    // Title, subtitle and the chosen state are bundled into one model so the
                    // screen's create call takes a single object.
                    val model = SILSharedFilesScreenModel(
                        title = "الملفات المشتركة",
                        subtitle = "مع ليان السقاف",
                        state = state,
                    )
                    // The returned view becomes this branch's value and is later passed to
                    // setContentView, since shared-files is one of the full screens.
                    SILSharedFilesScreen.create(this, model, listener)
                }
                "settings" -> SILSettingsScreen.create(
                    this,
                    SILSettingsModels.approved(
                        devicesSubtitle = "يوجد طلب اعتماد ينتظر قرارك",
                        devicesBadge = "طلب",
                        encryptionSubtitle = "مفتاح هذا الجهاز محفوظ",
                        encryptionBadge = "مُفعّل",
                        retention = SILRetentionOption.SEVEN_DAYS,
                        accessibilityEnabled = true,
                    ),
                    accessibilityEnabled = true,
                ) { id ->
                    Toast.makeText(
                        this,
                        id.toString(),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                "devices" -> {
                    // Any value outside the four listed, including a missing extra, shows the
                    // CONTENT state with the sample devices and request below.
                    val state = when (intent.getStringExtra("state")) {
                        "loading" -> SILDevicesScreenState.LOADING
                        "empty" -> SILDevicesScreenState.EMPTY
                        "error" -> SILDevicesScreenState.ERROR
                        "busy" -> SILDevicesScreenState.BUSY
                        else -> SILDevicesScreenState.CONTENT
                    }
                    // The same two devices and one pending request are supplied for every state,
                    // so each state is previewed against identical data; only "busy" also sets a
                    // progress message, and the other states get an empty one.
                    val model = SILDevicesScreenModel(
                        state = state,
                        devices = listOf(
                            SILLinkedDeviceMetadata(
                                "هاتف علي",
                                SILDeviceSlot.PRIMARY,
                                true,
                            ),
                            SILLinkedDeviceMetadata(
                                "جهاز العمل",
                                SILDeviceSlot.SECONDARY,
                                false,
                            ),
                        ),
                        requests = listOf(
                            SILPendingDeviceRequestMetadata(
                                "request-42",
                                "هاتف جديد",
                            ),
                        ),
                        message = if (intent.getStringExtra("state") == "busy")
                            "جارٍ اعتماد الجهاز…"
                        else
                            "",
                    )
                    // Devices and settings are always built with accessibilityEnabled set to true,
                    // while the foundation preview reads the "accessibility" extra instead.
                    SILDevicesScreen.create(this, model, accessibilityEnabled = true) { action ->
                        Toast.makeText(
                            this,
                            action.toString(),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
                "account-management" -> SILAccountManagementScreen.create(
                    this,
                    SILAccountManagementModel(
                        state = if (intent.getStringExtra("state") == "busy")
                            SILAccountManagementState.BUSY
                            else
                            SILAccountManagementState.READY,
                        notice = if (intent.getStringExtra("state") == "busy")
                            "جارٍ إكمال الإجراء…"
                        else
                            "",
                    ),
                    accessibilityEnabled = true,
                ) { action ->
                    Toast.makeText(
                        this,
                        action.toString(),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                "encryption-recovery" -> SILEncryptionRecoveryScreen.create(
                    this,
                    SILEncryptionRecoveryModels.fromStatus(
                        status = when (intent.getStringExtra("state")) {
                            "missing" -> SILEncryptionRecoveryStatus.MISSING_LOCAL_KEY
                            "review" -> SILEncryptionRecoveryStatus.REVIEW
                            "checking" -> SILEncryptionRecoveryStatus.CHECKING
                            else -> SILEncryptionRecoveryStatus.HEALTHY
                        },
                        reviewMessage = "تعذر تأكيد حالة حماية الرسائل",
                    ),
                    accessibilityEnabled = true,
                ) { action ->
                    Toast.makeText(
                        this,
                        action.toString(),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                "conversation" -> {
                    // The attachment id reuses the id of the third message below, which is the
                    // message that carries it; the two numbers passed to the voice playback object
                    // are in the same thousands range as a millisecond duration.
                    val voice = SILThreadPulseAttachment(
                        id = SILThreadPulseAttachmentId("debug-voice-1", 0),
                        name = "voice-note-debug.m4a",
                        mimeType = "audio/mp4",
                        sizeBytes = 86_000,
                        voice = SILThreadPulseVoicePlayback(
                            38_000,
                            12_000,
                        ),
                    )
                    // Three sample messages: one incoming text, one outgoing text with a delivery
                    // label, and one incoming message with empty text whose content is only the
                    // voice attachment.
                    val messages = listOf(
                        SILThreadPulseMessage(
                            id = "debug-text-1",
                            displayText = "مساء الخير، هل أصبح التصميم أقرب لهوية صِل؟",
                            mine = false,
                            time = "08:41 م",
                            day = "اليوم",
                        ),
                        SILThreadPulseMessage(
                            id = "debug-text-2",
                            displayText = "نعم، أبقينا المحادثة هادئة وواضحة.",
                            mine = true,
                            time = "08:42 م",
                            deliveryState = "تم التسليم",
                            day = "اليوم",
                        ),
                        SILThreadPulseMessage(
                            id = "debug-voice-1",
                            displayText = "",
                            mine = false,
                            time = "08:43 م",
                            day = "اليوم",
                            attachments = listOf(voice),
                        ),
                    )
                    // orEmpty turns a missing extra into an empty string, so the when blocks below
                    // need no null case; an empty string falls into their else branches.
                    val requestedState = intent.getStringExtra("state").orEmpty()
                    // "refreshing" has no signal of its own and maps to LOADING; it differs from
                    // "loading" only in which messages stay visible.
                    val signal = when (requestedState) {
                        "loading" -> SILThreadPulseLoadSignal.LOADING
                        "refreshing" -> SILThreadPulseLoadSignal.LOADING
                        "error" -> SILThreadPulseLoadSignal.ERROR
                        "offline" -> SILThreadPulseLoadSignal.OFFLINE
                        else -> SILThreadPulseLoadSignal.READY
                    }
                    // True for "refreshing" on its own, or for any state when the "cached_error"
                    // flag is set.
                    val cachedError = requestedState == "refreshing" || intent.getBooleanExtra(
                        "cached_error",
                        false,
                    )
                    // Decides which messages survive. Example: "error" without the flag gives 0
                    // messages; "error" with cached_error gives all 3; "refreshing" falls to else
                    // and keeps all 3 even though its signal is LOADING.
                    val visibleMessages = when (requestedState) {
                        "empty", "loading" -> emptyList()
                        "error", "offline" -> if (cachedError) messages else emptyList()
                        else -> messages
                    }
                    // The load state is derived from both the signal and the visible count, e.g.
                    // LoadPolicy.state(LOADING, 3) for "refreshing" against state(LOADING, 0) for
                    // "loading".
                    val model = SILThreadPulseConversationModel(
                        conversationId = "debug-conversation",
                        mode = SILThreadPulseMode.DIRECT,
                        title = "ليان السقاف",
                        presence = "متصلة الآن",
                        storyState = SILThreadPulseStoryState.UNSEEN,
                        state = SILThreadPulseLoadPolicy.state(signal, visibleMessages.size),
                        messages = visibleMessages,
                    )
                    // The preview is never in recording mode, so no elapsed time is passed.
                    SILThreadPulseScreen.create(
                        this,
                        model,
                        recording = false,
                        recordingElapsedMs = null,
                    ) { action ->
                        Toast.makeText(
                            this,
                            action.toString(),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
                "contact-profile", "profile-preview" -> {
                    // Only "loading" and "error" change the state; anything else, including a
                    // missing extra, shows content.
                    val contactState = when (intent.getStringExtra("state")) {
                        "loading" -> SILContactProfileState.LOADING
                        "error" -> SILContactProfileState.ERROR
                        else -> SILContactProfileState.CONTENT
                    }
                    // Both feature names build the same screen; "profile-preview" switches the
                    // subtitle, hides the shared summary and gives the action ids the
                    // "profile-preview" prefix.
                    val readOnlyPreview = feature == "profile-preview"
                    // The "private" flag only matters for "profile-preview"; for "contact-profile"
                    // it is ignored, so bio, presence and story always show there.
                    val restrictedPreview = readOnlyPreview &&
                        intent.getBooleanExtra("private", false)
                    // The error text is set in every state but is presumably shown only when
                    // contactState is ERROR, and the retry action id follows the same prefix rule
                    // as the message and story actions.
                    val model = SILContactProfileModel(
                        title = "الملف الشخصي",
                        subtitle = if (readOnlyPreview) {
                            "كما يظهر لجهة اتصال"
                        } else {
                            "المعلومات التي سمح صاحب الحساب بعرضها"
                        },
                        state = contactState,
                        name = "ليان السقاف",
                        phone = "+967 777 123 456",
                        bio = if (restrictedPreview) {
                            ""
                        } else {
                            "نبذة عربية قصيرة لاختبار اتجاه النص والتكبير."
                        },
                        badge = "جهة اتصال",
                        presence = if (restrictedPreview) {
                            "آخر ظهور مخفي"
                        } else {
                            "متصل الآن"
                        },
                        sharedSummary = if (readOnlyPreview) {
                            ""
                        } else {
                            "12 ملف · 7 وسائط · 2 صوت"
                        },
                        storyState = if (restrictedPreview) "" else "unseen",
                        error = "تعذر تحميل الملف الشخصي. تحقق من الاتصال ثم أعد المحاولة.",
                        messageAction = if (readOnlyPreview) {
                            "profile-preview-message"
                        } else {
                            "contact-profile-message"
                        },
                        storyAction = if (readOnlyPreview) {
                            "profile-preview-story"
                        } else {
                            "contact-profile-story"
                        },
                        retryAction = if (readOnlyPreview) {
                            "profile-preview-retry"
                        } else {
                            "contact-profile-retry"
                        },
                    )
                    // Returns a plain view that, not being in the full-screen set, is wrapped in
                    // the ScrollView below.
                    SILProfileScreens.contact(
                        this,
                        model,
                        profileListener,
                    )
                }
                "own-profile" -> SILProfileScreens.own(
                    this,
                    SILOwnProfileModel(
                        title = "ملفي الشخصي",
                        subtitle = "هويتك داخل صِل",
                        name = "علي مثال",
                        phone = "+967 777 123 456",
                        bio = "نبذة عربية قصيرة توضّح شكل الملف الشخصي.",
                        avatarUrl = "",
                    ),
                    profileListener,
                )
                "edit-profile" -> SILProfileScreens.edit(
                    this,
                    SILProfileEditModel(
                        "تعديل الملف الشخصي",
                        "الاسم والنبذة والصورة",
                        "علي مثال",
                        "نبذة عربية قصيرة توضّح شكل الملف الشخصي.",
                        "",
                        intent.getBooleanExtra("busy", false),
                        "",
                    ),
                    profileListener,
                )
                else -> null
            }
            // A null here means the feature string matched no branch, so control continues to the
            // foundation preview after the let block.
            if (featureView != null) {
                // Full screens handle their own scrolling and insets.
                if (feature in setOf(
                        "shared-files",
                        "account-management",
                        "encryption-recovery",
                        "conversation",
                        "settings",
                        "devices",
                    )
                ) {
                    // These screens are set directly, with no ScrollView or inset padding added
                    // here, so their own layouts must handle both.
                    setContentView(featureView)
                    // Returning here keeps the foundation preview below from replacing the content
                    // view just set.
                    return
                }
                // Only the profile features reach this wrapper: contact-profile, profile-preview,
                // own-profile and edit-profile.
                val scrollView = ScrollView(this).apply {
                    // Stretches the child to at least the viewport height when its content is
                    // shorter, so the themed background fills the screen.
                    isFillViewport = true
                    setBackgroundColor(SILKotlinTheme.background)
                    addView(featureView)
                    // Padding comes from the system bars on three sides; the bottom takes the
                    // larger of the system bar and keyboard insets.
                    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                        val systemInset = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                        val imeInset = insets.getInsets(WindowInsetsCompat.Type.ime())
                        // Example: a 48px navigation bar with a 900px keyboard open gives 900px of
                        // bottom padding; once the keyboard closes, the IME inset drops to 0 and
                        // the bottom falls back to 48px.
                        view.setPadding(
                            systemInset.left,
                            systemInset.top,
                            systemInset.right,
                            maxOf(systemInset.bottom, imeInset.bottom),
                        )
                        // The insets are returned as received, not marked consumed.
                        insets
                    }
                    // Asks for a fresh insets pass so the listener attached above runs with the
                    // current values.
                    ViewCompat.requestApplyInsets(this)
                }
                // The ScrollView, not the profile view itself, becomes the content view, and
                // returning skips the foundation fallback.
                setContentView(scrollView)
                return
            }
        }
        // One retry action shared by the Error and Offline states, so both surface the same action
        // id.
        val retry = SILScreenAction(
            SILUiActionId.from("debug-retry"),
            "إعادة المحاولة",
        )
        // Covers eight cases; a missing or unknown "state" extra gives Success, which shows the
        // two sections built below.
        val state = when (intent.getStringExtra("state")) {
            "loading" -> SILScreenState.Loading()
            "empty" -> SILScreenState.Empty(
                description = "ابدأ بإضافة جهة اتصال موثوقة.",
                action = SILScreenAction(SILUiActionId.from("debug-add"), "إضافة جهة اتصال"),
            )
            "search-empty" -> SILScreenState.SearchEmpty(
                "Ali 2026",
                SILScreenAction(SILUiActionId.from("debug-clear-search"), "مسح البحث"),
            )
            "error" -> SILScreenState.Error("تعذّر تحميل البيانات.", retry)
            "offline" -> SILScreenState.Offline("لا يوجد اتصال بالإنترنت.", retry)
            "busy" -> SILScreenState.Busy("جارٍ حفظ التغييرات")
            "refreshing" -> SILScreenState.Refreshing
            else -> SILScreenState.Success
        }
        // The phone row forces left-to-right value direction so the digits and plus sign keep
        // their order inside the right-to-left layout, while the Arabic value row keeps its
        // default direction.
        val rows = listOf(
            SILCapsuleRowModel(
                id = "arabic-value",
                title = "حالة التشفير",
                subtitle = "قيمة عربية باتجاه طبيعي",
                value = "مفعّل وآمن",
            ),
            SILCapsuleRowModel(
                id = "phone-value",
                title = "رقم الهاتف",
                value = "+967 777 123 456",
                valueDirection = SILTextDirection.LTR,
                action = SILScreenAction(
                    SILUiActionId.from("debug-copy"),
                    "نسخ رقم الهاتف",
                ),
            ),
        )
        // A row whose only content is an action, so tapping it sends the "debug-profile" id to the
        // listener below.
        val actionRows = listOf(
            SILCapsuleRowModel(
                id = "open-profile",
                title = "الملف الشخصي",
                subtitle = "هدف لمس 48dp وفعل typed",
                action = SILScreenAction(
                    SILUiActionId.from("debug-profile"),
                    "فتح الملف الشخصي",
                ),
            ),
        )
        // The state decides what the screen shows, while both sections are always passed, whatever
        // the state.
        val model = SILScreenModel(
            title = "أساس Kotlin الداخلي",
            subtitle = "معاينة تشخيصية لا تظهر في نسخة الإنتاج",
            state = state,
            sections = listOf(
                SILScreenSection("الهوية والاتجاه", rows),
                SILScreenSection("الأفعال", actionRows),
            ),
        )
        // Unlike the feature screens, where accessibility is fixed to true, this preview enables
        // it only when the "accessibility" extra is set, with false by default.
        val accessibility = intent.getBooleanExtra(
            "accessibility",
            false,
        )
        // create can return null for a route it rejects; the elvis error throws
        // IllegalStateException, so a rejected foundation route crashes the activity rather than
        // leaving it with no content view.
        val view = SILKotlinScreenHost.create(
            this,
            SILKotlinScreenHost.FOUNDATION_ROUTE,
            model,
            accessibility,
        ) { action ->
            Toast.makeText(
                this,
                action.value,
                Toast.LENGTH_SHORT,
            ).show()
        } ?: error("Internal Kotlin foundation route was rejected")
        // Reached for every launch that did not return from a recognised feature branch above.
        setContentView(view)
    }
}
