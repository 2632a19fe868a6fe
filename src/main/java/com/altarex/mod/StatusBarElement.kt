/*
 * Lists the status bar items the user can arrange. Each has a key string used to store its
 * position, title and icon resources, and the side it starts on. The companion looks up an item by
 * key and builds the default order for either side.
 */
package com.altarex.mod

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

enum class StatusBarElement(
    val key: String,
    @StringRes val titleRes: Int,
    @DrawableRes val iconRes: Int,
    val defaultOnLeft: Boolean,
) {
    CLOCK("clock", R.string.status_bar_element_clock, R.drawable.ic_clock, true),
    ONGOING("ongoing", R.string.status_bar_element_ongoing, R.drawable.ic_ongoing, true),
    NOTIFICATIONS("notifications", R.string.status_bar_element_notifications, R.drawable.ic_notifications, true),
    USER_SWITCHER("user_switcher", R.string.status_bar_element_user_switcher, R.drawable.ic_user, false),
    WIFI("wifi", R.string.status_bar_element_wifi, R.drawable.ic_wifi, false),
    MOBILE("mobile", R.string.status_bar_element_mobile, R.drawable.ic_cellular, false),
    BATTERY("battery", R.string.status_bar_element_battery, R.drawable.ic_battery, false);

    companion object {
        /**
         * Returns null for a key that matches no entry.
         */
        fun fromKey(key: String): StatusBarElement? = entries.firstOrNull { it.key == key }
        /**
         * Keeps declaration order: true gives CLOCK, ONGOING, NOTIFICATIONS; false gives the
         * remaining four.
         */
        fun defaults(left: Boolean): List<StatusBarElement> =
            entries.filter { it.defaultOnLeft == left }
    }
}
