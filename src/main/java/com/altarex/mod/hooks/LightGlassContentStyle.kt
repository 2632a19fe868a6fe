/*
 * Recolors the notification or media text, icons and progress bar under a view root to one shared
 * light-glass tint, and records each view's previous colors so that restore can put them back.
 * apply walks the whole tree depth-first and keeps one State per root in a weak map. restore
 * removes that State and reverts only the views whose colors are still the exact tint instances
 * set here. Views are matched by the resource entry name of their id. If a walk throws, the
 * partial changes are reverted before the error propagates.
 */
package com.altarex.mod.hooks

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import java.util.WeakHashMap

internal object LightGlassContentStyle {
    /**
     * Original seekbar tints; any of them may be null, and restore writes null back as it is.
     */
    private data class Progress(val fill: ColorStateList?, val track: ColorStateList?, val thumb: ColorStateList?)
    private class State {
        /**
         * Weak keys let detached views be collected instead of being kept alive by this state.
         */
        val texts = WeakHashMap<TextView, ColorStateList>()
        val images = WeakHashMap<ImageView, ColorStateList?>()
        val progress = WeakHashMap<SeekBar, Progress>()
    }

    /**
     * Created once so every recolored view shares this instance; visit and restore use === against
     * it to tell this tint from colors set elsewhere.
     */
    private val tint = ColorStateList.valueOf(SystemUiGlassPalette.primaryContentColor(false, true))
    private val track = ColorStateList.valueOf(SystemUiGlassPalette.progressTrackColor(false, true))
    /**
     * Calling apply again on the same root reuses its State, so originals captured earlier
     * survive.
     */
    private val roots = WeakHashMap<ViewGroup, State>()
    private val notificationLabels = setOf("title", "text", "text2", "big_text", "info", "summary_text", "app_name_text", "header_text", "header_text_secondary", "time", "chronometer", "conversation_text", "conversation_title", "message_text", "message_sender", "sender_text")
    private val mediaLabels = setOf("header_title", "header_artist", "media_elapsed_time", "media_total_time", "media_scrubbing_elapsed_time", "media_scrubbing_total_time", "media_seamless_text")
    private val mediaImages = setOf("actionPlayPause", "actionPrev", "actionNext", "action0", "action1", "action2", "action3", "action4", "media_seamless_image")

    fun apply(root: ViewGroup, media: Boolean) {
        val state = roots.getOrPut(root) { State() }
        try {
            visit(media, state, root)
        } catch (error: Throwable) {
            // The restore failure is attached as suppressed, so the walk's error stays the one
            // thrown.
            runCatching { restore(root) }.exceptionOrNull()?.let { error.addSuppressed(it) }
            throw error
        }
    }

    private fun visit(media: Boolean, state: State, parent: ViewGroup) {
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            val id = name(child)
            // Package id 0x01 marks framework (android) resources.
            val standard = if (media) id in mediaLabels else child.id ushr 24 == 1 && id in notificationLabels

            // The identity check skips views already holding the tint, so a second apply never
            // records the tint as the original color.
            if (child is TextView && child !is Button && child !is EditText && standard && child.textColors !== tint) {
                state.texts[child] = child.textColors
                child.setTextColor(tint)
            }
            if (media && child is ImageView && id in mediaImages && child.imageTintList !== tint) {
                state.images[child] = child.imageTintList
                child.imageTintList = tint
            }
            if (media && child is SeekBar && id == "media_progress_bar") {
                val old = state.progress[child]
                // Restyles when this bar has no record yet or when any of its three tints has
                // changed since.
                if (old == null || child.progressTintList !== tint || child.progressBackgroundTintList !== track || child.thumbTintList !== tint) {
                    state.progress[child] = Progress(
                        if (child.progressTintList === tint) old?.fill else child.progressTintList,
                        if (child.progressBackgroundTintList === track) old?.track else child.progressBackgroundTintList,
                        if (child.thumbTintList === tint) old?.thumb else child.thumbTintList
                    )
                    child.progressTintList = tint
                    child.progressBackgroundTintList = track
                    child.thumbTintList = tint
                }
            }
            if (child is ViewGroup) visit(media, state, child)
        }
    }

    fun restore(root: ViewGroup) {
        // Removing first makes a second call, or a call for an unstyled root, do nothing.
        val state = roots.remove(root) ?: return
        // Views recolored after styling no longer hold the tint instance, so they keep their newer
        // color.
        state.texts.forEach { (view, colors) -> if (view.textColors === tint) view.setTextColor(colors) }
        state.images.forEach { (view, colors) -> if (view.imageTintList === tint) view.imageTintList = colors }
        state.progress.forEach { (view, colors) ->
            if (view.progressTintList === tint) view.progressTintList = colors.fill
            if (view.progressBackgroundTintList === track) view.progressBackgroundTintList = colors.track
            if (view.thumbTintList === tint) view.thumbTintList = colors.thumb
        }
    }

    /**
     * The top eight bits of an id are its package byte; unset ids, negative ids (package byte 0x80
     * and above) and package byte 0 skip the resource lookup.
     */
    private fun name(view: View): String = if (view.id <= 0 || view.id ushr 24 == 0) "" else view.resources.getResourceEntryName(view.id)
}
