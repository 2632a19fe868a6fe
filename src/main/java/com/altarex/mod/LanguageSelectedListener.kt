/*
 * Maps a spinner position to a language key, stores it and recreates the activity so the new
 * language takes effect.
 */
package com.altarex.mod

import android.view.View
import android.widget.AdapterView

internal class LanguageSelectedListener(
    private val languageKeys: List<String>,
    private val activity: MainActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position must be a valid index into languageKeys, or this throws.
        val selected = languageKeys[position]
        // Recreating only on a real change keeps reselection of the current language from
        // restarting the activity.
        if (selected != activity.settings.appLanguage) {
            activity.settings.appLanguage = selected
            activity.recreate()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
