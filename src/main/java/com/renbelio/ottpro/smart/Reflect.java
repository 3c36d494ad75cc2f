/*
 * Provides reflective helpers that load classes by name, fetch Kotlin object singletons, and read,
 * write or invoke members by name. A Class target means static access with a null receiver.
 */
package com.renbelio.ottpro.smart;

final class Reflect {
    static Class<?> type(String name) throws Exception { return Class.forName(name); }
    /**
     * A Kotlin object declaration exposes its single instance as the static INSTANCE field.
     */
    static Object singleton(String name) throws Exception { return type(name).getField("INSTANCE").get(null); }
    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // getDeclaredField searches only the exact class, not its superclasses, unlike call.
        java.lang.reflect.Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target instanceof Class ? null : target);
    }
    static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name); field.setAccessible(true); field.set(target instanceof Class ? null : target, value);
    }
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses and invokes the first declared method with the same name and
        // argument count whose parameters accept each argument. A null argument matches any
        // parameter, so among same-arity overloads the pick follows getDeclaredMethods order.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) for (java.lang.reflect.Method method : current.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) continue;
            Class<?>[] parameters = method.getParameterTypes(); boolean accepted = true;
            for (int i = 0; i < parameters.length; i++) if (args[i] != null && !wrap(parameters[i]).isInstance(args[i])) { accepted = false; break; }
            if (accepted) { method.setAccessible(true); return method.invoke(target instanceof Class ? null : target, args); }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
    /**
     * Only int, long, boolean and float are boxed, so an Integer argument matches an int
     * parameter, while other primitives never pass isInstance.
     */
    static Class<?> wrap(Class<?> primitive) { return primitive == int.class ? Integer.class : primitive == long.class ? Long.class : primitive == boolean.class ? Boolean.class : primitive == float.class ? Float.class : primitive; }
    /**
     * Tries each public Player method with a matching name and argument count, moving on when
     * invoke rejects the arguments with IllegalArgumentException.
     */
    static Object player(Object player, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : type("androidx.media3.common.Player").getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) continue;
            try { return method.invoke(player, args); } catch (IllegalArgumentException ignored) {}
        }
        throw new NoSuchMethodException(name);
    }
}
