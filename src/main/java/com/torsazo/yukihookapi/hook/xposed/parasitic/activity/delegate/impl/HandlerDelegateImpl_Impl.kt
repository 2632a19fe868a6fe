/*
 * Builds a HandlerDelegate wrapper around an optional existing Handler.Callback and exposes the
 * wrapper's fully qualified class name as a string.
 */
package com.torsazo.yukihookapi.hook.xposed.parasitic.activity.delegate.impl

import android.os.Handler
import com.torsazo.yukihookapi.hook.xposed.parasitic.activity.delegate.HandlerDelegate_io_github_devola_sun_motorolatweak

object HandlerDelegateImpl_Impl {

    val wrapperClassName
        get() = "com.torsazo.yukihookapi.hook.xposed.parasitic.activity.delegate.HandlerDelegate_io_github_devola_sun_motorolatweak"

    /**
     * A null base callback is passed to the wrapper as is.
     */
    fun createWrapper(baseInstance: Handler.Callback? = null): Handler.Callback =
        HandlerDelegate_io_github_devola_sun_motorolatweak(baseInstance)
}
