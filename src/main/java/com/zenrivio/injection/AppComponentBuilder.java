package com.zenrivio.injection;

import android.app.Application;

import com.zenrivio.activities.identity.IdentityInjectorModule;
import com.zenrivio.verizon.VZApplicationWithDagger;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;

/**
 * Builds the {@link AppComponent} (written by hand: no annotation processor runs in this build).
 * Its injector dispatches to the injector factories registered here by class, and to those of
 * its modules by class name.
 */
public final class AppComponentBuilder {
    private static final Map<Class<?>, Provider<AndroidInjector.Factory<?>>> sFactories =
            new HashMap<Class<?>, Provider<AndroidInjector.Factory<?>>>();

    private Application mApplication;

    public static AppComponentBuilder builder() {
        return new AppComponentBuilder();
    }

    /** Registers the injector factory of a class that asks to be injected. */
    public static synchronized void registerInjector(Class<?> clazz, Provider<AndroidInjector.Factory<?>> factory) {
        sFactories.put(clazz, factory);
    }

    public AppComponentBuilder application(Application application) {
        mApplication = application;
        return this;
    }

    public AppComponent build() {
        if (mApplication == null) {
            throw new IllegalStateException("application not set");
        }
        return new AppComponent() {
            @Override
            public void inject(VZApplicationWithDagger application) {
                DispatchingAndroidInjector<Object> injector;
                synchronized (AppComponentBuilder.class) {
                    injector = DispatchingAndroidInjector_Factory.newInstance(
                            new HashMap<Class<?>, Provider<AndroidInjector.Factory<?>>>(sFactories),
                            new HashMap<String, Provider<AndroidInjector.Factory<?>>>(
                                    IdentityInjectorModule.injectorFactories(mApplication)));
                }
                application.setAndroidInjector(injector);
            }
        };
    }
}
