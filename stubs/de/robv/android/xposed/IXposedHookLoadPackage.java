// Stand-in for the Xposed framework API (de.robv.android.xposed.IXposedHookLoadPackage), written from
// this project's callers. The framework's native method patching is not rebuilt.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {

    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
