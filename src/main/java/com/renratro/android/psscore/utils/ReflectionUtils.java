/*
 * Wraps Java reflection so that every failure surfaces as an unchecked
 * UnsupportedOperationException. Overloads taking a class name resolve it with Class.forName and
 * act statically with a null target, and overloads taking an object use its runtime class. All of
 * them end in the Class-and-target forms, which try public members first and, for reads, fall back
 * to non-public members declared directly on that class.
 */
package com.renratro.android.psscore.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Utility class for invoking methods and accessing fields via reflection.
 */
public class ReflectionUtils {

    public static Object invokeMethod(String className, String methodName) {
        return invokeMethod(className, methodName, null, null);
    }

    public static Object invokeMethod(String className, String methodName, Class<?>[] paramTypes, Object[] params) {
        try {
            // Any failure, from the lookup or from the call, is rethrown with the class-lookup
            // message, wrapping the inner exception.
            return invokeMethod(Class.forName(className), null, methodName, paramTypes, params);
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format("failed getting class by name for class %s", className), e);
        }
    }

    public static Object invokeMethod(Object targetObj, String methodName) {
        return invokeMethod(targetObj, methodName, null, null);
    }

    public static Object invokeMethod(Object targetObj, String methodName, Class<?>[] paramTypes, Object[] params) {
        return invokeMethod(targetObj.getClass(), targetObj, methodName, paramTypes, params);
    }

    public static Object invokeMethod(Class<?> clazzType, Object targetObj, String methodName) {
        return invokeMethod(clazzType, targetObj, methodName, null, null);
    }

    public static Object invokeMethod(Class<?> clazzType, Object targetObj, String methodName, Class<?>[] paramTypes, Object[] params) {
        try {
            // getMethod finds public methods, inherited ones included; null paramTypes and params
            // mean a no-argument call.
            return clazzType.getMethod(methodName, paramTypes).invoke(targetObj, params);
        } catch (Exception e) {
            try {
                // The fallback looks only for a no-argument method declared on this exact class,
                // so it cannot reach non-public methods that take parameters or are inherited.
                Method method = clazzType.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(targetObj);
            } catch (Exception innerE) {
                // The cause is the first, public lookup failure, not the fallback's.
                throw new UnsupportedOperationException(String.format("failed calling method %s of class %s by reflection", methodName, clazzType.getName()), e);
            }
        }
    }

    public static Object getField(String clazzName, String fieldName) {
        try {
            return getField(Class.forName(clazzName), null, fieldName);
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format("failed getting class by name for class %s", clazzName), e);
        }
    }

    public static Object getField(Object obj, String fieldName) {
        return getField(obj.getClass(), obj, fieldName);
    }

    public static Object getField(Class<?> clazzType, Object obj, String fieldName) {
        try {
            return clazzType.getField(fieldName).get(obj);
        } catch (Exception e) {
            try {
                // Non-public fields are reached only when declared on the class itself; for the
                // object overload that is the runtime class, not its superclasses.
                Field field = clazzType.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (Exception innerE) {
                throw new UnsupportedOperationException(String.format("failed getting field %s by reflection for class %s", fieldName, clazzType.getName()), e);
            }
        }
    }

    public static void setField(String clazzName, String fieldName, Object value) {
        try {
            setField(Class.forName(clazzName), null, fieldName, value);
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format("failed getting class by name for class %s", clazzName), e);
        }
    }

    public static void setField(Object obj, String fieldName, Object value) {
        setField(obj.getClass(), obj, fieldName, value);
    }

    public static void setField(Class<?> clazzType, Object obj, String fieldName, Object value) {
        try {
            // Unlike the read path, there is no fallback, so only public fields can be written.
            clazzType.getField(fieldName).set(obj, value);
        } catch (Exception e) {
            String message = String.format("failed setting field %s by reflection for class %s", fieldName, clazzType.getName());
            throw new UnsupportedOperationException(message, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String objClassName) {
        try {
            // The cast is unchecked, so a wrong expected type shows as a ClassCastException at the
            // caller's assignment, outside this catch.
            return (T) Class.forName(objClassName).newInstance();
        } catch (Exception e) {
            throw new UnsupportedOperationException("failed creating instance of class" + objClassName, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String objClassName, Class<?>[] paramTypes, Object[] params) {
        try {
            // getConstructor matches only public constructors with exactly these parameter types.
            return (T) Class.forName(objClassName).getConstructor(paramTypes).newInstance(params);
        } catch (Exception e) {
            throw new UnsupportedOperationException("failed creating instance of class" + objClassName, e);
        }
    }

}
