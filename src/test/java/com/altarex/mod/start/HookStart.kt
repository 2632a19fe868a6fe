package com.altarex.mod.start

import com.altarex.mod.R
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.PrintStream

/**
 * The hook side's start: does the Xposed framework's part and no more, and prints the log. Not part of
 * the test suite (surefire's default includes don't match it); it asserts nothing. Run:
 *     mvn -B test -Dtest=HookStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class HookStart {

    @Test
    fun start() {
        ShadowLog.stream = object : PrintStream(System.out, true) {
            // Stack traces are cut to their first line: the hooks fail for want of the apps' classes.
            override fun println(x: Any?) {
                if (!x.toString().startsWith("\t")) super.println(x)
            }
        }
        val app = RuntimeEnvironment.getApplication()
        val entryClass = app.assets.open("xposed_init").bufferedReader().use { it.readLine().trim() }
        val module = Class.forName(entryClass, true, app.classLoader).getDeclaredConstructor().newInstance()
        (module as IXposedHookZygoteInit).initZygote(IXposedHookZygoteInit.StartupParam().also {
            it.modulePath = app.packageCodePath
        })
        for (packageName in app.resources.getStringArray(R.array.xposed_scope)) {
            println("--- handleLoadPackage($packageName)")
            (module as IXposedHookLoadPackage).handleLoadPackage(XC_LoadPackage.LoadPackageParam().also {
                it.packageName = packageName
                it.processName = packageName
                it.classLoader = app.classLoader
                it.appInfo = app.applicationInfo
                it.isFirstApplication = true
            })
        }
    }
}
