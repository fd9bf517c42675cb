/*
 * Creates one instance of each module class on first request, through its no-argument constructor,
 * and caches it in a single registry for the whole process.
 */
package com.renratro.android.util.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The program's modules (account module, ...), one instance of each, made on first use.
 */
public final class ModuleRegistry
{
    private static final ModuleRegistry instance = new ModuleRegistry();
    private final Map<Class<?>, Object> modules = new HashMap<Class<?>, Object>();

    private ModuleRegistry()
    {
    }

    public static ModuleRegistry getInstance()
    {
        return instance;
    }

    /**
     * Synchronized, so two threads asking for the same class at the same time cannot both create
     * an instance.
     */
    public synchronized Object getModule(Class<?> moduleClass)
    {
        Object module = modules.get(moduleClass);
        if (module == null)
        {
            try
            {
                module = moduleClass.newInstance();
            }
            catch (Exception e)
            {
                // Any construction failure, such as a class with no accessible no-argument
                // constructor, comes out as IllegalStateException with the original cause.
                throw new IllegalStateException("Cannot make module " + moduleClass.getName(), e);
            }
            modules.put(moduleClass, module);
        }
        return module;
    }
}
