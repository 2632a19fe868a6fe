/*
 * Decides which of a registered minimized and silent sectioner pair claims a notification.
 * register finds each one's isInSection predicate, lets the caller hook it and records both under
 * weak keys; route then makes the minimized sectioner reject everything and lets the silent one
 * also accept what the minimized predicate would accept.
 */
package com.altarex.mod.hooks

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap

class SilentNotificationSections {
    private data class Section(
        val minimized: Boolean,
        val originalMinimized: WeakReference<Any>,
        val originalMembership: Method,
    )

    private val sections = WeakHashMap<Any, Section>()
    private val hookedMethods = mutableSetOf<Method>()

    @Synchronized
    fun register(
        minimized: Any,
        silent: Any,
        hook: (Method) -> Unit,
    ) {
        require(minimized !== silent) { "Minimized and silent sections must be distinct" }
        if (minimized in sections && silent in sections) return

        val minimizedMethod = membershipMethod(minimized.javaClass)
        val silentMethod = membershipMethod(silent.javaClass)
        /**
         * The silent sectioner's arguments are later passed to the minimized predicate, so both
         * must take the same parameter types.
         */
        require(
            minimizedMethod.parameterTypes.contentEquals(silentMethod.parameterTypes)
        ) { "Incompatible notification section predicates" }

        (setOf(minimizedMethod, silentMethod) - hookedMethods).forEach { method ->
            hook(method)
            // Recorded only after hook returns, so a method whose hook threw is retried on the
            // next register.
            hookedMethods += method
        }

        /**
         * Both entries share one weak reference, so neither keeps the minimized sectioner alive.
         */
        val original = WeakReference<Any>(minimized)
        sections[minimized] = Section(true, original, minimizedMethod)
        sections[silent] = Section(false, original, minimizedMethod)
    }

    fun route(
        sectioner: Any,
        stockResult: Boolean,
        matchesMinimized: (Any, Method) -> Boolean,
    ): Boolean {
        val section = synchronized(this) { sections[sectioner] } ?: return stockResult
        if (section.minimized) return false
        if (stockResult) return true

        // Example: silent stock false and minimized predicate true gives true; if the minimized
        // sectioner was collected, false stands.
        val original = section.originalMinimized.get() ?: return stockResult
        return matchesMinimized(original, section.originalMembership)
    }

    private fun membershipMethod(type: Class<*>): Method {
        var current: Class<*>? = type
        while (current != null) {
            current.declaredMethods.filter {
                it.name == "isInSection" &&
                    it.parameterCount == 1 &&
                    it.returnType == Boolean::class.javaPrimitiveType &&
                    !it.isBridge
            }.takeIf { it.isNotEmpty() }?.let { candidates ->
                return candidates.single().apply { isAccessible = true }
            }
            current = current.superclass
        }
        throw IllegalStateException("No notification section predicate on ${type.name}")
    }
}
