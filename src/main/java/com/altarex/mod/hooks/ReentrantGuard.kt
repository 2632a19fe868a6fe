/*
 * Per-thread Boolean flag that starts as false on every thread.
 */
package com.altarex.mod.hooks

private class ReentrantGuard : ThreadLocal<Boolean>() {
    override fun initialValue(): Boolean = false
}
