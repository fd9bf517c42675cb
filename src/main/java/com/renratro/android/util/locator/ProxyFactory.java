package com.renratro.android.util.locator;

/**
 * Makes an instance of a class the service locator names (its no-argument constructor).
 */
public final class ProxyFactory
{
    private ProxyFactory()
    {
    }

    public static Object create(Class<?> type)
    {
        try
        {
            return type.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("cannot make " + type, e);
        }
    }
}
