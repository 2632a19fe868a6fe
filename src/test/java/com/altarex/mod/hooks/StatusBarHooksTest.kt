package com.altarex.mod.hooks

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LevelListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.altarex.mod.HookConfig
import com.altarex.mod.HookConfig.BatteryIconStyle
import com.altarex.mod.HookConfig.BatteryPercentStyle
import com.altarex.mod.R
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusBarHooksTest {
    @get:Rule internal val hooks = HookHarness()
    private val context = hooks.context
    private val store get() = hooks.store

    /** SystemUI's resources as the hooks look ids up by name, and names up by id. */
    private val res = object : Resources(context.resources.assets, context.resources.displayMetrics, context.resources.configuration) {
        val ids = HashMap<String, Int>()
        fun id(name: String) = ids.getOrPut(name) { View.generateViewId() }
        override fun getIdentifier(name: String, type: String?, pkg: String?) = ids[name] ?: 0
        override fun getResourceEntryName(id: Int) = ids.entries.firstOrNull { it.value == id }?.key ?: super.getResourceEntryName(id)
    }
    private val host = object : ContextWrapper(context) {
        override fun getResources() = res
    }

    // Stand-ins for host objects: only the members the hooks read or call.
    class Meter(c: Context) : LinearLayout(c) {
        @JvmField val mBatteryIconView = ImageView(c).apply { layoutParams = LinearLayout.LayoutParams(30, 40); setImageDrawable(ColorDrawable(Color.RED)) }
        @JvmField val mBatteryPercentView = TextView(c)
        @JvmField var mShowPercentMode = 0
        @JvmField var mLevel = 50
        @JvmField var mPluggedIn = false
        @JvmField var mTextColor = 0
    }
    class Clock {
        @JvmField var mShowSeconds = false
        var clockUpdates = 0
        fun updateShowSeconds() = Unit
        fun updateClock() { clockUpdates++ }
    }
    class IconController {
        val calls = mutableListOf<Pair<String, Boolean>>()
        fun setIconVisibility(slot: String, visible: Boolean) { calls += slot to visible }
    }
    class ImsController(@JvmField val mIconController: IconController, @JvmField val mSlotIMS: String)
    class Charging(@JvmField var mUpperLimit: Int, @JvmField var mLowerLimit: Int)
    class Icon(c: Context, val slot: String) : View(c)
    class Active(@JvmField val level: Int)
    class WifiIconFlow(@JvmField val `L$0`: Any)

    @After
    fun tearDown() {
        // HookConfig caches a completed boot for the process; later tests start before boot again.
        HookConfig::class.java.getDeclaredField("bootCompleted").apply { isAccessible = true }.setBoolean(null, false)
    }

    @Test
    fun statusBarHooksLoadsItsHookersInOrder() {
        val log = load(StatusBarHooks)
        assertEquals(listOf("StatusBarHooks", "PaddingHook", "IconSlotHook", "BatteryHook", "ClockHook", "SignalIconHook",
            "StatusBarOrderHook", "FlagSecureHook"), Regex("loading hooker (\\w+)").findAll(log).map { it.groupValues[1] }.toList())
    }

    @Test
    fun paddingIsRaisedTo16AndVolteViewsHiddenOnlyWhenOn() {
        load(StatusBarHooks)
        for (on in listOf(true, false)) {
            store.sbEnableCustomPadding = on
            store.sbHideVolte = on
            val volte = View(context).apply { contentDescription = "VoLTE" }
            val wifi = View(context).apply { contentDescription = "Wi-Fi" }
            val bar = FrameLayout(context).apply { setPadding(0, 5, 40, 7); addView(volte); addView(wifi) }
            fire("PhoneStatusBarView", "updateSafeInsets", bar)
            assertEquals(if (on) listOf(16, 5, 40, 7) else listOf(0, 5, 40, 7), listOf(bar.paddingLeft, bar.paddingTop, bar.paddingRight, bar.paddingBottom))
            assertEquals(listOf(if (on) View.GONE else View.VISIBLE, View.VISIBLE), listOf(volte.visibility, wifi.visibility))
        }
    }

    @Test
    fun iconSlotsAndImsIconAreHiddenBySubstring() {
        load(StatusBarHooks)
        for (slot in listOf("VoLTE", "com.android.ims_call", "alarm_clock", "wifi")) {
            val args = fire("StatusBarIconControllerImpl", "setIconVisibility", Any(), slot, true).args
            assertEquals(slot, slot == "wifi", args[1])
        }
        val icons = IconController()
        val ims = fire("ImsIconController", "updateImsIcon", ImsController(icons, "ims"))
        assertEquals(listOf("ims" to false), icons.calls)
        assertNull(ims.result)

        store.sbHideVolte = false
        assertEquals(true, fire("StatusBarIconControllerImpl", "setIconVisibility", Any(), "volte", true).args[1])
    }

    @Test
    fun volteViewsAreMatchedByIdPartsAndDescription() {
        val hidden = listOf(idView("mobile_hd"), idView("hd_icon"), idView("ims_icon"), View(host).apply { contentDescription = "HD Voice" })
        val shown = listOf(idView("hdmi_icon"), idView("mobile_signal"), View(host).apply { contentDescription = "HDR" })
        val group = FrameLayout(host).apply { (hidden + shown).forEach(::addView) }
        IconSlotHook.hideVolteViews(group)
        assertEquals(hidden.map { View.GONE } + shown.map { View.VISIBLE }, (hidden + shown).map { it.visibility })
        assertEquals(View.VISIBLE, group.visibility)
    }

    @Test
    fun batteryIconIsRestyledAndRestored() {
        load(StatusBarHooks)
        store.batteryIconStyle = "CIRCLE"
        store.batteryPercentStyle = "HIDDEN"
        val meter = Meter(context)
        val stock = meter.mBatteryIconView.drawable
        fire("BatteryMeterView", "onBatteryLevelChanged", meter, 50, false)
        assertEquals(BatteryIconStyle.CIRCLE, (meter.mBatteryIconView.drawable as BatteryStyleDrawable).style)
        val px = Math.round(18 * context.resources.displayMetrics.density)
        assertEquals(listOf(px, px), meter.mBatteryIconView.layoutParams.let { listOf(it.width, it.height) })
        assertEquals(listOf(2, View.GONE), listOf(meter.mShowPercentMode, meter.mBatteryPercentView.visibility))

        store.batteryIconStyle = "SYSTEM"
        fire("BatteryMeterView", "onBatteryLevelChanged", meter, 50, false)
        assertSame(stock, meter.mBatteryIconView.drawable)
        assertEquals(30, meter.mBatteryIconView.layoutParams.width)
    }

    @Test
    fun percentPolicyAndShowModeFollowStyles() {
        assertEquals(BatteryDisplayPolicy(BatteryIconStyle.PILL, true, false), BatteryDisplayPolicy.resolve(BatteryIconStyle.SYSTEM, BatteryPercentStyle.IN_ICON))
        assertEquals(BatteryDisplayPolicy(BatteryIconStyle.HIDDEN, false, true), BatteryDisplayPolicy.resolve(BatteryIconStyle.HIDDEN, BatteryPercentStyle.IN_ICON))
        assertEquals(BatteryIconSize(26, 16), BatteryDisplayPolicy.resolve(BatteryIconStyle.SYSTEM, BatteryPercentStyle.IN_ICON).customSize)

        load(StatusBarHooks)
        val mode = { fire("BatteryMeterView", "setPercentShowMode", Meter(context), 0).args[0] }
        assertEquals(0, mode())
        store.batteryPercentStyle = "ALWAYS"
        assertEquals(1, mode())
        store.sbHideBatteryPercent = true
        assertEquals(2, mode())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun batteryDrawableFillsByLevel() {
        fun alphaAt(style: BatteryIconStyle, level: Int, w: Int, h: Int, x: Int, y: Int): Int {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            BatteryStyleDrawable(context, style, level, false, Color.WHITE, false).apply { setBounds(0, 0, w, h) }.draw(Canvas(bitmap))
            return Color.alpha(bitmap.getPixel(x, y))
        }
        // Pill at scale 2: the body spans x 1.8..58, half of it filled up to x 29.9; the rest is the 25% track.
        assertEquals(listOf(255, 64), listOf(10, 45).map { alphaAt(BatteryIconStyle.PILL, 50, 64, 40, it, 20) })
        // Ring at scale 2: 50% sweeps clockwise from 12 o'clock over the right half; the left is the 24% track.
        assertEquals(listOf(255, 61), listOf(41, 3).map { alphaAt(BatteryIconStyle.CIRCLE, 50, 44, 44, it, 22) })
    }

    @Test
    fun clockShowsSecondsWhileTheSettingIsOn() {
        load(StatusBarHooks)
        // Hooked while on; each call reads the setting again.
        for (on in listOf(true, false)) {
            store.sbShowSeconds = on
            val clock = Clock()
            fire("Clock", "onAttachedToWindow", clock)
            assertEquals(on to if (on) 1 else 0, clock.mShowSeconds to clock.clockUpdates)
        }
    }

    @Test
    fun wifiIconComesFromTheModulePackage() {
        store.sbIosIcons = true
        load(StatusBarHooks)
        val icon = ImageView(host).apply { id = res.id("wifi_signal") }
        val call = fire("ImageView", "setImageResource", icon, res.id("stat_sys_wifi_signal_2"))
        assertEquals(R.drawable.ic_ios_wifi_2, icon.drawable?.let { shadowOf(it).createdFromResId })
        assertNull(call.result)
    }

    @Test
    fun signalLevelsAreParsedFromResourceNames() {
        store.sbIosIcons = true
        load(StatusBarHooks)
        // The Wi-Fi view model's Active state gives the cached level (1); a name without a digit falls back to it.
        fire("WifiViewModel\$wifiIcon\$1", "invokeSuspend", WifiIconFlow(Active(1)), null)
        val wifi = ImageView(host).apply { id = res.id("wifi_signal") }
        // The last digit counts: 4 is the top of three bars, "10" reads as 0.
        for ((name, drawable) in listOf("wifi_4" to R.drawable.ic_ios_wifi_3, "wifi_10" to R.drawable.ic_ios_wifi_0, "wifi_full" to R.drawable.ic_ios_wifi_1)) {
            fire("ImageView", "setImageResource", wifi, res.id(name))
            assertEquals(name, drawable, shadowOf(wifi.drawable).createdFromResId)
        }
        val mobile = ImageView(host).apply { id = res.id("mobile_signal") }
        for ((name, level) in listOf("signal_2" to 2, "signal_7" to 4, "signal_null" to 4)) {
            fire("ImageView", "setImageResource", mobile, res.id(name))
            assertEquals(name, level, (mobile.drawable as LevelListDrawable).level)
        }
        // A packed level keeps its low byte, in the original call too.
        hooks.fire("ImageView.setImageLevel", { it.declaringClass == ImageView::class.java && it.name == "setImageLevel" }, mobile, arrayOf(0x502)) {
            mobile.setImageLevel(it.args[0] as Int)
        }
        assertEquals(2, (mobile.drawable as LevelListDrawable).level)

        store.sbIosIcons = false
        val stock = ImageView(host).apply { id = res.id("wifi_signal") }
        assertEquals(NOT_SET, fire("ImageView", "setImageResource", stock, res.id("wifi_1")).result)
        assertNull(stock.drawable)
    }

    @Test
    fun statusBarOrderIsParsedDedupedAndFilled() {
        store.statusBarLeftOrder = "battery, clock,battery,foo"
        store.statusBarRightOrder = "clock,wifi"
        load(StatusBarHooks)
        val (clock, notifications, switcher, battery) = listOf("clock", "notification_icon_area", "user_switcher_container", "battery").map(::idView)
        val (wifi, mobile) = listOf("wifi", "mobile").map { Icon(host, it) }
        val statusIcons = group("statusIcons", mobile, wifi)
        val systemIcons = group("system_icons", statusIcons, battery)
        val left = group("status_bar_start_side_except_heads_up", clock, notifications)
        val right = group("status_bar_end_side_content", switcher, systemIcons)
        val bar = FrameLayout(host).apply { addView(left); addView(right) }
        fire("PhoneStatusBarView", "onFinishInflate", bar)
        // Left: battery, clock, (ongoing), notifications; right: wifi (the whole cluster), user_switcher, mobile.
        assertEquals(listOf(battery, clock, notifications), children(left))
        assertEquals(listOf(systemIcons, switcher), children(right))
        assertEquals(listOf(wifi, mobile), children(statusIcons))
    }

    @Test
    fun flagSecureIsClearedOnlyWhenDisabled() {
        load(StatusBarHooks)
        for (on in listOf(true, false)) {
            store.disableFlagSecure = on
            for (method in listOf("addView", "updateViewLayout")) {
                val params = WindowManager.LayoutParams().apply { flags = FLAG_SECURE or FLAG_KEEP_SCREEN_ON }
                fire("WindowManagerGlobal", method, null, View(context), params, null, null, 0)
                assertEquals("$method on=$on", if (on) FLAG_KEEP_SCREEN_ON else FLAG_SECURE or FLAG_KEEP_SCREEN_ON, params.flags)
            }
        }
    }

    @Test
    fun chargeLimitAndOverheatSkipApplyOnlyAfterBoot() {
        store.batteryChargeLimit = true
        store.batteryDisableOverheatShutdown = true
        load(BatteryServiceHook, "android")
        val charging = Charging(100, 95)
        val readConfig = { fire("MotoAdaptiveCharging", "readConfig", charging).result }
        val overheat = { fire("BatteryService", "shutdownIfOverTempLocked", Any()).result }
        assertEquals(listOf(NOT_SET, NOT_SET, 100, 95), listOf(readConfig(), overheat(), charging.mUpperLimit, charging.mLowerLimit))

        ShadowSystemProperties.override("sys.boot_completed", "1")
        assertEquals(listOf(true, null, 80, 75), listOf(readConfig(), overheat(), charging.mUpperLimit, charging.mLowerLimit))
        // A stored value outside the bounds is clamped before the lower limit is derived.
        val prefs = File(context.applicationInfo.dataDir, "shared_prefs/moto_launcher_tweaks.xml")
        prefs.writeText(prefs.readText().replace("\"battery_charge_limit_value\" value=\"80\"", "\"battery_charge_limit_value\" value=\"30\""))
        readConfig()
        assertEquals(50 to 45, charging.mUpperLimit to charging.mLowerLimit)

        store.batteryChargeLimit = false
        store.batteryDisableOverheatShutdown = false
        assertEquals(listOf(NOT_SET, NOT_SET), listOf(readConfig(), overheat()))
    }

    private fun idView(name: String) = View(host).apply { id = res.id(name) }

    private fun group(name: String, vararg views: View) = LinearLayout(host).apply { id = res.id(name); views.forEach(::addView) }

    private fun children(group: ViewGroup) = (0 until group.childCount).map(group::getChildAt)

    /** Loads a hooker into a package whose class loader has empty stand-ins of the host classes; returns the Xposed log. */
    private fun load(hooker: YukiBaseHooker, packageName: String = "com.android.systemui") =
        HookHarness.stdout { hooks.load(packageName, HookHarness.HostClasses(HOST_CLASSES)) { loadHooker(hooker) } }

    /** Runs the callbacks placed since the last load on the class (name ending in owner) and method, as the framework does around a call. */
    private fun fire(owner: String, name: String, thisObject: Any?, vararg args: Any?) =
        hooks.fire("$owner.$name", { it.declaringClass.name.endsWith(owner) && it.name == name }, thisObject, args)

    private companion object {
        val HOST_CLASSES = mapOf(
            "com.android.systemui.statusbar.phone.PhoneStatusBarView" to listOf("updateSafeInsets()V", "onFinishInflate()V"),
            "com.android.systemui.statusbar.phone.ui.StatusBarIconControllerImpl" to listOf("setIconVisibility(Ljava/lang/String;Z)V"),
            "com.android.systemui.statusbar.connectivity.ImsIconController" to listOf("updateImsIcon()V"),
            "com.android.systemui.battery.BatteryMeterView" to listOf("setPercentShowMode(I)V", "onBatteryLevelChanged(IZ)V"),
            "com.android.systemui.statusbar.policy.Clock" to listOf("onAttachedToWindow()V"),
            "com.android.systemui.statusbar.pipeline.wifi.ui.viewmodel.WifiViewModel\$wifiIcon\$1" to listOf("invokeSuspend(Ljava/lang/Object;)Ljava/lang/Object;"),
            "com.android.server.BatteryService" to listOf("shutdownIfOverTempLocked()V"),
            "com.android.server.BatteryService\$MotoAdaptiveCharging" to listOf("mUpperLimit:I", "mLowerLimit:I", "readConfig()Z"),
        ).mapValues { Any::class.java to it.value }
    }
}
