/*
 * Moves status bar views between the start and end containers according to two comma-separated
 * preference lists, and keeps the Wi-Fi and mobile icons in the configured relative order. Hooks
 * on the status bar view's inflation and inset updates call applyOrder. It parses both lists,
 * fills in keys neither list names, and skips the work when the same root view and the same order
 * were already applied. Two shared fields track that last root and order. A separate hook on the
 * icon container reorders only the Wi-Fi and mobile children after each view is added.
 */
package com.altarex.mod.hooks

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.torsazo.yukihookapi.hook.type.android.ViewClass

/**
 * Reorder left/right status bar icons based on preferences.
 */
object StatusBarOrderHook : YukiBaseHooker() {

    private const val TAG = "AltaRexMod"

    /**
     * Only these keys survive parsing in readOrder, and any other token in a preference string is
     * dropped.
     */
    private val allKeys = listOf("clock", "ongoing", "notifications", "user_switcher", "wifi", "mobile", "battery")
    /**
     * A key missing from both lists goes to the left list when it is in this set, and to the right
     * list otherwise.
     */
    private val defaultLeft = setOf("clock", "ongoing", "notifications")
    /**
     * Wi-Fi and mobile are never moved one by one: either key places the whole system icons area,
     * at the position of whichever key comes first.
     */
    private val clusterKeys = setOf("wifi", "mobile")

    /**
     * These hold the identity hash of the last root and the order signature it was given.
     * applyOrder returns early when both match, so repeated hook calls do not churn the view tree.
     */
    private var lastRootHash: Int = 0
    private var lastSignature: String = ""

    override fun onHook() {
        // Apply after status bar inflation / inset updates
        findClass("com.android.systemui.statusbar.phone.PhoneStatusBarView").hook {
            injectMember {
                method {
                    name = "onFinishInflate"
                    emptyParam()
                }
                afterHook {
                    // A non-View instance becomes null, which applyOrder ignores. Failures are
                    // logged rather than passed out of the hooked method.
                    runCatching { applyOrder(instance as? View) }
                        .onFailure { Log.w(TAG, "Failed to apply status bar order", it) }
                }
            }
            injectMember {
                method {
                    name = "updateSafeInsets"
                    emptyParam()
                }
                afterHook {
                    runCatching { applyOrder(instance as? View) }
                        .onFailure { Log.w(TAG, "Failed to re-apply status bar order", it) }
                }
            }
        }
        // Re-apply the Wi-Fi/mobile order whenever an icon is added to the status icon container
        findClass("com.android.systemui.statusbar.phone.StatusIconContainer").hook {
            injectMember {
                method {
                    name = "onViewAdded"
                    param(ViewClass)
                }
                afterHook {
                    val root = instance as? ViewGroup ?: return@afterHook
                    val left = readOrder("sb_left_order", "clock,ongoing,notifications")
                    val right = readOrder("sb_right_order", "user_switcher,wifi,mobile,battery")
                    val combined = left + right
                    // This hook does no fill step, so indexOf can return -1. If only wifi is
                    // missing the result is true, and if only mobile or both are missing it is
                    // false.
                    val wifiFirst = combined.indexOf("wifi") < combined.indexOf("mobile")
                    // Posting defers the reorder to a later message-loop turn on the container's
                    // thread.
                    root.post { runCatching { reorderWifiAndMobile(root, wifiFirst) } }
                }
            }
        }
    }

    private fun applyOrder(root: View?) {
        if (root == null) return

        // Default to mod order (will be overridden by prefs)
        val left = readOrder("sb_left_order", "clock,ongoing,notifications")
        val right = readOrder("sb_right_order", "user_switcher,wifi,mobile,battery")

        // Ensure no duplicates between lists
        right.removeAll { left.contains(it) }

        // Fill missing keys to ensure all icons are placed
        allKeys.forEach { key ->
            if (!left.contains(key) && !right.contains(key)) {
                // Example: with left "clock" and right "battery", ongoing and notifications are
                // appended to left, and user_switcher, wifi and mobile are appended to right, in
                // allKeys order.
                if (defaultLeft.contains(key)) {
                    left.add(key)
                } else {
                    right.add(key)
                }
            }
        }

        val signature = buildString {
            append(left.joinToString(","))
            append("|")
            append(right.joinToString(","))
        }
        val rootHash = System.identityHashCode(root)
        // The state is recorded only after a full pass, so a pass that stops at a missing
        // container is tried again on the next call.
        if (rootHash == lastRootHash && signature == lastSignature) return

        // Ids are looked up by name in the root context's package, and getIdentifier yields 0 for
        // an unknown name.
        val leftContainer = root.findViewById<ViewGroup>(id(root, "status_bar_start_side_except_heads_up")) ?: return
        val rightContainer = root.findViewById<ViewGroup>(id(root, "status_bar_end_side_content")) ?: return

        val systemIconsArea = root.findViewById<ViewGroup>(id(root, "system_icons"))
        val statusIcons = root.findViewById<ViewGroup>(id(root, "statusIcons"))
        val batteryView = root.findViewById<View>(id(root, "battery"))

        val clusterOnLeft = left.any { clusterKeys.contains(it) }
        val batteryOnLeft = left.contains("battery")
        // Battery stays inside the system icons area when it is on the same side as the cluster.
        // Example: wifi and battery both on the right gives false == false, which is true.
        val keepBatteryInCluster = clusterOnLeft == batteryOnLeft

        // If battery should NOT be in cluster, remove it to avoid re-inserting when cluster is moved
        if (!keepBatteryInCluster && batteryView != null) {
            (batteryView.parent as? ViewGroup)?.removeView(batteryView)
        }

        // Force ordering inside status icon cluster (WiFi before mobile / mobile before WiFi)
        if (statusIcons != null) {
            val combined = left + right
            val wifiFirst = combined.indexOf("wifi") < combined.indexOf("mobile")
            reorderWifiAndMobile(statusIcons, wifiFirst)
        }

        // Each key maps to the views it moves: ongoing covers two chips, and failed lookups are
        // dropped, so a key can map to an empty list.
        val views = mapOf(
            "clock" to listOfNotNull(root.findViewById<View>(id(root, "clock"))),
            "ongoing" to listOfNotNull(
                root.findViewById<View>(id(root, "ongoing_activity_chip_primary")),
                root.findViewById<View>(id(root, "ongoing_activity_chip_secondary"))
            ),
            "notifications" to listOfNotNull(root.findViewById<View>(id(root, "notification_icon_area"))),
            "user_switcher" to listOfNotNull(root.findViewById<View>(id(root, "user_switcher_container"))),
            "battery" to listOfNotNull(batteryView)
        )

        // This flag is shared across both applySide calls, so the cluster is placed once, on the
        // first side whose list names wifi or mobile.
        var clusterPlaced = false

        // Re-order views into containers based on provided list
        fun applySide(target: ViewGroup, order: MutableList<String>) {
            order.forEach { key ->
                if (clusterKeys.contains(key)) {
                    if (!clusterPlaced && systemIconsArea != null) {
                        placeView(target, systemIconsArea)
                        clusterPlaced = true
                    }
                    return@forEach
                }
                views[key].orEmpty().forEach { view ->
                    if (key == "battery" && keepBatteryInCluster) {
                        // The battery is appended at the end of the system icons area instead of
                        // the side container. If that area is null, the battery is left where it
                        // is.
                        placeInsideCluster(systemIconsArea, view)
                    } else {
                        placeView(target, view)
                        if (key == "battery") {
                            // A battery moved out of the cluster is forced visible.
                            view.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        applySide(leftContainer, left)
        applySide(rightContainer, right)

        // If cluster wasn't explicitly placed, put it on the end side
        if (systemIconsArea != null && !clusterPlaced) {
            placeView(rightContainer, systemIconsArea)
        }
        leftContainer.requestLayout()
        rightContainer.requestLayout()

        lastRootHash = rootHash
        lastSignature = signature
    }

    /**
     * Appends the view to the end of the cluster and keeps its existing layout params when it has
     * any. Does nothing when the cluster is null.
     */
    private fun placeInsideCluster(containerIcons: ViewGroup?, view: View) {
        val cluster = containerIcons ?: return
        val lp = view.layoutParams
        (view.parent as? ViewGroup)?.removeView(view)
        if (lp != null) {
            cluster.addView(view, lp)
        } else {
            cluster.addView(view)
        }
    }

    private fun placeView(target: ViewGroup, view: View) {
        val lp = view.layoutParams
        // A view already in the target is removed and re-added to move it to the end. This way,
        // successive calls build the target's order from first to last.
        if (view.parent == target) {
            target.removeView(view)
            if (lp != null) target.addView(view, lp) else target.addView(view)
            return
        }
        (view.parent as? ViewGroup)?.removeView(view)
        // Only the margins and a positive fixed height carry over. Width is always wrap_content,
        // and a MATCH_PARENT (-1) or WRAP_CONTENT (-2) height becomes wrap_content.
        val margins = (lp as? ViewGroup.MarginLayoutParams)?.let {
            intArrayOf(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
        }
        val height = if (lp != null && lp.height > 0) lp.height else ViewGroup.LayoutParams.WRAP_CONTENT
        val newLp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            height
        )
        margins?.let { newLp.setMargins(it[0], it[1], it[2], it[3]) }
        target.addView(view, newLp)
    }

    private fun reorderWifiAndMobile(statusIcons: ViewGroup, wifiFirst: Boolean) {
        var wifi: View? = null
        var mobile: View? = null
        for (i in 0 until statusIcons.childCount) {
            val child = statusIcons.getChildAt(i)
            // The slot name comes from a public getSlot method called by reflection. A child
            // without that method, or one returning null, gets an empty slot and matches neither
            // icon.
            val slot = runCatching {
                val m = child.javaClass.getMethod("getSlot")
                (m.invoke(child) as? String) ?: ""
            }.getOrElse { "" }.lowercase()
            // The first child whose slot contains each word wins, and later matches are ignored.
            if (wifi == null && slot.contains("wifi")) wifi = child
            if (mobile == null && slot.contains("mobile")) mobile = child
        }
        val w = wifi ?: return
        val m = mobile ?: return
        val wifiIndex = statusIcons.indexOfChild(w)
        val mobileIndex = statusIcons.indexOfChild(m)
        // Example: wifi at index 3 and mobile at index 1 with wifiFirst: wifi is removed and
        // inserted at 1, which pushes mobile to 2. Moving only the later view leaves the earlier
        // view's index valid.
        if (wifiFirst && wifiIndex > mobileIndex) {
            statusIcons.removeView(w)
            statusIcons.addView(w, mobileIndex)
        } else if (!wifiFirst && mobileIndex > wifiIndex) {
            statusIcons.removeView(m)
            statusIcons.addView(m, wifiIndex)
        }
    }

    private fun id(root: View, name: String): Int {
        val ctx = root.context
        return ctx.resources.getIdentifier(name, "id", ctx.packageName)
    }

    private fun readOrder(key: String, default: String): MutableList<String> {
        // A failed read falls back to the default, and a null result becomes an empty string,
        // which parses to an empty list.
        val raw = runCatching { modulePrefs.getString(key, default) }.getOrElse { default } ?: ""
        val parsed = raw.split(',').mapNotNull { token ->
            token.trim().takeIf { allKeys.contains(it) }
        }.toMutableList()
        // De-duplicate while preserving order
        val seen = mutableSetOf<String>()
        // seen.add returns false for repeats, so only the first occurrence is kept:
        // "wifi,clock,wifi" becomes [wifi, clock].
        return parsed.filter { seen.add(it) }.toMutableList()
    }
}
