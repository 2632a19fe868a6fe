/*
 * Hooks the system UI media player so that, while the "media_artwork_light_brightness" preference
 * is on, artwork ImageViews show a cleaned copy of the album art, with tint, color filter, scrim
 * layers, gradient or color foregrounds, force-dark and a nearby shade background removed, and all
 * of these are put back when the preference is off or the view detaches. Binding hooks record the
 * artwork Icon from each MediaData per player root. Inflation, constructor and layout hooks
 * register roots through observe, whose pre-draw listener runs updateArtwork on every frame.
 * updateArtwork walks the ImageViews and calls updateImage or restore. A global setImageDrawable
 * hook reapplies the artwork when the app swaps the drawable, and the writing flag stops the
 * hook's own changes from re-entering.
 */
package com.altarex.mod.hooks

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.graphics.drawable.LayerDrawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers

import java.lang.ref.WeakReference
import java.lang.reflect.Modifier
import java.util.WeakHashMap

object MediaArtworkBrightnessHook : YukiBaseHooker() {

    /**
     * Key of an Xposed extra instance field on shade views that holds the GradientDrawable
     * background removed from them, so restore can reinstate it.
     */
    private const val SHADE_STATE = "motorolaTweak.artworkShadeBackground"
    /**
     * Present only while an ImageView's artwork is replaced: updateImage adds the entry and
     * restore removes it. Weak keys let detached views be collected. The setImageDrawable hook
     * reacts only to views in this map.
     */
    private val images = WeakHashMap<ImageView, State>()
    /**
     * Roots that already carry an attach listener; observe registers each root once.
     */
    private val observed = WeakHashMap<ViewGroup, Boolean>()
    /**
     * Artwork from the latest MediaData bind, keyed by player root view; sourceFor finds it by
     * walking up from the image.
     */
    private val sources = WeakHashMap<View, Source>()
    /**
     * The roots each binding owner last filled in sources, so a rebind can clear them before
     * writing new ones.
     */
    private val bindings = WeakHashMap<Any, List<WeakReference<View>>>()
    /**
     * Cached MediaController metadata lookups per vendor panel view, with a timestamp.
     */
    private val vendorSources = WeakHashMap<View, VendorSource>()
    /**
     * Failure operations already logged; each operation string is logged once.
     */
    private val reported = linkedSetOf<String>()
    /**
     * Keys of diagnostics already logged; updateArtwork also checks it to list a panel's images
     * only once.
     */
    private val diagnostics = linkedSetOf<String>()
    /**
     * Caches, per resource id, whether its entry name counts as artwork; unlike the weak maps it
     * is never cleared.
     */
    private val artworkIds = LinkedHashMap<Int, Boolean>()
    /**
     * Modern panels whose view composition has already been dumped.
     */
    private val inspectedPanels = WeakHashMap<ViewGroup, Boolean>()
    // Set while this hook changes an ImageView itself, so its own setImageDrawable calls are ignored.
    private var writing = false

    /**
     * Bindings are installed first. If appClassLoader is null, the return below also skips the
     * panel hooks and the setImageDrawable hook, and only the inflation observer remains.
     */
    override fun onHook() {
        val prefs = prefs("moto_launcher_tweaks")
        diagnostic("installed", "Artwork state hook revision=7; enabled=${HookConfig.safeGetBoolean(prefs, "media_artwork_light_brightness", false)}")
        installBindings()
        runCatching {
            // Every inflate overload is hooked. Only overloads whose first argument is an Int
            // layout id get past the cast, and only layouts whose entry name contains "media"
            // (ignoring case) have their resulting ViewGroup observed.
            XposedBridge.hookAllMethods(LayoutInflater::class.java, "inflate", object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching {
                        val inflater = param.thisObject as LayoutInflater
                        val id = param.args.firstOrNull() as? Int ?: return@runCatching
                        if (!inflater.context.resources.getResourceEntryName(id).contains("media", true)) return@runCatching
                        (param.result as? ViewGroup)?.let(::observe)
                    }.onFailure { report("observe inflated artwork", it) }
                }
            })
        }.onFailure { report("install artwork inflation observer", it) }

        val classLoader = appClassLoader ?: return
        listOf(
            "com.android.systemui.util.animation.TransitionLayout",
            "com.motorola.systemui.prc.media.MediaPanelModernQS",
            "com.motorola.systemui.prc.media.MediaPanelKeyguard",
        ).forEach { name ->
            runCatching {
                // findClassIfExists yields null when a class is absent on this build, so that
                // panel is skipped without a report.
                val clazz = XposedHelpers.findClassIfExists(name, classLoader) ?: return@runCatching
                XposedBridge.hookAllConstructors(clazz, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            (param.thisObject as? ViewGroup)?.let(::observe)
                        }.onFailure { report("observe artwork panel", it) }
                    }
                })
                // Only methods declared on the class itself are matched. After each call that does
                // not throw, the artwork is reapplied, so the panel's own state pass cannot leave
                // stale tint or foreground.
                clazz.declaredMethods.filter {
                    it.name in setOf("onLayout", "onFinishInflate", "applyCurrentState", "applyCurrentStateToView")
                }.forEach { method ->
                    XposedBridge.hookMethod(method, object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            runCatching {
                                if (!param.hasThrowable()) (param.thisObject as? ViewGroup)?.let(::updateArtwork)
                            }.onFailure { report("artwork native state", it) }
                        }
                    })
                }
            }.onFailure { report("install artwork panel: $name", it) }
        }

        runCatching {
            // Runs after every setImageDrawable in the process. It reapplies only for tracked
            // images and not during the hook's own writes, so a new drawable set by the app is
            // recorded as the original and replaced again.
            XposedHelpers.findAndHookMethod(ImageView::class.java, "setImageDrawable", Drawable::class.java, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching {
                        if (writing || param.hasThrowable()) return@runCatching
                        val image = param.thisObject as? ImageView ?: return@runCatching
                        if (image in images) updateImage(image, enabled())
                    }.onFailure { report("artwork replacement", it) }
                }
            })
        }.onFailure { report("install artwork replacement observer", it) }
    }

    /**
     * Read on each call, so toggling the preference takes effect on the next pass without
     * reinstalling hooks.
     */
    private fun enabled() = HookConfig.safeGetBoolean(prefs("moto_launcher_tweaks"), "media_artwork_light_brightness", false)

    private fun observe(root: ViewGroup) {
        // put returns the previous value, so a non-null result means this root was already
        // observed.
        if (observed.put(root, true) != null) return
        val listener = object : View.OnAttachStateChangeListener {
            private var preDraw: ViewTreeObserver.OnPreDrawListener? = null
            private var observer: ViewTreeObserver? = null
            override fun onViewAttachedToWindow(view: View) {
                runCatching {
                    // The null check keeps repeated attach callbacks from adding a second pre-draw
                    // listener. observe may call this method directly before the real callback
                    // arrives.
                    if (preDraw == null) {
                        // Returns true so drawing is never cancelled. updateArtwork therefore runs
                        // before every frame while the root is attached.
                        val preDrawListener = ViewTreeObserver.OnPreDrawListener { updateArtwork(root); true }
                        preDraw = preDrawListener
                        observer = root.viewTreeObserver.also { it.addOnPreDrawListener(preDrawListener) }
                        updateArtwork(root)
                    }
                }.onFailure { report("attach artwork observer", it) }
            }

            override fun onViewDetachedFromWindow(view: View) {
                runCatching {
                    // The observer captured at attach may no longer be alive, and removing from a
                    // dead observer is not allowed, so removal happens only while it is alive.
                    preDraw?.let { if (observer?.isAlive == true) observer?.removeOnPreDrawListener(it) }
                    observer = null
                    preDraw = null
                    // Every ImageView under the root goes through restore. Untracked ones still
                    // get their shade reset before restore returns early.
                    visit(root) { restore(it) }
                }.onFailure { report("detach artwork observer", it) }
            }
        }
        root.addOnAttachStateChangeListener(listener)
        if (root.isAttachedToWindow) listener.onViewAttachedToWindow(root)
    }

    internal fun updateArtwork(root: ViewGroup) {
        if (writing) return
        runCatching {
        val active = enabled()
        // A composition dump is taken once per modern panel, only when the feature is on and the
        // panel is shown with a non-zero size.
        val modernPanel = active && root.isShown && root.width > 0 && root.height > 0 &&
            root.javaClass.name == "com.motorola.systemui.prc.media.MediaPanelModernQS" &&
            !inspectedPanels.containsKey(root)
        if (modernPanel) {
            inspectedPanels[root] = true
            inspectPanel(root, "before")
        }
        // The key includes the enabled flag, so the image listing is logged once for each on/off
        // state of each panel class and id.
        val key = "panel:${root.javaClass.name}:${root.id}:$active"
        if (key !in diagnostics && root.isAttachedToWindow && (MediaArtworkScope.isMediaHost(name(root), root.javaClass.name) || name(root) == "root_view")) {
            val imageNames = mutableListOf<String>()
            visit(root) { imageNames.add("${name(it)}:${it.javaClass.simpleName}") }
            diagnostic(key, "Artwork panel revision=7: ${root.javaClass.name} id=${name(root)} enabled=$active images=$imageNames")
        }
        visit(root) { image ->
            if (image in images || isArtwork(image) && inMediaHost(image)) {
                runCatching { updateImage(image, active) }
                    .onFailure { runCatching { restore(image) }.onFailure { rollback -> report("artwork rollback", rollback) }; report("update artwork", it) }
            }
        }
        if (modernPanel) inspectPanel(root, "after")
        }.onFailure { report("visit artwork", it) }
    }

    private fun updateImage(image: ImageView, active: Boolean) {
        // With the feature off, the image is restored to its saved state.
        if (!active) return restore(image)
        // The State is created on first sight and captures the app's drawable, tint, filter and
        // force-dark before anything changes.
        val state = images.getOrPut(image) { State(image) }
        updateControlCenterShade(image, true)
        val current = image.drawable
        // If the shown drawable is not the one applied here, the app supplied new artwork. It
        // becomes the original that restore will put back.
        if (current !== state.applied) state.original = current
        // Tint and filter are saved only when non-null. After they are cleared below, later passes
        // keep the earlier saved values.
        image.imageTintList?.let { state.tint = it }
        image.colorFilter?.let { state.filter = it }
        val source = sourceFor(image)
        // The replacement is rebuilt when none exists, when the app changed the drawable, or when
        // the Source object differs by identity. For example, each MediaData bind creates a new
        // Source, forcing a rebuild even if the drawable is unchanged.
        if (state.applied == null || current !== state.applied || source !== state.source) {
            // The raw media Icon is preferred, with a fresh copy of the original's constant state
            // as the fallback. mutate keeps cleaning from changing drawables that share state.
            // With neither available, the view is left untouched.
            val replacement = source?.icon?.loadDrawable(image.context)?.mutate()
                ?: state.original?.constantState?.newDrawable(image.resources)?.mutate()
                ?: return
            state.source = source
            state.applied = clean(replacement)
        }
        // Writes are flagged so the setImageDrawable hook and updateArtwork ignore them. finally
        // clears the flag even when a setter throws.
        writing = true
        try {
            if (image.imageTintList != null) image.imageTintList = null
            if (image.colorFilter != null) image.clearColorFilter()
            // The identity check keeps the per-frame pass from setting the same drawable again.
            if (image.drawable !== state.applied) image.setImageDrawable(state.applied)
            // Only gradient or color foregrounds are removed. They are saved so restore can put
            // them back.
            image.foreground.let { foreground ->
                if (foreground is GradientDrawable || foreground is ColorDrawable) {
                    state.foreground = foreground
                    state.foregroundRemoved = true
                    image.foreground = null
                }
            }
            if (image.isForceDarkAllowed) image.isForceDarkAllowed = false
        } finally {
            writing = false
        }
        // Logged once per parent class, view id, and whether a raw media source was used.
        diagnostic("applied:${image.parent?.javaClass?.name}:${name(image)}:${source != null}", "Artwork state applied: parent=${image.parent?.javaClass?.name}, id=${name(image)}, original=${state.original?.javaClass?.name}, rawSource=${source != null}")
    }

    /**
     * Cleans the drawable tree in place: tint, filter and alpha are reset on each level, and the
     * layer policy may swap scrims for transparency. nested is true below a LayerDrawable.
     */
    private fun clean(drawable: Drawable, nested: Boolean = false): Drawable {
        val scrim = drawable is GradientDrawable || drawable is ColorDrawable
        // MediaArtworkLayerPolicy decides from nesting and scrim kind whether to swap this
        // drawable for a transparent ColorDrawable.
        if (MediaArtworkLayerPolicy.replaceScrim(nested, scrim)) return ColorDrawable(Color.TRANSPARENT)
        drawable.setTintList(null)
        drawable.clearColorFilter()
        drawable.alpha = MediaArtworkLayerPolicy.alpha(drawable.alpha, nested, scrim)
        when (drawable) {
            is LayerDrawable -> for (index in 0 until drawable.numberOfLayers) {
                val child = drawable.getDrawable(index)
                val cleaned = clean(child, true)
                if (cleaned !== child) drawable.setDrawable(index, cleaned)
            }
            is DrawableWrapper -> drawable.drawable?.let { child ->
                val cleaned = clean(child, nested)
                if (cleaned !== child) drawable.drawable = cleaned
            }
        else -> drawable.current?.takeIf { it !== drawable }?.let { clean(it, nested) }
        }
        // The same object is returned unless it was replaced by a transparent scrim above.
        return drawable
    }

    private fun restore(image: ImageView) {
        // The shade is reset even for images that were never tracked.
        updateControlCenterShade(image, false)
        val state = images.remove(image) ?: return
        writing = true
        try {
            // The original is put back only if the applied drawable is still shown; a drawable set
            // by the app since then is kept.
            if (image.drawable === state.applied) image.setImageDrawable(state.original)
            // Tint, filter and foreground are refilled only while still empty, so values the app
            // set in the meantime survive.
            if (image.imageTintList == null) image.imageTintList = state.tint
            if (image.colorFilter == null) image.colorFilter = state.filter
            if (state.foregroundRemoved && image.foreground == null) image.foreground = state.foreground
            // Force-dark always returns to the value seen when the State was created.
            image.isForceDarkAllowed = state.forceDark
        } finally {
            writing = false
        }
    }

    /**
     * Walks up to the nearest quick-settings media view. If a modern panel is met first, or no
     * such view exists, nothing changes.
     */
    private fun updateControlCenterShade(image: ImageView, active: Boolean) {
        var parent = image.parent as? ViewGroup
        while (parent != null) {
            if (parent.javaClass.name == "com.motorola.systemui.prc.media.MotoMediaViewForPrcQS") break
            if (parent.javaClass.name == "com.motorola.systemui.prc.media.MediaPanelModernQS") return
            parent = parent.parent as? ViewGroup
        }
        val motoMedia = parent ?: return
        for (index in 0 until motoMedia.childCount) {
            val child = motoMedia.getChildAt(index)
            // MediaArtworkScope decides which direct children of the media view count as the
            // shade.
            if (!MediaArtworkScope.isControlCenterShade(name(child), child.javaClass.name, motoMedia.javaClass.name)) continue
            val state = XposedHelpers.getAdditionalInstanceField(child, SHADE_STATE) as? ShadeState
            if (!active) {
                XposedHelpers.removeAdditionalInstanceField(child, SHADE_STATE)
                // On restore, the saved background is reinstated only if nothing else set one
                // since.
                if (child.background == null && state != null) child.background = state.background
            } else {
                (child.background as? GradientDrawable)?.let { background ->
                    if (state != null) {
                        state.background = background
                    } else {
                        XposedHelpers.setAdditionalInstanceField(child, SHADE_STATE, ShadeState(background))
                    }
                    child.background = null
                    diagnostic("shade:${child.javaClass.name}", "Artwork shade removed revision=7: id=${name(child)} parent=${motoMedia.javaClass.name}; ripple drawing and view alpha preserved")
                }
            }
        }
    }

    /**
     * Hooks every method on the candidate player classes that takes a parameter whose simple class
     * name is MediaData and whose name starts with bind, set or update.
     */
    private fun installBindings() {
        val classLoader = appClassLoader ?: return
        listOf(
            "com.android.systemui.media.controls.ui.controller.MediaControlPanel",
            "com.android.systemui.media.controls.ui.MediaControlPanel",
            "com.motorola.systemui.prc.media.MediaPanel",
            "com.motorola.systemui.prc.media.MediaPanelModernQS",
            "com.motorola.systemui.prc.media.MediaPanelKeyguard",
        ).forEach { className ->
            runCatching {
                val clazz = XposedHelpers.findClassIfExists(className, classLoader) ?: return@runCatching
                val methods = clazz.declaredMethods.filter { method ->
                    method.parameterTypes.any { it.simpleName == "MediaData" } &&
                        listOf("bind", "set", "update").any { method.name.startsWith(it) }
                }
                methods.forEach { method ->
                    val mediaDataIndex = method.parameterTypes.indexOfFirst { it.simpleName == "MediaData" }
                    XposedBridge.hookMethod(method, object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            runCatching {
                                if (param.hasThrowable()) return@runCatching
                                // Sources from the previous bind of this owner are dropped first,
                                // so a bind without artwork leaves no stale Icon behind.
                                bindings.remove(param.thisObject)?.mapNotNull { it.get() }?.forEach { sources.remove(it) }
                                val data = param.args.getOrNull(mediaDataIndex) ?: return@runCatching
                                // A missing artwork, or one that is not an Icon, gives a null
                                // source. Roots are still observed.
                                val icon = readMember(data, "artwork", "getArtwork") as? Icon
                                val roots = playerRoots(param.thisObject)
                                bindings[param.thisObject] = roots.map(::WeakReference)
                                // A new Source is created on each bind; updateImage compares by
                                // identity, so this forces a rebuild.
                                val source = icon?.let(::Source)
                                roots.forEach { root ->
                                    source?.let { sources[root] = it }
                                    (root as? ViewGroup)?.let(::observe)
                                }
                            }.onFailure { report("bind artwork: $className", it) }
                        }
                    })
                }
                diagnostic("binding:$className", "Artwork binding: $className methods=${methods.size}")
            }.onFailure { report("install artwork binding: $className", it) }
        }
    }

    /**
     * A View owner is its own root. Otherwise the view holder's player and album views are used,
     * with duplicates removed.
     */
    private fun playerRoots(owner: Any): List<View> {
        if (owner is View) return listOf(owner)
        val holder = readMember(owner, "mMediaViewHolder", "getMediaViewHolder")
            ?: readMember(owner, "mediaViewHolder", "getMediaViewHolder")
            ?: return emptyList()
        return listOfNotNull(
            readMember(holder, "player", "getPlayer") as? View,
            readMember(holder, "albumView", "getAlbumView") as? View,
        ).distinct()
    }

    /**
     * Tries a public no-argument getter first, including inherited ones. If none exists, it
     * searches declared fields up to Object and reads the first field with that name. Exceptions
     * propagate to the caller's runCatching.
     */
    private fun readMember(owner: Any, field: String, getter: String): Any? {
        owner.javaClass.methods.firstOrNull { it.name == getter && it.parameterCount == 0 }?.let { return it.invoke(owner) }
        var current: Class<*>? = owner.javaClass
        while (current != null && current != Any::class.java) {
            current.declaredFields.firstOrNull { it.name == field }?.let {
                it.isAccessible = true
                return it.get(owner)
            }
            current = current.superclass
        }
        return null
    }

    /**
     * Walks from the image upward and returns the first bound source. For vendor panel classes it
     * asks the controller instead. A null from either lookup continues to the next parent.
     */
    private fun sourceFor(image: ImageView): Source? {
        var view: View? = image
        while (view != null) {
            sources[view]?.let { return it }
            if (view.javaClass.name.startsWith("com.motorola.systemui.prc.media.MediaPanel")) vendorSource(view)?.let { return it }
            view = view.parent as? View
        }
        return null
    }

    private fun vendorSource(view: View): Source? {
        val now = SystemClock.uptimeMillis()
        val cached = vendorSources[view]
        // Reuse a lookup made less than 750 ms ago.
        if (cached != null && now - cached.checkedAt in 0..749) return cached.source
        var clazz: Class<*>? = view.javaClass
        var mediaController: MediaController? = null
        // Finds the first non-static MediaController field below View or ViewGroup. A field
        // holding null moves the search to the superclass.
        while (clazz != null && clazz != ViewGroup::class.java && clazz != View::class.java) {
            val field = clazz.declaredFields.firstOrNull {
                !Modifier.isStatic(it.modifiers) &&
                    MediaController::class.java.isAssignableFrom(it.type)
            }
            if (field != null) {
                field.isAccessible = true
                mediaController = field.get(view) as? MediaController
                if (mediaController != null) break
            }
            clazz = clazz.superclass
        }
        val metadata = mediaController?.metadata
        // The same metadata object reuses the cached Source, keeping its identity so updateImage
        // does not rebuild. New metadata takes the first bitmap found among art, album art and
        // display icon.
        val source = if (metadata != null && metadata === cached?.metadata) {
            cached?.source
        } else {
            (metadata?.getBitmap(MediaMetadata.METADATA_KEY_ART)
                ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON))
                ?.let { Source(Icon.createWithBitmap(it)) }
        }
        // Null results are cached too, so missing artwork is not looked up again within the
        // window.
        vendorSources[view] = VendorSource(now, metadata, source)
        return source
    }

    /**
     * Depth-first walk over descendants. The root itself is never passed to the action.
     */
    private fun visit(root: ViewGroup, action: (ImageView) -> Unit) {
        for (index in 0 until root.childCount) {
            val child = root.getChildAt(index)
            if (child is ImageView) action(child)
            if (child is ViewGroup) visit(child, action)
        }
    }

    private fun isArtwork(image: ImageView): Boolean {
        // Accepts only positive ids with a non-zero top byte, the form of resource ids.
        val id = image.id.takeIf { it > 0 && it ushr 24 != 0 } ?: return false
        return artworkIds.getOrPut(id) { MediaArtworkScope.isArtwork(name(image)) }
    }

    private fun inMediaHost(image: ImageView): Boolean {
        var parent = image.parent as? View
        while (parent != null) {
            if (MediaArtworkScope.isMediaHost(name(parent), parent.javaClass.name)) return true
            if (name(parent) == "root_view" && parent is ViewGroup) {
                // getIdentifier returns 0 when the id does not exist, which skips this check.
                val progress = parent.resources.getIdentifier("media_progress_bar", "id", "com.android.systemui")
                if (progress != 0 && parent.findViewById<View>(progress) != null) return true
            }
            parent = parent.parent as? View
        }
        return false
    }

    // Only ids carrying a package byte are resource ids with an entry name.
    private fun name(view: View) = view.id.takeIf { it > 0 && it ushr 24 != 0 }?.let { view.resources.getResourceEntryName(it) }.orEmpty()

    /**
     * Logs the panel's view tree plus up to three ancestors, each with alpha and foreground.
     */
    private fun inspectPanel(root: ViewGroup, stage: String) {
        runCatching {
            val lines = mutableListOf<String>()
            describeTree(lines, root, 0)
            var ancestor = root.parent as? View
            // Once an ancestor is not a View, later iterations add nothing.
            repeat(3) {
                ancestor?.let { view ->
                    lines.add("ancestor ${name(view)}:${view.javaClass.name} alpha=${view.alpha} foreground=${describeDrawable(view.foreground)}")
                    ancestor = view.parent as? View
                }
            }
            val uiMode = root.resources.configuration.uiMode
            ErrorLogger.log("MotoMediaArtwork", "Artwork composition revision=7 stage=$stage uiMode=$uiMode\n${lines.joinToString("\n")}")
        }.onFailure { report("inspect artwork composition", it) }
    }

    private fun describeTree(lines: MutableList<String>, view: View, depth: Int) {
        // The output is capped at depth 6 and at 64 lines in total. Field lines count toward the
        // cap, so a large tree is truncated rather than logged whole.
        if (depth > 6 || lines.size >= 64) return
        val indent = " ".repeat(depth)
        val backgroundDescription = describeDrawable(view.background)
        val foregroundDescription = describeDrawable(view.foreground)
        val imageDescription = if (view is ImageView) {
            " image=${describeDrawable(view.drawable)} imageAlpha=${view.imageAlpha} filter=${view.colorFilter} tint=${view.imageTintList}"
        } else {
        ""
        }
        lines.add("$indent${name(view)}:${view.javaClass.name} bounds=${view.left},${view.top},${view.right},${view.bottom} visibility=${view.visibility} alpha=${view.alpha} z=${view.z} layer=${view.layerType} forceDark=${view.isForceDarkAllowed} background=$backgroundDescription foreground=$foregroundDescription$imageDescription")
        var clazz: Class<*>? = view.javaClass
        // Reflects over non-framework classes only, listing instance Drawable and Paint fields
        // that may draw a scrim outside the view's own background.
        while (clazz != null && !clazz.name.startsWith("android.") && lines.size < 64) {
            clazz.declaredFields.forEach { field ->
                if (Modifier.isStatic(field.modifiers)) return@forEach
                if (!Drawable::class.java.isAssignableFrom(field.type) &&
                    !Paint::class.java.isAssignableFrom(field.type)
                ) return@forEach
                runCatching {
                    field.isAccessible = true
                    val value = field.get(view)
                    val description = when (value) {
                        is Drawable -> describeDrawable(value)
                        is Paint -> "Paint(color=${Integer.toHexString(value.color)} alpha=${value.alpha} filter=${value.colorFilter} shader=${value.shader?.javaClass?.name} blend=${value.blendMode})"
                        else -> "null"
                    }
                    if (lines.size < 64) lines.add(" field ${field.declaringClass.name}.${field.name}=$description")
                }.onFailure { report("inspect vendor shade field: ${field.name}", it) }
            }
            clazz = clazz.superclass
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                describeTree(lines, view.getChildAt(index), depth + 1)
            }
        }
    }

    private fun describeDrawable(drawable: Drawable?, depth: Int = 0): String {
        if (drawable == null) return "null"
        // Nesting stops at depth 4, and at most 8 layers of a LayerDrawable are described.
        if (depth >= 4) return drawable::class.java.name
        val details = when (drawable) {
            is LayerDrawable -> (0 until minOf(drawable.numberOfLayers, 8)).joinToString(prefix = "[", postfix = "]") {
                "$it/id=${drawable.getId(it)}:${describeDrawable(drawable.getDrawable(it), depth + 1)}"
            }
            is DrawableWrapper -> "child=${describeDrawable(drawable.drawable, depth + 1)}"
            is GradientDrawable -> "orientation=${drawable.orientation} colors=${drawable.colors?.joinToString { Integer.toHexString(it) }}"
            is ColorDrawable -> "color=${Integer.toHexString(drawable.color)}"
            is BitmapDrawable -> "bitmap=${drawable.bitmap.width}x${drawable.bitmap.height} paintAlpha=${drawable.paint.alpha} paintFilter=${drawable.paint.colorFilter}"
            else -> drawable.getCurrent()?.takeIf { it !== drawable }?.let { describeDrawable(it, depth + 1) }.orEmpty()
        }
        return "${drawable::class.java.name}(alpha=${drawable.alpha} filter=${drawable.colorFilter} $details)"
    }

    private fun diagnostic(key: String, message: String) {
        // Each key is logged once for the life of the process.
        if (diagnostics.add(key)) ErrorLogger.log("MotoMediaArtwork", message)
    }

    private fun report(operation: String, error: Throwable) {
        // Class names inside operation strings give one report per class.
        if (reported.add(operation)) ErrorLogger.log("MotoMediaArtwork", operation, error)
    }

    /**
     * Wraps the Icon so a new bind is detectable by object identity.
     */
    private class Source(val icon: Icon)
    private class ShadeState(var background: Drawable)
    private class VendorSource(
        val checkedAt: Long,
        val metadata: MediaMetadata?,
        val source: Source?,
    )
    /**
     * Captures the image's drawable, tint, filter and force-dark when tracking starts. original,
     * tint and filter are refreshed by updateImage; forceDark stays fixed.
     */
    private class State(image: ImageView) {
        var applied: Drawable? = null
        var foreground: Drawable? = null
        var foregroundRemoved = false
        var source: Source? = null
        var original = image.drawable
        var tint = image.imageTintList
        var filter = image.colorFilter
        val forceDark = image.isForceDarkAllowed
    }
}
