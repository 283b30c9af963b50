/*
 * Text direction options: natural, right-to-left or left-to-right.
 */
package com.solsalia.sil

enum class SILTextDirection { NATURAL, RTL, LTR }
