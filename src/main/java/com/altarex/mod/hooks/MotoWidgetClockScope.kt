/*
 * Decides whether the clock and weather widget gets the glass treatment and which of its views are
 * glass parts, judged from resource names.
 */
package com.altarex.mod.hooks

object MotoWidgetClockScope {
    private val contentTokens =
        setOf(
            "clock",
            "time",
            "hour",
            "hours",
            "minute",
            "minutes",
            "colon",
            "digital",
            "ampm",
            "date",
            "day",
            "days",
            "weekday",
            "week",
            "month",
            "year",
            "calendar",
            "weather",
            "temp",
            "temperature",
            "condition",
            "conditions",
            "forecast",
            "humidity",
            "precipitation",
            "uv",
            "sunrise",
            "sunset",
            "city",
            "location",
            "zone",
        )

    fun isGlassPart(resourceName: String): Boolean {
        // timeTextView becomes time_text_view, giving tokens time, text and view, which matches
        // time.
        val camelSeparated = resourceName.replace(Regex("([a-z0-9])([A-Z])"), "\$1_\$2")
        val identifier = camelSeparated.lowercase()
        val structural =
            listOf("battery", "alarm", "background", "container", "button", "refresh", "settings")
        // Substring test, so batteryIcon or backgroundClock is rejected before token matching.
        if (structural.any(identifier::contains)) return false
        val tokens = identifier.split('_')
        // clock_bg is rejected even though clock is a content token.
        if ("bg" in tokens) return false
        return tokens.any(contentTokens::contains)
    }

    /**
     * Requires all three: the toggle on, that exact provider package and a workspace placement; a
     * null provider fails.
     */
    fun shouldApply(
        enabled: Boolean,
        provider: String?,
        onWorkspace: Boolean,
    ): Boolean = enabled && provider == "com.motorola.timeweatherwidget" && onWorkspace
}
