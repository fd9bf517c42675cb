// Stand-in for the native scan engine's reflection helpers (read build fields by name).
package com.zenrivio.mcs.android;

public final class Utils {
    private Utils() {
    }

    public static String getStaticString(Class<?> cls, String field) {
        try {
            Object v = cls.getField(field).get(null);
            return v == null ? null : v.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    public static Long getStaticLong(Class<?> cls, String field) {
        try {
            return cls.getField(field).getLong(null);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String invokeStaticString(Class<?> cls, String method) {
        try {
            Object v = cls.getMethod(method).invoke(null);
            return v == null ? null : v.toString();
        } catch (Throwable e) {
            return null;
        }
    }
}
