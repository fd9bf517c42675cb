/*
 * Converts configuration values between types using a table of this class's own one-parameter
 * static methods, built once by reflection and keyed by source and target class names. convert
 * returns the value unchanged when it already fits the target type; otherwise it looks up the
 * matching method and invokes it. The true and false word sets drive string-to-boolean parsing.
 */
package com.renratro.psscore.utils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Centralizes all code that converts configuration values
 */
public final class ConfigurationValueConverter {
    /**
     * Keys are the parameter type name, an underscore, then the return type name, e.g.
     * "java.lang.String_java.lang.Integer" for stringToInteger; when two methods yield the same
     * key, the one getDeclaredMethods lists later replaces the earlier.
     */
    private static final Map<String, Method> CONVERTERS = new HashMap<String, Method>();

    /**
     * Public and mutable, so entries added here change what stringToBoolean accepts.
     */
    public static HashSet<String> falseWords = new HashSet<>();
    public static HashSet<String> trueWords = new HashSet<>();

    static {
        Class clazz = ConfigurationValueConverter.class;
        for (Method method : clazz.getDeclaredMethods()) {
            // convert takes two parameters, so it is never registered as a converter.
            if (method.getParameterTypes().length == 1) {
                CONVERTERS.put(method.getParameterTypes()[0].getName() + "_" + method.getReturnType().getName(), method);
            }
        }

        // Only the lowercase entries can match, because stringToBoolean lowercases its input
        // before the lookup.
        falseWords.addAll(Arrays.asList("0", "False", "false", "Off", "off", "Disable", "disable", "Disabled", "disabled"));
        trueWords.addAll(Arrays.asList("1", "True", "true", "On", "on", "Enable", "enable", "Enabled", "enabled"));
    }

    private ConfigurationValueConverter() {
        // Disallow instantiations
    }

    /**
     * Converts a configuration value of object type to the specified targetType
     * @param value The value to be converted
     * @param targetType The destination type
     * @return The converted value from one type to another type
     */
    public static <T> T convert(Object value, Class<T> targetType) {
        T result = null;

        // A null value yields null for any target type, without consulting the table.
        if (value == null) {
        } else if (targetType.isAssignableFrom(value.getClass())) {
            result = targetType.cast(value);
        } else {
            // Example: the String "42" requested as Integer builds the key
            // "java.lang.String_java.lang.Integer", which finds stringToInteger and returns 42.
            String methodKey = value.getClass().getName() + "_" + targetType.getName();
            Method method = CONVERTERS.get(methodKey);
            if (method == null) {
                throw new UnsupportedOperationException(String.format(
                        "Cannot convert \"%s\" from %s to %s. Requested converter does not exist.",
                        value.toString(),
                        value.getClass().getName(),
                        targetType.getName()));
            } else {
                try {
                    // For a static method, invoke ignores its first argument; any failure inside
                    // the converter or the cast is rethrown as a RuntimeException that keeps the
                    // original cause.
                    result = targetType.cast(method.invoke(targetType, value));
                } catch (Exception ex) {
                    throw new RuntimeException("Cannot convert from " + value.getClass().getName() + " to " + targetType.getName() + ". Conversion failed with " + ex.getMessage(), ex);
                }
            }
        }

        return result;
    }

    public static Boolean integerToBoolean(Integer value) {
        // Any nonzero value, including negatives, maps to TRUE; a null Integer throws on unboxing.
        return (value == 0) ? Boolean.FALSE : Boolean.TRUE;
    }

    public static Integer booleanToInteger(Boolean value) {
        // TRUE maps to 1 and FALSE to 0; a null Boolean throws on unboxing.
        return value ? 1 : 0;
    }

    public static BigDecimal doubleToBigDecimal(Double value) {
        // Uses the exact binary value of the double, so 0.1 becomes
        // 0.1000000000000000055511151231257827...
        return new BigDecimal(value.doubleValue());
    }

    public static Double bigDecimalToDouble(BigDecimal value) {
        return value.doubleValue();
    }

    public static String integerToString(Integer value) {
        return value.toString();
    }

    public static Integer stringToInteger(String value) {
        // Integer.valueOf throws NumberFormatException for non-numeric or out-of-range text such
        // as "2147483648".
        return Integer.valueOf(value);
    }

    public static long stringTolong(String value) {
        return Long.valueOf(value);
    }

    public static long LongTolong(Long value) {
        return value;
    }

    public static String booleanToString(Boolean value) {
        return value.toString();
    }

    public static Boolean stringToBoolean(String value) throws Exception {
        // Matching ignores case through English lowercasing, so "TRUE" and "Off" are accepted,
        // while "yes" or null throws.
        if ((value != null) && falseWords.contains(value.toLowerCase(Locale.ENGLISH)))
            return false;
        else if ((value != null) && trueWords.contains(value.toLowerCase(Locale.ENGLISH)))
            return true;
        else
            throw new Exception(String.format("Cannot convert %s to boolean", value));
    }

    public static Long longToLong(long value) {
        return value;
    }

    public static long longToLong(Long value) {
        return value;
    }

    public static Long stringToLong(String value) {
        return Long.valueOf(value);
    }

    public static String longToString(Long value) {
        // String.valueOf gives "null" for a null Long instead of throwing.
        return String.valueOf(value);
    }

    /**
     * Widening from int to long, so no value is lost.
     */
    public static Long integerToLong(Integer value) {        return Long.valueOf(value.longValue());
    }

    public static Integer longToInteger(Long value) {
        // intValue keeps only the low 32 bits, so 4294967297L becomes 1.
        return value.intValue();
    }
}
