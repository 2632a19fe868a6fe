/*
 * Chooses the artwork layer's alpha: 0 when composite and scrim both apply, the given alpha for
 * composite alone, else opaque.
 */
package com.altarex.mod.hooks

object MediaArtworkLayerPolicy {
    fun replaceScrim(composite: Boolean, scrim: Boolean): Boolean =
        composite && scrim

    fun alpha(original: Int, composite: Boolean, scrim: Boolean): Int =
        when {
            composite && scrim -> 0
            composite -> original
            else -> 255
        }
}
