/*
 * Provides reflection helpers: a primitive-to-wrapper class table with its reverse, a test for
 * public non-synthetic members, and a way to open access to public members declared in
 * package-private classes. The reverse map is derived from the forward one in the static
 * initializer. Any entry added to primitiveToWrapper therefore appears in wrapperToPrimitive
 * automatically, unless it maps to itself.
 */
package com.dranevex.zhiwang.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

class MemberUtils {

    private static final Class<?>[] primitiveTypes = new Class<?>[]{ //
    byte.class, short.class, char.class, int.class, long.class, float.class,
            double.class //
    };

    private static final Map<Class<?>, Class<?>> primitiveToWrapper;
    private static final Map<Class<?>, Class<?>> wrapperToPrimitive;

    static {
        // 初始化map
        primitiveToWrapper = new HashMap<Class<?>, Class<?>>();
        primitiveToWrapper.put(boolean.class, Boolean.class);
        primitiveToWrapper.put(byte.class, Byte.class);
        primitiveToWrapper.put(char.class, Character.class);
        primitiveToWrapper.put(short.class, Short.class);
        primitiveToWrapper.put(int.class, Integer.class);
        primitiveToWrapper.put(long.class, Long.class);
        primitiveToWrapper.put(double.class, Double.class);
        primitiveToWrapper.put(float.class, Float.class);
        // void maps to itself, so the loop below skips it and wrapperToPrimitive gets eight
        // entries, not nine.
        primitiveToWrapper.put(void.class, void.class);
        wrapperToPrimitive = new HashMap<Class<?>, Class<?>>();
        // Inverts each pair, e.g. Integer.class maps back to int.class.
        for (Class<?> key : primitiveToWrapper.keySet()) {
            Class<?> prim = primitiveToWrapper.get(key);
            if (!key.equals(prim)) {
                wrapperToPrimitive.put(prim, key);
            }
        }
    }

    /**
     * A null member yields false, and a public member that is synthetic is rejected.
     */
    static boolean isPublicMember(final Member member) {
        return member != null && Modifier.isPublic(member.getModifiers())
                && !member.isSynthetic();
    }

    /**
     * Returns true only when it actually changed accessibility. Null or already accessible objects
     * give false. Only public members whose declaring class is package-private are opened. obj
     * must also be a Member, or the cast throws ClassCastException.
     */
    static boolean trySetAccessible(final AccessibleObject obj) {
        if (obj == null || obj.isAccessible()) {
            return false;
        }

        final Member mbr = (Member) obj;
        // if the obj is accessible, no point trying to set it;
        // only a public member of a package-private class is made accessible
        if (!obj.isAccessible() && Modifier.isPublic(mbr.getModifiers())
                && isPackagePrivate(mbr.getDeclaringClass().getModifiers())) {
            try {
                obj.setAccessible(true);
                return true;
            } catch (final SecurityException se) {
                // access not permitted
            }
        }

        return false;
    }

    private static boolean isPackagePrivate(final int modifiers) {
        // True when none of the public, protected or private bits are set, e.g. modifiers 0 or
        // only STATIC|FINAL.
        return (modifiers & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE)) == 0;
    }

}
