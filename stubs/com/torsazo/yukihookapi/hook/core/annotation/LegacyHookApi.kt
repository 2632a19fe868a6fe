/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers: the opt-in marker of the legacy `injectMember {}` API. It is applied to nothing, so code
 * that does not opt in compiles unchanged. Native method patching is not rebuilt.
 */
package com.torsazo.yukihookapi.hook.core.annotation

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class LegacyHookApi
