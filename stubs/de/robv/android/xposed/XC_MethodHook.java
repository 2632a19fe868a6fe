// Stand-in for the Xposed framework API (de.robv.android.xposed, the host that loads this module),
// written from this project's callers. The framework's native method patching is not rebuilt: a
// hook is only recorded by XposedBridge, nothing here calls these callbacks by itself.
package de.robv.android.xposed;

import java.util.HashMap;

public abstract class XC_MethodHook {

    public XC_MethodHook() {
    }

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** The state of one call of a hooked member, shared by its before and after callbacks. */
    public static final class MethodHookParam {
        public Object thisObject;
        public Object[] args;
        private Object result;
        private HashMap<String, Object> objectExtras;

        public Object getResult() {
            return result;
        }

        /** Set in before, the original is skipped; set in after, it replaces the return value. */
        public void setResult(Object result) {
            this.result = result;
        }

        /** No original method runs in this stand-in, so none has thrown. */
        public boolean hasThrowable() {
            return false;
        }

        public synchronized Object getObjectExtra(String key) {
            return objectExtras == null ? null : objectExtras.get(key);
        }

        public synchronized void setObjectExtra(String key, Object o) {
            if (objectExtras == null) objectExtras = new HashMap<>();
            objectExtras.put(key, o);
        }
    }

    /** Handle of one recorded hook, as the hook calls return it. */
    public class Unhook {
    }
}
