/*
 * Decides which keyguard views count as clock hosts or clock text, by resource id, class name, tag
 * or visible text. It also gates the effect on device state.
 */
package com.altarex.mod.hooks

object LockClockGlassScope {
    private val hosts = setOf(
        "keyguard_clock_container", "keyguard_clock_switch", "lockscreen_clock_view",
        "lockscreen_clock_view_large", "large_clock_container", "small_clock_container",
        "clock_large", "clock_small",
    )

    fun isClockHost(id: String, className: String): Boolean =
        id in hosts || className == "com.android.keyguard.KeyguardClockSwitch" ||
            className.endsWith(".FlexClockView")

    fun isClockText(
        tag: String?,
        className: String,
        id: String = "",
        insideFace: Boolean = false,
        text: CharSequence? = null,
    ): Boolean {
        // Matching tag or class names count as clock text even outside a clock face.
        if (tag == "clock_face_time") return true
        if (className == "com.android.keyguard.AnimatableClockView" ||
            className == "com.android.systemui.shared.clocks.AnimatableClockView") return true
        // The heuristics below apply only to views inside a clock face.
        if (!insideFace) return false

        val unrelated = listOf(
            "date", "battery", "weather", "smartspace", "alarm", "statusbar", "status_bar",
        )
        // Case-insensitive substring match, so an id such as "date_view" is excluded.
        if (unrelated.any { id.contains(it, ignoreCase = true) || className.contains(it, ignoreCase = true) }) return false
        if (className.endsWith(".SimpleDigitalClockTextView") ||
            className.endsWith(".ClockDigitView")) return true

        // Null text gives false; "12:45" passes, while "12 PM" fails on its letters.
        val visible = text?.trim() ?: return false
        if (visible.isEmpty() || visible.none(Char::isDigit)) return false
        // Only digits, whitespace and time separators count as clock text.
        return visible.all { it.isDigit() || it.isWhitespace() || it in ":.\u2236\u200E\u200F" }
    }

    /**
     * True only when all five conditions hold.
     */
    fun shouldApply(
        enabled: Boolean,
        keyguard: Boolean,
        dozing: Boolean,
        interactive: Boolean,
        hardwareAccelerated: Boolean,
    ): Boolean = enabled && keyguard && !dozing && interactive && hardwareAccelerated
}
