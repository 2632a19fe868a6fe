/*
 * Loads seven hookers, one after another, when this entry point is hooked, so they all run under
 * one module entry.
 */
package com.altarex.mod.hooks

import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker

/**
 * Entry point for status bar related hooks.
 */
object StatusBarHooks : YukiBaseHooker() {

    override fun onHook() {
        loadHooker(PaddingHook)
        loadHooker(IconSlotHook)
        loadHooker(BatteryHook)
        loadHooker(ClockHook)
        loadHooker(SignalIconHook)
        loadHooker(StatusBarOrderHook)
        loadHooker(FlagSecureHook)
    }
}
