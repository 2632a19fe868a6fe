/*
 * Wraps a Context so its resources use the app language stored in settings, and also sets the
 * process-wide default Locale.
 */
package com.altarex.mod

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

internal object LocaleHelper {
    private const val JAPANESE = "ja"
    private const val ENGLISH = "en"

    fun wrap(context: Context): Context {
        // If reading settings throws, Japanese is used.
        val language = runCatching { SettingsStore(context).appLanguage }.getOrDefault(JAPANESE)
        // Only en, ja, zh-CN and ru are mapped; any other value returns the original context and
        // leaves the default Locale untouched.
        val locale = when (language) {
            ENGLISH -> Locale(ENGLISH)
            JAPANESE -> Locale(JAPANESE)
            "zh-CN" -> Locale.SIMPLIFIED_CHINESE
            "ru" -> Locale.forLanguageTag("ru")
            else -> return context
        }
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration).apply { setLocale(locale) }
        return context.createConfigurationContext(config)
    }
}
