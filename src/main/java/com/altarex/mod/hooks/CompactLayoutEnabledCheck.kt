/*
 * Exposes the receiver's compactLayoutEnabled check as a no-argument Boolean function.
 */
package com.altarex.mod.hooks

internal class CompactLayoutEnabledCheck(
    private val receiver: ControlCenterHooks,
) : () -> Boolean {
    override fun invoke(): Boolean = receiver.compactLayoutEnabled()
}
