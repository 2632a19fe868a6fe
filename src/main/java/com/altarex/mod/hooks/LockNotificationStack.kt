/*
 * Hooks a SystemUI notification stack so that, while the caller's predicate reports it active,
 * each child's view state is rewritten into an overlapping card layout just before the stack
 * applies or animates those states. Every hooked call first undoes the previous pass's writes,
 * then computes placements through NotificationStackGeometry and writes them by reflection. Each
 * write records the original and written value, so a later pass or a failure can roll it back. A
 * failing pass clears supported, restores the states and logs once per stage.
 */
package com.altarex.mod.hooks

import android.view.View
import android.view.ViewGroup
import com.altarex.mod.ErrorLogger
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.reflect.Field
import java.util.WeakHashMap

object LockNotificationStack {
    data class Metrics(val height: Int, val scrollRange: Int)

    private const val ROW = "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow"
    private val errors = mutableSetOf<String>()
    private val fields = mutableMapOf<Pair<Class<*>, String>, Field?>()
    /**
     * Weakly keyed by state object, so recorded changes do not keep discarded states alive; the
     * inner map holds one original and written value per field name.
     */
    private val changed = WeakHashMap<Any, MutableMap<String, Change>>()
    /**
     * Set true only after both entry points are hooked; a pass that throws clears it again.
     */
    var supported = false
        private set

    fun install(stack: Class<*>, isActive: (View) -> Boolean) {
        runCatching {
            val state = XposedHelpers.findClass(
                "com.android.systemui.statusbar.notification.stack.ExpandableViewState",
                stack.classLoader,
            )
            // Required fields are checked once here, so a missing one fails the install instead of
            // every pass; scaleX and scaleY are optional and are written only when present.
            listOf("yTranslation", "zTranslation", "alpha", "hidden", "inShelf", "clipTopAmount", "clipBottomAmount").forEach {
                checkNotNull(field(state, it)) { "Missing notification state field: $it" }
            }
            val methods = stack.declaredMethods.filter { it.name in setOf("applyCurrentState", "startAnimationToState") && it.parameterCount == 0 }
            // Counts distinct names, so both zero-argument methods must exist for the hooks to
            // install.
            check(methods.map { it.name }.toSet().size == 2) { "Native notification state application entry points unavailable" }
            methods.forEach { method ->
                XposedBridge.hookMethod(method, object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        runCatching {
                            val host = (param.thisObject as? ViewGroup) ?: return
                            // Restoring first means each pass starts from the stack's own values,
                            // and an inactive stack gets back whatever the last active pass
                            // changed.
                            restoreStates(host)
                            if (isActive(host)) apply(host)
                        }.onFailure { throwable ->
                            supported = false
                            // Rollback failures are reported under their own stage so they are not
                            // hidden by the original error.
                            runCatching { restoreStates(param.thisObject as ViewGroup) }.onFailure { report("rollback", it) }
                            report("view states", throwable)
                        }
                    }
                })
            }
            supported = true
        }.onFailure { report("install", it) }
    }

    fun metrics(host: ViewGroup): Metrics? {
        val cards = cards(host)
        if (cards.isEmpty()) return null
        val density = host.resources.displayMetrics.density
        val visiblePeek = 28f * density
        val maxHeight = cards.maxOf { it.height.toFloat() }
        // With density 2 and cards of height 100, 120 and 90: 120 plus 56 × 2 plus 16 gives 248.
        // Peeks are capped at two, so five cards give the same height.
        val height = (maxHeight + visiblePeek * cards.lastIndex.coerceAtMost(2) + 8f * density).toInt()
        return Metrics(height, NotificationStackGeometry.scrollRange(cards.map { it.height.toFloat() }, 10f * density).toInt())
    }

    private fun apply(host: ViewGroup) {
        val cards = cards(host)
        if (cards.isEmpty()) return
        val density = host.resources.displayMetrics.density
        val heights = cards.map { it.height.toFloat() }
        // A host without mOwnScrollY is treated as unscrolled.
        val scroll = field(host.javaClass, "mOwnScrollY")?.getInt(host)?.toFloat() ?: 0f
        NotificationStackGeometry.place(heights, scroll, 10f * density, 28f * density).zip(cards).forEach { (placement, card) ->
            write(card.state, "yTranslation", placement.y)
            write(card.state, "zTranslation", placement.depth * 3f * density)
            if (field(card.state.javaClass, "scaleX") != null) write(card.state, "scaleX", placement.scale)
            if (field(card.state.javaClass, "scaleY") != null) write(card.state, "scaleY", placement.scale)
            write(card.state, "alpha", placement.alpha)
            write(card.state, "hidden", !placement.visible)
            write(card.state, "inShelf", false)
            write(card.state, "clipTopAmount", 0)
            write(card.state, "clipBottomAmount", 0)
        }
        for (index in 0 until host.childCount) {
            val view = host.getChildAt(index)
            // Shelf, footer and empty-shade views are matched by simple class name and hidden so
            // they don't show through the stacked cards.
            if (view.javaClass.simpleName in setOf("NotificationShelf", "FooterView", "EmptyShadeView")) {
                viewState(view)?.let {
                    write(it, "alpha", 0f)
                    write(it, "hidden", true)
                }
            }
        }
    }

    fun restoreStates(host: ViewGroup) {
        for (index in 0 until host.childCount) {
            val state = viewState(host.getChildAt(index)) ?: continue
            // Removing the entry means each recorded change is restored at most once.
            changed.remove(state)?.forEach { (name, value) ->
                val field = field(state.javaClass, name)
                // Only roll back values that still hold what was written.
                if (field != null && field.get(state) == value.applied) field.set(state, value.original)
            }
        }
    }

    private fun cards(host: ViewGroup): List<Card> {
        val output = mutableListOf<Card>()
        for (index in 0 until host.childCount) {
            val view = host.getChildAt(index)
            if (view.visibility == View.GONE) continue
            // Walks the superclass chain so subclasses of the row class also count as cards.
            val row = generateSequence<Class<*>>(view.javaClass) { it.superclass }.any { it.name == ROW }
            val media = view.javaClass.simpleName == "MediaContainerView"
            if (!row && !media) continue
            val state = viewState(view) ?: continue
            if (field(state.javaClass, "gone")?.getBoolean(state) == true) continue
            (XposedHelpers.callMethod(view, "getIntrinsicHeight") as? Int)?.let {
                // Cards whose intrinsic height is zero, negative or not an Int are left out of the
                // layout.
                if (it > 0) output += Card(state, it)
            }
        }
        return output
    }

    private fun viewState(view: View) = field(view.javaClass, "mViewState")?.get(view)
    private fun write(target: Any, name: String, value: Any?) {
        val field = field(target.javaClass, name) ?: error("Missing notification state field: $name")
        val old = field.get(target)
        // The change is recorded even when the value is unchanged, so the rollback check still
        // matches it later.
        changed.getOrPut(target) { mutableMapOf() }[name] = Change(old, value)
        if (old != value) field.set(target, value)
    }
    /**
     * Searches the class and its superclasses and caches found fields; a miss is looked up again
     * on each call, because getOrPut treats a stored null as absent.
     */
    private fun field(type: Class<*>, name: String): Field? = fields.getOrPut(type to name) {
        generateSequence(type) { it.superclass }
            .mapNotNull { owner -> owner.declaredFields.firstOrNull { it.name == name } }
            .firstOrNull()
            ?.apply { isAccessible = true }
    }
    private fun report(stage: String, error: Throwable) {
        // Each stage is logged only the first time it fails.
        if (errors.add(stage)) ErrorLogger.log("MotoNotificationFrost", "Lock stack $stage", error)
    }

    private data class Card(val state: Any, val height: Int)
    private data class Change(val original: Any?, val applied: Any?)
}
