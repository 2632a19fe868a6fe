// Stand-in for the Xposed framework API (de.robv.android.xposed.IXposedHookZygoteInit), written from
// this project's callers. The framework's native method patching is not rebuilt.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {

    void initZygote(StartupParam startupParam) throws Throwable;

    final class StartupParam {
        /** Path of the module's APK. */
        public String modulePath;
    }
}
