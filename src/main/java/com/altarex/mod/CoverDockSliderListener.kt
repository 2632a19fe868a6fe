/*
 * Commits an integer percentage only when a slider drag ends, clamped to the given bounds, and
 * then syncs the module preferences.
 */
package com.altarex.mod

import com.google.android.material.slider.Slider

internal class CoverDockSliderListener(
    private val onValueChanged: (Int) -> Unit,
    private val minPercent: Int,
    private val maxPercent: Int,
    private val activity: MainActivity,
) : Slider.OnSliderTouchListener {
    override fun onStartTrackingTouch(slider: Slider) = Unit
    override fun onStopTrackingTouch(slider: Slider) {
        // toInt truncates before clamping, so 42.9 becomes 42.
        onValueChanged(slider.value.toInt().coerceIn(minPercent, maxPercent))
        activity.syncModulePrefs()
    }
}
