/*
 * Allows the media card only when it is enabled, shown in a notification or dynamic host, and not
 * in control center.
 */
package com.altarex.mod.hooks

object LockMediaCardScope {
    fun allows(
        enabled: Boolean,
        keyguard: Boolean,
        notificationHost: Boolean,
        controlCenter: Boolean,
        dynamicHost: Boolean = false,
    ): Boolean = enabled && (notificationHost || dynamicHost) && !controlCenter
}
