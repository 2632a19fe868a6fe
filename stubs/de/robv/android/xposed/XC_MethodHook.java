// Stand-in for the Xposed framework API (de.robv.android.xposed, the host that loads this module),
// written from this project's callers. The framework's native method patching is not rebuilt: a
// hook is only recorded by XposedBridge, nothing here calls these callbacks by itself.
package de.robv.android.xposed;

import java.lang.reflect.Member;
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
        private Throwable throwable;
        private HashMap<String, Object> objectExtras;

        public Object getResult() {
            return result;
        }

        /** Set in before, the original is skipped; set in after, it replaces the return value. */
        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
        }

        public boolean hasThrowable() {
            return throwable != null;
        }

        /** The framework's side: what the original threw. */
        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
        }

        public synchronized Object getObjectExtra(String key) {
            return objectExtras == null ? null : objectExtras.get(key);
        }

        public synchronized void setObjectExtra(String key, Object o) {
            if (objectExtras == null) objectExtras = new HashMap<>();
            objectExtras.put(key, o);
        }
    }

    /** Handle of one recorded hook; unhook() removes it. */
    public class Unhook {
        private final Member hookMethod;

        Unhook(Member hookMethod) {
            this.hookMethod = hookMethod;
        }

        public void unhook() {
            XposedBridge.unhookMethod(hookMethod, XC_MethodHook.this);
        }
    }
}
