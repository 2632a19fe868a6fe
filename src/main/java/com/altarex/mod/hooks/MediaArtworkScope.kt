/*
 * Classifies views by their name and class for media-artwork handling. isArtwork and isMediaHost
 * match the name against fixed sets, and isMediaHost also accepts vendor SystemUI classes whose
 * names contain .media. or MediaPanel. isControlCenterShade matches only one exact ripple view
 * inside one exact vendor media parent.
 */
package com.altarex.mod.hooks

object MediaArtworkScope {
    private val artworkNames = setOf(
        "album_art",
        "album_art_container",
        "album_art_view",
        "media_album_art",
        "media_artwork",
        "media_cover",
        "cover_image",
        "artwork",
        "album",
        "album_cover",
    )
    /**
     * album_art_container appears in both sets, so it counts as artwork and as a host.
     */
    private val mediaHosts = setOf(
        "media_player",
        "media_player_view",
        "media_panel",
        "qs_media_controls",
        "media_recommendation",
        "media_carousel",
        "media_carousel_container",
        "album_art_container",
        "media_player_container",
        "modern_media_container",
        "modern_media_player_container",
    )

    fun isArtwork(name: String): Boolean =
        name in artworkNames

    /**
     * All three strings must match exactly; the same ripple view under any other parent is not
     * treated as the shade.
     */
    fun isControlCenterShade(name: String, className: String, parentClassName: String): Boolean =
        name == "touch_ripple_view" &&
            className == "com.android.systemui.surfaceeffects.ripple.MultiRippleView" &&
            parentClassName == "com.motorola.systemui.prc.media.MotoMediaViewForPrcQS"

    /**
     * Because && binds tighter than ||, a name in the set is enough on its own; media_panel
     * matches whatever its class.
     */
    fun isMediaHost(name: String, className: String): Boolean =
        name in mediaHosts ||
            className.startsWith("com.motorola.systemui.") &&
            (className.contains(".media.") || className.contains("MediaPanel"))
}
