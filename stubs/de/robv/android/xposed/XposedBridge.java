// Stand-in for the Xposed framework API (de.robv.android.xposed.XposedBridge), written from this
// project's callers. The framework's native method patching is not rebuilt: hookMethod records the
// callback per member (set semantics) and returns its Unhook; log() prints to System.out.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class XposedBridge {
    private static final Map<Member, Set<XC_MethodHook>> hookedMethodCallbacks = new HashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        System.out.println("[Xposed] " + text);
    }

    public static XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor<?>)) {
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        } else if (hookMethod.getDeclaringClass().isInterface()) {
            throw new IllegalArgumentException("Cannot hook interfaces: " + hookMethod);
        } else if (Modifier.isAbstract(hookMethod.getModifiers())) {
            throw new IllegalArgumentException("Cannot hook abstract methods: " + hookMethod);
        }
        synchronized (hookedMethodCallbacks) {
            hookedMethodCallbacks.computeIfAbsent(hookMethod, m -> new LinkedHashSet<>()).add(callback);
        }
        return callback.new Unhook();
    }

    /** Hooks every method of that name declared in hookClass (inherited ones are not included). */
    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Method method : hookClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) unhooks.add(hookMethod(method, callback));
        }
        return unhooks;
    }

    public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Constructor<?> constructor : hookClass.getDeclaredConstructors()) {
            unhooks.add(hookMethod(constructor, callback));
        }
        return unhooks;
    }

    /** Calls the method as if it were not hooked; with no patching here that is a plain invoke. */
    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        if (!(method instanceof Method)) {
            throw new IllegalArgumentException("method must be a Method: " + method);
        }
        ((Method) method).setAccessible(true);
        return ((Method) method).invoke(thisObject, args);
    }
}
