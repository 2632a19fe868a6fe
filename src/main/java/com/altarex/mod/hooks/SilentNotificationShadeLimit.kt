/*
 * Replaces the limit with -1 while all conditions hold, saving the stock value, and restores it
 * afterwards.
 */
package com.altarex.mod.hooks

class SilentNotificationShadeLimit {
    private var stockLimit: Int? = null

    fun update(
        current: Int,
        enabled: Boolean,
        statusBarState: Int,
        shadeExpanded: Boolean,
        dozing: Boolean,
    ): Int {
        if (enabled && statusBarState == 0 && shadeExpanded && !dozing) {
            if (current >= 0) stockLimit = current
            return -1
        }

        val saved = stockLimit ?: return current
        stockLimit = null
        // Example: 3 saved; on exit 3 returns unless current left -1.
        return if (current == -1) saved else current
    }
}
