/*
 * Story feed sections, each pairing a wire name with a display title.
 */
package com.solsalia.sil

enum class SILStorySection(val wireName: String, val title: String) {
    MINE("mine", "قصصي"), CONTACTS("contacts", "الأصدقاء"),
    FOLLOWING("following", "المتابَعون"), PUBLIC("public", "القصص العامة"),
}
