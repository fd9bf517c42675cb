package com.renratro.android.util.factory;

import com.renratro.android.util.locator.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out service objects: one registered here, or else one made (once) from the class that
 * ServiceLocator maps the type to.
 */
public class ServiceFactory
{
    private static final ServiceFactory instance = new ServiceFactory();
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    public static ServiceFactory getInstance()
    {
        return instance;
    }

    public synchronized void register(Class<?> type, Object service)
    {
        services.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Class<T> type)
    {
        Object service = services.get(type);
        if (service == null)
        {
            service = create(type);
            if (service != null)
            {
                services.put(type, service);
            }
        }
        return (T) service;
    }

    public <T> T getService(Class<T> type)
    {
        return get(type);
    }

    /**
     * A new object of the class that ServiceLocator maps the type to, or of the type itself when
     * it is a concrete class; null for an interface that nothing is mapped to.
     */
    public Object create(Class<?> type)
    {
        Class<?> impl = ServiceLocator.getInstance().getImplClass(type);
        if (impl == null)
        {
            if (type.isInterface() || java.lang.reflect.Modifier.isAbstract(type.getModifiers()))
            {
                return null;
            }
            impl = type;
        }
        try
        {
            return impl.getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("cannot create " + impl.getName(), e);
        }
    }

    /**
     * The service registered for the type, else (kept from then on) a new one of the class that
     * ServiceLocator maps the type to, else of the given default class.
     */
    public synchronized <T> T get(Class<T> type, Class<? extends T> defaultImpl)
    {
        T service = type.cast(services.get(type));
        if (service == null)
        {
            Object made = create(type);
            service = made != null ? type.cast(made) : type.cast(create(defaultImpl));
            services.put(type, service);
        }
        return service;
    }
}
