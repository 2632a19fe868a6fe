/*
 * Shows the settings app's one screen, switching between its pages by visibility, and binds each
 * switch, spinner, seek bar and slider to a SettingsStore property: the stored value fills the
 * control first, then user changes write back. onCreate must create the store before any bind
 * call. It then wires the status bar lists, scope status, root actions, backups, log page and
 * update check, and restores page state last from the saved bundle. Root work goes through
 * RootShell with callbacks that set the status text, and the update check runs on a worker thread
 * before returning to the UI thread.
 */
package com.altarex.mod

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The settings screen: one page at a time (home, features, log, more and the sub-pages the feature
 * cards open), each row bound both ways to its SettingsStore property.
 */
class MainActivity : Activity() {
    /**
     * Public for reading, so code holding the activity, such as saveBackgroundBlur and the
     * listener classes built with this activity, can reach the store. It is assigned once in
     * onCreate before any bind call, and reading it before then throws.
     */
    lateinit var settings: SettingsStore
        private set

    /**
     * Both adapters are assigned in setupStatusBarOrder, so persistStatusBarOrder throws if it is
     * called before that.
     */
    private lateinit var statusLeft: StatusBarOrderAdapter
    private lateinit var statusRight: StatusBarOrderAdapter
    /**
     * The page on screen, saved across recreation; when it differs from parentPage, back goes to
     * parentPage instead of closing the activity.
     */
    private var currentPage = R.id.page_home
    // The nav page a sub-page was opened from; the back button returns there.
    private var parentPage = R.id.page_home

    /**
     * Wrapping here, before any resource is loaded, makes every string and layout come in the
     * chosen language; a recreation runs it again with the new choice.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    /**
     * Order matters: the layout must be set before any findViewById, settings before the binders,
     * and updateOverview after them. parentPage is restored before showPage because a restored
     * sub-page keeps it. For example, a saved page_lock_screen with parent page_features shows the
     * back button and keeps the features nav item selected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        settings = SettingsStore(this)
        setupNavigation()
        showVersion()
        setupFeatures()
        bindSwitches()
        bindSpinners()
        bindSeekBars()
        bindSliders()
        setupStatusBarOrder()
        setupLanguage()
        setupScopeStatus()
        setupRootActions()
        setupBackup()
        setupLogPage()
        // True only on a fresh start, so a recreation such as a language change does not check
        // again.
        setupUpdateCheck(savedInstanceState == null)
        updateOverview()
        // A null bundle on a fresh start falls back to the home page for both values.
        parentPage = savedInstanceState?.getInt(KEY_PARENT_PAGE) ?: R.id.page_home
        showPage(savedInstanceState?.getInt(KEY_PAGE) ?: R.id.page_home)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PAGE, currentPage)
        outState.putInt(KEY_PARENT_PAGE, parentPage)
    }

    /**
     * On a sub-page, back returns to the nav page it came from. On any nav page, where both ids
     * are equal, the default back behavior runs, so back from the log page leaves the activity
     * rather than going home.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (currentPage != parentPage) showPage(parentPage) else super.onBackPressed()
    }

    /**
     * Fills the home summary: the grid as columns then rows, the dock icon count, and the folder
     * preview switch as on or off. It is public, and the switch listener calls it after every
     * change.
     */
    fun updateOverview() {
        findViewById<TextView>(R.id.text_overview_grid).text =
            getString(R.string.value_grid_format, settings.gridColumns, settings.gridRows)
        findViewById<TextView>(R.id.text_overview_dock).text = getString(R.string.value_dock_format, settings.dockIcons)
        findViewById<TextView>(R.id.text_overview_folder)
            .setText(if (settings.folderPreview3x3) R.string.value_on else R.string.value_off)
    }

    /**
     * setReadable(true, false) and setExecutable(true, false) grant the right to every user, not
     * just the owner, so other processes can read the file and pass through the folders above it.
     * The returned booleans are ignored, so a failed change goes unnoticed here.
     */
    fun syncModulePrefs() {
        // The hooked apps read the settings file by path, so it and the folders above it stay
        // readable for them after a write.
        val dataDir = File(applicationInfo.dataDir)
        File(dataDir, "shared_prefs/moto_launcher_tweaks.xml").setReadable(true, false)
        File(dataDir, "shared_prefs").setExecutable(true, false)
        dataDir.setExecutable(true, false)
    }

    /**
     * Comma-joined keys, which bindStatusList splits again on the next start; adapter order is the
     * saved order, so keys a then b are stored as "a,b".
     */
    fun persistStatusBarOrder() {
        settings.statusBarLeftOrder = statusLeft.keys().joinToString(",")
        settings.statusBarRightOrder = statusRight.keys().joinToString(",")
    }

    /**
     * Nav buttons open top-level pages, and the feature buttons open sub-pages. Back always
     * targets the current parentPage, read at click time.
     */
    private fun setupNavigation() {
        NAV_PAGES.forEach { (nav, page) -> findViewById<View>(nav).setOnClickListener { showPage(page) } }
        mapOf(
            R.id.button_appearance_shortcut to R.id.page_appearance,
            R.id.button_systemui_shortcut to R.id.page_systemui,
            R.id.button_open_launcher_settings to R.id.page_appearance,
            R.id.button_open_systemui_settings to R.id.page_systemui,
            R.id.button_open_lock_screen_settings to R.id.page_lock_screen,
            R.id.button_open_framework_settings to R.id.page_framework,
            R.id.button_open_moto_widget_settings to R.id.page_moto_widget,
        ).forEach { (button, page) -> findViewById<View>(button).setOnClickListener { showPage(page) } }
        findViewById<View>(R.id.button_back).setOnClickListener { showPage(parentPage) }
    }

    /**
     * Only a nav page becomes the parent; opening a sub-page keeps the previous parent. For
     * example, home then features sets parent to features, and then lock screen leaves parent on
     * features with back shown. Every page id must be a PAGE_HEADERS key, because getValue throws
     * otherwise and only listed pages are hidden.
     */
    private fun showPage(page: Int) {
        if (page in NAV_PAGES.values) parentPage = page
        currentPage = page
        PAGE_HEADERS.keys.forEach { findViewById<View>(it).visibility = if (it == page) View.VISIBLE else View.GONE }
        val (title, subtitle) = PAGE_HEADERS.getValue(page)
        findViewById<TextView>(R.id.text_page_title).setText(title)
        findViewById<TextView>(R.id.text_page_subtitle).setText(subtitle)
        findViewById<View>(R.id.button_back).visibility = if (page == parentPage) View.GONE else View.VISIBLE
        // The highlight follows the parent, so a sub-page keeps the nav item it was opened from
        // selected.
        NAV_PAGES.forEach { (nav, navPage) -> findViewById<View>(nav).isSelected = navPage == parentPage }
    }

    /**
     * The same formatted version string goes to the header and to the about text.
     */
    private fun showVersion() {
        val version = getString(R.string.app_version_format, BuildConfig.VERSION_NAME)
        findViewById<TextView>(R.id.text_app_version).text = version
        findViewById<TextView>(R.id.text_about_version).text = version
    }

    private fun setupFeatures() {
        showAppIcon(R.id.icon_launcher_app, R.string.feature_launcher_package)
        showAppIcon(R.id.icon_systemui_app, R.string.feature_systemui_package)
        showAppIcon(R.id.icon_moto_widget_app, R.string.feature_moto_widget_package)
    }

    // Keeps the placeholder icon when the target app is not installed.
    private fun showAppIcon(viewId: Int, packageRes: Int) {
        // getApplicationIcon throws NameNotFoundException for a package that is not installed, and
        // the early return leaves the view as the layout made it.
        val icon = try {
            packageManager.getApplicationIcon(getString(packageRes))
        } catch (e: PackageManager.NameNotFoundException) {
            return
        }
        findViewById<ImageView>(viewId).apply {
            // Clearing the placeholder's background and padding lets the real app icon fill the
            // whole view.
            background = null
            setPadding(0, 0, 0, 0)
            setImageDrawable(icon)
        }
    }

    /**
     * Each entry pairs a switch id with a bound mutable property reference, so a single loop can
     * read the stored value and write it back for all of them.
     */
    private fun bindSwitches() {
        val switches = listOf(
            R.id.switch_hide_labels to settings::hideLabels,
            R.id.switch_folder_preview_3x3 to settings::folderPreview3x3,
            R.id.switch_widget_free_resize to settings::widgetFreeResize,
            R.id.switch_square_grid_cells to settings::squareGridCells,
            R.id.switch_main_dock_frost to settings::mainDockFrost,
            R.id.switch_main_dock_liquid_glass to settings::mainDockLiquidGlass,
            R.id.switch_folder_liquid_glass to settings::folderLiquidGlass,
            R.id.switch_enable_cover_dock to settings::coverDockEnabled,
            R.id.switch_cover_dock_floating_island to settings::coverDockFloatingIsland,
            R.id.switch_cover_dock_frost to settings::coverDockFrost,
            R.id.switch_cover_dock_liquid_glass to settings::coverDockLiquidGlass,
            R.id.switch_moto_widget_clock_liquid_glass to settings::motoWidgetClockLiquidGlass,
            R.id.switch_sb_show_seconds to settings::sbShowSeconds,
            R.id.switch_sb_hide_volte to settings::sbHideVolte,
            R.id.switch_sb_ios_icons to settings::sbIosIcons,
            R.id.switch_sb_custom_padding to settings::sbEnableCustomPadding,
            R.id.switch_cc_swap_sliders to settings::ccSwapSliders,
            R.id.switch_cc_compact_layout to settings::ccCompactLayout,
            R.id.switch_cc_liquid_glass to settings::ccLiquidGlass,
            R.id.switch_cc_ios_connectivity to settings::ccIosConnectivity,
            R.id.switch_notification_media_frost to settings::notificationMediaFrost,
            R.id.switch_media_artwork_light_brightness to settings::mediaArtworkLightBrightness,
            R.id.switch_notification_keep_silent_visible to settings::notificationKeepSilentVisible,
            R.id.switch_lock_keep_large_clock to settings::lockKeepLargeClock,
            R.id.switch_lock_clock_liquid_glass to settings::lockClockLiquidGlass,
            R.id.switch_lock_icon_above_clock to settings::lockIconAboveClock,
            R.id.switch_lock_shortcut_blur to settings::lockShortcutBlur,
            R.id.switch_lock_edge_camera to settings::lockEdgeCamera,
            R.id.switch_lock_media_compact to settings::lockMediaCompact,
            R.id.switch_lock_pin_auto_confirm to settings::lockPinAutoConfirm,
            R.id.switch_battery_charge_limit to settings::batteryChargeLimit,
            R.id.switch_battery_disable_overheat to settings::batteryDisableOverheatShutdown,
            R.id.switch_disable_flag_secure to settings::disableFlagSecure,
            R.id.switch_disable_camera_sound to settings::disableCameraSound,
            R.id.switch_corepatch_bypass_signatures to settings::corepatchBypassSignatures,
            R.id.switch_corepatch_allow_downgrade to settings::corepatchAllowDowngrade,
            R.id.switch_corepatch_bypass_digest to settings::corepatchBypassDigest,
            R.id.switch_safe_mode to settings::safeMode,
            R.id.switch_auto_update_check to settings::autoUpdateCheck,
        )
        // The store clears the partner of an enabled frost / liquid glass option; its switch follows.
        val partners = mapOf(
            R.id.switch_main_dock_frost to R.id.switch_main_dock_liquid_glass,
            R.id.switch_main_dock_liquid_glass to R.id.switch_main_dock_frost,
            R.id.switch_cover_dock_frost to R.id.switch_cover_dock_liquid_glass,
            R.id.switch_cover_dock_liquid_glass to R.id.switch_cover_dock_frost,
        )
        for ((id, property) in switches) {
            val partner = partners[id]?.let { findViewById<CompoundButton>(it) }
            findViewById<CompoundButton>(id).apply {
                // The stored state is set before the listener is attached, so filling the switch
                // does not write anything back.
                isChecked = property.get()
                setOnCheckedChangeListener { _, checked ->
                    property.set(checked)
                    // Unchecking the partner fires the partner's own listener, which stores false
                    // for it and runs updateOverview again. For example, checking main dock liquid
                    // glass while frost is on stores true for liquid glass, unchecks the frost
                    // switch, and the frost listener then stores false.
                    if (checked) partner?.isChecked = false
                    // The home overview shows the folder preview switch.
                    updateOverview()
                }
            }
        }
    }

    /**
     * List order is display order and need not follow the enum, so the icon shape spinner shows
     * SQUIRCLE second. Each choice stores the enum's key. The PIN list runs over lengths 4 to 16,
     * which is 13 entries, so a stored 6 selects position 2.
     */
    private fun bindSpinners() {
        bindChoice(
            R.id.spinner_icon_shape,
            listOf(
                HookConfig.IconShape.SYSTEM to R.string.icon_shape_system,
                HookConfig.IconShape.SQUIRCLE to R.string.icon_shape_squircle,
                HookConfig.IconShape.CIRCLE to R.string.icon_shape_circle,
                HookConfig.IconShape.SQUARE to R.string.icon_shape_square,
                HookConfig.IconShape.DIAMOND to R.string.icon_shape_diamond,
            ).map { (shape, label) -> shape to getString(label) },
            HookConfig.IconShape.fromKey(settings.iconShape),
        ) { settings.iconShape = it.key }
        bindChoice(
            R.id.spinner_battery_icon_style,
            listOf(
                HookConfig.BatteryIconStyle.SYSTEM to R.string.battery_icon_style_system,
                HookConfig.BatteryIconStyle.CIRCLE to R.string.battery_icon_style_circle,
                HookConfig.BatteryIconStyle.PILL to R.string.battery_icon_style_pill,
                HookConfig.BatteryIconStyle.HIDDEN to R.string.battery_icon_style_hidden,
            ).map { (style, label) -> style to getString(label) },
            HookConfig.BatteryIconStyle.fromKey(settings.batteryIconStyle),
        ) { settings.batteryIconStyle = it.key }
        bindChoice(
            R.id.spinner_battery_percent_style,
            listOf(
                HookConfig.BatteryPercentStyle.SYSTEM to R.string.battery_percent_style_system,
                HookConfig.BatteryPercentStyle.ALWAYS to R.string.battery_percent_style_always,
                HookConfig.BatteryPercentStyle.IN_ICON to R.string.battery_percent_style_in_icon,
                HookConfig.BatteryPercentStyle.HIDDEN to R.string.battery_percent_style_hidden,
            ).map { (style, label) -> style to getString(label) },
            HookConfig.BatteryPercentStyle.fromKey(settings.batteryPercentStyle),
        ) { settings.batteryPercentStyle = it.key }
        bindChoice(
            R.id.spinner_lock_pin_length,
            (HookConfig.LOCK_PIN_LENGTH_MIN..HookConfig.LOCK_PIN_LENGTH_MAX)
                .map { it to getString(R.string.lock_pin_length_format, it) },
            settings.lockPinLength,
        ) { settings.lockPinLength = it }
    }

    // The selection is set before the listener, so the spinner's first callback stores the value
    // already stored.
    private fun <T> bindChoice(id: Int, choices: List<Pair<T, String>>, current: T, store: (T) -> Unit) {
        // A current value missing from the list gives indexOfFirst -1, which becomes 0. The first
        // entry is then shown, and the spinner's first callback stores that first choice.
        findViewById<Spinner>(id).apply {
            adapter = spinnerAdapter(choices.map { it.second })
            setSelection(choices.indexOfFirst { it.first == current }.coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // The adapter was built from this same list in the same order, so the position
                // indexes the choices directly.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                    store(choices[position].first)

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
    }

    /**
     * One item layout serves every spinner's closed view and another serves its drop-down rows.
     */
    private fun spinnerAdapter(labels: List<String>) =
        ArrayAdapter(this, R.layout.item_spinner, labels).apply {
            setDropDownViewResource(R.layout.item_spinner_dropdown)
        }

    /**
     * Both grid seek bars and the dock seek bar share the 4 to 10 bounds. Each one gets its stored
     * value and its preference key.
     */
    private fun bindSeekBars() {
        bindGridSeekBar(R.id.seek_grid_rows, R.id.text_grid_rows_value, "grid_rows", settings.gridRows)
        bindGridSeekBar(R.id.seek_grid_columns, R.id.text_grid_columns_value, "grid_columns", settings.gridColumns)
        bindGridSeekBar(R.id.seek_dock_icons, R.id.text_dock_icons_value, "dock_icons", settings.dockIcons)

        val limitText = findViewById<TextView>(R.id.text_battery_charge_limit_value)
        val showLimit = { value: Int -> limitText.text = getString(R.string.battery_charge_limit_value_format, value) }
        findViewById<SeekBar>(R.id.seek_battery_charge_limit).apply {
            // A SeekBar starts at 0, so it is shifted by the minimum. Bounds 50 to 100 give max
            // 50, and a stored 80 becomes progress 30.
            max = HookConfig.CHARGE_LIMIT_MAX - HookConfig.CHARGE_LIMIT_MIN
            progress = settings.batteryChargeLimitValue - HookConfig.CHARGE_LIMIT_MIN
            // The text is set by hand because the listener is attached only after progress is set.
            showLimit(settings.batteryChargeLimitValue)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    val value = progress + HookConfig.CHARGE_LIMIT_MIN
                    showLimit(value)
                    // Only user moves are stored; every change, including one from code, still
                    // updates the text.
                    if (fromUser) settings.batteryChargeLimitValue = value
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })
        }
    }

    // GridSeekBarListener maps progress 0 to the grid minimum of 4.
    private fun bindGridSeekBar(seekId: Int, valueId: Int, key: String, value: Int) {
        // Max is 10 minus 4, which is 6, and a stored 5 becomes progress 1. The value text is set
        // here because the listener comes after the progress.
        val valueView = findViewById<TextView>(valueId)
        findViewById<SeekBar>(seekId).apply {
            max = HookConfig.GRID_MAX - HookConfig.GRID_MIN
            progress = value - HookConfig.GRID_MIN
            valueView.text = value.toString()
            setOnSeekBarChangeListener(GridSeekBarListener(valueView, this@MainActivity, key))
        }
    }

    /**
     * The five percent sliders store through their touch listener. The blur slider also has a
     * change listener for changes that arrive without touch.
     */
    private fun bindSliders() {
        bindPercentSlider(
            R.id.slider_cover_dock_height, R.id.text_cover_dock_height_value,
            HookConfig.COVER_DOCK_HEIGHT_MIN, HookConfig.COVER_DOCK_HEIGHT_MAX, settings.coverDockHeightPercent,
        ) { settings.coverDockHeightPercent = it }
        bindPercentSlider(
            R.id.slider_cover_dock_width, R.id.text_cover_dock_width_value,
            HookConfig.COVER_DOCK_WIDTH_MIN, HookConfig.COVER_DOCK_WIDTH_MAX, settings.coverDockWidthPercent,
        ) { settings.coverDockWidthPercent = it }
        bindPercentSlider(
            R.id.slider_cover_dock_size, R.id.text_cover_dock_size_value,
            HookConfig.COVER_DOCK_SIZE_MIN, HookConfig.COVER_DOCK_SIZE_MAX, settings.coverDockSizePercent,
        ) { settings.coverDockSizePercent = it }
        bindPercentSlider(
            R.id.slider_lock_clock_size, R.id.text_lock_clock_size_value,
            HookConfig.LOCK_CLOCK_SIZE_MIN, HookConfig.LOCK_CLOCK_SIZE_MAX, settings.lockClockSizePercent,
        ) { settings.lockClockSizePercent = it }
        bindPercentSlider(
            R.id.slider_lock_shortcut_size, R.id.text_lock_shortcut_size_value,
            HookConfig.LOCK_SHORTCUT_SIZE_MIN, HookConfig.LOCK_SHORTCUT_SIZE_MAX, settings.lockShortcutSizePercent,
        ) { settings.lockShortcutSizePercent = it }

        // The value is saved when a drag ends; changes made without a drag (keys, accessibility)
        // are saved as they come.
        val trackingBlur = Ref.BooleanRef()
        // trackingBlur is a mutable boolean box shared by the change listener and
        // SystemUiBlurSliderListener. While it holds true, the change listener does not save.
        val blur = percentSlider(
            R.id.slider_cc_background_blur, R.id.value_cc_background_blur,
            HookConfig.CC_BACKGROUND_BLUR_MIN, HookConfig.CC_BACKGROUND_BLUR_MAX, settings.ccBackgroundBlurPercent,
        )
        blur.addOnChangeListener { slider, _, fromUser ->
            if (fromUser && !trackingBlur.element) saveBackgroundBlur(slider, this)
        }
        // The touch listener gets the same box and the slider, so both save paths reach
        // saveBackgroundBlur.
        blur.addOnSliderTouchListener(SystemUiBlurSliderListener(trackingBlur, blur, this))
    }

    /**
     * Here only the touch listener gets the store callback and the bounds; percentSlider's change
     * listener updates text and nothing else.
     */
    private fun bindPercentSlider(sliderId: Int, valueId: Int, min: Int, max: Int, current: Int, store: (Int) -> Unit) {
        percentSlider(sliderId, valueId, min, max, current)
            .addOnSliderTouchListener(CoverDockSliderListener(store, min, max, this))
    }

    // A slider over min..max in steps of 1 whose value text follows it.
    private fun percentSlider(sliderId: Int, valueId: Int, min: Int, max: Int, current: Int): Slider {
        val valueView = findViewById<TextView>(valueId)
        valueView.text = getString(R.string.cover_dock_percent_format, current)
        // The range is set before value so the value is checked against the new bounds. Material's
        // Slider expects the value inside valueFrom to valueTo and on the stepSize grid.
        return findViewById<Slider>(sliderId).apply {
            valueFrom = min.toFloat()
            valueTo = max.toFloat()
            stepSize = 1f
            value = current.toFloat()
            // This runs for every change, from the user or from code, and shows the value as a
            // whole number.
            addOnChangeListener { _, newValue, _ ->
                valueView.text = getString(R.string.cover_dock_percent_format, newValue.toInt())
            }
        }
    }

    /**
     * Each adapter's callback moves the tapped element to the other list. The left lambda names
     * statusRight before it is assigned, which works because it runs only on a later tap.
     */
    private fun setupStatusBarOrder() {
        statusLeft = StatusBarOrderAdapter { moveStatusElement(it, statusLeft, statusRight) }
        statusRight = StatusBarOrderAdapter { moveStatusElement(it, statusRight, statusLeft) }
        bindStatusList(R.id.recycler_status_left, statusLeft, settings.statusBarLeftOrder)
        bindStatusList(R.id.recycler_status_right, statusRight, settings.statusBarRightOrder)
        findViewById<View>(R.id.button_reset_status_order).setOnClickListener {
            // The reset submits both default lists, then saves both orders at once.
            statusLeft.submit(StatusBarElement.defaults(true))
            statusRight.submit(StatusBarElement.defaults(false))
            persistStatusBarOrder()
        }
    }

    /**
     * Keys for which fromKey gives null are dropped, so unknown entries in the stored string do
     * not show. The drag helper is attached to the list and also handed to the adapter.
     */
    private fun bindStatusList(recyclerId: Int, adapter: StatusBarOrderAdapter, order: String) {
        adapter.submit(order.split(",").mapNotNull { StatusBarElement.fromKey(it) })
        val recycler = findViewById<RecyclerView>(recyclerId)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        val dragHelper = ItemTouchHelper(StatusBarDragCallback(adapter, this))
        dragHelper.attachToRecyclerView(recycler)
        adapter.attachDragHelper(dragHelper)
    }

    private fun moveStatusElement(element: StatusBarElement, from: StatusBarOrderAdapter, to: StatusBarOrderAdapter) {
        // The element is added only when remove reports that it was in the source list, so it
        // never appears twice. The order is saved either way.
        if (from.remove(element)) to.add(element)
        persistStatusBarOrder()
    }

    // LanguageSelectedListener recreates the activity, and attachBaseContext applies the language.
    private fun setupLanguage() {
        // An unknown stored language gives index -1, which becomes position 0, the first entry.
        // The listener gets the codes in spinner order.
        findViewById<Spinner>(R.id.spinner_language).apply {
            adapter = spinnerAdapter(LANGUAGES.map { getString(it.second) })
            setSelection(LANGUAGES.indexOfFirst { it.first == settings.appLanguage }.coerceAtLeast(0))
            onItemSelectedListener = LanguageSelectedListener(LANGUAGES.map { it.first }, this@MainActivity)
        }
    }

    // The scope status on the home, features and about texts, from the LSPosed database.
    private fun setupScopeStatus() {
        // Names follow SCOPE_TITLES order, kept by the linked map, and only hooked packages
        // appear. With none hooked, the home hint depends on whether the module is enabled.
        ScopeDetector.detect(this) { result ->
            val names = SCOPE_TITLES.filterKeys { it in result.hooked }.values.joinToString(", ") { getString(it) }
            val home = findViewById<TextView>(R.id.text_home_scope_summary)
            if (names.isEmpty()) {
                home.setText(if (result.moduleEnabled) R.string.home_scope_hint else R.string.settings_activation_hint)
                findViewById<TextView>(R.id.text_feature_scope_summary).setText(R.string.feature_scope_none)
                findViewById<TextView>(R.id.text_about_scope_body).setText(R.string.about_scope_body)
            } else {
                val hooked = getString(R.string.about_scope_body_dynamic, names)
                home.text = getString(R.string.home_status_summary) + "\n" + hooked
                findViewById<TextView>(R.id.text_feature_scope_summary).text = names
                findViewById<TextView>(R.id.text_about_scope_body).text = hooked
            }
        }
    }

    // Root actions from their buttons and from the restart menu, with text_status.
    private fun setupRootActions() {
        // Each button runs its fixed status text and command pair.
        ROOT_ACTIONS.forEach { (button, action) ->
            findViewById<View>(button).setOnClickListener { runRootAction(action.first, action.second) }
        }
        // Each menu item uses its title string resource as its item id. menu.add with an int title
        // loads that string, and getValue maps the clicked id back to its action.
        findViewById<View>(R.id.button_restart_menu).setOnClickListener { anchor ->
            val popup = PopupMenu(this, anchor, Gravity.END, 0, R.style.Widget_Moto_PopupMenu)
            RESTART_MENU.keys.forEach { popup.menu.add(0, it, 0, it) }
            popup.setOnMenuItemClickListener { item ->
                val action = RESTART_MENU.getValue(item.itemId)
                runRootAction(action.first, action.second)
                true
            }
            popup.show()
        }
    }

    /**
     * The running status is shown at once and replaced by the result when the callback runs.
     */
    private fun runRootAction(statusText: Int, command: String) {
        val status = findViewById<TextView>(R.id.text_status)
        status.setText(statusText)
        RootShell.run(command) { ok, output ->
            // With an exit code su ran and the command failed; without one su did not start or timed out.
            status.setText(
                when {
                    ok -> R.string.status_success
                    output.startsWith("exit=") -> R.string.status_failed
                    else -> R.string.status_root_unavailable
                }
            )
        }
    }

    // Backups of the launcher's home-screen database, named by time, listed newest first.
    private val backupDir get() = File(filesDir, "layout_backups")

    /**
     * A backup reads the database as raw bytes through root, because the file belongs to the
     * launcher and cannot be read directly.
     */
    private fun setupBackup() {
        val status = findViewById<TextView>(R.id.text_status)
        listBackups()
        findViewById<View>(R.id.button_backup_layout).setOnClickListener {
            status.setText(R.string.status_backing_up)
            RootShell.runBytes("cat $LAUNCHER_DB") { ok, _, bytes ->
                if (ok) {
                    // Locale.US keeps the digits ASCII in every locale, so backup names sort by
                    // time.
                    val name = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                    // mkdirs creates the folder on the first backup. The list is refreshed only
                    // when the read succeeded.
                    File(backupDir.apply { mkdirs() }, "launcher-$name.db").writeBytes(bytes)
                    listBackups()
                }
                status.setText(if (ok) R.string.status_backup_success else R.string.status_failed)
            }
        }
        findViewById<View>(R.id.button_restore_layout).setOnClickListener {
            // The emptiness check comes first because an empty list still leaves the placeholder
            // entry selectable at position 0. A position outside the list, including -1 for no
            // selection, is refused.
            val position = findViewById<Spinner>(R.id.spinner_backup_list).selectedItemPosition
            val backups = backupFiles()
            when {
                backups.isEmpty() -> status.setText(R.string.backup_empty)
                position !in backups.indices -> status.setText(R.string.backup_none_selected)
                else -> {
                    status.setText(R.string.status_restoring)
                    // Stopping the launcher after the write makes it reopen the restored database.
                    RootShell.runWithInput(
                        "cat > $LAUNCHER_DB && rm -f $LAUNCHER_DB-wal $LAUNCHER_DB-shm && $RESTART_LAUNCHER",
                        backups[position].readBytes(),
                    ) { ok, _ -> status.setText(if (ok) R.string.status_restore_success else R.string.status_failed) }
                }
            }
        }
    }

    /**
     * listFiles gives null when the folder does not exist, and that becomes an empty list.
     * listBackups and the restore button both read this order, so a spinner position indexes the
     * same file.
     */
    private fun backupFiles(): List<File> =
        backupDir.listFiles().orEmpty().sortedWith(BackupNameDescendingComparator())

    // With no backups the spinner's only entry says so.
    private fun listBackups() {
        // The spinner shows file names in backupFiles order.
        val names = backupFiles().map { it.name }
        findViewById<Spinner>(R.id.spinner_backup_list).adapter =
            spinnerAdapter(names.ifEmpty { listOf(getString(R.string.backup_empty)) })
    }

    // ErrorLogger's file read through root, with its line count.
    private fun setupLogPage() {
        val content = findViewById<TextView>(R.id.text_log_content)
        val count = findViewById<TextView>(R.id.text_log_count)
        findViewById<View>(R.id.button_log_refresh).setOnClickListener { loadLog() }
        // Clear empties only the views; the log file stays, and the next refresh shows it again.
        findViewById<View>(R.id.button_log_clear).setOnClickListener {
            content.text = ""
            count.text = ""
        }
        loadLog()
    }

    /**
     * The loading text shows until the root callback replaces it.
     */
    private fun loadLog() {
        val content = findViewById<TextView>(R.id.text_log_content)
        val count = findViewById<TextView>(R.id.text_log_count)
        content.setText(R.string.log_loading)
        val path = ErrorLogger.logFile.path
        // A missing file means nothing was logged yet, not a root failure.
        RootShell.run("[ ! -e $path ] || cat $path") { ok, output ->
            val lines = if (output.isEmpty()) emptyList() else output.lines()
            when {
                !ok -> content.text = getString(R.string.log_root_error) + "\n" + getString(R.string.log_root_hint)
                lines.isEmpty() -> content.setText(R.string.log_empty)
                else -> content.text = output
            }
            // The line count shows only after a successful read.
            count.text = if (ok) getString(R.string.log_line_count, lines.size) else ""
        }
    }

    // The button always checks; opening the app (not a recreation) checks quietly when the
    // switch is on and offers a newer tag only as often as the prompt policy allows.
    private fun setupUpdateCheck(opened: Boolean) {
        // Forced checks report every outcome by toast or dialog.
        findViewById<View>(R.id.button_check_updates).setOnClickListener {
            Toast.makeText(this, R.string.update_checking, Toast.LENGTH_SHORT).show()
            checkForUpdate(force = true)
        }
        // Quiet checks run only on a fresh start with the auto-check switch on.
        if (opened && settings.autoUpdateCheck) checkForUpdate(force = false)
    }

    // The check does network I/O, so it runs off the main thread.
    private fun checkForUpdate(force: Boolean) {
        // The activity may be destroyed before the thread ends, which is why the UI block checks
        // isDestroyed first.
        Thread {
            val result = GitHubReleaseChecker.check(force)
            runOnUiThread {
                // A recreated activity (language change) can no longer show a dialog.
                if (isDestroyed) return@runOnUiThread
                // Only a Success carrying a tag offers an update; a Success with no tag reports up
                // to date.
                val tag = (result as? ReleaseCheckResult.Success)?.tag
                // A failure or no new tag shows a toast only when the check was forced. A forced
                // check always shows the dialog. A quiet one shows it only when canPrompt allows,
                // and records the prompt first.
                when {
                    result is ReleaseCheckResult.Failure ->
                        if (force) Toast.makeText(this, R.string.update_check_failed, Toast.LENGTH_SHORT).show()
                    tag == null -> if (force) Toast.makeText(this, R.string.update_latest, Toast.LENGTH_SHORT).show()
                    force -> showUpdateDialog(tag)
                    GitHubReleaseChecker.canPrompt(tag) -> {
                        GitHubReleaseChecker.recordPrompt(tag)
                        showUpdateDialog(tag)
                    }
                }
            }
        }.start()
    }

    /**
     * The release URL is RELEASE_PAGE followed by the tag. With no app to open it, a toast says
     * so, and "later" just closes the dialog.
     */
    private fun showUpdateDialog(tag: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.update_available_title)
            .setMessage(R.string.update_available_message)
            .setPositiveButton(R.string.update_open_release) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GitHubReleaseChecker.RELEASE_PAGE + tag)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.update_open_failed, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    companion object {
        private const val KEY_PAGE = "page"
        private const val KEY_PARENT_PAGE = "parent_page"

        /**
         * Language codes paired with their labels; list order is spinner order.
         */
        private val LANGUAGES = listOf(
            "en" to R.string.language_en,
            "ja" to R.string.language_ja,
            "zh-CN" to R.string.language_zh_cn,
            "ru" to R.string.language_ru,
        )

        /**
         * Nav view ids mapped to their pages. Its values decide which pages showPage treats as
         * parents.
         */
        private val NAV_PAGES = mapOf(
            R.id.nav_home to R.id.page_home,
            R.id.nav_features to R.id.page_features,
            R.id.nav_log to R.id.page_log,
            R.id.nav_more to R.id.page_more,
        )

        // Each page with its title and subtitle.
        private val PAGE_HEADERS = mapOf(
            R.id.page_home to (R.string.page_home_title to R.string.page_home_subtitle),
            R.id.page_features to (R.string.page_features_title to R.string.page_features_subtitle),
            R.id.page_log to (R.string.page_log_title to R.string.page_log_subtitle),
            R.id.page_more to (R.string.page_more_title to R.string.page_more_subtitle),
            R.id.page_appearance to (R.string.page_appearance_title to R.string.page_appearance_subtitle),
            R.id.page_systemui to (R.string.page_systemui_title to R.string.page_systemui_subtitle),
            R.id.page_lock_screen to (R.string.section_lock_screen_title to R.string.page_lock_screen_subtitle),
            R.id.page_framework to (R.string.page_framework_title to R.string.page_framework_subtitle),
            R.id.page_moto_widget to (R.string.section_moto_widget_title to R.string.page_moto_widget_subtitle),
        )

        /**
         * A fixed path that only root can read or write. RESTART_LAUNCHER force-stops the launcher
         * after a restore or cache clear.
         */
        private const val LAUNCHER_DB = "/data/data/com.motorola.launcher3/databases/launcher.db"
        private const val RESTART_LAUNCHER = "am force-stop com.motorola.launcher3"
        /**
         * Package names as the scope result reports them, with "android" for the system framework
         * scope.
         */
        private val SCOPE_TITLES = linkedMapOf(
            "com.motorola.launcher3" to R.string.feature_launcher_title,
            "com.android.systemui" to R.string.feature_systemui_title,
            "android" to R.string.feature_framework_title,
        )
        // Each root action: its status text while running and the command a phone's root shell runs.
        private val RESTART_MENU = linkedMapOf(
            R.string.restart_menu_launcher to (R.string.status_restarting to RESTART_LAUNCHER),
            R.string.restart_menu_systemui to (R.string.status_restarting_systemui to "killall com.android.systemui"),
            R.string.restart_menu_soft_reboot to (R.string.status_soft_rebooting to "setprop ctl.restart zygote"),
            R.string.restart_menu_device to (R.string.status_rebooting to "reboot"),
            R.string.restart_menu_clear_cache to (R.string.status_clearing_cache to
                "rm -rf /data/data/com.motorola.launcher3/cache/* && $RESTART_LAUNCHER"),
        )
        /**
         * Buttons reuse the menu's entries, so a button and its menu item show the same status and
         * run the same command. button_restart_moto_widget has an entry of its own that the menu
         * lacks.
         */
        private val ROOT_ACTIONS = mapOf(
            R.id.button_restart to RESTART_MENU.getValue(R.string.restart_menu_launcher),
            R.id.button_restart_systemui to RESTART_MENU.getValue(R.string.restart_menu_systemui),
            R.id.button_restart_moto_widget to
                (R.string.status_restarting_moto_widget to "killall com.motorola.timeweatherwidget"),
            R.id.button_soft_reboot to RESTART_MENU.getValue(R.string.restart_menu_soft_reboot),
            R.id.button_clear_cache to RESTART_MENU.getValue(R.string.restart_menu_clear_cache),
        )

        /**
         * It takes the activity as an argument so the touch listener and the change listener can
         * both save. The float value is truncated to an Int, and the prefs file is opened to the
         * hooked processes afterwards.
         */
        fun saveBackgroundBlur(slider: Slider, activity: MainActivity) {
            activity.settings.ccBackgroundBlurPercent = slider.value.toInt()
            activity.syncModulePrefs()
        }
    }
}
