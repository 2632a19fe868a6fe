/*
 * Holds the PIN auto-confirm rules: one check for whether the policy applies, and one for when to
 * submit.
 */
package com.altarex.mod.hooks

import com.altarex.mod.HookConfig

object PinAutoConfirmPolicy {
    /**
     * A stored length of -1 accepts any selected length within the configured bounds.
     */
    fun applies(enabled: Boolean, selectedLength: Int, storedLength: Int): Boolean =
        enabled && selectedLength in HookConfig.LOCK_PIN_LENGTH_MIN..HookConfig.LOCK_PIN_LENGTH_MAX && (storedLength == -1 || selectedLength == storedLength)

    fun shouldSubmit(
        target: Int,
        entered: Int,
        appending: Boolean,
        submitted: Boolean,
    ): Boolean = appending && !submitted && entered == target
}
