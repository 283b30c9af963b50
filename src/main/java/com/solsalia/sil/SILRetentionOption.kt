/*
 * Retention choices, each pairing a day count with a display label.
 */
package com.solsalia.sil

enum class SILRetentionOption(val days: Int, val label: String) {
    NONE(0, "بدون حذف تلقائي"), ONE_DAY(1, "بعد يوم"), SEVEN_DAYS(7, "بعد 7 أيام"),
    THIRTY_DAYS(30, "بعد 30 يومًا");
    /**
     * Any unmatched count, such as 14, maps to NONE.
     */
    companion object { fun fromDays(days: Int) = entries.firstOrNull { it.days == days } ?: NONE }
}
