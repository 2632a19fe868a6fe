package com.altarex.mod.hooks

/** The plain arithmetic behind FolderGlassHook's square folders, blur and glass opacity. */
internal object FolderGlassPolicy {
    /**
     * Cell height that fills a square of pagedWidth: the width less the vertical padding (chrome)
     * and the gaps between rows, shared by the rows. No rows gives 0.
     */
    fun squareCellHeight(pagedWidth: Int, chrome: Int, rows: Int, borderY: Int): Int =
        if (rows <= 0) 0 else (pagedWidth - chrome - borderY * (rows - 1)) / rows

    /** The blur alpha scaled by the configured percent, clamped to 0..100 as Control Center does. */
    fun blurProgress(alpha: Float, percent: Int): Float = alpha * ControlCenterBlurPolicy.scale(percent)

    /**
     * The popup folder follows the launcher's fill-alpha animation; the fullscreen container keeps
     * the drawable alpha.
     */
    fun containerOpacity(fullscreen: Boolean, drawableAlpha: Int, fillAlpha: Int, stockFillAlpha: Int): Int =
        if (fullscreen) drawableAlpha else LauncherGlassPalette.folderOpacity(drawableAlpha, fillAlpha, stockFillAlpha)

    /** Side of the square glass in fullscreen folders: the shorter side, never negative. */
    fun containerSide(width: Int, height: Int): Int = minOf(width, height).coerceAtLeast(0)
}
