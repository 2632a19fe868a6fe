/*
 * Tests the launcher-side hookers without the launcher app. HostClasses generates launcher classes
 * with the real names at runtime, each extending one of the small open classes here. HookHarness
 * loads a hooker in the launcher package with that class loader; make then creates instances by
 * reflection and fire runs the callbacks placed since that load. fire fails the test when the
 * named member has no new hook, so each test loads its hooker before firing. Settings are written
 * through hooks.store before a callback reads them. Pure helpers such as DockScaleState,
 * FolderGlassPolicy and MotoWidgetClockScope are called directly.
 */
package com.altarex.mod.hooks

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.RenderNode
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.altarex.mod.LauncherHooker
import com.torsazo.yukihookapi.hook.param.PackageParam
import de.robv.android.xposed.XC_MethodHook.MethodHookParam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.lang.reflect.Constructor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherHooksTest {
    @get:Rule internal val hooks = HookHarness()
    private val context = hooks.context
    /**
     * A getter, because the rule assigns the lateinit store in before(), after this instance's
     * fields are initialised.
     */
    private val store get() = hooks.store
    /**
     * One loader per test instance, so each launcher class is generated the first time this loader
     * loads it.
     */
    private val launcher = HookHarness.HostClasses(CLASSES)

    // Stand-ins for launcher objects: only the members the hooks read or call (by reflection, so private
    // fields do). The launcher classes of the same names (CLASSES) extend them.
    open class Plain
    /**
     * numDatabaseHotseatIcons starts at 8, so the test can show it is never lowered.
     */
    open class Idp { var numColumns = 0; var numRows = 0; var numShownHotseatIcons = 0; var numHotseatIcons = 0; var numDatabaseHotseatIcons = 8 }
    open class Profile {
        var numShownHotseatIcons = 0; var widthPx = 0; var availableWidthPx = 0; var isTablet = false; var isTwoPanels = false
        var hotseatBorderSpace = 0; val mMetrics = DisplayMetrics(); var inv: Any? = null; var cellYPaddingPx = 0
    }
    open class Grid(c: Context) : FrameLayout(c) {
        /**
         * Four by six cells with 20 px gaps: the numbers the square-cell arithmetic below uses.
         */
        var mContainerType = 0; var mCountX = 4; var mCountY = 6; val mBorderSpace = Point(20, 20); var mShortcutsAndWidgetLayoutCallback: Any? = null
        var mCellWidth = 0; var mCellHeight = 0; var mActivity: Any? = null
    }
    /**
     * Returns a fresh profile each call, with cellYPaddingPx at 0.
     */
    class Launcher { fun getDeviceProfile() = Profile() }
    open class Options { var mShape: Path? = null }
    open class ResizeFrame {
        /**
         * Spans start at 2, so the stacked case can show they are left untouched.
         */
        var mWidgetView: Any? = null; var mCellLayout: Any? = null; var mDragHandles: Array<Any>? = null; var mMinHSpan = 2; var mMaxHSpan = 2
        var mMinVSpan = 2; var mMaxVSpan = 2; var mHorizontalResizeActive = false; var mVerticalResizeActive = false
    }
    /** Both the widget view and its 4×5 cell layout. */
    class Widget(private val stacked: Boolean) { fun isInStack() = stacked; fun getCountX() = 4; fun getCountY() = 5 }
    /**
     * A stock 3×3 folder, nine items per page.
     */
    open class Organizer { var mMaxCountX = 3; var mMaxCountY = 3; var mCountX = 3; var mCountY = 3; var mMaxItemsPerPage = 9; var mBigFolder = false }
    open class Previews { var mIcon: Any? = null; var mContext: Context? = null }
    class Icon(val mInfo: Info)
    class Info { var spanX = 1; var spanY = 1 }
    open class Dock(c: Context) : FrameLayout(c) { var mBgView: View? = null; fun isBgVisible() = false }
    open class FolderView(c: Context) : FrameLayout(c) { var mBackground: GradientDrawable? = null; var mContent: View? = null }
    open class Util { companion object { @JvmStatic fun isFullscreenFolderEnabled() = false } }

    @Test
    fun launcherHookerHidesLabelsAndSetsTheGrid() {
        // All four settings are written before the hooker is installed and its callbacks run.
        store.hideLabels = true; store.gridColumns = 5; store.gridRows = 7; store.dockIcons = 5
        installLauncherHooker()
        // args[0] is read after the before callbacks have replaced the visibility argument.
        assertEquals(false, fire("setTextVisibility", make<TextView>("$L.BubbleTextView", context), true).args[0])
        val idp = make<Idp>("$L.InvariantDeviceProfile", context)
        // Fires the hooks on the Context constructor. This instance was built without running
        // them.
        fire("$L.InvariantDeviceProfile", idp, context)
        // The database dock size is only ever raised, so 8 stays.
        assertEquals(listOf(5, 7, 5, 5, 8), listOf(idp.numColumns, idp.numRows, idp.numShownHotseatIcons, idp.numHotseatIcons, idp.numDatabaseHotseatIcons))
    }

    @Test
    fun iconShapesFillTheirOwnOutlineInA100Box() {
        installLauncherHooker()
        // Sets a shape, fires the icon factory call with the options as its second argument, then
        // returns the mask the hook left there.
        fun mask(shape: String): Path? {
            store.iconShape = shape
            val options = make<Options>("$L.icons.BaseIconFactory\$IconOptions")
            fire("createBadgedIconBitmap", make<Any>("$L.icons.BaseIconFactory"), null, options, null, false)
            return options.mShape
        }
        // SYSTEM leaves the stock shape alone, so no mask is set.
        assertNull(mask("SYSTEM"))
        // Probes on the diagonal: centre, corner, (13,13) inside the squircle only (it bulges past the circle), (22,22) inside the circle too.
        val inside = mapOf("SQUARE" to listOf(true, true, true, true), "CIRCLE" to listOf(true, false, false, true),
            "SQUIRCLE" to listOf(true, false, true, true), "DIAMOND" to listOf(true, false, false, false))
        for ((shape, expected) in inside) {
            val path = mask(shape)!!
            // The clip region is the 100 px box, so contains() tests the filled path itself.
            val region = Region().apply { setPath(path, Region(0, 0, 100, 100)) }
            assertEquals(shape, listOf(RectF(0f, 0f, 100f, 100f)) + expected,
                listOf(RectF().also { path.computeBounds(it) }) + listOf(50, 3, 13, 22).map { region.contains(it, it) })
        }
    }

    @Test
    fun dockGapIsCappedOnlyOnCoverScreenProfiles() {
        store.coverDockEnabled = true
        installLauncherHooker()
        // Builds a DeviceProfile with 13 null arguments. The hook receives a context from sw, or
        // null, as the first argument.
        fun gap(dock: Int, widthPx: Int, sw: Int? = null, tablet: Boolean = false, gap: Int = 40): Int {
            store.dockIcons = dock
            val profile = make<Profile>("$L.DeviceProfile", *arrayOfNulls<Any>(13))
                .apply { this.widthPx = widthPx; isTablet = tablet; hotseatBorderSpace = gap; mMetrics.density = 2.625f }
            val display = sw?.let { context.createConfigurationContext(Configuration(context.resources.configuration).apply { smallestScreenWidthDp = it }) }
            fire("$L.DeviceProfile", profile, display, *arrayOfNulls<Any>(12))
            return profile.hotseatBorderSpace
        }
        // Density 2.625: 6 icons cap the gap at 6 dp = 15 px, 5 icons at 10 dp = 26 px; fewer only lift a negative gap.
        assertEquals(listOf(15, 26, 40, 0), listOf(gap(6, 1080), gap(5, 1080), gap(4, 1080), gap(4, 1080, gap = -3)))
        // Inner screen: 1500 px wide, a tablet, a smallest width of 600 dp, or no known size at all.
        assertEquals(listOf(40, 40, 40, 40), listOf(gap(6, 1500), gap(6, 1080, tablet = true), gap(6, 1080, sw = 600), gap(6, 0)))
        // Width 0 gives no size, but a smallest width of 400 dp marks a cover screen, so the
        // 6-icon cap of 15 px applies.
        assertEquals(15, gap(6, 0, sw = 400))
        store.coverDockEnabled = false
        // With the cover dock off, the gap is left at 40.
        assertEquals(40, gap(6, 1080))
    }

    @Test
    fun squareCellsAreCentredWithoutPilingUpPaddingAndIconsMoveUp() {
        store.squareGridCells = true
        installLauncherHooker()
        // The 10 px padding set here is the base that the square-cell padding is added to.
        val layout = make<Grid>("$L.CellLayout", context).apply { setPadding(10, 10, 10, 10) }
        fun measure(height: Int): List<Int> {
            fire("onMeasure", layout, exactly(1020), exactly(height))
            return listOf(layout.paddingLeft, layout.paddingTop, layout.paddingRight, layout.paddingBottom)
        }
        // 1000 x 1600 inside the padding, 4 x 6 cells, 20 px gaps: 235 px square cells, 90 px left over vertically.
        assertEquals(listOf(10, 55, 10, 55), measure(1620))
        // Measuring again gives the same padding: the extra 45 px is added to the base, not to the
        // last result.
        assertEquals(listOf(10, 55, 10, 55), measure(1620))
        // An odd leftover of 91 px splits 45 to the top and 46 to the bottom.
        assertEquals(listOf(10, 55, 10, 56), measure(1621))
        // Cells shrink from 250 to 235 px high, so an icon's top padding drops by 7.
        val container = make<Grid>("$L.ShortcutAndWidgetContainer", context).apply { mActivity = Launcher() }
        layout.apply { mCellWidth = 235; mCellHeight = 250; addView(container) }
        // Fired with zero specs because the hook only reads the cell layout's cell size.
        fire("onMeasure", container, 0, 0)
        val icon = make<TextView>("$L.BubbleTextView", context).apply { setPadding(0, 20, 0, 0) }
        fire("measureChild", container, icon)
        // The cell height takes the 235 px width. The icon's top padding drops by half of 15 px
        // rounded down: 20 to 13.
        assertEquals(listOf(235, 235, 13), listOf(container.mCellWidth, container.mCellHeight, icon.paddingTop))
        // Padding someone else set becomes the new base: 240 px cells, 81 px left over.
        layout.setPadding(0, 0, 0, 0)
        // 240 px cells take 1540 px, and the 81 px left over splits 40 top and 41 bottom.
        assertEquals(listOf(0, 40, 0, 41), measure(1621))
        store.squareGridCells = false
        // With the setting off, the padding returns to the base of 0, not to the last square-cell
        // values.
        assertEquals(listOf(0, 0, 0, 0), measure(1620))
    }

    @Test
    fun widgetResizeSpansOneCellToTheWholeGridExceptInStacks() {
        // Installs only the resize hook.
        load { loadHooker(WidgetResizeHook) }
        for (stacked in listOf(false, true)) {
            val handle = View(context).apply { visibility = View.INVISIBLE }
            val frame = make<ResizeFrame>("$L.AppWidgetResizeFrame")
                .apply { mWidgetView = Widget(stacked); mCellLayout = Widget(stacked); mDragHandles = arrayOf(handle, "not a view") }
            fire("setupForWidget", frame, null, null, null)
            // Outside a stack, spans run from 1 to the whole 4×5 grid and both resize directions
            // open. Inside a stack, the preset 2s stay.
            val expected = if (stacked) listOf(2, 2, 2, 2, false, false, View.INVISIBLE) else listOf(1, 4, 1, 5, true, true, View.VISIBLE)
            assertEquals(expected, listOf(frame.mMinHSpan, frame.mMaxHSpan, frame.mMinVSpan, frame.mMaxVSpan,
                frame.mHorizontalResizeActive, frame.mVerticalResizeActive, handle.visibility))
        }
    }

    @Test
    fun foldersPreviewNineIconsInThreeByThreeCellsAndOpenFourByFour() {
        store.folderPreview3x3 = true
        load { loadHooker(FolderPreviewHook) }
        // Nine preview items instead of the stock count.
        assertEquals(9, fire("getMaxNumItemsInPreview", make<Any>("$L.folder.ClippedFolderIconLayoutRule"), false).result)
        val organizer = make<Organizer>("$L.folder.FolderGridOrganizer")
        // Rank 8 is forced into the preview; rank 9 is left to the original, shown as NOT_SET.
        assertEquals(listOf(true, NOT_SET), listOf(8, 9).map { fire("isItemInPreview", organizer, 0, it).result })
        // Twenty items open a 4×4 grid with 16 per page.
        fire("setContentSize", organizer, 20)
        assertEquals(listOf(4, 4, 4, 4, 16), listOf(organizer.mMaxCountX, organizer.mMaxCountY, organizer.mCountX, organizer.mCountY, organizer.mMaxItemsPerPage))
        // A big folder keeps its own page size of 9.
        assertEquals(9, make<Organizer>("$L.folder.FolderGridOrganizer").apply { mBigFolder = true; fire("setContentSize", this, 20) }.mMaxItemsPerPage)
        // Density 1, preview size 40: the centre item (4) moves by (3, 0) and is drawn 38 px wide.
        val info = Info()
        val manager = make<Previews>("$L.folder.PreviewItemManager").apply { mIcon = Icon(info); mContext = context }
        // Index 2 of the drawPreviewItem arguments is the offset and index 6 the size, as the hook
        // leaves them.
        fun item() = fire("drawPreviewItem", manager, null, null, PointF(10f, 10f), false, null, 4, 40f).args.let { listOf(it[2], it[6]) }
        // The original lambda runs between the before and after callbacks. It therefore sees the
        // 2×2 spans and moved items that draw sets up, and the lines after it check that they are
        // undone.
        fire("draw", manager, null) {
            assertEquals(listOf(2, 2), listOf(info.spanX, info.spanY))
            assertEquals(listOf(PointF(13f, 10f), 38f), item())
        }
        assertEquals(listOf(1, 1), listOf(info.spanX, info.spanY))
        assertEquals(listOf(PointF(10f, 10f), 40f), item())
    }

    @Test
    fun coverDockDrawsACentredPanelAndGivesStockBackOnTheInnerScreen() {
        // 90% size shows up as scaleX 0.9 below.
        store.coverDockSizePercent = 90
        val stock = ColorDrawable(Color.TRANSPARENT)
        val dock = coverDock(stock)
        // 75% of 1080 px leaves 135 px each side; 80% of the 150 px between the paddings, centred on y 95.
        assertEquals(Rect(135, 35, 945, 155), dock.background.bounds)
        assertEquals(listOf(137, 20, 137, 30, 0.9f), listOf(dock.paddingStart, dock.paddingTop, dock.paddingEnd, dock.paddingBottom, dock.scaleX))
        // Touches going down beside the panel go to what lies behind the dock; a press that began on it still gets its lift there.
        assertEquals(listOf(false, NOT_SET, NOT_SET), listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_DOWN to 540f, MotionEvent.ACTION_UP to 100f)
            .map { (action, x) -> fire("dispatchTouchEvent", dock, MotionEvent.obtain(0, 0, action, x, 10f, 0)).result })
        store.coverDockEnabled = false
        // Measuring again with the setting off puts back the stock background, padding and scale.
        fire("onMeasure", dock, exactly(1080), exactly(200))
        assertSame(stock, dock.background)
        assertEquals(listOf(0, 20, 0, 30, 1f), listOf(dock.paddingStart, dock.paddingTop, dock.paddingEnd, dock.paddingBottom, dock.scaleX))
    }

    @Test
    fun coverDockPanelFitsShortDocksAndIsHiddenOnWideHosts() {
        // With no stock background, the panel is a GradientDrawable whose setBounds places it.
        val dock = coverDock(null)
        val panel = dock.background as GradientDrawable
        // 100 px high: 40 px panel centred between the paddings, corners capped at half its height.
        panel.setBounds(0, 0, 1080, 100)
        // 50 px between the 20 and 30 px paddings: 80% is 40 px, centred on y 45, giving 25 to 65.
        // The corners are 20 px, half of that height.
        assertEquals(listOf(Rect(135, 25, 945, 65), 20f), listOf(panel.bounds, panel.cornerRadius))
        // Paddings that leave no room: 80% of the whole height.
        panel.setBounds(0, 0, 1080, 40)
        // The 50 px of padding exceeds 40, so 80% of the whole height is used: 32 px centred on y
        // 20 gives 4 to 36.
        assertEquals(Rect(135, 4, 945, 36), panel.bounds)
        panel.setBounds(0, 0, 1500, 200)
        // A 1500 px host counts as wide and gets no panel.
        assertTrue(panel.bounds.isEmpty)
        // At full width a floating island still keeps 8 dp from each side.
        store.coverDockWidthPercent = 100; store.coverDockFloatingIsland = true
        fire("onMeasure", dock, exactly(1080), exactly(200))
        // At density 1, 8 dp is 8 px per side. The height is 120 px centred on y 95, as in the
        // first dock test.
        assertEquals(Rect(8, 35, 1072, 155), panel.bounds)
    }

    @Test
    fun dockScaleFollowsStockAnimationWithoutCompoundingItsOwnFactor() {
        // The second update passes the applied 0.8 back in. It is recognised as the state's own
        // output, so the stock stays 1 and the result is 0.9 rather than 0.72.
        val state = DockScaleState(1f, 1f).apply { update(1f, 1f, 0.8f); update(appliedScaleX, appliedScaleY, 0.9f) }
        assertEquals(listOf(0.9f, 0.9f), listOf(state.appliedScaleX, state.appliedScaleY))
        // A stock animation value of 0.5 times the factor 0.9 gives 0.45.
        assertEquals(0.45f, state.onStockScaleX(0.5f))
        // A scale someone else set becomes the new stock value.
        state.update(2f, state.appliedScaleY, 0.5f)
        // x: 2 times 0.5 gives 1. y: the applied value keeps stock 1, giving 0.5.
        assertEquals(listOf(1f, 0.5f), listOf(state.appliedScaleX, state.appliedScaleY))
    }

    @Test
    fun mainDockGetsGlassOnTheMainDisplayWithoutTheLauncherBlurUnderIt() {
        store.mainDockLiquidGlass = true
        load { loadHooker(MainDockGlassHook) }
        val stock = GradientDrawable().apply { setPadding(1, 2, 3, 4) }
        val bg = View(context).apply { background = stock }
        // 2000 px wide counts as the main display; the 1080 px hotseat below counts as the cover
        // screen.
        val main = hotseat(2000, 200).apply { mBgView = bg; addView(bg) }
        fire("layoutBgView", main)
        assertNotSame(stock, bg.background)
        // The glass background reports the stock drawable's padding.
        assertEquals(Rect(1, 2, 3, 4), Rect().also { bg.background.getPadding(it) })
        val quickstep = make<Any>("$L.uioverrides.QuickstepLauncher")
        // Blur on the dock background is skipped by returning null; any other view runs the
        // original.
        assertEquals(listOf(null, NOT_SET), listOf(bg, View(context)).map { fire("addBlurTarget", quickstep, null, null, it).result })
        // A cover-screen dock keeps its stock background.
        val coverBg = View(context).apply { background = ColorDrawable(Color.BLACK) }
        fire("layoutBgView", hotseat(1080, 200).apply { mBgView = coverBg })
        assertTrue(coverBg.background is ColorDrawable)
        // With the setting off, the next layout puts back the exact stock drawable.
        store.mainDockLiquidGlass = false
        fire("layoutBgView", main)
        assertSame(stock, bg.background)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun mainDockCornerIsStockOr28dpButAtMostHalfTheShorterSide() {
        store.mainDockFrost = true
        load { loadHooker(MainDockGlassHook) }
        fun corner(stock: Drawable, width: Int, height: Int): Float {
            val bg = View(context).apply { background = stock }
            fire("layoutBgView", hotseat(2000, 200).apply { mBgView = bg })
            return Outline().also { bg.background.setBounds(0, 0, width, height); bg.background.getOutline(it) }.radius
        }
        fun rounded(radius: Float) = GradientDrawable().apply { cornerRadius = radius }
        // No stock radius: 28 dp = 84 px at density 3, but at most 60 px on a 120 px high dock.
        assertEquals(listOf(60f, 84f, 30f, 60f), listOf(corner(ColorDrawable(), 300, 120), corner(ColorDrawable(), 300, 1000),
            corner(rounded(30f), 300, 120), corner(rounded(90f), 300, 120)))
    }

    @Test
    fun folderGlassWrapsThePanelOnceAndScalesOpenFolderBlur() {
        // 40% turns into the 0.4 blur factor checked below.
        store.folderLiquidGlass = true; store.ccBackgroundBlurPercent = 40
        load { loadHooker(FolderGlassHook) }
        val stock = GradientDrawable().apply { cornerRadius = 12f; setColor(Color.WHITE); alpha = 200 }
        val folder = make<FolderView>("$L.folder.Folder", context).apply { mBackground = stock }
        // Wraps the stock panel and keeps its radius and alpha.
        fire("onFinishInflate", folder)
        val glass = folder.mBackground!!
        assertEquals(listOf(false, 12f, 200), listOf(glass === stock, glass.cornerRadius, glass.alpha))
        // A later layout keeps the same glass rather than wrapping it again.
        fire("onLayout", folder, false, 0, 0, 10, 10)
        assertSame(glass, folder.mBackground)
        // A progress of 1 reaches the window as 0.4.
        assertEquals(0.4f, fire("updateWindowForBlurs", folder, folder, View(context), 1f).args[2])
    }

    @Test
    fun folderGlassArithmetic() {
        // 1000 px less 40 px of padding and three 20 px gaps, shared by 4 rows; no rows gives 0.
        assertEquals(listOf(225, 0), listOf(FolderGlassPolicy.squareCellHeight(1000, 40, 4, 20), FolderGlassPolicy.squareCellHeight(1000, 40, 0, 20)))
        // 50% of 0.8 gives 0.4; values above 100 act as 100 and below 0 as 0.
        assertEquals(listOf(0.4f, 0.8f, 0f), listOf(50, 150, -5).map { FolderGlassPolicy.blurProgress(0.8f, it) })
        // A popup folder fades with the fill alpha against the stock fill (none counts as 1); fullscreen keeps the drawable's.
        assertEquals(listOf(100, 255, 200), listOf(FolderGlassPolicy.containerOpacity(false, 200, 128, 255),
            FolderGlassPolicy.containerOpacity(false, 200, 255, 0), FolderGlassPolicy.containerOpacity(true, 200, 128, 255)))
        // The smaller of the two sides, but never below 0.
        assertEquals(listOf(200, 0), listOf(FolderGlassPolicy.containerSide(300, 200), FolderGlassPolicy.containerSide(-5, 10)))
    }

    @Test
    fun motoClockTextOnTheWorkspaceDrawsThroughTheGlassShader() {
        store.motoWidgetClockLiquidGlass = true
        load { loadHooker(MotoWidgetClockGlassHook) }
        // Each view gets a platform id named "time" or "icon" and a real size, so the hook can
        // classify and draw it.
        fun text(name: String) = TextView(context).apply { id = resources.getIdentifier(name, "id", "android"); layout(0, 0, 100, 40) }
        val (time, icon) = listOf(text("time"), text("icon"))
        val host = AppWidgetHostView(context).apply { addView(time); addView(icon) }
        // The provider package is the one MotoWidgetClockScope treats as the clock widget.
        host.setAppWidget(1, AppWidgetProviderInfo().apply { provider = ComponentName("com.motorola.timeweatherwidget", "Clock") })
        // Placing the host in a Workspace supplies the third condition for shouldApply.
        make<FrameLayout>("$L.Workspace", context).addView(host)
        fire("setAppWidget", host, 1, host.appWidgetInfo)
        val canvas = RenderNode("frame").beginRecording()
        // While the original onDraw runs, the canvas argument is a different one. Afterwards
        // args[0] is the caller's canvas again.
        val drawn = fire("onDraw", time, canvas) { assertNotSame(canvas, it.args[0]) }
        assertSame(canvas, drawn.args[0])
        // The "icon" view is drawn on the caller's canvas unchanged.
        fire("onDraw", icon, canvas) { assertSame(canvas, it.args[0]) }
    }

    @Test
    fun motoWidgetGlassPartsAreWholeClockAndWeatherTokens() {
        // Camel case splits into tokens; a structural word anywhere, or a whole "bg" token, rules a part out.
        assertEquals(listOf(true, true, false, false, true, false),
            listOf("timeText", "weather_icon", "clock_background", "bg_time", "rgb_time", "timestamp").map(MotoWidgetClockScope::isGlassPart))
        val moto = "com.motorola.timeweatherwidget"
        // All three conditions must hold: the setting on, the clock provider, and the last flag
        // true.
        assertEquals(listOf(true, false, false, false), listOf(true to moto, false to moto, true to "com.other")
            .map { (on, provider) -> MotoWidgetClockScope.shouldApply(on, provider, true) } + MotoWidgetClockScope.shouldApply(true, moto, false))
    }

    /** A dock on the cover screen (cover dock on, 75% wide, 80% high) as the launcher measures it. */
    private fun coverDock(stock: Drawable?): Dock {
        store.coverDockEnabled = true; store.coverDockWidthPercent = 75; store.coverDockHeightPercent = 80
        load { loadHooker(CoverDockHook) }
        // Paddings of 20 and 30 frame the 150 px band that the panel's height percent is taken
        // from.
        return hotseat(1080, 200).apply { background = stock; setPadding(0, 20, 0, 30); fire("onMeasure", this, exactly(1080), exactly(200)) }
    }

    /**
     * layout() gives the dock a real size, which the hooks use to tell the cover screen from the
     * main display.
     */
    private fun hotseat(width: Int, height: Int) = make<Dock>("$L.Hotseat", context).apply { layout(0, 0, width, height) }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /**
     * Uses the same preferences name as the settings file that SettingsStore writes.
     */
    private fun installLauncherHooker() = load { LauncherHooker.install(this, prefs("moto_launcher_tweaks")) }

    /** Runs the install in the launcher package, as the entry does; [fire] runs the hooks placed from then on. */
    private fun load(install: PackageParam.() -> Unit) = hooks.load("com.motorola.launcher3", launcher, install)

    /** Calls the hooked members named [name] that [self] has, or constructors so named, as the framework does. */
    private fun fire(name: String, self: Any?, vararg args: Any?, original: (MethodHookParam) -> Unit = {}) =
        hooks.fire(name, { it.name == name && (it is Constructor<*> || it.declaringClass.isInstance(self)) }, self, args, original = original)

    @Suppress("UNCHECKED_CAST")
    private fun <T> make(name: String, vararg args: Any?): T =
        launcher.loadClass(name).constructors.first { it.parameterCount == args.size }.newInstance(*args) as T

    private companion object {
        const val L = "com.android.launcher3"
        /**
         * The JVM descriptor of Object, used to build the method descriptors below.
         */
        const val O = "Ljava/lang/Object;"
        /**
         * Methods listed here are generated as native with no body. fire never calls an original,
         * only the callbacks and the test's lambda, so a void return is enough and any result
         * comes from the callbacks.
         */
        val CLASSES: Map<String, Pair<Class<*>, List<String>>> = mapOf(
            "$L.BubbleTextView" to (TextView::class.java to listOf("setTextVisibility(Z)V")),
            "$L.InvariantDeviceProfile" to (Idp::class.java to listOf("<init>(Landroid/content/Context;)V")),
            "$L.DeviceProfile" to (Profile::class.java to listOf("<init>(${O.repeat(13)})V")),
            "$L.CellLayout" to (Grid::class.java to listOf("onMeasure(II)V")),
            "$L.ShortcutAndWidgetContainer" to (Grid::class.java to listOf("onMeasure(II)V", "measureChild(Landroid/view/View;)V")),
            "$L.icons.BaseIconFactory" to (Plain::class.java to
                listOf("createBadgedIconBitmap(Landroid/graphics/drawable/Drawable;Lcom/android/launcher3/icons/BaseIconFactory\$IconOptions;[FZ)V")),
            "$L.icons.BaseIconFactory\$IconOptions" to (Options::class.java to emptyList()),
            "$L.AppWidgetResizeFrame" to (ResizeFrame::class.java to listOf("setupForWidget($O$O$O)V")),
            "$L.folder.ClippedFolderIconLayoutRule" to (Plain::class.java to listOf("getMaxNumItemsInPreview(Z)V")),
            "$L.folder.FolderGridOrganizer" to (Organizer::class.java to listOf("isItemInPreview(II)V", "setContentSize(I)V")),
            "$L.folder.PreviewItemManager" to (Previews::class.java to listOf("draw(Landroid/graphics/Canvas;)V",
                "drawPreviewItem(Landroid/graphics/Canvas;Lcom/android/launcher3/folder/PreviewItemDrawingParams;" +
                    "Landroid/graphics/PointF;ZLandroid/graphics/Path;IF)V")),
            "$L.Hotseat" to (Dock::class.java to listOf("layoutBgView()V")),
            "$L.uioverrides.QuickstepLauncher" to (Plain::class.java to listOf("addBlurTarget($O${O}Landroid/view/View;)V")),
            "$L.folder.Folder" to (FolderView::class.java to listOf("updateWindowForBlurs($O${O}F)V")),
            "$L.Utilities" to (Util::class.java to emptyList()),
            "$L.folder.PreviewItemDrawingParams" to (Plain::class.java to emptyList()),
            "$L.AbstractFloatingView" to (Plain::class.java to emptyList()),
            "$L.folder.FolderIcon" to (FrameLayout::class.java to emptyList()),
            "$L.Workspace" to (FrameLayout::class.java to emptyList()),
        )
    }
}
