@file:JvmName("ModulePrefsKt")

package com.altarex.mod.hooks

import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.torsazo.yukihookapi.hook.xposed.prefs.YukiHookPrefsBridge

/**
 * Shared preference store used by every module hooker.
 */
val YukiBaseHooker.modulePrefs: YukiHookPrefsBridge
    get() = prefs("moto_launcher_tweaks")
