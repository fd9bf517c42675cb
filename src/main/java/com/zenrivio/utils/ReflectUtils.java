package com.zenrivio.utils;

import java.lang.reflect.Method;

/**
 * Calls methods that the SDK in use may or may not have; a missing method throws.
 */
public class ReflectUtils {
    /**
     * Calls a static method of the class of that name.
     */
    public static Object invokeMethod(String className, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Class.forName(className).getMethod(name, null == types ? new Class<?>[0] : types);
        return method.invoke(null, args);
    }

    /**
     * Calls a public method of target.
     */
    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getMethod(name, null == types ? new Class<?>[0] : types);
        return method.invoke(target, args);
    }

    /**
     * Calls a static method that cls itself declares, whatever its access.
     */
    public static Object invokeDeclaredMethod(Class<?> cls, String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = cls.getDeclaredMethod(name, null == types ? new Class<?>[0] : types);
        method.setAccessible(true);
        return method.invoke(null, null == args ? new Object[0] : args);
    }
}
