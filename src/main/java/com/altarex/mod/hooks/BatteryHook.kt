/*
 * Restyles the SystemUI status bar battery meter by hooking BatteryMeterView methods and rewriting
 * the view's fields and child views once they run. Preferences are read again on every hook call
 * and merged into a BatteryDisplayPolicy. That policy decides whether the external percent text
 * shows and which icon style is drawn. For CIRCLE and PILL, the native drawable, icon layout and
 * leading spacing of each view are saved in weak maps before being changed, and put back when the
 * style returns to SYSTEM or HIDDEN or SystemUI rescales the meter. Each restore removes the saved
 * entry, so the next customization records whatever values SystemUI has set since.
 */
package com.altarex.mod.hooks

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.torsazo.yukihookapi.hook.factory.current
import com.torsazo.yukihookapi.hook.type.java.booleanType
import com.torsazo.yukihookapi.hook.type.java.intType
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import java.util.WeakHashMap
import kotlin.math.roundToInt

object BatteryHook : YukiBaseHooker() {
    private const val TAG = "BatteryHook"
    private const val BATTERY_METER_VIEW = "com.android.systemui.battery.BatteryMeterView"
    /**
     * These are the only two modes ever written; when the policy gives no percent decision,
     * SystemUI's own mode is left alone.
     */
    private const val MODE_ON = 1
    private const val MODE_OFF = 2

    /**
     * Weak keys let SystemUI drop meter views without these saved values keeping them reachable;
     * each entry holds what to put back when customization is undone.
     */
    private val originalDrawables = WeakHashMap<ImageView, Drawable>()
    private val originalLayouts = WeakHashMap<ImageView, IconLayout>()
    private val originalLeadingSpacing = WeakHashMap<View, LeadingSpacing>()

    private fun getIconStyle(): HookConfig.BatteryIconStyle {
        return HookConfig.BatteryIconStyle.fromKey(
            modulePrefs.getString("battery_icon_style", "SYSTEM")
        )
    }

    private fun getPercentStyle(): HookConfig.BatteryPercentStyle {
        return HookConfig.BatteryPercentStyle.fromKey(
            modulePrefs.getString("battery_percent_style", "SYSTEM")
        )
    }

    /**
     * The boolean key wins: when it is true the percent is HIDDEN whatever battery_percent_style
     * holds, otherwise the style key, defaulting to "SYSTEM", decides.
     */
    private fun getEffectivePercentStyle(): HookConfig.BatteryPercentStyle {
        val legacyHidden = modulePrefs.getBoolean("sb_hide_battery_percent", false)
        if (legacyHidden) return HookConfig.BatteryPercentStyle.HIDDEN
        return getPercentStyle()
    }

    /**
     * Resolved again on each call, so preference changes take effect at the next hooked call
     * without reinstalling hooks.
     */
    private fun getDisplayPolicy(): BatteryDisplayPolicy {
        return BatteryDisplayPolicy.resolve(getIconStyle(), getEffectivePercentStyle())
    }

    override fun onHook() {
        // Each member hook has its own runCatching, so a method missing from the running SystemUI
        // build is logged and the remaining hooks still install; the outer block covers the class
        // lookup.
        runCatching {
            findClass(BATTERY_METER_VIEW).hook {
                runCatching {
                    injectMember {
                        method {
                            name = "setPercentShowMode"
                            param(intType)
                        }
                        // Rewrites the incoming mode before SystemUI stores it; a null policy
                        // value passes the caller's argument through unchanged.
                        beforeHook {
                            runCatching {
                                when (getDisplayPolicy().showExternalPercent) {
                                    true -> args(0).set(MODE_ON)
                                    false -> args(0).set(MODE_OFF)
                                    null -> Unit
                                }
                            }.onFailure { error ->
                                ErrorLogger.log(TAG, "setPercentShowMode update failed", error)
                            }
                        }
                    }
                }.onFailure { error ->
                    ErrorLogger.log(TAG, "setPercentShowMode hook failed", error)
                }

                // No-argument refresh and lifecycle methods after which SystemUI may have reset
                // the percent view or icon, so both are reapplied once each one returns.
                listOf(
                    "innerUpdateShowPercent",
                    "updateShowPercent",
                    "updatePercentText",
                    "setPercentTextAtCurrentLevel",
                    "onAttachedToWindow",
                    "scaleBatteryMeterViews"
                ).forEach { methodName ->
                    runCatching {
                        injectMember {
                            method {
                                name = methodName
                                // emptyParam limits the match to the overload that takes no
                                // parameters.
                                emptyParam()
                            }
                            beforeHook {
                                runCatching {
                                    // Undo custom sizing so SystemUI rescales from its own values
                                    if (methodName == "scaleBatteryMeterViews") {
                                        // Restoring before SystemUI runs means it scales from the
                                        // native padding, margin and size; the afterHook then
                                        // saves those freshly scaled values as new originals,
                                        // because restore removed the old entries.
                                        val current = instance.current()
                                        (instance as? View)?.restoreLeadingSpacing()
                                        (current.field {
                                            name = "mBatteryIconView"
                                        }.any() as? ImageView)?.restoreNativeLayout()
                                    }
                                }.onFailure { error ->
                                    ErrorLogger.log(TAG, "$methodName layout reset failed", error)
                                }
                            }
                            afterHook {
                                runCatching {
                                    instance.applyPercent()
                                    instance.applyIcon()
                                }.onFailure { error ->
                                    ErrorLogger.log(TAG, "$methodName update failed", error)
                                }
                            }
                        }
                    }.onFailure { error ->
                        ErrorLogger.log(TAG, "$methodName hook failed", error)
                    }
                }

                // Level changes redraw the custom drawable with the mLevel and mPluggedIn values
                // that applyIcon reads.
                runCatching {
                    injectMember {
                        method {
                            name = "onBatteryLevelChanged"
                            param(intType, booleanType)
                        }
                        afterHook {
                            runCatching {
                                instance.applyPercent()
                                instance.applyIcon()
                            }.onFailure { error ->
                                ErrorLogger.log(TAG, "Battery level update failed", error)
                            }
                        }
                    }
                }.onFailure { error ->
                    ErrorLogger.log(TAG, "onBatteryLevelChanged hook failed", error)
                }

                // Only the icon is refreshed here, since mTextColor feeds the custom drawable
                // while applyPercent reads no colors.
                runCatching {
                    injectMember {
                        method {
                            name = "updateColors"
                            param(intType, intType, intType)
                        }
                        afterHook {
                            runCatching {
                                instance.applyIcon()
                            }.onFailure { error ->
                                ErrorLogger.log(TAG, "Battery color update failed", error)
                            }
                        }
                    }
                }.onFailure { error ->
                    ErrorLogger.log(TAG, "updateColors hook failed", error)
                }

                // applyCustomLayout and applyLeadingSpacing read the current display density, so
                // pixel sizes follow a density change after this hook.
                runCatching {
                    injectMember {
                        method {
                            name = "onConfigurationChanged"
                            param(Configuration::class.java)
                        }
                        afterHook {
                            runCatching {
                                instance.applyPercent()
                                instance.applyIcon()
                            }.onFailure { error ->
                                ErrorLogger.log(TAG, "Battery configuration update failed", error)
                            }
                        }
                    }
                }.onFailure { error ->
                    ErrorLogger.log(TAG, "onConfigurationChanged hook failed", error)
                }
            }
        }.onFailure { error ->
            ErrorLogger.log(TAG, "BatteryMeterView hooks could not be installed", error)
        }
    }

    private fun Any?.applyPercent() {
        // A null showExternalPercent returns before anything is touched, leaving SystemUI's
        // percent mode and view as they are.
        val showPercent = getDisplayPolicy().showExternalPercent ?: return
        val target = this ?: return
        val current = target.current()
        // The field is set as well as the setter argument, so later reads of mShowPercentMode see
        // the same mode, and the text view's visibility is forced to match at once.
        current.field {
            name = "mShowPercentMode"
        }.set(if (showPercent) MODE_ON else MODE_OFF)
        val percentView = current.field {
            name = "mBatteryPercentView"
        }.any() as? TextView
        percentView?.visibility = if (showPercent) View.VISIBLE else View.GONE
    }

    private fun Any?.applyIcon() {
        val policy = getDisplayPolicy()
        val style = policy.iconStyle
        val host = this as? View ?: return
        val context = host.context ?: return
        val current = host.current()
        val iconView = current.field {
            name = "mBatteryIconView"
        }.any() as? ImageView ?: return

        when (style) {
            // SYSTEM and HIDDEN both undo all customization first; HIDDEN restores before setting
            // GONE, so the native drawable and layout are already back if the style later becomes
            // SYSTEM.
            HookConfig.BatteryIconStyle.SYSTEM -> {
                host.restoreLeadingSpacing()
                iconView.visibility = View.VISIBLE
                iconView.restoreNativeIcon()
                return
            }

            HookConfig.BatteryIconStyle.HIDDEN -> {
                host.restoreLeadingSpacing()
                iconView.restoreNativeIcon()
                iconView.visibility = View.GONE
                return
            }

            HookConfig.BatteryIconStyle.CIRCLE,
            HookConfig.BatteryIconStyle.PILL -> Unit
        }

        iconView.visibility = View.VISIBLE

        val level = current.field {
            name = "mLevel"
        }.int()
        val pluggedIn = current.field {
            name = "mPluggedIn"
        }.boolean()
        val textColor = current.field {
            name = "mTextColor"
        }.int().let { it.takeIf { color -> color != 0 } ?: Color.WHITE }
        // Saved before any change; the save is skipped if an entry exists or the current drawable
        // is already custom, so the native drawable is what gets kept.
        iconView.rememberNativeIcon()
        host.applyLeadingSpacing()
        // applyCustomLayout returns Unit, so the elvis branch runs only when customSize is null;
        // the method then stops after spacing was compacted and without installing a custom
        // drawable.
        policy.customSize?.let { size ->
            iconView.applyCustomLayout(size)
        } ?: return

        val drawable = iconView.drawable
        // A custom drawable of the same style is updated in place; a different style, or the
        // native drawable, gets a new BatteryStyleDrawable.
        if (drawable is BatteryStyleDrawable && drawable.style == style) {
            drawable.update(level, pluggedIn, textColor, policy.showPercentInside)
            return
        }

        iconView.setImageDrawable(
            BatteryStyleDrawable(context, style, level, pluggedIn, textColor, policy.showPercentInside)
        )
    }

    private fun ImageView.rememberNativeIcon() {
        // Only the first native drawable per view is stored; a later native drawable is ignored
        // until restoreNativeIcon clears the entry.
        if (originalDrawables.containsKey(this)) return
        val drawable = drawable ?: return
        if (drawable is BatteryStyleDrawable) return
        originalDrawables[this] = drawable
    }

    private fun ImageView.restoreNativeIcon() {
        restoreNativeLayout()
        // The entry is removed even when the current drawable is native, and swapped back only
        // while a custom drawable shows, so a drawable SystemUI set meanwhile is kept.
        val original = originalDrawables.remove(this)
        if (drawable is BatteryStyleDrawable && original != null) {
            setImageDrawable(original)
        }
    }

    private fun View.applyLeadingSpacing() {
        // Walks up the parent chain and acts only inside a view whose simple class name is
        // PhoneStatusBarView or KeyguardStatusBarView; elsewhere spacing is untouched.
        val statusBarHost = generateSequence(parent) { it.parent }
            .filterIsInstance<View>()
            .any { host -> host.javaClass.simpleName in setOf("PhoneStatusBarView", "KeyguardStatusBarView") }
        if (!statusBarHost) return

        val margins = layoutParams as? ViewGroup.MarginLayoutParams
        // Saved once per view; marginStart is null without margin params, and relativeMargin
        // records whether marginStart or leftMargin was read, so restore writes back the same one.
        if (!originalLeadingSpacing.containsKey(this)) {
            originalLeadingSpacing[this] = LeadingSpacing(
                paddingStart = paddingStart,
                marginStart = margins?.let {
                    if (it.isMarginRelative) it.marginStart else it.leftMargin
                },
                relativeMargin = margins?.isMarginRelative == true
            )
        }

        if (paddingStart != 0) {
            setPaddingRelative(0, paddingTop, paddingEnd, paddingBottom)
        }

        val layoutParams = margins ?: return
        val original = originalLeadingSpacing[this]
        val relativeMargin = original?.relativeMargin == true
        val currentMargin = if (relativeMargin) layoutParams.marginStart else layoutParams.leftMargin
        // The start margin is clamped to 0 through one dp in pixels: at density 2.75 the limit is
        // 3 px, so 8 becomes 3, -2 becomes 0, and an in-range margin is left as is.
        val maxMargin = resources.displayMetrics.density.roundToInt()
        val compactMargin = currentMargin.coerceIn(0, maxMargin)
        if (currentMargin != compactMargin) {
            if (relativeMargin) layoutParams.marginStart = compactMargin else layoutParams.leftMargin = compactMargin
            this.layoutParams = layoutParams
        }
    }

    private fun View.restoreLeadingSpacing() {
        // Without a saved entry there is nothing to undo; removing it makes the next
        // applyLeadingSpacing record fresh values.
        val original = originalLeadingSpacing.remove(this) ?: return
        setPaddingRelative(original.paddingStart, paddingTop, paddingEnd, paddingBottom)
        val layoutParams = layoutParams as? ViewGroup.MarginLayoutParams ?: return
        original.marginStart?.let { marginStart ->
            if (original.relativeMargin) layoutParams.marginStart = marginStart else layoutParams.leftMargin = marginStart
            this.layoutParams = layoutParams
        }
    }

    private fun ImageView.applyCustomLayout(size: BatteryIconSize) {
        val params = layoutParams ?: return
        if (!originalLayouts.containsKey(this)) {
            originalLayouts[this] = IconLayout(
                width = params.width,
                height = params.height,
                paddingLeft = paddingLeft,
                paddingTop = paddingTop,
                paddingRight = paddingRight,
                paddingBottom = paddingBottom,
                scaleType = scaleType,
                gravity = (params as? LinearLayout.LayoutParams)?.gravity
            )
        }

        val density = resources.displayMetrics.density
        // Converted from dp and rounded: a 20 dp width at density 2.75 becomes 55 px.
        val targetWidth = (size.widthDp * density).roundToInt()
        val targetHeight = (size.heightDp * density).roundToInt()
        val linearParams = params as? LinearLayout.LayoutParams
        val needsGravity = linearParams != null && linearParams.gravity != Gravity.CENTER_VERTICAL

        // Layout params are reassigned only when size or gravity differs, so unchanged updates do
        // not request a new layout.
        if (params.width != targetWidth || params.height != targetHeight || needsGravity) {
            params.width = targetWidth
            params.height = targetHeight
            linearParams?.gravity = Gravity.CENTER_VERTICAL
            layoutParams = params
        }
        if (paddingLeft != 0 || paddingTop != 0 || paddingRight != 0 || paddingBottom != 0) {
            setPadding(0, 0, 0, 0)
        }
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    private fun ImageView.restoreNativeLayout() {
        // Gravity is restored only for LinearLayout params with a saved value; width, height,
        // padding and scale type always come back.
        val original = originalLayouts.remove(this) ?: return
        layoutParams?.apply {
            width = original.width
            height = original.height
            if (this is LinearLayout.LayoutParams && original.gravity != null) {
                gravity = original.gravity
            }
            this@restoreNativeLayout.layoutParams = this
        }
        setPadding(original.paddingLeft, original.paddingTop, original.paddingRight, original.paddingBottom)
        scaleType = original.scaleType
    }

    /**
     * Holds what applyCustomLayout changes; gravity is null when the icon's params were not
     * LinearLayout params.
     */
    private data class IconLayout(
        val width: Int,
        val height: Int,
        val paddingLeft: Int,
        val paddingTop: Int,
        val paddingRight: Int,
        val paddingBottom: Int,
        val scaleType: ImageView.ScaleType,
        val gravity: Int?
    )

    /**
     * A null marginStart means no margin params existed when saved, and restore then leaves
     * margins alone.
     */
    private data class LeadingSpacing(
        val paddingStart: Int,
        val marginStart: Int?,
        val relativeMargin: Boolean
    )
}
