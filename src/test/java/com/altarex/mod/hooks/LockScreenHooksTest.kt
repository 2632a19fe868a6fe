/*
 * Runs the lock-screen and notification hookers under Robolectric against a fake SystemUI process.
 * Each test sets options on the harness store, loads a hooker with a class loader that defines
 * renamed copies of the small classes declared here, then fires hooked members by their
 * "Class.method" name and asserts on the arguments, results or view state left behind. Views hang
 * off a real Robolectric activity through show, and a Resources subclass answers entry names for
 * ids minted by id, so lookups by SystemUI resource name succeed. Several tests then switch the
 * option off or unlock the keyguard to check that the stock state returns, and the rest call the
 * policy and geometry objects directly with worked numbers.
 */
package com.altarex.mod.hooks

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.RenderNode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import de.robv.android.xposed.XC_MethodHook.MethodHookParam
import de.robv.android.xposed.XposedHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.SimpleRemapper
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.lang.ref.WeakReference
import java.lang.reflect.Constructor
import kotlin.reflect.KClass

// Stand-ins for SystemUI classes, with only the members the hookers read or call. SystemUiClasses
// loads copies of them under the SystemUI names the hookers look up.
class FlexClockView(context: Context) : FrameLayout(context)
/**
 * The body does nothing: the test reads the rewritten minimized flag from the fired call's args
 * rather than from the row.
 */
class SuiRow { fun setIsMinimized(minimized: Boolean) = Unit }
/**
 * Membership is plain set containment, so the test can compute the stock answer itself and pass it
 * as the original result.
 */
class SuiSection(private val members: Set<String>) { fun isInSection(entry: Any): Boolean = entry in members }
class SuiRankingCoordinator(@JvmField val mMinimizedNotifSectioner: Any?, @JvmField val mSilentNotifSectioner: Any?)
/**
 * Defaults describe an expanded shade that is not dozing and has status-bar state 0, the case in
 * which the first test expects the limit to be lifted.
 */
class SuiAmbientState { @JvmField var mStatusBarState = 0; @JvmField var mShadeExpanded = true; @JvmField var mDozing = false }
/**
 * The limit is a var because the hook writes it in place; the first test reads it back as -1 and
 * then 3.
 */
class SuiStackLayout(@JvmField val mAmbientState: SuiAmbientState, @JvmField var mMaxDisplayedNotifications: Int, @JvmField val mChildrenUpdater: Any? = null) {
    fun requestChildrenUpdate() = Unit
}
/**
 * A real FrameLayout, so it can be built with the SystemUI context and its lifetime watched
 * through a WeakReference.
 */
class SuiStackView(context: Context) : FrameLayout(context)
/**
 * The tests never call this body; they pass the stock result 1 to fire and check what the hook
 * makes of it.
 */
class SuiPanelController { fun getClockSize(): Int = 1 }
class SuiClockSwitchController { fun displayClock(size: Int, animate: Boolean) = Unit }
/**
 * Constants are matched by name through enumOf, because the loaded copy is a different class from
 * this enum.
 */
enum class SuiClockSize { LARGE, SMALL, DYNAMIC }
/**
 * _state is a public field so the test can read what the model's flow currently holds without
 * calling getValue, which is itself hooked.
 */
class SuiStateFlow(@JvmField var _state: Any?) { fun getValue(): Any? = _state; fun setValue(value: Any?) { _state = value } }
interface SuiStateFlowType { fun getValue(): Any? }
/**
 * Wraps a mutable flow behind the read-only interface, so the hook meets the same two-level field
 * chain (clockSize → flow → _state) that the test later reads.
 */
class SuiReadonlyFlow(@JvmField val flow: SuiStateFlow) : SuiStateFlowType { override fun getValue(): Any? = flow.getValue() }
// The fields are declared with the public interface type, as in SystemUI.
class SuiClockViewModel {
    /**
     * Both flows start as SMALL and false; after the constructor is fired the test expects LARGE
     * and true, so any change comes from the hook.
     */
    @JvmField val clockSize: SuiStateFlowType = SuiReadonlyFlow(SuiStateFlow(SuiClockSize.SMALL))
    @JvmField val clockShouldBeCentered: SuiStateFlowType = SuiReadonlyFlow(SuiStateFlow(false))
}
/**
 * Only the constructor of this type is fired; the test passes a plain ImageView as the receiver.
 */
class SuiLaunchableImageView(context: Context) : ImageView(context)
/**
 * verifications counts real calls, so the test can tell whether the stock verifier ran. It is open
 * so the PIN controller inherits it under the abstract controller's name.
 */
open class SuiAbsKeyInputController { @JvmField var verifications = 0; fun verifyPasswordAndUnlock() { verifications++ } }
/**
 * The constructor takes Any parameters so the test can build the renamed copy reflectively with
 * getConstructor(Any, Any).
 */
class SuiPinController(@JvmField val mView: Any, @JvmField val mLockPatternUtils: Any) : SuiAbsKeyInputController() {
    /**
     * getSelectedUserId always gives 0, which is then handed to getPinLength.
     */
    @JvmField val mSelectedUserInteractor = SuiUsers()
    fun onViewAttached() = Unit
    fun resetState() = Unit
}
class SuiUsers { fun getSelectedUserId() = 0 }
/**
 * Ignores the user id and reports a fixed PIN length; the PIN test builds it with 4.
 */
class SuiPatternUtils(private val length: Int) { fun getPinLength(user: Int) = length }
/**
 * Takes its context from the entry view, so the entry and the OK button are both reachable from
 * one object.
 */
class SuiPinView(@JvmField val mPasswordEntry: View, @JvmField val mOkButton: View) : View(mPasswordEntry.context)
/**
 * mText grows on each append, and the PIN test uses this as the original method, so the entry
 * length the hook sees rises digit by digit.
 */
class SuiPasswordText(context: Context) : View(context) {
    @JvmField var mText: CharSequence = ""
    fun append(c: Char) { mText = "$mText$c" }
    fun deleteLastChar() = Unit
    fun reset(animated: Boolean, announce: Boolean) = Unit
}

/**
 * Robolectric supplies the Android framework classes, the activity and the keyguard shadows used
 * below.
 */
@RunWith(RobolectricTestRunner::class)
class LockScreenHooksTest {
    /**
     * The harness rule supplies the context, the option store, hooker loading and member firing
     * used by every test here.
     */
    @get:Rule internal val hooks = HookHarness()
    /**
     * Captured once when the test class is constructed.
     */
    private val context = hooks.context
    /**
     * A getter, so each access reads hooks.store afresh instead of a value captured at
     * construction.
     */
    private val store get() = hooks.store
    /**
     * Built lazily, so the activity is created on first use inside a test rather than when the
     * class is constructed.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** SystemUI's resources: entry names for its view ids, which carry a package byte as aapt ids do. */
    private val res by lazy {
        // Offsets the id by IDS to index names: the first id minted is IDS + 0 → names[0]. Any id
        // that was not minted, including one below IDS, gives null from getOrNull and falls
        // through to the real lookup.
        object : Resources(activity.assets, activity.resources.displayMetrics, activity.resources.configuration) {
            override fun getResourceEntryName(id: Int) = names.getOrNull(id - IDS) ?: super.getResourceEntryName(id)
        }
    }
    /**
     * Views created with this context report the SystemUI package and resolve entry names through
     * res.
     */
    private val systemUi by lazy {
        object : ContextWrapper(activity) {
            override fun getResources() = res
            override fun getPackageName() = SYSTEMUI
        }
    }

    /**
     * Cloned into the SystemUI context; it is only used as the receiver of fired inflate calls and
     * never actually inflates a layout.
     */
    private val inflater by lazy { LayoutInflater.from(systemUi).cloneInContext(systemUi) }

    @Test
    fun minimizedNotificationsStaySilentCardsAndTheExpandedShadeShowsAll() {
        store.notificationKeepSilentVisible = true
        load(SilentNotificationHook, SystemUiClasses(SuiRow::class to ROW, SuiStackLayout::class to STACK, SuiRankingCoordinator::class to RANKING))
        // With the option on, the hook turns the minimized flag passed in as true into false.
        assertEquals(false, fire("$ROW.setIsMinimized", SuiRow(), true).args[0])

        // The minimized section reports no members; what it held is taken by the silent one.
        val minimized = SuiSection(setOf("quiet"))
        val silent = SuiSection(setOf("silent"))
        // Firing the constructor gives the hook the coordinator holding both sections.
        fire("$RANKING.<init>", SuiRankingCoordinator(minimized, silent))
        // The stock answer comes from the section's own set, so any difference in the returned
        // result is the hook's doing.
        val inSection = { section: SuiSection, entry: String -> fire("${SuiSection::class.java.name}.isInSection", section, entry, result = section.isInSection(entry)).result }
        // Worked: minimized/"quiet" stock true → false; silent/"quiet" stock false → true;
        // silent/"silent" stays true; silent/"alert" stays false.
        assertEquals(listOf(false, true, true, false), listOf(inSection(minimized, "quiet"), inSection(silent, "quiet"), inSection(silent, "silent"), inSection(silent, "alert")))

        // The expanded shade has no limit; collapsing it puts the stock limit back.
        val stack = SuiStackLayout(SuiAmbientState(), 3)
        // Both the constructor and requestChildrenUpdate are fired, and only then is the limit
        // checked.
        fire("$STACK.<init>", stack)
        fire("$STACK.requestChildrenUpdate", stack)
        // Limit 3 becomes -1 while the shade is expanded.
        assertEquals(-1, stack.mMaxDisplayedNotifications)
        stack.mAmbientState.mShadeExpanded = false
        fire("$STACK.requestChildrenUpdate", stack)
        // After the shade collapses, the next update restores the stock 3.
        assertEquals(3, stack.mMaxDisplayedNotifications)

        store.notificationKeepSilentVisible = false
        // With the option off, the stock flag and the stock section answer pass through untouched.
        assertEquals(true, fire("$ROW.setIsMinimized", SuiRow(), true).args[0])
        assertEquals(true, inSection(minimized, "quiet"))
    }

    @Test
    fun shadeLimitKeepsOutsideChangesAndSectionsNeedTwoCompatibleSectioners() {
        // Dozing gives the stock limit back; a value set elsewhere meanwhile wins and the saved 3 is dropped.
        val limit = SilentNotificationShadeLimit()
        // All three calls go to one instance, so order matters: the first turns 3 into -1, the
        // second returns the 7 it did not write, and the third, whose third argument is 1, returns
        // -1 rather than the dropped 3.
        assertEquals(listOf(-1, 7, -1), listOf(limit.update(3, true, 0, true, false), limit.update(7, true, 0, true, true), limit.update(-1, true, 1, true, false)))

        val sections = SilentNotificationSections()
        val section = SuiSection(emptySet())
        // The same object twice is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { sections.register(section, section) {} }
        // An object whose isInSection takes a String is also refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { sections.register(section, object { fun isInSection(entry: String) = true }) {} }
        // An object with no isInSection at all gives IllegalStateException instead.
        assertThrows(IllegalStateException::class.java) { sections.register(section, Any()) {} }
        // Unregistered sectioners keep the stock answer.
        assertTrue(sections.route(section, true) { _, _ -> false })
    }

    @Test
    fun clockStaysLargeThroughLegacyAndReactivePaths() {
        store.lockKeepLargeClock = true
        val classes = SystemUiClasses(SuiPanelController::class to PANEL, SuiClockSwitchController::class to "com.android.keyguard.KeyguardClockSwitchController",
            SuiClockViewModel::class to VIEW_MODEL, SuiReadonlyFlow::class to "kotlinx.coroutines.flow.ReadonlyStateFlow", SuiStateFlowType::class to "kotlinx.coroutines.flow.StateFlow",
            SuiStateFlow::class to "kotlinx.coroutines.flow.StateFlowImpl", SuiClockSize::class to "$SYSTEMUI.keyguard.shared.model.ClockSize")
        // The legacy controller path and the reactive model path are both loaded with one class
        // set.
        load(LockClockHook, classes)
        // Stock size 1 is reported as 0.
        assertEquals(0, fire("$PANEL.getClockSize", Any(), result = 1).result)
        // The first argument of displayClock is rewritten from 1 to 0.
        assertEquals(0, fire("com.android.keyguard.KeyguardClockSwitchController.displayClock", Any(), 1, true).args[0])

        // A size already held by the model's flow is rewritten once it is tracked; centering is forced on.
        val model = classes.loadClass(VIEW_MODEL).getConstructor().newInstance()
        fire("$VIEW_MODEL.<init>", model)
        val size = field(model, "clockSize")!!
        assertEquals("LARGE", (field(field(size, "flow")!!, "_state") as Enum<*>).name)
        assertEquals(true, field(field(field(model, "clockShouldBeCentered")!!, "flow")!!, "_state"))
        // Reads are mapped too; a size other than SMALL or LARGE passes.
        val read = { name: String -> (fire("kotlinx.coroutines.flow.ReadonlyStateFlow.getValue", size, result = enumOf(classes, name)).result as Enum<*>).name }
        // SMALL reads as LARGE, while DYNAMIC comes back unchanged.
        assertEquals(listOf("LARGE", "DYNAMIC"), listOf(read("SMALL"), read("DYNAMIC")))

        store.lockKeepLargeClock = false
        assertEquals(1, fire("$PANEL.getClockSize", Any(), result = 1).result)
        // With the option off, SMALL is returned as it is.
        assertEquals("SMALL", read("SMALL"))
    }

    @Test
    fun observedNotificationStackIsFreedOnceDiscarded() {
        // Only the stack class is renamed; the hooker under test is the clock hook.
        load(LockClockHook, SystemUiClasses(SuiStackView::class to STACK))
        // A separate function, so no local in the test body keeps the view strongly reachable
        // after it returns.
        fun observed() = WeakReference(SuiStackView(systemUi).also { fire("$STACK.<init>", it) })
        val stack = observed()
        // Up to 100 rounds of gc with a 10 ms pause, stopping early once the reference clears.
        repeat(100) { if (stack.get() != null) System.gc().also { Thread.sleep(10) } }
        // The view must be collectable even though the hook saw its construction.
        assertNull(stack.get())
    }

    @Test
    fun notificationStackFansTwoCardsBehindTheFrontOne() {
        val heights = List(5) { 100f }
        // 480 = 4 × (100 + 20): four steps between the tops of five cards.
        assertEquals(480f, NotificationStackGeometry.scrollRange(heights, 20f))
        // Scroll 150 with gap 20: card 1 is in front, 30 px in and a quarter of the way to card 2.
        val fan = { depth: Float -> NotificationStackGeometry.Placement(40f * depth, 1f - 0.035f * depth, 1f - 0.12f * depth, 3 - depth.toInt() - 1, true) }
        // Worked: 150 / 120 puts card 1 in front, 30 px into its step, so card 0 sits at -120 and
        // is hidden. Cards 2 and 3 sit at depths 0.75 and 1.75 (fan gives 30, 0.97375, 0.91, depth
        // 2 and 70, 0.93875, 0.79, depth 1). Card 4 is hidden at 80 with 0.93.
        assertEquals(listOf(NotificationStackGeometry.Placement(-120f, 1f, 0f, 0, false), NotificationStackGeometry.Placement(-30f, 1f, 1f, 3, true),
            fan(0.75f), fan(1.75f), NotificationStackGeometry.Placement(80f, 0.93f, 0f, 0, false)), NotificationStackGeometry.place(heights, 150f, 20f, 40f))
        // Scrolling past the end leaves the last card in front.
        assertEquals(4, NotificationStackGeometry.place(heights, 999f, 20f, 40f).indexOfFirst { it.depth == 3 })
    }

    @Test
    fun clockFaceIsScaledOnTheAwakeKeyguardOnTopOfItsOwnScale() {
        store.lockClockSizePercent = 120
        load(LockClockScaleHook)
        // The scale applies only on a locked keyguard, so the lock is set before inflating.
        locked(true)
        val face = FlexClockView(systemUi)
        inflated(show(FrameLayout(systemUi).apply { addView(face) }))
        // 120 percent gives a scale of 1.2 as soon as the inflate hook runs.
        assertEquals(1.2f, face.scaleX, 0.001f)
        // An outside setScaleX(0.9) is multiplied by the factor: 0.9 × 1.2 = 1.08.
        assertEquals(1.08f, fire("android.view.View.setScaleX", face, 0.9f).args[0] as Float, 0.001f)

        locked(false)
        // A pre-draw pass re-checks the keyguard and, once unlocked, puts the scale back to 1.
        face.viewTreeObserver.dispatchOnPreDraw()
        assertEquals(1f, face.scaleY, 0.001f)
    }

    @Test
    fun clockDigitsAreDrawnThroughTheGlassNodeOnlyOnTheKeyguard() {
        store.lockClockLiquidGlass = true
        load(LockClockGlass)
        locked(true)
        // "12:45" is digits and separators, while the date text contains letters.
        val digits = TextView(systemUi).apply { text = "12:45" }
        val date = TextView(systemUi).apply { text = "Mon 5" }
        inflated(show(FlexClockView(systemUi).apply { addView(digits, 100, 40); addView(date, 0) }))
        // A recording canvas of a real RenderNode stands for the screen the TextView would draw
        // on.
        val screen = RenderNode("screen").beginRecording(320, 100)
        // Records the canvas handed to the original onDraw, and checks that the call's argument is
        // the screen canvas again once the hooks finish.
        val drawnOn = { view: View -> var canvas: Any? = null; assertSame(screen, fire("android.widget.TextView.onDraw", view, screen) { canvas = it.args[0] }.args[0]); canvas }
        // The digits are drawn onto a different canvas than the screen's.
        assertNotSame(screen, drawnOn(digits))
        // The date is drawn straight onto the screen canvas.
        assertSame(screen, drawnOn(date))
        locked(false)
        // Once unlocked, the digits go to the screen canvas too.
        assertSame(screen, drawnOn(digits))
    }

    @Test
    fun padlockSitsAboveTheClockAndHidesTheBottomIcon() {
        store.lockIconAboveClock = true
        load(LockIndicatorHook)
        locked(true)
        val face = FlexClockView(systemUi)
        val icon = View(systemUi).apply { id = id("lock_icon_view") }
        // The face is 200 × 100 px with its top 150 px down; the native icon is named
        // lock_icon_view so its id resolves to that entry name.
        inflated(show(FrameLayout(systemUi).apply { addView(face, FrameLayout.LayoutParams(200, 100).apply { topMargin = 150 }); addView(icon) }))
        val root = face.rootView
        // The overlay and the icon's visibility are updated on pre-draw.
        root.viewTreeObserver.dispatchOnPreDraw()
        // 22dp glyph, 10dp above the face, centred over it (density 1).
        val top = IntArray(2).also(face::getLocationInWindow)[1]
        // Worked: the face centre is at x 100, so the 22 px glyph spans 89..111, and its bottom
        // sits 10 px above the face's top.
        assertEquals(Rect(89, top - 32, 111, top - 10), overlay(root).single().bounds)
        assertEquals(View.INVISIBLE, icon.visibility)
        // A later attempt to show the icon is rewritten to INVISIBLE.
        assertEquals(View.INVISIBLE, fire("android.view.View.setVisibility", icon, View.VISIBLE).args[0])

        store.lockIconAboveClock = false
        // With the option off, the next pre-draw removes the overlay and shows the icon again.
        root.viewTreeObserver.dispatchOnPreDraw()
        assertEquals(emptyList<Drawable>(), overlay(root))
        assertEquals(View.VISIBLE, icon.visibility)
    }

    /**
     * Native graphics mode gives real pixel output, which the alpha checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun padlockShackleLiftsWhenOpen() {
        // On a 48 px lock (scale 2) the closed shackle's legs stand at x 14 and 34 above the body (y 20..46).
        fun alphaAt(open: Boolean, x: Int, y: Int): Int {
            val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
            // Draws into a fresh transparent 48 × 48 bitmap, so an alpha of 0 means nothing was
            // painted there.
            FilledLockDrawable().apply { this.open = open; setBounds(0, 0, 48, 48) }.draw(Canvas(bitmap))
            return Color.alpha(bitmap.getPixel(x, y))
        }
        // Closed: both leg points and the body centre are fully opaque.
        assertEquals(listOf(255, 255, 255), listOf(alphaAt(false, 14, 16), alphaAt(false, 34, 16), alphaAt(false, 24, 34)))
        // Open: the leg points are empty while the body stays opaque.
        assertEquals(listOf(0, 0, 255), listOf(alphaAt(true, 14, 16), alphaAt(true, 34, 16), alphaAt(true, 24, 34)))
    }

    @Test
    fun shortcutButtonsAreResizedIntoGlassPillsAndRestored() {
        store.lockShortcutSizePercent = 80
        store.lockShortcutBlur = true
        // Only the constructor of the renamed image view is hooked; a plain ImageView is passed as
        // the receiver.
        load(LockShortcutHook, SystemUiClasses(SuiLaunchableImageView::class to "$SYSTEMUI.animation.view.LaunchableImageView"))
        val stock = ColorDrawable(Color.RED)
        val button = ImageView(systemUi).apply { id = id("start_button"); background = stock; setPadding(10, 10, 10, 10) }
        fire("$SYSTEMUI.animation.view.LaunchableImageView.<init>", button)
        show(FrameLayout(systemUi).apply { addView(button, 200, 150) })
        // 80 percent: 200 × 150 becomes 160 × 120, and padding 10 becomes 8.
        assertEquals(listOf(160, 120, 8), listOf(button.layoutParams.width, button.layoutParams.height, button.paddingTop))
        // Half the shorter side rounds the ends: a 160x120 pill, not an oval.
        val glass = (button.background.current as RippleDrawable).getDrawable(0).apply { setBounds(0, 0, 160, 120) }
        val outline = Outline().also(glass::getOutline)
        // getRect returning true means a rounded rectangle, with radius 120 / 2 = 60.
        assertEquals(true to 60f, outline.getRect(Rect()) to outline.radius)

        store.lockShortcutSizePercent = 100
        store.lockShortcutBlur = false
        // Restoring happens on pre-draw, which brings back the stock size, padding and the very
        // same background object.
        button.viewTreeObserver.dispatchOnPreDraw()
        assertEquals(listOf(200, 150, 10), listOf(button.layoutParams.width, button.layoutParams.height, button.paddingTop))
        assertSame(stock, button.background)
    }

    @Test
    fun leftSwipeFromTheRightEdgeOpensTheSecureCamera() {
        store.lockEdgeCamera = true
        load(LockEdgeCameraHook)
        locked(true)
        // Density 1, 320 px wide: the edge zone starts at x 296, the swipe needs 96 px and beats 1.5x the drift.
        val touch = { action: Int, x: Float, y: Float -> fire("android.view.ViewGroup.dispatchTouchEvent", FrameLayout(context), MotionEvent.obtain(0, 0, action, x, y, 0)).result }
        // Reads and consumes the next activity start recorded by the shadow application.
        val started = { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        touch(MotionEvent.ACTION_DOWN, 290f, 100f)
        // The down at x 290 is outside the edge zone, so a 190 px swipe is ignored.
        assertEquals(NOT_SET, touch(MotionEvent.ACTION_MOVE, 100f, 100f))
        touch(MotionEvent.ACTION_DOWN, 300f, 100f)
        // First move: dx 100 but 1.5 × dy 70 = 105 beats it. Second: dx 95 is short of 96.
        assertEquals(listOf(NOT_SET, NOT_SET), listOf(touch(MotionEvent.ACTION_MOVE, 200f, 170f), touch(MotionEvent.ACTION_MOVE, 205f, 100f)))
        assertNull(started())
        // dx 100 with no drift is consumed and starts the secure camera.
        assertEquals(true, touch(MotionEvent.ACTION_MOVE, 200f, 100f))
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, started().action)
        // The matching up is consumed as well.
        assertEquals(true, touch(MotionEvent.ACTION_UP, 200f, 100f))

        locked(false)
        touch(MotionEvent.ACTION_DOWN, 300f, 100f)
        // Once unlocked, the same swipe from inside the zone is ignored.
        assertEquals(NOT_SET, touch(MotionEvent.ACTION_MOVE, 100f, 100f))
        assertNull(started())
    }

    @Test
    fun pinIsSubmittedOnceItsLastDigitIsTyped() {
        store.lockPinAutoConfirm = true
        store.lockPinLength = 4
        val classes = SystemUiClasses(SuiAbsKeyInputController::class to ABS_CONTROLLER, SuiPinController::class to PIN_CONTROLLER,
            SuiPasswordText::class to "com.android.keyguard.PasswordTextView")
        load(LockPinAutoConfirmHook, classes)
        val entry = SuiPasswordText(systemUi)
        val ok = View(systemUi)
        show(FrameLayout(systemUi).apply { addView(entry); addView(ok) })
        // Built reflectively from the renamed class so that its type matches the hooked names; the
        // pattern utilities report a length of 4.
        val controller = classes.loadClass(PIN_CONTROLLER).getConstructor(Any::class.java, Any::class.java).newInstance(SuiPinView(entry, ok), SuiPatternUtils(4))
        fire("$PIN_CONTROLLER.onViewAttached", controller)
        // Attaching the view hides the OK button while auto-confirm applies.
        assertEquals(View.INVISIBLE, ok.visibility)

        // Each digit fires the hooked append with the real append as the original, so the entry
        // holds the digits typed so far.
        val type = { digits: String -> digits.forEach { digit -> fire("com.android.keyguard.PasswordTextView.append", entry, digit) { entry.append(digit) } } }
        type("123")
        // Three of four digits: no verification yet.
        assertEquals(0, XposedHelpers.getIntField(controller, "verifications"))
        // The stock verifier is held back while the entry is short.
        assertNull(fire("$ABS_CONTROLLER.verifyPasswordAndUnlock", controller).result)
        type("4")
        // The fourth digit submits exactly once.
        assertEquals(1, XposedHelpers.getIntField(controller, "verifications"))

        store.lockPinAutoConfirm = false
        // resetState with the option off brings the OK button back.
        fire("$PIN_CONTROLLER.resetState", controller)
        assertEquals(View.VISIBLE, ok.visibility)
    }

    @Test
    fun mediaCardInTheNotificationStackBecomesGlassAndIsRestored() {
        store.notificationMediaFrost = true
        load(NotificationMediaFrostHook)
        val stock = ColorDrawable(Color.BLUE)
        val art = ImageView(systemUi).apply { id = id("album_art") }
        // The padding values differ on every side, so the check below shows that none was swapped
        // or reset.
        val card = FrameLayout(systemUi).apply { id = id("media_player"); background = stock; setPadding(5, 6, 7, 8); addView(art, -1, -1) }
        show(FrameLayout(systemUi).apply { id = id("notification_stack_scroller"); addView(card, 300, 120) })
        // Inflating the media session layout, with the card as the result, hands the card to the
        // hook.
        fire("android.view.LayoutInflater.inflate", inflater, id("media_session_view"), null, false, result = card)
        // The glass is applied, and later removed, when the card is drawn.
        fire("android.view.View.draw", card, Canvas())
        assertTrue(card.background is LiquidGlassDrawable)
        assertEquals(listOf(5, 6, 7, 8), listOf(card.paddingLeft, card.paddingTop, card.paddingRight, card.paddingBottom))
        // The full-size artwork under the card is hidden.
        assertEquals(0f, art.alpha)

        store.notificationMediaFrost = false
        fire("android.view.View.draw", card, Canvas())
        assertSame(stock, card.background)
        assertEquals(1f, art.alpha)
    }

    @Test
    fun mediaArtworkLosesScrimTintAndDimmingForeground() {
        store.mediaArtworkLightBrightness = true
        load(MediaArtworkBrightnessHook)
        // Two layers, a bitmap and a gradient, with alpha 128 across the drawable.
        val original = LayerDrawable(arrayOf(BitmapDrawable(res, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), GradientDrawable())).apply { alpha = 128 }
        val tint = ColorStateList.valueOf(Color.BLACK)
        val image = ImageView(systemUi).apply { id = id("album_art"); setImageDrawable(original); imageTintList = tint; foreground = ColorDrawable(0x80000000.toInt()) }
        val panel = show(FrameLayout(systemUi).apply { id = id("media_player"); addView(image) })
        // Inflating the media layout hands the panel containing the artwork to the hook.
        fire("android.view.LayoutInflater.inflate", inflater, id("media_view"), null, false, result = panel)
        // A cleaned copy is shown: the scrim layer is transparent, the dimmed art opaque; the app's drawable is untouched.
        val shown = image.drawable as LayerDrawable
        // The shown drawable is a new object, so the original can be restored later.
        assertNotSame(original, shown)
        // In the copy the bitmap layer is fully opaque and the gradient layer is replaced by a
        // transparent color.
        assertEquals(listOf(255, Color.TRANSPARENT), listOf(shown.getDrawable(0).alpha, (shown.getDrawable(1) as ColorDrawable).color))
        assertTrue(original.getDrawable(1) is GradientDrawable)
        // Tint and foreground are both cleared.
        assertEquals(listOf(null, null), listOf(image.imageTintList, image.foreground))

        store.mediaArtworkLightBrightness = false
        // On pre-draw with the option off, the original drawable, the same tint list and a color
        // foreground are all back.
        panel.viewTreeObserver.dispatchOnPreDraw()
        assertSame(original, image.drawable)
        assertSame(tint, image.imageTintList)
        assertTrue(image.foreground is ColorDrawable)
    }

    @Test
    fun lockClockAndIndicatorRules() {
        // Clock size is clamped to 50..150 and applies only on an awake, interactive keyguard.
        assertEquals(listOf(1.5f, 0.5f, 1f, 1f), listOf(LockClockScalePolicy.factor(200, true, false, true), LockClockScalePolicy.factor(10, true, false, true),
            LockClockScalePolicy.factor(120, true, true, true), LockClockScalePolicy.factor(120, false, false, true)))
        // A face matches by its id name or by its class name.
        assertTrue(LockClockScalePolicy.isFace("lockscreen_clock_view_large", "x") && LockClockScalePolicy.isFace("", "com.android.keyguard.AnimatableClockView"))
        // A class named FlexClockView in another package is not taken as a face.
        assertFalse(LockClockScalePolicy.isFace("", "com.x.MotoFlexClockView"))

        // Tags and clock classes match anywhere; elsewhere only digit-and-separator text inside a face.
        assertTrue(LockClockGlassScope.isClockText("clock_face_time", "x"))
        // Clock-like text outside a face does not count.
        assertFalse(LockClockGlassScope.isClockText(null, "android.widget.TextView", text = "12:45"))
        // Inside a face only "12:45" counts; a lone separator, a blank or text with letters does
        // not.
        assertEquals(listOf(true, false, false, false), listOf("12:45", ":", " ", "5 PM").map { LockClockGlassScope.isClockText(null, "android.widget.TextView", insideFace = true, text = it) })
        // The date_view tag excludes the view even when its class and text look like a clock.
        assertFalse(LockClockGlassScope.isClockText(null, "com.x.ClockDigitView", "date_view", true, "12"))
        // A false third flag is enough to turn the glass off.
        assertFalse(LockClockGlassScope.shouldApply(true, true, false, true, false))

        assertTrue(LockIndicatorPolicy.isNativeIcon("", "com.android.systemui.keyguard.ui.view.DeviceEntryIconView"))
        // The padlock never rises above the safe top.
        assertEquals(listOf(336f, 100f), listOf(LockIndicatorPolicy.top(400f, 50f, 48f, 16f), LockIndicatorPolicy.top(120f, 100f, 48f, 16f)))
    }

    @Test
    fun pinPolicyNeedsAKnownMatchingLengthAndOneSubmitPerEntry() {
        // Same lengths apply; -1 with length 8 applies but with length 3 does not; 6 against 4
        // does not; a false switch never applies.
        assertEquals(listOf(true, true, false, false, false), listOf(
            PinAutoConfirmPolicy.applies(true, 6, 6), PinAutoConfirmPolicy.applies(true, 8, -1), PinAutoConfirmPolicy.applies(true, 6, 4),
            PinAutoConfirmPolicy.applies(true, 3, -1), PinAutoConfirmPolicy.applies(false, 6, 6)))
        // Only the first case submits; a false third argument, a true fourth argument or lengths 4
        // and 5 all block it.
        assertEquals(listOf(true, false, false, false), listOf(
            PinAutoConfirmPolicy.shouldSubmit(4, 4, true, false), PinAutoConfirmPolicy.shouldSubmit(4, 4, false, false),
            PinAutoConfirmPolicy.shouldSubmit(4, 4, true, true), PinAutoConfirmPolicy.shouldSubmit(4, 5, true, false)))
    }

    @Test
    fun mediaGlassScopeGeometryClipAndPalette() {
        assertTrue(MediaGlassScope.isControlCenter("x", "com.android.systemui.qs.QSPanel") && MediaGlassScope.isControlCenter("qs_media_host", "x"))
        assertFalse(MediaGlassScope.isNotificationHost("x", "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayoutX"))
        // 2038 is the window type given to isPopupWindow.
        assertTrue(MediaGlassScope.isDynamicHost("x", "com.x.HeadsUpView") && MediaGlassScope.isPopupWindow(2038))
        // Control Center blocks the compact card even inside a notification host.
        assertEquals(listOf(true, true, false, false), listOf(LockMediaCardScope.allows(true, false, true, false), LockMediaCardScope.allows(true, false, false, false, true),
            LockMediaCardScope.allows(true, true, true, true), LockMediaCardScope.allows(false, true, true, false)))
        assertTrue(MediaArtworkScope.isMediaHost("x", "com.motorola.systemui.prc.MediaPanelX") && !MediaArtworkScope.isMediaHost("x", "com.android.media.Player"))

        // 3 custom actions give 7 slots: custom 0, 1 and 5 around prev/play/next, output last; centred in 1000-2*50 px.
        val slots = MediaControlGeometry.actions(1000, 50, 200, 7)
        assertEquals(MediaControlGeometry.Slot(50, 128), slots[0])
        assertEquals(mapOf("a" to slots[0], "b" to slots[1], "actionPrev" to slots[2], "actionNext" to slots[4], "c" to slots[5]),
            MediaControlGeometry.referenceActions(1000, 50, 200, listOf("actionPrev", "actionNext"), listOf("a", "b", "c")))
        // With 3 custom actions the output goes in the seventh slot.
        assertEquals(slots[6], MediaControlGeometry.referenceOutput(1000, 50, 200, 3))
        // With none, the output takes the last of 5 slots.
        assertEquals(MediaControlGeometry.actions(1000, 50, 200, 5).last(), MediaControlGeometry.referenceOutput(1000, 50, 200, 0))
        // Insets wider than the card leave no room: zero-size slots at the inset.
        assertEquals(List(2) { MediaControlGeometry.Slot(50, 0) }, MediaControlGeometry.actions(50, 50, 20, 2))

        // Worked: top clamps -5 to 0 and 150 to 100; bottom(20, 100, 100) gives 100.
        assertEquals(listOf(0, 100, 100), listOf(NotificationGlassClip.top(-5, 100), NotificationGlassClip.top(150, 100), NotificationGlassClip.bottom(20, 100, 100)))
        // With 10 as the third argument, bottom gives 80.
        assertEquals(80, NotificationGlassClip.bottom(20, 100, 10))

        // Day notifications keep the dark card; a backdrop and the keyguard thin the night card.
        assertEquals(SystemUiGlassPalette.controlCenterColors(true).toList(), SystemUiGlassPalette.notificationColors(false, true, true).toList())
        // Alpha values for the two card colors, without and then with the third flag: 76, 102,
        // then 48, 68.
        assertEquals(listOf(76, 102, 48, 68), (SystemUiGlassPalette.cardColors(true, true) + SystemUiGlassPalette.cardColors(true, true, true)).map { Color.alpha(it) })
        assertEquals(0xCCFFFFFF.toInt(), SystemUiGlassPalette.secondaryContentColor(true, true))
    }

    /**
     * Gives IDS plus the name's index, appending names it has not seen. Example: with names empty,
     * "keyguard_layout" gets IDS + 0 and the next new name IDS + 1, while a repeated name gets its
     * old id back.
     */
    private fun id(name: String) = IDS + (names.indexOf(name).takeIf { it >= 0 } ?: names.size.also { names += name })

    private fun show(view: View): View {
        // Attaching to the activity gives the view a real window, so layout, pre-draw and window
        // locations work.
        activity.setContentView(view)
        // Idling the main looper runs layout and anything posted before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    /**
     * Sets the shadow keyguard state on both the harness context and the activity, so either
     * KeyguardManager reports the same locked state.
     */
    private fun locked(locked: Boolean) = listOf(context, activity).forEach { shadowOf(it.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked) }

    /** SystemUI has just inflated view: runs the hooks on LayoutInflater.inflate(int, ViewGroup, boolean). */
    private fun inflated(view: View) = fire("android.view.LayoutInflater.inflate", inflater, id("keyguard_layout"), null, false, result = view)

    /**
     * Reflective read by name, so private fields and fields of renamed classes are reachable.
     */
    private fun field(owner: Any, name: String): Any? = XposedHelpers.getObjectField(owner, name)

    /**
     * Loads ClockSize from the given loader, so the constant is of the renamed class that the hook
     * compares against.
     */
    private fun enumOf(classes: ClassLoader, name: String) =
        classes.loadClass("$SYSTEMUI.keyguard.shared.model.ClockSize").enumConstants.first { (it as Enum<*>).name == name }

    /**
     * Reads the drawables kept by the root's ViewOverlay; orEmpty gives an empty list when the
     * overlay holds none.
     */
    @Suppress("UNCHECKED_CAST")
    private fun overlay(root: View): List<Drawable> =
        (field(field(root.overlay, "mOverlayViewGroup")!!, "mDrawables") as List<Drawable>?).orEmpty()

    /** Loads a hooker into SystemUI, whose class loader holds the given stand-ins. */
    private fun load(hooker: YukiBaseHooker, classes: ClassLoader = SystemUiClasses()) = hooks.load(SYSTEMUI, classes) { loadHooker(hooker) }

    /** Calls "Class.method" (or "Class.<init>") as [HookHarness.fire] does; the original returns [result]. */
    private fun fire(member: String, thisObject: Any?, vararg args: Any?, result: Any? = NOT_SET, original: (MethodHookParam) -> Unit = {}) =
        hooks.fire(member, { "${it.declaringClass.name}.${if (it is Constructor<*>) "<init>" else it.name}" == member }, thisObject, args, result, original)

    /** Defines copies of stand-in classes under SystemUI class names (a Kotlin file holds one package). */
    private class SystemUiClasses(vararg classes: Pair<KClass<*>, String>) : ClassLoader(LockScreenHooksTest::class.java.classLoader) {
        // Keys and values use internal slash form, which is what the ASM remapper expects.
        private val renames = classes.associate { (type, name) -> type.java.name.replace('.', '/') to name.replace('.', '/') }

        override fun findClass(name: String): Class<*> {
            // Finds the source class by its target name; any name not mapped throws
            // ClassNotFoundException so lookup fails as usual.
            val source = renames.entries.firstOrNull { it.value == name.replace('.', '/') }?.key ?: throw ClassNotFoundException(name)
            val writer = ClassWriter(0)
            // The remapper also rewrites references among the mapped classes, such as a superclass
            // or a field type, so the copies point at one another rather than at the originals.
            ClassReader(parent.getResourceAsStream("$source.class")).accept(ClassRemapper(writer, SimpleRemapper(renames)), 0)
            // The bytes are defined under the SystemUI name, giving a class distinct from the one
            // compiled here.
            return writer.toByteArray().let { defineClass(name, it, 0, it.size) }
        }
    }

    private companion object {
        /**
         * Used both as the package reported by the SystemUI context and as the process the hookers
         * are loaded into.
         */
        const val SYSTEMUI = "com.android.systemui"
        const val IDS = 0x7f3f0000
        // Kept for the whole run: the hookers cache what an id names.
        val names = mutableListOf<String>()
        /**
         * The class names the hooks look up; the tests fire members by these strings.
         */
        const val ROW = "$SYSTEMUI.statusbar.notification.row.ExpandableNotificationRow"
        const val STACK = "$SYSTEMUI.statusbar.notification.stack.NotificationStackScrollLayout"
        const val RANKING = "$SYSTEMUI.statusbar.notification.collection.coordinator.RankingCoordinator"
        const val PANEL = "$SYSTEMUI.shade.NotificationPanelViewController"
        const val VIEW_MODEL = "$SYSTEMUI.keyguard.ui.viewmodel.KeyguardClockViewModel"
        const val ABS_CONTROLLER = "com.android.keyguard.KeyguardAbsKeyInputViewController"
        const val PIN_CONTROLLER = "com.android.keyguard.KeyguardPINViewController"
    }
}
