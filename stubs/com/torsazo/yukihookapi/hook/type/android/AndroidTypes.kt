/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers: the Android type constants. Native method patching is not rebuilt.
 */
package com.torsazo.yukihookapi.hook.type.android

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

val ViewClass: Class<*> get() = View::class.java

val ImageViewClass: Class<*> get() = ImageView::class.java

val DrawableClass: Class<*> get() = Drawable::class.java

val CanvasClass: Class<*> get() = Canvas::class.java
