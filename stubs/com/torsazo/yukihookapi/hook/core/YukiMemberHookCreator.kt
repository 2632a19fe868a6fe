/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers: the `hook { injectMember { method {}; beforeHook {}; afterHook {} } }` builders and the
 * `hook { before {}; after {} }` builder for KavaRef results. Native method patching is not rebuilt:
 * members are found by reflection and their callbacks recorded by XposedBridge.hookMethod.
 * A missing member or a failed hook is logged through XposedBridge.log, not thrown; so is an
 * exception thrown by a before/after body.
 */
package com.torsazo.yukihookapi.hook.core

import com.torsazo.yukihookapi.hook.core.finder.MethodRules
import com.torsazo.yukihookapi.hook.param.HookParam
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Member

class YukiMemberHookCreator internal constructor() {
    private val memberCreators = mutableListOf<MemberHookCreator>()

    fun injectMember(initiate: MemberHookCreator.() -> Unit) {
        memberCreators += MemberHookCreator().apply(initiate)
    }

    /** Runs once the whole `hook {}` block is built, so the order of its calls does not matter. */
    internal fun placeHooks(hookClass: Class<*>) = memberCreators.forEach { it.placeHooks(hookClass) }

    class MemberHookCreator internal constructor() {
        private var methodTarget: MethodHookTarget? = null
        private var hookConstructors = false
        private var beforeCallback: (HookParam.() -> Unit)? = null
        private var afterCallback: (HookParam.() -> Unit)? = null

        fun method(initiate: MethodRules.() -> Unit) = MethodHookTarget(MethodRules().apply(initiate)).also { methodTarget = it }

        fun allConstructors() {
            hookConstructors = true
        }

        fun beforeHook(initiate: HookParam.() -> Unit) {
            beforeCallback = initiate
        }

        fun afterHook(initiate: HookParam.() -> Unit) {
            afterCallback = initiate
        }

        /** Hooks the first matching method, every one with all(), or every declared constructor. */
        internal fun placeHooks(hookClass: Class<*>) {
            val target = methodTarget
            val members: List<Member> = runCatching {
                when {
                    hookConstructors -> hookClass.declaredConstructors.toList()
                    target != null -> target.rules.findIn(hookClass).let { if (target.isAll) it else it.take(1) }
                    else -> emptyList()
                }
            }.getOrElse {
                XposedBridge.log("YukiHookAPI: searching ${hookClass.name} failed: $it")
                emptyList()
            }
            if (members.isEmpty()) {
                XposedBridge.log("YukiHookAPI: no member matching [${target?.rules ?: "constructors"}] in ${hookClass.name}")
            }
            val callback = YukiHookCallback(beforeCallback, afterCallback)
            members.forEach { placeYukiHook(it, callback) }
        }
    }
}

class MethodHookTarget internal constructor(internal val rules: MethodRules) {
    internal var isAll = false

    fun all() {
        isAll = true
    }
}

/** Receiver of `hook {}` on a KavaRef result. */
class HookCreator internal constructor() {
    internal var beforeCallback: (HookParam.() -> Unit)? = null
    internal var afterCallback: (HookParam.() -> Unit)? = null

    fun before(initiate: HookParam.() -> Unit) {
        beforeCallback = initiate
    }

    fun after(initiate: HookParam.() -> Unit) {
        afterCallback = initiate
    }
}

internal fun placeYukiHook(member: Member, before: (HookParam.() -> Unit)?, after: (HookParam.() -> Unit)?) =
    placeYukiHook(member, YukiHookCallback(before, after))

private fun placeYukiHook(member: Member, callback: XC_MethodHook) {
    try {
        XposedBridge.hookMethod(member, callback)
        XposedBridge.log("YukiHookAPI: hooked $member")
    } catch (t: Throwable) {
        XposedBridge.log("YukiHookAPI: hooking $member failed: $t")
    }
}

/** Runs the bodies with a HookParam; what a body throws is logged and the call goes on. */
private class YukiHookCallback(
    private val before: (HookParam.() -> Unit)?,
    private val after: (HookParam.() -> Unit)?,
) : XC_MethodHook() {

    override fun beforeHookedMethod(param: MethodHookParam) = runBody(before, param)

    override fun afterHookedMethod(param: MethodHookParam) = runBody(after, param)

    private fun runBody(body: (HookParam.() -> Unit)?, param: MethodHookParam) {
        try {
            body?.invoke(HookParam(param))
        } catch (t: Throwable) {
            XposedBridge.log("YukiHookAPI: hook callback failed: $t")
        }
    }
}
