/*
 * Moves the lock-screen notification stack of SystemUI lower on screen while the keyguard shows,
 * and puts the stock layout back when it does not. install finds private fields and methods of the
 * stack class by reflection. It hooks the stack constructors so each instance gets a State in a
 * weak map, and hooks the status-bar state and dozing setters. Layout changes, global layout
 * passes, screen broadcasts, panel-visibility callbacks and those setters all lead to schedule,
 * which posts at most one apply per view at a time. apply either re-lays the view into a lower
 * viewport and overrides its scroll settings, or calls restore; stock values are captured before
 * each override and cleared once written back.
 */
package com.altarex.mod.hooks

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityManager
import com.altarex.mod.ErrorLogger
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

object LockNotificationLayout {
  private const val TAG = "AltaRexMod"
  /**
   * Fraction of the root height used as the target top when no stack metrics are available; for a
   * 2400 px root this gives 888 px.
   */
  private const val TOP_FRACTION = 0.37f

  /**
   * Per-view bookkeeping. A null stock value means nothing is overridden for that setting, so
   * restore has nothing to write back.
   */
  private class State {
    lateinit var globalLayout: ViewTreeObserver.OnGlobalLayoutListener
    var receiver: BroadcastReceiver? = null
    var observer: ViewTreeObserver? = null
    var posted = false
    /**
     * True while setBounds runs view.layout, so the layout-change listener and apply ignore
     * layouts made by this code.
     */
    var internal = false
    /**
     * True when the applied bounds differ from stockBounds; captureBounds uses it to tell this
     * code's own layout from a new stock layout.
     */
    var adjusted = false
    /**
     * Set during refreshContent so the updateContentHeight hooks neither reapply the policy nor
     * schedule again.
     */
    var updatingContent = false
    var hasBounds = false
    var stockTopPadding: Int? = null
    var stockAmbientTopPadding: Float? = null
    var scrollPolicyApplied = false
    var stockMaxNotifications: Int? = null
    var stockScrollingEnabled: Boolean? = null
    var stockClipChildren: Boolean? = null
    var stockClipToPadding: Boolean? = null
    val stockBounds = Rect()
    val appliedBounds = Rect()
    val location = IntArray(2)
    val rootLocation = IntArray(2)
    /**
     * -1 means no target has been logged since the last restore, so the next apply logs again.
     */
    var lastTarget = -1
  }

  /**
   * Keyed weakly by stack view, so an entry goes away once its view is collected. Callers iterate
   * over a toList() snapshot.
   */
  private val states = WeakHashMap<View, State>()
  /**
   * Stage names that have already logged, so each stage reports only its first failure.
   */
  private val errors = ConcurrentHashMap.newKeySet<String>()
  /**
   * Each reflected handle stays null when its lookup fails, and every use skips that feature
   * through ?. instead of failing.
   */
  private var topPadding: Field? = null
  private var ambientState: Field? = null
  private var ambientTopPadding: Field? = null
  private var maxNotifications: Field? = null
  private var scrollingEnabled: Field? = null
  private var contentHeight: Field? = null
  private var updateContentHeight: Method? = null
  private var requestChildrenUpdate: Method? = null
  /**
   * Null until the first hooked setState; isKeyguard then relies only on KeyguardManager.
   */
  private var statusBarState: Int? = null
  private var dozing = false
  private lateinit var enabled: () -> Boolean

  fun install(loader: ClassLoader?, isEnabled: () -> Boolean) {
    // Assigned first because every hook installed below ends up calling onKeyguard, which reads
    // it.
    enabled = isEnabled
    loader?.let(KeyguardPanelVisibility::install)
    // When the control center opens, every known stack is restored at once; when it closes, each
    // is scheduled for a fresh apply.
    KeyguardPanelVisibility.addListener {
      states.entries.toList().forEach { (view, state) ->
        runCatching {
          if (KeyguardPanelVisibility.controlCenterVisible) restore(view, state)
          else schedule(view, state)
        }.onFailure { report("QS transition", it) }
      }
    }
    // The stack hooks and the state-controller hooks sit in separate runCatching blocks, so one
    // failing lookup does not stop the other.
    runCatching {
      val stackClass = Class.forName(
        "com.android.systemui.statusbar.notification.stack." +
            "NotificationStackScrollLayout",
        false,
        loader
      )
      topPadding = findField(stackClass, "mTopPadding")
      ambientState = findField(stackClass, "mAmbientState")
      // The ambient padding is searched on the declared type of mAmbientState, not on the runtime
      // class of its value.
      ambientTopPadding = ambientState?.type?.let { findField(it, "mTopPadding") }
      maxNotifications = findField(stackClass, "mMaxDisplayedNotifications")
      scrollingEnabled = findField(stackClass, "mScrollingEnabled")
      contentHeight = findField(stackClass, "mContentHeight")
      // Only zero-argument overloads are taken, because refreshContent and setBounds invoke them
      // with no arguments.
      updateContentHeight = stackClass.declaredMethods
        .firstOrNull { it.name == "updateContentHeight" && it.parameterCount == 0 }
        ?.apply { isAccessible = true }
      requestChildrenUpdate = stackClass.declaredMethods
        .firstOrNull { it.name == "requestChildrenUpdate" && it.parameterCount == 0 }
        ?.apply { isAccessible = true }
      // The stack helper gets onStackKeyguard as its test for when stack mode is active.
      LockNotificationStack.install(stackClass, ::onStackKeyguard)
      installScrolling(stackClass)
      XposedBridge.hookAllConstructors(stackClass, object : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
          runCatching { observe(param.thisObject as View) }
            .onFailure { report("observe", it) }
        }
      })
      Log.i(
        TAG,
        "LockClock notification viewport installed: screen fraction=" +
          "$TOP_FRACTION; native padding=${(topPadding?.name ?: ambientTopPadding?.name)}; " +
          "layout events only; scrolling=${scrollingEnabled != null}; " +
          "notification limit=${maxNotifications != null}"
      )
    }.onFailure { report("install", it) }
    runCatching {
      val stateClass = Class.forName(
        "com.android.systemui.statusbar.StatusBarStateControllerImpl",
        false,
        loader
      )
      // Matches setState overloads whose first parameter is an int, and setIsDozing(boolean) only.
      stateClass.declaredMethods.filter {
        (it.name == "setState" && it.parameterTypes.firstOrNull() == Int::class.javaPrimitiveType) ||
            (it.name == "setIsDozing" && it.parameterTypes.contentEquals(arrayOf(Boolean::class.javaPrimitiveType)))
      }.forEach { method ->
        XposedBridge.hookMethod(method, object : XC_MethodHook() {
          override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
              // A setter that threw leaves the cached state unchanged.
              if (param.hasThrowable()) return
              if (method.name == "setState") {
                // Reads the controller's stored mState after the call, falling back to the first
                // argument when that field is missing.
                val state = findField(stateClass, "mState")
                  ?.getInt(param.thisObject)
                  ?: param.args[0] as Int
                // Unchanged values return early, so repeated calls with the same value do not
                // reschedule every stack.
                if (statusBarState == state) return
                statusBarState = state
              } else {
                val value = param.args[0] as Boolean
                if (dozing == value) return
                dozing = value
              }
              states.entries.toList().forEach { (view, state) -> schedule(view, state) }
            }.onFailure { report("keyguard state", it) }
          }
        })
      }
    }.onFailure { report("state controller", it) }
  }

  /**
   * Dozing always counts as not keyguard. A known state other than 1 counts as not keyguard, but a
   * state never seen (null) still yields true when KeyguardManager reports the device locked.
   */
  internal fun isKeyguard(view: View): Boolean {
    if (dozing) return false
    val state = statusBarState
    // Status bar state 1 is the keyguard
    if (state != null && state != 1) return false
    val keyguard = view.context.getSystemService(KeyguardManager::class.java)
    return keyguard?.isKeyguardLocked == true
  }

  private fun onKeyguard(view: View): Boolean =
    enabled() && isKeyguard(view) && !KeyguardPanelVisibility.controlCenterVisible

  /**
   * Stack mode also needs the stack helper to be supported and touch exploration to be off. When
   * it is off, setScrollPolicy keeps only the notification limit and scrolling overrides.
   */
  private fun onStackKeyguard(view: View): Boolean =
    LockNotificationStack.supported &&
      onKeyguard(view) &&
      view.context.getSystemService(AccessibilityManager::class.java)
        ?.isTouchExplorationEnabled != true

  private fun installScrolling(stackClass: Class<*>) {
    // Hooks getScrollRange only in its int-returning, no-argument form, but every overload of the
    // three other names.
    val methods = stackClass.declaredMethods.filter {
      (it.name == "getScrollRange" && it.parameterCount == 0 && it.returnType == Int::class.javaPrimitiveType) ||
          it.name in setOf(
            "updateContentHeight",
            "onScrollTouch",
            "onInterceptTouchEventScroll"
          )
    }
    methods.forEach { method ->
      XposedBridge.hookMethod(method, object : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
          runCatching {
            // getScrollRange only has its result changed afterwards, so it gets no policy work
            // beforehand.
            if (method.name == "getScrollRange") return
            val view = param.thisObject as View
            val state = states[view] ?: return
            // Skips calls made from refreshContent, which would otherwise reapply the policy from
            // inside the content refresh.
            if (state.updatingContent) return
            if (onKeyguard(view)) setScrollPolicy(view, state)
            else restoreScrollPolicy(view, state)
          }.onFailure { report("scroll policy", it) }
        }

        override fun afterHookedMethod(param: MethodHookParam) {
          runCatching {
            if (param.hasThrowable()) return
            val view = param.thisObject as View
            val state = states[view] ?: return
            if (method.name == "getScrollRange") {
              // The range is only changed while this code's policy is applied and the keyguard
              // shows.
              if (!state.scrollPolicyApplied || !onKeyguard(view)) return
              val metrics = if (onStackKeyguard(view)) {
                LockNotificationStack.metrics(view as ViewGroup)
              } else {
                null
              }
              // Stack metrics win when present; otherwise the larger of the stock range and
              // content height minus view height is used. Example: stock 200, content 1500, height
              // 1000 gives 500.
              param.result = metrics?.scrollRange ?: maxOf(
                param.result as Int,
                ((contentHeight?.getInt(view) ?: 0) - view.height).coerceAtLeast(0)
              )
            } else if (method.name == "updateContentHeight" && !state.updatingContent) {
              // A content-height update that SystemUI starts itself schedules a new apply, because
              // the stack's height may have changed.
              schedule(view, state)
            }
          }.onFailure { report("scroll range", it) }
        }
      })
    }
  }

  /**
   * Returns true when a setting that affects content height changed, so apply refreshes content.
   * Stock values are captured only when none is stored or the current value differs from the
   * override. Example: padding 120 is stored and set to 0; a later call sees 0 and keeps 120.
   */
  private fun setScrollPolicy(view: View, state: State): Boolean {
    var changed = false
    if (onStackKeyguard(view)) {
      topPadding?.let { field ->
        val value = field.getInt(view)
        if (state.stockTopPadding == null || value != 0) {
          state.stockTopPadding = value
        }
        if (value != 0) {
          field.setInt(view, 0)
          changed = true
        }
      }
      ambientState?.get(view)?.let { ambient ->
        ambientTopPadding?.let { field ->
          val value = (field.get(ambient) as Number).toFloat()
          if (state.stockAmbientTopPadding == null || value != 0f) state.stockAmbientTopPadding = value
          // The ambient padding may be a float or an int field, so 0 is written in the matching
          // type.
          if (field.type == Float::class.javaPrimitiveType) field.setFloat(ambient, 0f)
          else field.setInt(ambient, 0)
        }
      }
      (view as? ViewGroup)?.let { group ->
        if (state.stockClipChildren == null) state.stockClipChildren = group.clipChildren
        if (state.stockClipToPadding == null) {
          state.stockClipToPadding = group.clipToPadding
        }
        group.clipChildren = true
        group.clipToPadding = true
      }
    } else if (restoreStackPolicy(view, state)) {
      changed = true
    }
    maxNotifications?.let { field ->
      val value = field.getInt(view)
      // The stored limit is refreshed on first use, or when SystemUI has set a value other than -1
      // since.
      if (!state.scrollPolicyApplied || value != -1) {
        state.stockMaxNotifications = value
      }
      if (value != -1) {
        field.setInt(view, -1)
        changed = true
      }
    }
    scrollingEnabled?.let { field ->
      val value = field.getBoolean(view)
      // The stock flag is recorded on first use or when SystemUI has turned scrolling off again,
      // then forced on.
      if (!state.scrollPolicyApplied || !value) state.stockScrollingEnabled = value
      if (!value) field.setBoolean(view, true)
    }
    state.scrollPolicyApplied = true
    return changed
  }

  private fun restoreScrollPolicy(view: View, state: State): Boolean {
    // Does nothing unless setScrollPolicy ran. Each stock value is written back only if the field
    // still holds this code's override, so a value SystemUI changed in the meantime is kept.
    if (!state.scrollPolicyApplied) return false
    var changed = restoreStackPolicy(view, state)
    state.stockMaxNotifications?.let { stock ->
      maxNotifications?.takeIf { it.getInt(view) == -1 }?.let {
        it.setInt(view, stock)
        changed = true
      }
    }
    state.stockScrollingEnabled?.let { stock ->
      scrollingEnabled?.takeIf { it.getBoolean(view) }?.setBoolean(view, stock)
    }
    state.scrollPolicyApplied = false
    state.stockMaxNotifications = null
    state.stockScrollingEnabled = null
    return changed
  }

  private fun restoreStackPolicy(view: View, state: State): Boolean {
    // Read before the fields are cleared below. It is also the return value, telling the caller
    // that content needs a refresh.
    val hadStack = state.stockTopPadding != null || state.stockClipChildren != null
    state.stockTopPadding?.let { stock ->
      topPadding?.takeIf { it.getInt(view) == 0 }?.setInt(view, stock)
    }
    state.stockAmbientTopPadding?.let { stock ->
      ambientState?.get(view)?.let { ambient ->
        ambientTopPadding?.takeIf { (it.get(ambient) as Number).toFloat() == 0f }?.let { field ->
          if (field.type == Float::class.javaPrimitiveType) field.setFloat(ambient, stock)
          else field.setInt(ambient, stock.toInt())
        }
      }
    }
    (view as? ViewGroup)?.let { group ->
      state.stockClipChildren?.let { group.clipChildren = it }
      state.stockClipToPadding?.let { group.clipToPadding = it }
      // The stack helper restores its own per-child state only when stack overrides were in place.
      if (hadStack) LockNotificationStack.restoreStates(group)
    }
    state.stockTopPadding = null
    state.stockAmbientTopPadding = null
    state.stockClipChildren = null
    state.stockClipToPadding = null
    return hadStack
  }

  /**
   * Re-entrant calls return at once. The finally block clears the flag even when the reflective
   * call throws.
   */
  private fun refreshContent(view: View, state: State) {
    if (state.updatingContent) return
    state.updatingContent = true
    try {
      updateContentHeight?.invoke(view)
    } finally {
      state.updatingContent = false
    }
  }

  private fun observe(view: View) {
    // Constructor hooks can reach the same view more than once; only the first call registers
    // listeners.
    if (states.containsKey(view)) return
    val state = State()
    states[view] = state
    // The state holds this listener, so it reaches the view only weakly; a strong capture would
    // keep the weak key of states alive.
    val weakView = WeakReference(view)
    state.globalLayout = ViewTreeObserver.OnGlobalLayoutListener {
      runCatching { weakView.get()?.let { apply(it, state) } }.onFailure { report("layout", it) }
    }
    // Layouts made by setBounds are ignored. Any other layout becomes the new stock bounds and
    // triggers an apply.
    view.addOnLayoutChangeListener { stackView, _, _, _, _, _, _, _, _ ->
      runCatching {
        if (state.internal) return@runCatching
        captureBounds(stackView, state)
        schedule(stackView, state)
      }.onFailure { report("stack bounds", it) }
    }
    val attachment = object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(stackView: View) {
        runCatching {
          // Kept so detach removes the listener from the same observer it was added to.
          state.observer = stackView.viewTreeObserver
          state.observer?.addOnGlobalLayoutListener(state.globalLayout)
          val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
              runCatching { schedule(stackView, state) }
                .onFailure { report("screen event", it) }
            }
          }
          // Screen on/off, user present and configuration broadcasts each lead to a new apply.
          stackView.context.registerReceiver(
            receiver,
            IntentFilter().apply {
              addAction(Intent.ACTION_SCREEN_ON)
              addAction(Intent.ACTION_SCREEN_OFF)
              addAction(Intent.ACTION_USER_PRESENT)
              addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            },
            Context.RECEIVER_NOT_EXPORTED
          )
          state.receiver = receiver
          schedule(stackView, state)
        }.onFailure { report("attach", it) }
      }

      override fun onViewDetachedFromWindow(stackView: View) {
        runCatching {
          val currentObserver = state.observer
          // Removing a listener from a dead ViewTreeObserver throws, so only a live one is
          // touched.
          if (currentObserver?.isAlive == true) {
            currentObserver.removeOnGlobalLayoutListener(state.globalLayout)
          }
          state.observer = null
          state.receiver?.let { stackView.context.unregisterReceiver(it) }
          state.receiver = null
          restore(stackView, state)
          // Cleared after restore so the next attach captures fresh stock bounds before any
          // adjustment.
          state.hasBounds = false
        }.onFailure { report("detach", it) }
      }
    }
    view.addOnAttachStateChangeListener(attachment)
    // Covers a view that is already attached when observed, since no attach callback would follow.
    if (view.isAttachedToWindow) {
      attachment.onViewAttachedToWindow(view)
    }
  }

  /**
   * Coalesces requests into one posted apply. The flag is cleared when the runnable starts, and
   * also when post returns false and nothing was queued.
   */
  private fun schedule(view: View, state: State) {
    if (state.posted || !view.isAttachedToWindow) return
    state.posted = true
    if (!view.post {
        state.posted = false
        runCatching {
          if (view.isAttachedToWindow) apply(view, state)
        }.onFailure { report("apply", it) }
      }
    ) {
      state.posted = false
    }
  }

  private fun captureBounds(view: View, state: State) {
    // If the view still sits at the bounds this code applied, the stored stock bounds are kept;
    // any other position is taken as the new stock.
    if (state.adjusted && view.left == state.appliedBounds.left &&
      view.top == state.appliedBounds.top &&
      view.right == state.appliedBounds.right &&
      view.bottom == state.appliedBounds.bottom
    ) {
      return
    }
    state.stockBounds.set(view.left, view.top, view.right, view.bottom)
    state.hasBounds = true
    state.adjusted = false
  }

  private fun apply(view: View, state: State) {
    // Skips this code's own layouts and views not yet laid out or with zero size.
    if (state.internal || !view.isLaidOut || view.height <= 0 || view.width <= 0) return
    captureBounds(view, state)
    if (!onKeyguard(view)) {
      restore(view, state)
      return
    }
    // Runs before nativePadding is read below, so in stack mode the padding it just zeroed is what
    // gets read.
    val contentChanged = setScrollPolicy(view, state)
    val root = view.rootView
    if (root.height <= 0) return
    root.getLocationOnScreen(state.rootLocation)
    view.getLocationOnScreen(state.location)
    val stack = if (onStackKeyguard(view)) LockNotificationStack.metrics(view as ViewGroup) else null
    val density = view.resources.displayMetrics.density
    val bottomReserve = (96f * density).toInt()
    // Example: root height 2400 and density 3 give a reserve of 288. A 1500 px stack is capped at
    // 1152, and 2400 - 288 - 1152 = 960 is raised to the floor of 1008, then offset by the root's
    // screen top.
    val stackHeight = stack?.let {
      it.height.coerceAtMost((root.height * 0.48f).toInt())
    }
    val target = state.rootLocation[1] + when {
      stackHeight != null -> (root.height - bottomReserve - stackHeight)
        .coerceAtLeast((root.height * 0.42f).toInt())
      else -> (root.height * TOP_FRACTION).toInt()
    }
    val stock = state.stockBounds
    // Screen y where the stock top would be. Example: screen y 500, current top 400 and stock top
    // 100 give 200.
    val baseScreenTop = state.location[1] - (view.top - stock.top)
    val nativePadding = (topPadding?.getInt(view) ?: (ambientState?.get(view)
      ?.let { ambientTopPadding?.get(it) } as? Number)?.toInt() ?: 0)
      .coerceAtLeast(0)
    // Never negative, so the stack only moves down. Example: 1008 - 200 - 0 = 808.
    val shift = (target - baseScreenTop - nativePadding).coerceAtLeast(0)
    // Kept at least 1 px above the stock bottom. With a stack height the view is trimmed to that
    // height, up to the stock bottom; without one it keeps its stock bottom.
    val newTop = (stock.top + shift).coerceAtMost(stock.bottom - 1)
    val newBottom = stackHeight
      ?.let { minOf(stock.bottom, newTop + it).coerceAtLeast(newTop + 1) }
      ?: stock.bottom
    val applied = Rect(stock.left, newTop, stock.right, newBottom)
    setBounds(view, state, applied)
    state.appliedBounds.set(applied)
    state.adjusted = applied != stock
    if (contentChanged) refreshContent(view, state)
    // Logs only when the target changes, not on every layout pass.
    if (state.lastTarget != target) {
      Log.i(
        TAG,
        "LockClock notification viewport: targetY=$target; " +
          "windowHeight=${root.height}; stock=$stock; applied=$applied; " +
          "nativePadding=$nativePadding; keyguard=$statusBarState"
      )
      state.lastTarget = target
    }
  }

  /**
   * Bounds go back only when they were changed and stock bounds are known. lastTarget is reset so
   * the next apply logs again.
   */
  private fun restore(view: View, state: State) {
    val contentChanged = restoreScrollPolicy(view, state)
    if (state.adjusted && state.hasBounds) {
      setBounds(view, state, state.stockBounds)
      state.adjusted = false
    }
    if (contentChanged) refreshContent(view, state)
    state.lastTarget = -1
  }

  private fun setBounds(view: View, state: State, target: Rect) {
    if (view.left == target.left && view.top == target.top &&
      view.right == target.right && view.bottom == target.bottom
    ) {
      return
    }
    // The flag makes this code's layout-change listener ignore the layout below; finally clears it
    // even if layout throws.
    state.internal = true
    try {
      view.layout(target.left, target.top, target.right, target.bottom)
      requestChildrenUpdate?.invoke(view)
      view.invalidate()
    } finally {
      state.internal = false
    }
  }

  /**
   * Walks up the superclass chain and returns the first declared field with that name, made
   * accessible, or null if no class has one.
   */
  private fun findField(type: Class<*>?, name: String): Field? {
    var current = type
    while (current != null) {
      current.declaredFields.firstOrNull { it.name == name }?.let {
        it.isAccessible = true
        return it
      }
      current = current.superclass
    }
    return null
  }

  private fun report(stage: String, error: Throwable) {
    // Logs only the first failure per stage name.
    if (errors.add(stage)) {
      ErrorLogger.log(TAG, "LockClock notification viewport $stage", error)
    }
  }
}
