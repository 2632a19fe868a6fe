/*
 * Shows a seek bar's grid value in a label and writes it to settings, offsetting progress by
 * HookConfig.GRID_MIN.
 */
package com.altarex.mod

import android.widget.SeekBar
import android.widget.TextView

internal class GridSeekBarListener(
    private val valueView: TextView,
    private val activity: MainActivity,
    private val key: String,
) : SeekBar.OnSeekBarChangeListener {
    // Seek bar progress 0 maps to a grid value of 4
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val value = progress + HookConfig.GRID_MIN
        valueView.text = value.toString()
        // Programmatic progress changes only refresh the label, while user changes also save the
        // value and refresh the overview.
        if (fromUser) { activity.settings.setGridValue(key, value); activity.updateOverview() }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Saves the final progress once more when the touch ends.
        seekBar?.let { activity.settings.setGridValue(key, it.progress + HookConfig.GRID_MIN) }
    }
}
