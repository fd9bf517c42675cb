package com.renratro.android.util.util;

import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * The first step of the program's start: creates the registries before anything registers in
 * them.
 */
public final class Bootstrap
{
    private Bootstrap()
    {
    }

    public static void init()
    {
        ServiceLocator.getInstance();
        ServiceFactory.getInstance();
    }
}
