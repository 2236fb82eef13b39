package com.dranevex.zhiwang.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

class ReflectUtils {

    final static Object[] emptyObjects    = new Object[]{};
    final static Class<?>[] emptyClasses  = new Class[]{};

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static void logError(Throwable e) {
        if (e != null) {
            e.printStackTrace();
        }
    }

    /**
     * @return All interfaces of a class including inherited interfaces.
     * */
    public static List<Class<?>> getAllInterfaces(Class<?> cls) {
        if (cls == null) {
            return null;
        }
        //A complete set of interfaces of a class.
        LinkedHashSet<Class<?>> src = new LinkedHashSet<>();
        //Get all interfaces of super class and recursively, remove duplicates from set(AbstractSet).
        collectInterfaces(cls, src);

        return new ArrayList<>(src);
    }


    /**
     * @param src A complete set of interfaces of a class.
     * */
    private static void collectInterfaces(final Class<?> cls,
                                          final HashSet<Class<?>> src) {
        // When src.add returns false, the interface was already seen and its parents are not
        // walked again, so shared superinterfaces appear once.
        for (Class<?> cl = cls; cl != null ; cl = cl.getSuperclass()) {
            //Get all the interfaces of the class.
            for (Class<?> intf : cl.getInterfaces()) {
                //If the set already has intf, skip its interfaces
                if (src.add(intf)) collectInterfaces(intf, src);
            }

        }


    }
}
