// Stand-in for the Xposed framework API (de.robv.android.xposed.callbacks.XC_LoadPackage), written
// from this project's callers. The framework's native method patching is not rebuilt.
package de.robv.android.xposed.callbacks;

import android.content.pm.ApplicationInfo;

public abstract class XC_LoadPackage {

    /** What the framework tells a module about the app being loaded. */
    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
        public ApplicationInfo appInfo;
        public boolean isFirstApplication;
    }
}
