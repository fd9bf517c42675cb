/*
 * Keeps one process-wide map from key classes to values, which may be classes or objects. register
 * stores an entry, or removes it when the value is null. Every getter passes through getOrDefault,
 * which returns the stored value or the given default under the instance lock. The named getters
 * differ only in their declared return type and in whether they take a default.
 */
package com.renratro.android.util.locator;

import java.util.HashMap;
import java.util.Map;

/**
 * The program's registry: maps a key type (a bean interface or base class) to the class that
 * implements it, or to a shared object. The Application fills it in registerServices; screens and
 * services look up the class to start, and shared objects, by key.
 */
public class ServiceLocator
{
    private static final ServiceLocator instance = new ServiceLocator();
    private final Map<Class<?>, Object> entries = new HashMap<Class<?>, Object>();

    public static ServiceLocator getInstance()
    {
        return instance;
    }

    /**
     * A null value deletes the key, so a key mapped to null cannot be told apart from a missing
     * key; getOrDefault returns the default in both cases.
     */
    public synchronized void register(Class<?> key, Object value)
    {
        if (value == null)
        {
            entries.remove(key);
        }
        else
        {
            entries.put(key, value);
        }
    }

    public void put(Class<?> key, Object value)
    {
        register(key, value);
    }

    /**
     * The cast is unchecked: a caller that expects a Class but finds a shared object under the key
     * gets a ClassCastException at its own assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getOrDefault(Class<?> key, Object defaultValue)
    {
        Object value = entries.get(key);
        // A stored value always wins over the default, and the default is returned as given, even
        // when it is null.
        return (T) (value != null ? value : defaultValue);
    }

    public <T> T get(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    public <T> T getService(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    public <T> T lookup(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    /**
     * With no default, an absent key gives null; resolve(key, defaultValue) below is the form that
     * falls back.
     */
    public <T> Class<T> resolve(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    public <T> Class<T> getImplementation(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    public <T> Class<T> getImplClass(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    public <T> Class<T> resolveClass(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    public <T> Class<T> getServiceClass(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    public <T> Class<T> lookupClass(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    public <T> Class<T> locate(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    public <T> Class<T> getOverride(Class<?> key)
    {
        return getOrDefault(key, null);
    }

    /**
     * These defaulting forms differ only in name, and each returns defaultValue untouched when the
     * key is absent.
     */
    public <T> T find(Class<?> key, Object defaultValue)
    {
        return getOrDefault(key, defaultValue);
    }

    public <T> T findClass(Class<?> key, Object defaultValue)
    {
        return getOrDefault(key, defaultValue);
    }

    public <T> T findImplClass(Class<?> key, Object defaultValue)
    {
        return getOrDefault(key, defaultValue);
    }

    public <T> Class<T> resolve(Class<?> key, Class<?> defaultValue)
    {
        return getOrDefault(key, defaultValue);
    }

    public <T> T findImplementation(Class<?> key, Object defaultValue)
    {
        return getOrDefault(key, defaultValue);
    }

    public <T> T resolveOrDefault(Class<?> key, Object defaultValue)
    {
        return getOrDefault(key, defaultValue);
    }

    public <T> T lookupOrDefault(Class<?> key, Object defaultValue)
    {
        return getOrDefault(key, defaultValue);
    }

    public <T> T resolveClass(Class<?> key, Object defaultValue)
    {
        return getOrDefault(key, defaultValue);
    }

    public <T> T getServiceClass(Class<?> key, Object defaultValue)
    {
        return getOrDefault(key, defaultValue);
    }

    public <T> T getImplementation(Class<?> key, Object defaultValue)
    {
        return getOrDefault(key, defaultValue);
    }
}
