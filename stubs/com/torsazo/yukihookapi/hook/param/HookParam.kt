/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers: one call of a hooked member, as the before/after bodies see it (a view of Xposed's
 * MethodHookParam). Native method patching is not rebuilt.
 */
package com.torsazo.yukihookapi.hook.param

import de.robv.android.xposed.XC_MethodHook

class HookParam internal constructor(private val xposedParam: XC_MethodHook.MethodHookParam) {

    /** The object the member was called on; throws for a static member. */
    val instance: Any
        get() = xposedParam.thisObject ?: throw IllegalStateException("HookParam instance is null (static member)")

    @Suppress("UNCHECKED_CAST")
    fun <T> instance() = instance as T

    /** The live argument array: a write in before changes the call. */
    val args: Array<Any?>
        get() = xposedParam.args

    fun args(index: Int) = ArgsModifyer(index)

    /** Set in before, the original is skipped; set in after, it replaces the return value. */
    var result: Any?
        get() = xposedParam.result
        set(value) {
            xposedParam.result = value
        }

    fun resultNull() {
        result = null
    }

    fun resultFalse() {
        result = false
    }

    /** One argument; a read of another type gives the type's default. */
    inner class ArgsModifyer internal constructor(private val index: Int) {

        fun set(any: Any?) {
            args[index] = any
        }

        fun setFalse() = set(false)

        fun int() = args[index] as? Int ?: 0

        fun int_() = int()

        fun float_() = args[index] as? Float ?: 0f

        fun string() = args[index] as? String ?: ""

        fun any(): Any? = args[index]

        @Suppress("UNCHECKED_CAST")
        @JvmName("anyAs")
        fun <T> any() = args[index] as T?
    }
}
