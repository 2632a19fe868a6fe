/*
 * Restyles SystemUI notification backgrounds and media player cards as frosted glass, and keeps
 * full-size artwork layers from covering those cards. Every hook is installed once from onHook and
 * reads the module preferences at draw time, so switching a preference takes effect on the next
 * draw. Notification backgrounds get a cached Glass drawable that replaces mBackground for one
 * draw at a time. Media cards are found through constructor, inflate and draw hooks, registered in
 * observed, and restyled by updateMedia before each draw. All per-view state lives in weak-keyed
 * maps that a detach or a failed update empties.
 */
package com.altarex.mod.hooks

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.SystemClock
import android.view.ViewTreeObserver
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Frosts SystemUI and prevents music artwork from taking over lockscreen /
 * Control Center media cards.
 */
object NotificationMediaFrostHook : YukiBaseHooker() {

    /**
     * Key for the per-call extra that carries the real mBackground from beforeHookedMethod to
     * afterHookedMethod of the same onDraw call.
     */
    private const val DRAW_ORIGINAL = "motorolaTweak.frost.originalBackground"

    /**
     * If SystemUI's class loader is missing, nothing is hooked. KeyguardPanelVisibility is
     * installed first because applyMedia later reads its controlCenterVisible flag.
     */
    override fun onHook() {
        val loader = appClassLoader ?: return
        KeyguardPanelVisibility.install(loader)
        // May be null if the class is missing; the row-styling branch in the draw hook then never
        // matches, because isInstance is only reached through a null-safe call.
        val expandableRow = runCatching {
            XposedHelpers.findClass(
                "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow",
                loader
            )
        }.onFailure { report("find notification content owner", it) }.getOrNull()

        runCatching {
            val backgroundClass = XposedHelpers.findClass(
                "com.android.systemui.statusbar.notification.row.NotificationBackgroundView",
                loader
            )
            // Optional helper: when it cannot be built, notification backgrounds fall back to the
            // temporary mBackground swap below.
            val notificationSurface = runCatching { KeyguardNotificationSurface(backgroundClass) }
                .onFailure { report("install isolated notification geometry helper", it) }
                .getOrNull()

            XposedBridge.hookAllMethods(
                backgroundClass,
                "onDraw",
                object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        runCatching {
                            // Dropping the cached Glass while the feature is off forces glassFor
                            // to build a fresh drawable once it is switched back on.
                            val background = param.thisObject as? android.view.View ?: return
                            if (!enabled()) {
                                notifications.remove(background)
                                return
                            }
                            if (!background.isAttachedToWindow) return
                            // A null or non-Drawable mBackground leaves the original onDraw
                            // untouched.
                            val original = XposedHelpers.getObjectField(background, "mBackground")
                                as? Drawable ?: return
                            // Reuses the cached Glass unless night, blur or keyguard state
                            // changed; the result is stored back so the next draw can reuse it.
                            val glass = glassFor(background, notifications[background], true)
                                .also { notifications[background] = it }
                            // A freshly built drawable has no callback yet; the weak callback
                            // routes its invalidations to this background view.
                            if (glass.drawable.callback == null) {
                                glass.drawable.callback = WeakCallback(background)
                            }
                            // Copies pressed state, level and alpha from the real background so
                            // the glass reacts to touch and fades the same way.
                            glass.drawable.state = original.state
                            glass.drawable.level = original.level
                            glass.drawable.alpha = original.alpha
                            val canIsolate = SystemUiGlassPalette.isolateNotificationDraw(
                                glass.night, glass.keyguard
                            )
                            // Isolated path: the helper draws the glass itself and a null result
                            // skips the original onDraw, so no swap or restore is needed.
                            if (canIsolate && notificationSurface != null) {
                                // Without a Canvas argument nothing was swapped, so the original
                                // onDraw runs unchanged.
                                val canvas = param.args.firstOrNull() as? Canvas ?: return
                                notificationSurface.draw(background, canvas, glass.drawable)
                                param.result = null
                                return
                            }
                            // Swap the background only for this draw; afterHookedMethod
                            // puts the original drawable back.
                            param.setObjectExtra(DRAW_ORIGINAL, original)
                            XposedHelpers.setObjectField(background, "mBackground", glass.drawable)
                        }.onFailure { report("notification surface", it) }
                    }

                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            // The extra is only set on the swap path; on the isolated path and on
                            // early returns it is absent, so nothing is written back.
                            val original = param.getObjectExtra(DRAW_ORIGINAL) as? Drawable
                                ?: return
                            XposedHelpers.setObjectField(param.thisObject, "mBackground", original)
                        }.onFailure { report("restore notification surface", it) }
                    }
                }
            )
            XposedBridge.hookAllMethods(
                backgroundClass,
                "onDetachedFromWindow",
                object : XC_MethodHook() {
                    // Forgets the cached Glass of a detached background so a reattached view
                    // rebuilds it for its new window.
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            (param.thisObject as? android.view.View)?.let(notifications::remove)
                        }.onFailure { report("notification detach", it) }
                    }
                }
            )
        }.onFailure { report("install notification hook", it) }

        // Stays false unless at least one of the listed classes exists and all of its hooks were
        // installed without throwing.
        var mediaInstalled = false
        listOf(
            "com.android.systemui.util.animation.TransitionLayout",
            // Some Motorola lock-panel layouts are not TransitionLayout.
            // This subclass keeps the explicit lock-panel entry point.
            "com.motorola.systemui.prc.media.MediaPanelKeyguard"
        ).forEach { name ->
            runCatching {
                // A missing class exits this runCatching early, so mediaInstalled is not set for
                // it.
                val mediaClass = XposedHelpers.findClassIfExists(name, loader) ?: return@runCatching

                // Each constructed instance is registered with observeMedia, which itself ignores
                // views that are already observed.
                XposedBridge.hookAllConstructors(
                    mediaClass,
                    object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            runCatching {
                                (param.thisObject as? android.view.ViewGroup)?.let(::observeMedia)
                            }.onFailure { report("observe media", it) }
                        }
                    }
                )
                // Re-apply after these state and layout methods finish so the
                // styling survives SystemUI's own updates of the card.
                mediaClass.declaredMethods
                    .filter { method ->
                        method.name in setOf("applyCurrentState", "applyCurrentStateToView", "setState", "onLayout")
                    }
                    .forEach { method ->
                        XposedBridge.hookMethod(
                            method,
                            object : XC_MethodHook() {
                                override fun afterHookedMethod(param: MethodHookParam) {
                                    runCatching {
                                        // When the hooked method threw, SystemUI's state may be
                                        // half updated, so the card is left alone.
                                        if (param.hasThrowable()) return
                                        val view = param.thisObject as? android.view.ViewGroup ?: return
                                        // Only views already registered by observeMedia are
                                        // restyled, and only while attached.
                                        if (view in observed && view.isAttachedToWindow) updateMedia(view)
                                    }.onFailure { report("native media state", it) }
                                }
                            }
                        )
                    }
                // Update an observed media view right before it draws itself.
                mediaClass.declaredMethods
                    .filter { method ->
                        method.name in setOf("draw", "dispatchDraw") &&
                            method.parameterTypes.contentEquals(arrayOf(Canvas::class.java))
                    }
                    .forEach { method ->
                        XposedBridge.hookMethod(method, object : XC_MethodHook() {
                            // Runs before drawing so the styling is current in the frame being
                            // drawn, not the next one.
                            override fun beforeHookedMethod(param: MethodHookParam) {
                                runCatching {
                                    val view = param.thisObject as? android.view.ViewGroup ?: return
                                    if (view in observed && view.isAttachedToWindow) updateMedia(view)
                                }.onFailure { report("native media draw", it) }
                            }
                        })
                    }
                mediaInstalled = true
            }.onFailure { report("install $name", it) }
        }
        // Reported once, so an unsupported SystemUI build shows up in the log while notification
        // styling still works.
        if (!mediaInstalled) {
            report(
                "install media hook",
                IllegalStateException("No supported media view class")
            )
        }

        // These hooks fire for every view in the SystemUI process, so each call exits after a few
        // cheap checks: notification rows first, then compact card parts, then observed media
        // roots.
        listOf(
            android.view.View::class.java to "draw",
            android.view.ViewGroup::class.java to "dispatchDraw"
        ).forEach { (cls, methodName) ->
            runCatching {
                XposedHelpers.findAndHookMethod(
                    cls, methodName, Canvas::class.java, object : XC_MethodHook() {
                        override fun beforeHookedMethod(param: MethodHookParam) {
                            runCatching {
                                val view = param.thisObject as? android.view.View ?: return
                                // Notification rows: style their content for light glass.
                                if (view is android.view.ViewGroup && expandableRow?.isInstance(view) == true) {
                                    // Night is read from the row's own configuration uiMode, so a
                                    // row follows the theme of its resources.
                                    val night =
                                        (view.resources.configuration.uiMode and
                                            Configuration.UI_MODE_NIGHT_MASK) ==
                                            Configuration.UI_MODE_NIGHT_YES
                                    // Light glass needs darker content; in night mode or when
                                    // disabled any earlier content styling is undone.
                                    if (enabled() && !night) {
                                        LightGlassContentStyle.apply(view, false)
                                    } else {
                                        LightGlassContentStyle.restore(view)
                                    }
                                    return
                                }
                                // A non-null owner means this view belongs to a compact media
                                // card; the owner is updated instead of the view itself.
                                val cardOwner = LockMediaCardStyle.owner(view)
                                if (cardOwner != null) {
                                    if (cardOwner.isAttachedToWindow) updateMedia(cardOwner)
                                    return
                                }
                                // Plain views cannot be media roots, so non-ViewGroup views stop
                                // here.
                                val mediaView =
                                    view as? android.view.ViewGroup ?: return
                                if (
                                    mediaView in observed &&
                                    mediaView.isAttachedToWindow
                                ) {
                                    updateMedia(mediaView)
                                }
                            }.onFailure { report("media draw boundary", it) }
                        }
                    })
            }.onFailure { report("install media $methodName boundary", it) }
        }
        // Update a compact media card right before its parent draws one of
        // its descendants.
        runCatching {
            // Covers compact card parts that are drawn through their parent's drawChild; args[1]
            // is the child about to be drawn.
            XposedHelpers.findAndHookMethod(
                android.view.ViewGroup::class.java,
                "drawChild",
                Canvas::class.java,
                android.view.View::class.java,
                Long::class.javaPrimitiveType,
                object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        runCatching {
                            val child =
                                param.args[1] as? android.view.View ?: return
                            val cardOwner = LockMediaCardStyle.owner(child)
                            if (cardOwner != null && cardOwner.isAttachedToWindow) {
                                updateMedia(cardOwner)
                            }
                        }.onFailure { report("media child draw boundary", it) }
                    }
                })
        }.onFailure { report("install media child boundary", it) }

        // Layouts whose resource name contains "media" are searched for media
        // cards as soon as they are inflated.
        runCatching {
            XposedBridge.hookAllMethods(
                android.view.LayoutInflater::class.java,
                "inflate",
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            // Only overloads whose first argument is a layout id match;
                            // parser-based overloads fail the Int cast and return.
                            val layoutId = param.args.firstOrNull() as? Int ?: return
                            val inflater = param.thisObject as android.view.LayoutInflater
                            // An id that has no entry name makes getResourceEntryName throw;
                            // runCatching turns that into a single report.
                            val layoutName =
                                inflater.context.resources.getResourceEntryName(layoutId)
                            // Case-insensitive, so a layout named like "qs_Media_panel" also
                            // matches.
                            if (!layoutName.contains("media", true)) return
                            (param.result as? android.view.ViewGroup)?.let(::discoverMedia)
                        }.onFailure { report("discover inflated media", it) }
                    }
                })
        }.onFailure { report("install media discovery", it) }
    }


    /**
     * Master switch for the frost feature, read anew on each call with a default of false, so
     * draws react to preference changes at once.
     */
    private fun enabled(): Boolean = HookConfig.safeGetBoolean(
        modulePrefs,
        "notification_media_frost",
        false
    )

    /**
     * The drawable plus the three conditions it was built for; glassFor reuses it only while
     * night, blur and keyguard all still match.
     */
    private data class Glass(
        val drawable: Drawable,
        val night: Boolean,
        val blur: Boolean,
        val keyguard: Boolean
    )

    /**
     * What stripMediaBackdrop took away from one child: its last background, its last visible
     * alpha, and whether alpha is forced to zero at all.
     */
    private data class HiddenLayer(
        var background: Drawable?,
        var alpha: Float,
        var hideImage: Boolean
    )

    /**
     * Original background, tint and padding, captured when a card is first styled, so restoreMedia
     * can put them back; layers tracks the children hidden inside it.
     */
    private class MediaState(
        var original: Drawable?,
        var tint: ColorStateList?,
        val padding: Rect,
        var glass: Glass? = null,
        val layers: WeakHashMap<android.view.View, HiddenLayer> = WeakHashMap(),
        val artwork: DynamicMediaArtwork = DynamicMediaArtwork()
    )

    /**
     * Cached notification glass per background view.
     */
    private val notifications = WeakHashMap<android.view.View, Glass>()
    /**
     * Styling state per media root; a root that has an entry here counts as styled, and applyMedia
     * uses that to avoid nesting glass.
     */
    private val media = WeakHashMap<android.view.View, MediaState>()
    /**
     * Views already given an attach listener by observeMedia.
     */
    private val observed = WeakHashMap<android.view.View, Boolean>()
    /**
     * Re-entry guard for updateMedia; a view is present only while its update runs.
     */
    private val applying = WeakHashMap<android.view.View, Boolean>()

    // The cross-window blur state is queried from draw paths, so it is
    // cached and rechecked at most once a second.
    private var blurEnabled = false
    /**
     * -1 means never checked, which forces a query on the first call.
     */
    private var blurCheckedAt = -1L
    /**
     * Stage names that have already been logged.
     */
    private val reported = mutableSetOf<String>()

    /** Observes every media card found in an inflated view tree. */
    private fun discoverMedia(root: android.view.ViewGroup) {
        // Any matching root is handed to observeMedia and the search still continues into its
        // children; duplicate registrations are ignored there.
        if (isMediaCard(root) || resourceName(root) == "root_view") observeMedia(root)
        for (index in 0 until root.childCount) {
            (root.getChildAt(index) as? android.view.ViewGroup)?.let(::discoverMedia)
        }
    }

    private fun observeMedia(view: android.view.ViewGroup) {
        // put returns the previous value, so a non-null result means the view is already observed
        // and must not get a second listener.
        if (observed.put(view, true) != null) return
        // One attach listener per observed view; the preDraw listener is
        // added on attach and removed on detach.
        var listener: ViewTreeObserver.OnPreDrawListener? = null
        var treeObserver: ViewTreeObserver? = null
        val attachListener = object : android.view.View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(attached: android.view.View) {
                runCatching {
                    // Views that are neither media cards nor root_view containers get no preDraw
                    // listener.
                    if (!isMediaCard(attached) && resourceName(attached) != "root_view") return
                    val preDraw = ViewTreeObserver.OnPreDrawListener {
                        // The listener reruns updateMedia before every frame of this view's window
                        // while it stays attached.
                        runCatching { updateMedia(view) }
                            .onFailure {
                                // Undo any partially applied styling right away.
                                runCatching { LockMediaCardStyle.restore(view) }
                                    .onFailure { rollback ->
                                        report("compact media rollback", rollback)
                                    }
                                runCatching { restoreMedia(view) }
                                    .onFailure { rollback ->
                                        report("media rollback", rollback)
                                    }
                                report("media surface", it)
                            }
                        // Returning true lets the frame proceed; the listener only styles and
                        // never cancels drawing.
                        true
                    }
                    listener = preDraw
                    treeObserver = attached.viewTreeObserver
                    treeObserver?.addOnPreDrawListener(preDraw)
                }.onFailure { report("media attach", it) }
            }

            override fun onViewDetachedFromWindow(attached: android.view.View) {
                runCatching {
                    // Removes the listener from the same observer it was added to, and only while
                    // that observer is still alive.
                    listener?.let { pending ->
                        treeObserver
                            ?.takeIf { it.isAlive }
                            ?.removeOnPreDrawListener(pending)
                    }
                    treeObserver = null
                    listener = null
                    // Detaching removes both the compact and the glass styling; the next attach
                    // reapplies them.
                    LockMediaCardStyle.restore(view)
                    restoreMedia(view)
                }.onFailure { report("media detach", it) }
            }
        }
        view.addOnAttachStateChangeListener(attachListener)
        // Already attached: run the attach path now.
        if (view.isAttachedToWindow) {
            // The attach callback fires only for future attaches, so a view that is already
            // attached runs the attach path now.
            attachListener.onViewAttachedToWindow(view)
        }
    }

    /**
     * Matches either by a known resource entry name or by exact class name.
     */
    private fun isMediaCard(view: android.view.View) = resourceName(view) in setOf(
        "media_player", "media_recommendation", "media_player_view", "media_panel", "qs_media_controls"
    ) || view.javaClass.name == "com.motorola.systemui.prc.media.MediaPanelKeyguard"

    // A media card, or a root_view that directly holds the media progress bar.
    private fun isPlaybackRoot(view: android.view.View): Boolean {
        // Besides named cards, a root_view counts only when one of its direct children is
        // media_progress_bar; deeper descendants are not checked.
        if (isMediaCard(view)) return true
        if (resourceName(view) != "root_view" || view !is android.view.ViewGroup) return false
        return (0 until view.childCount).any { resourceName(view.getChildAt(it)) == "media_progress_bar" }
    }

    // Used to style the innermost player root only.
    private fun containsPlaybackRoot(parent: android.view.ViewGroup): Boolean =
        (0 until parent.childCount).any { index ->
            val child = parent.getChildAt(index)
            // Searches all descendants, so an outer card that wraps another player root reports
            // true.
            isPlaybackRoot(child) ||
                (child as? android.view.ViewGroup)?.let(::containsPlaybackRoot) == true
        }

    private enum class MediaHost { UNKNOWN, NOTIFICATION, DYNAMIC, CONTROL_CENTER }

    /**
     * Walks from the view up to the window root. A Control Center match anywhere returns at once,
     * while notification and dynamic matches are only recorded and used after the walk.
     */
    private fun mediaHost(view: android.view.ViewGroup): MediaHost {
        var notification = false
        var dynamic = false
        var node: android.view.View? = view
        while (node != null) {
            val id = resourceName(node)
            val className = node.javaClass.name
            if (MediaGlassScope.isControlCenter(id, className)) {
                return MediaHost.CONTROL_CENTER
            }
            notification = notification || MediaGlassScope.isNotificationHost(id, className)
            dynamic = dynamic || MediaGlassScope.isDynamicHost(id, className)
            node = node.parent as? android.view.View
        }
        // Notification ancestry wins over dynamic ancestry once no Control Center ancestor was
        // seen.
        if (notification) return MediaHost.NOTIFICATION
        val childIds = (0 until view.childCount)
            .map { resourceName(view.getChildAt(it)) }
            .toSet()
        // A dynamic card must directly hold all four children; for example, one missing album_art
        // is UNKNOWN even inside a dynamic host.
        if (!childIds.containsAll(setOf("album_art", "icon", "header_title", "media_progress_bar"))) {
            return MediaHost.UNKNOWN
        }
        val window = view.rootView.layoutParams as? android.view.WindowManager.LayoutParams
        // Outside a dynamic host tree, the player must sit in a popup window
        // or in a window whose title names a dynamic host.
        val accept = dynamic || (
            window != null && (
                MediaGlassScope.isPopupWindow(window.type) ||
                    MediaGlassScope.isDynamicHost(window.title?.toString().orEmpty(), "")
                )
            )
        return if (accept) MediaHost.DYNAMIC else MediaHost.UNKNOWN
    }

    private fun applyMedia(view: android.view.ViewGroup) {
        // Only the innermost playback root is styled: a non-root or an outer wrapper has any
        // styling removed so glass is never stacked.
        if (!isPlaybackRoot(view) || containsPlaybackRoot(view)) {
            LockMediaCardStyle.restore(view)
            restoreMedia(view)
            return
        }
        val host = mediaHost(view)
        val notification = host == MediaHost.NOTIFICATION
        val dynamic = host == MediaHost.DYNAMIC

        val compactEnabled =
            HookConfig.safeGetBoolean(modulePrefs, "lock_media_compact", false)
        // True only for a notification-hosted card on the keyguard while Control Center is hidden.
        val collapsedStackVisible =
            notification && LockNotificationLayout.isKeyguard(view) &&
                !KeyguardPanelVisibility.controlCenterVisible
        // The compact switch also feeds the enabled flag. keyguard is true only on a collapsed
        // keyguard stack with Control Center hidden.
        val compactMedia = LockMediaCardScope.allows(
            enabled = compactEnabled,
            keyguard = compactEnabled && collapsedStackVisible,
            notificationHost = notification,
            controlCenter = host == MediaHost.CONTROL_CENTER,
            dynamicHost = dynamic
        )
        if (compactMedia) {
            LightGlassContentStyle.restore(view)
            restoreMedia(view)
            // When LockMediaCardStyle.apply reports success the compact style owns the card and
            // the glass path is skipped for this update.
            if (LockMediaCardStyle.apply(
                    root = view,
                    liquid = enabled(),
                    blurAvailable = blurAvailable(view),
                    forceKeyguardAppearance = dynamic,
                    report = { report("compact media backdrop blur (using translucent fallback)", it) }
                )
            ) return
            // Keep a compact style that is already applied.
            if (LockMediaCardStyle.isApplied(view)) return
        }
        // Reached when compact styling is not allowed or could not be applied, so any leftover
        // compact style is removed before the glass path.
        LockMediaCardStyle.restore(view)

        // Glass is applied only in notification and dynamic hosts; Control Center and unknown
        // hosts are restored.
        if (!enabled() || (!notification && !dynamic)) {
            restoreMedia(view)
            return
        }
        // If any ancestor is already styled, this card stays plain so two glass layers are not
        // drawn on top of each other.
        var ancestor = view.parent as? android.view.View
        while (ancestor != null) {
            if (ancestor in media) {
                restoreMedia(view)
                return
            }
            ancestor = ancestor.parent as? android.view.View
        }
        // A card not yet laid out gets no state; the onLayout and draw hooks retry once it has a
        // size.
        if (view.width <= 0 || view.height <= 0) return

        // The original background, tint and padding are captured only on the first successful
        // pass.
        val state = media.getOrPut(view) {
            MediaState(view.background, view.backgroundTintList, Rect(
                view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom
            ))
        }
        // Identity check: any background other than our glass was set by SystemUI and becomes the
        // new one to restore later.
        if (view.background !== state.glass?.drawable) {
            // SystemUI replaced the background; restore to the new one later.
            state.original = view.background
            state.tint = view.backgroundTintList
        }
        // Dynamic hosts always get the dark glass, whatever the system night mode is.
        val glass = glassFor(view, state.glass, ripple = false, forceDark = dynamic)
        if (!glass.night) LightGlassContentStyle.apply(view, true)
        else LightGlassContentStyle.restore(view)
        state.glass = glass
        // A tint would recolor the glass, so it is cleared; the original tint is kept in
        // state.tint.
        if (view.backgroundTintList != null) view.backgroundTintList = null
        if (view.background !== glass.drawable) {
            view.background = glass.drawable
            // Each newly attached glass drawable gets a weak callback to the card so its
            // invalidations redraw the card.
            glass.drawable.callback = WeakCallback(view)
            // Setting a background can change the padding; keep the original.
            view.setPadding(
                state.padding.left, state.padding.top, state.padding.right, state.padding.bottom
            )
        }

        // The opaque artwork surface lives in the media player internals,
        // not necessarily on this card root, and can be replaced at any
        // time, so it is checked on every update.
        stripMediaBackdrop(view, view, state)
        if (dynamic) {
            state.artwork.apply(view)
        } else {
            state.artwork.restore(view)
        }
    }

    /**
     * Recursively hides full-size backdrop layers of the player and restores
     * layers that no longer qualify.
     */
    private fun stripMediaBackdrop(
        root: android.view.ViewGroup,
        parent: android.view.ViewGroup,
        state: MediaState
    ) {
        // Every descendant is visited; hidden layers are tracked per child in state.layers.
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            val id = resourceName(child)
            // A layer counts as backdrop only if it has a known id and covers at least 85% of the
            // root each way. With a 400x200 root, a 360x180 child qualifies (thresholds 340 and
            // 170), while a 300-wide one does not.
            val suppress =
                id in setOf(
                    "album_art", "album_art_container", "media_background", "media_bg", "background",
                    "media_player_background", "touch_ripple_view", "turbulence_noise_view", "loading_effect_view"
                ) &&
                    child.width >= root.width * 0.85f &&
                    child.height >= root.height * 0.85f
            if (suppress) {
                // The first sighting records the child's background and alpha; image views and the
                // effect overlays are marked so they are also made invisible.
                val layer = state.layers.getOrPut(child) {
                    HiddenLayer(
                        background = child.background,
                        alpha = child.alpha,
                        hideImage =
                            child is android.widget.ImageView ||
                                id in setOf("touch_ripple_view", "turbulence_noise_view", "loading_effect_view")
                    )
                }
                // Keeps the newest non-null background and non-zero alpha, so values SystemUI sets
                // again after hiding are saved before being removed once more.
                child.background?.let { layer.background = it }
                if (child.background != null) child.background = null
                if (layer.hideImage) {
                    if (child.alpha != 0f) layer.alpha = child.alpha
                    if (child.alpha != 0f) child.alpha = 0f
                }
            } else {
                // A child that no longer qualifies, for example after shrinking, gets its saved
                // background and alpha back and is no longer tracked.
                state.layers.remove(child)?.let { restoreLayer(child, it) }
            }
            (child as? android.view.ViewGroup)?.let { stripMediaBackdrop(root, it, state) }
        }
    }

    private fun restoreLayer(view: android.view.View, layer: HiddenLayer) {
        // Only fills an empty background, so a newer background set by SystemUI is not
        // overwritten; alpha is restored only while it is still zero.
        if (view.background == null) view.background = layer.background
        if (layer.hideImage && view.alpha == 0f) view.alpha = layer.alpha
    }

    private fun updateMedia(view: android.view.ViewGroup) {
        // Our own background/padding/pressed-state changes re-enter this path.
        if (view in applying) return
        // Restyling sets backgrounds, padding and pressed state, which can trigger the layout and
        // draw hooks for the same view; the guard makes those nested calls return early.
        applying[view] = true
        try {
            applyMedia(view)
            MediaArtworkBrightnessHook.updateArtwork(view)
        } finally {
            // Cleared in finally so a failing update does not leave the view blocked from every
            // later update.
            applying -= view
        }
    }

    /**
     * Content styling is always undone, even for a view with no stored state.
     */
    private fun restoreMedia(view: android.view.ViewGroup) {
        LightGlassContentStyle.restore(view)
        val state = media[view] ?: return
        state.artwork.restore(view)
        // The background is put back only if the glass is still shown; if SystemUI replaced it
        // since, its newer background is kept.
        if (view.background === state.glass?.drawable) {
            view.background = state.original
            view.backgroundTintList = state.tint
            view.setPadding(
                state.padding.left, state.padding.top, state.padding.right, state.padding.bottom
            )
        }
        state.layers.forEach { (child, layer) -> restoreLayer(child, layer) }
        // Dropping the state makes the next applyMedia capture the originals again.
        media -= view
    }

    /**
     * Returns cached when the conditions it was built for still hold; otherwise builds a new
     * surface. ripple is true for notification backgrounds and false for media cards.
     */
    private fun glassFor(
        view: android.view.View,
        cached: Glass?,
        ripple: Boolean,
        forceDark: Boolean = false
    ): Glass {
        val keyguard = LockNotificationLayout.isKeyguard(view)
        // forceDark is set for dynamic hosts; otherwise night follows the view's configuration
        // uiMode.
        val night = forceDark ||
            (view.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val blur = blurAvailable(view)
        if (cached != null && cached.night == night && cached.blur == blur && cached.keyguard == keyguard) {
            return cached
        }
        val radius = LiquidGlassSurface.cardRadius(view, keyguard)
        val background = LiquidGlassSurface.create(
            view = view,
            radius = radius,
            blurAvailable = blur,
            keyguard = keyguard,
            night = night,
            report = { report("backdrop blur (using translucent fallback)", it) }
        )
        // The white rounded mask limits the ripple to the card shape; the ripple color depends on
        // night.
        val drawable = if (ripple) RippleDrawable(
            ColorStateList.valueOf(
                if (night) 0x30FFFFFF else 0x18000000
            ), background,
            GradientDrawable().apply { cornerRadius = radius; setColor(Color.WHITE) }
        ) else background
        return Glass(drawable, night, blur, keyguard)
    }

    /**
     * Throttled query of WindowManager cross-window blur, shared by all views. With a check at
     * 5000 ms of uptime, a call at 5600 reuses the cached value and one at 6000 queries again.
     */
    private fun blurAvailable(view: android.view.View): Boolean {
        val now = SystemClock.uptimeMillis()
        if (blurCheckedAt < 0L || now - blurCheckedAt >= 1_000L) {
            val windows = view.context.getSystemService(android.view.WindowManager::class.java)
            // A missing WindowManager counts as no blur.
            blurEnabled = windows?.isCrossWindowBlurEnabled == true
            blurCheckedAt = now
        }
        return blurEnabled
    }

    /**
     * Returns an empty string for views without an id and for ids whose top byte is zero, as with
     * ids from View.generateViewId, since those have no resource entry.
     */
    private fun resourceName(view: android.view.View): String =
        if (view.id == android.view.View.NO_ID || view.id == 0 || view.id ushr 24 == 0) ""
        else view.resources.getResourceEntryName(view.id)

    /**
     * Logs each stage only the first time, so errors in per-frame hooks do not flood the log; the
     * failures are still caught each time.
     */
    private fun report(stage: String, error: Throwable) {
        if (reported.add(stage)) ErrorLogger.log(TAG, stage, error)
    }

    /**
     * Forwards drawable invalidation and scheduling to a view held weakly; after the view is
     * collected every call is dropped.
     */
    private class WeakCallback(view: android.view.View) : Drawable.Callback {
        private val target = WeakReference(view)

        override fun invalidateDrawable(who: Drawable) {
            target.get()?.invalidate()
        }
        override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
            target.get()?.scheduleDrawable(who, what, time)
        }
        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
            target.get()?.unscheduleDrawable(who, what)
        }
    }

    /**
     * Log tag passed to ErrorLogger for every report from this hook.
     */
    private const val TAG = "MotoNotificationFrost"
}
