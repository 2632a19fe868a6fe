/*
 * Sets a shared flag while the blur slider is dragged. On release it clears the flag and saves the
 * background blur value through MainActivity.
 */
package com.altarex.mod

import com.google.android.material.slider.Slider
import kotlin.jvm.internal.Ref

internal class SystemUiBlurSliderListener(
    private val trackingBlur: Ref.BooleanRef,
    private val backgroundBlur: Slider,
    private val activity: MainActivity,
) : Slider.OnSliderTouchListener {
    override fun onStartTrackingTouch(slider: Slider) { trackingBlur.element = true }
    override fun onStopTrackingTouch(slider: Slider) {
        trackingBlur.element = false
        MainActivity.saveBackgroundBlur(backgroundBlur, activity)
    }
}
