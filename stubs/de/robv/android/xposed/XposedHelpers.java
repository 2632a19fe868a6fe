// Stand-in for the Xposed framework API (de.robv.android.xposed.XposedHelpers), written from this
// project's callers: plain reflection with the framework's documented errors. The framework's native
// method patching is not rebuilt (findAndHookMethod only records the hook through XposedBridge).
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.WeakHashMap;

public final class XposedHelpers {
    private static final WeakHashMap<Object, HashMap<String, Object>> additionalFields = new WeakHashMap<>();

    private XposedHelpers() {
    }

    /** Thrown when a class is not found; an Error, so only catch (Throwable) or runCatching sees it. */
    public static final class ClassNotFoundError extends Error {
        public ClassNotFoundError(String detailMessage, Throwable cause) {
            super(detailMessage, cause);
        }
    }

    /** Wraps what the called method threw. */
    public static final class InvocationTargetError extends Error {
        public InvocationTargetError(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Loads without initializing. A null loader stands for the boot class loader, which on a device
     * holds the framework classes; here that is the loader these stand-ins come from.
     */
    public static Class<?> findClass(String className, ClassLoader classLoader) {
        if (classLoader == null) classLoader = XposedHelpers.class.getClassLoader();
        try {
            // Class.forName does not resolve primitive names such as "int" or array names written
            // with brackets, so these give ClassNotFoundError in this stub, while the framework's
            // findClass resolves both.
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new ClassNotFoundError(className, e);
        }
    }

    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return findClass(className, classLoader);
        } catch (ClassNotFoundError e) {
            return null;
        }
    }

    /** Searches the declared fields of the class, then of each superclass. */
    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setObjectField(Object obj, String fieldName, Object value) {
        try {
            findField(obj.getClass(), fieldName).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        try {
            findField(obj.getClass(), fieldName).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static boolean getBooleanField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getBoolean(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setBooleanField(Object obj, String fieldName, boolean value) {
        try {
            findField(obj.getClass(), fieldName).setBoolean(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(findMethodBestMatch(obj.getClass(), methodName, args), obj, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return invoke(findMethodBestMatch(clazz, methodName, args), null, args);
    }

    private static Object invoke(Method method, Object obj, Object[] args) {
        try {
            return method.invoke(obj, args);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new InvocationTargetError(e.getCause());
        }
    }

    /**
     * The most specific method of that name, in the class or a superclass, whose parameters accept
     * the arguments' runtime types; a boxed argument matches its primitive parameter.
     */
    private static Method findMethodBestMatch(Class<?> clazz, String methodName, Object[] args) {
        Method best = null;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals(methodName) || !accepts(method.getParameterTypes(), args)) continue;
                if (best == null || isMoreSpecific(method.getParameterTypes(), best.getParameterTypes())) best = method;
            }
        }
        if (best == null) throw new NoSuchMethodError(clazz.getName() + "#" + methodName + "#bestmatch");
        best.setAccessible(true);
        return best;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) return false;
        }
        return true;
    }

    /** True when each of a's types can be given where b's are wanted, and they differ somewhere. */
    private static boolean isMoreSpecific(Class<?>[] a, Class<?>[] b) {
        boolean differs = false;
        for (int i = 0; i < a.length; i++) {
            if (!box(b[i]).isAssignableFrom(box(a[i]))) return false;
            differs |= a[i] != b[i];
        }
        return differs;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        return Void.class;
    }

    /** getDeclaredMethod on that exact class; types are Class objects or class names. */
    public static Method findMethodExact(Class<?> clazz, String methodName, Object... parameterTypes) {
        Class<?>[] types = new Class<?>[parameterTypes.length];
        for (int i = 0; i < types.length; i++) {
            Object type = parameterTypes[i];
            // Any type that is neither a Class nor a String fails here with a ClassCastException.
            // The framework instead throws IllegalArgumentException for such a type and skips an
            // XC_MethodHook found among the types.
            types[i] = type instanceof Class<?> ? (Class<?>) type : findClass((String) type, clazz.getClassLoader());
        }
        try {
            Method method = clazz.getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + "#exact");
        }
    }

    /** The last argument is the callback, the others the parameter types. */
    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int last = parameterTypesAndCallback.length - 1;
        if (last < 0 || !(parameterTypesAndCallback[last] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback defined");
        }
        Object[] types = new Object[last];
        System.arraycopy(parameterTypesAndCallback, 0, types, 0, last);
        // The hook is only recorded through XposedBridge and nothing patches the method, so later
        // calls run the original code without the callback. On a device, the framework patches the
        // method so its callbacks run on each call.
        return XposedBridge.hookMethod(findMethodExact(clazz, methodName, types), (XC_MethodHook) parameterTypesAndCallback[last]);
    }

    /** Stores a value for that object under key; returns the previous one. */
    public static Object setAdditionalInstanceField(Object obj, String key, Object value) {
        if (obj == null) throw new NullPointerException("object must not be null");
        if (key == null) throw new NullPointerException("key must not be null");
        synchronized (additionalFields) {
            return additionalFields.computeIfAbsent(obj, o -> new HashMap<>()).put(key, value);
        }
    }

    public static Object getAdditionalInstanceField(Object obj, String key) {
        if (obj == null) throw new NullPointerException("object must not be null");
        if (key == null) throw new NullPointerException("key must not be null");
        synchronized (additionalFields) {
            HashMap<String, Object> fields = additionalFields.get(obj);
            return fields == null ? null : fields.get(key);
        }
    }

    public static Object removeAdditionalInstanceField(Object obj, String key) {
        if (obj == null) throw new NullPointerException("object must not be null");
        if (key == null) throw new NullPointerException("key must not be null");
        synchronized (additionalFields) {
            HashMap<String, Object> fields = additionalFields.get(obj);
            return fields == null ? null : fields.remove(key);
        }
    }
}
