/*
 * Lets a new tag prompt at once, but repeats the same tag only six hours after its last prompt.
 */
package com.altarex.mod

internal class ReleasePromptPolicy {
    private var lastTag: String? = null
    private var remindAt = 0L

    fun canPrompt(tag: String, now: Long): Boolean = tag != lastTag || now >= remindAt
    fun recordPrompt(tag: String, now: Long) {
        lastTag = tag; remindAt = now + 6 * 60 * 60_000L
    }
}
