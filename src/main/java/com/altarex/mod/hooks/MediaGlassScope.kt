/*
 * Classifies a view host as control centre, notification or dynamic by its resource name and class
 * name, and flags popup window types. The predicates are independent, so one host can satisfy more
 * than one.
 */
package com.altarex.mod.hooks

object MediaGlassScope {
    /**
     * Exact resource names treated as control centre; any class under the systemui qs package also
     * counts without being listed here.
     */
    private val controlCenterHosts =
        setOf(
            "qs_frame",
            "quick_settings_panel",
            "quick_qs_panel",
            "qs_panel",
            "qs_container",
            "qs_media_host",
            "qqs_media_host",
            "modern_media_container",
            "modern_media_player_container",
            "modern_qs_media_container",
        )

    /**
     * Exact resource names treated as notification or lock screen media hosts, checked alongside
     * three exact class names.
     */
    private val notificationHosts =
        setOf(
            "notification_stack_scroller",
            "keyguard_media_host",
            "keyguard_media_container",
            "keyguard_media_view",
            "media_keyguard",
        )

    fun isControlCenter(
        resource: String,
        className: String,
    ): Boolean =
        className.startsWith("com.android.systemui.qs.") ||
            className.startsWith("com.motorola.systemui.prc.media.MediaPanelModernQS") ||
            resource in controlCenterHosts

    fun isNotificationHost(
        resource: String,
        className: String,
    ): Boolean =
        className == "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout" ||
            className == "com.android.systemui.statusbar.notification.stack.MediaContainerView" ||
            className == "com.android.systemui.statusbar.notification.row.MediaContainerView" ||
            resource in notificationHosts

    fun isDynamicHost(
        resource: String,
        className: String,
    ): Boolean {
        // Both names are lowercased and joined, and any keyword matches as a substring, so a class
        // name containing HeadsUp or a resource like media_popup_frame counts as dynamic.
        val joined = "$resource $className".lowercase()
        return listOf("dynamic", "island", "ongoing", "heads_up", "headsup", "media_popup", "floating_media")
            .any(joined::contains)
    }

    // Panel, sub-panel, status bar panel, status bar sub-panel and application overlay window types.
    fun isPopupWindow(type: Int): Boolean =
        type in setOf(
            1000,
            1002,
            2014,
            2017,
            2038,
        )
}
