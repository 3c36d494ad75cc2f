/*
 * Reflection helpers that find classes by name, read a class's public static INSTANCE field, and
 * read, write or invoke members by name, including private ones, after making them accessible.
 * Passing a Class object as the target switches get, set and call to static access with a null
 * receiver. Methods are chosen by name and argument count plus a runtime type check, not by exact
 * signature, so the first compatible overload found wins. Lookup failures surface as the standard
 * reflection exceptions.
 */
package com.renbelio.ottpro.pro;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class Reflect {
    static Class<?> type(String name) throws Exception {
        return Class.forName(name);
    }

    static Object singleton(String name) throws Exception {
        // getField sees only public fields, inherited ones included, so INSTANCE must be public
        // and static.
        return type(name).getField("INSTANCE").get(null);
    }

    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks from the given class up through its superclasses, so a private field declared in a
        // parent is still found; when a name is shadowed, the most derived declaration wins.
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object target, String name, Object value) throws Exception {
        boolean staticAccess = target instanceof Class;
        Class<?> type = staticAccess ? (Class<?>) target : target.getClass();
        // Only the exact class is searched here, so a field that is declared only in a superclass
        // raises NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(staticAccess ? null : target, value);
    }

    static Object call(Object target, String name, Object... values) throws Exception {
        boolean staticAccess = target instanceof Class;
        Class<?> type = staticAccess ? (Class<?>) target : target.getClass();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                // Candidates are filtered by name and argument count and searched from the class
                // upward; within one class they are taken in the order getDeclaredMethods returns
                // them.
                if (!method.getName().equals(name) || method.getParameterTypes().length != values.length) continue;
                Class<?>[] parameters = method.getParameterTypes();
                boolean matches = true;
                for (int index = 0; index < parameters.length; index++) {
                    // A null argument matches any parameter type. wrap lets a boxed argument such
                    // as an Integer match an int parameter, because isInstance is always false for
                    // primitive classes.
                    if (values[index] != null && !wrap(parameters[index]).isInstance(values[index])) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    method.setAccessible(true);
                    return method.invoke(staticAccess ? null : target, values);
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Only int, long, boolean and float are boxed; any other primitive, such as double, comes back
     * unchanged, so call never matches a boxed argument against it.
     */
    static Class<?> wrap(Class<?> type) {
        if (type == Integer.TYPE) return Integer.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Float.TYPE) return Float.class;
        return type;
    }

    /**
     * Invokes a public method of the media3 Player interface on the given object. Each same-named
     * method with the right arity is tried in turn, and an IllegalArgumentException from an
     * argument mismatch moves on to the next candidate.
     */
    static Object player(Object player, String name, Object... values) throws Exception {
        Class<?> playerType = type("androidx.media3.common.Player");
        for (Method method : playerType.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != values.length) continue;
            try {
                return method.invoke(player, values);
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw new NoSuchMethodException(name);
    }
}
