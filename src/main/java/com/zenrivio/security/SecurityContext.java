package com.zenrivio.security;

import android.content.Context;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.framework.AppFramework.FrameworkInitListener;
import com.zenrivio.android.provider.ContextProvider;
import com.zenrivio.android.provider.ContextProviderRegistry;
import com.zenrivio.android.sdk.SdkConfig;
import com.zenrivio.android.sdk.SdkService;
import com.zenrivio.android.service.AppService;
import com.zenrivio.android.service.AppServiceManager;

import java.io.InputStream;

/**
 * Static class for Security context.
 */
public final class SecurityContext {

    /**
     * Initializes the security context.
     * @param context the current context
     * @param config the security configuration.
     */
    public static void initialize(Context context, InputStream config, final InitializationCallback initCallback){

        // Registered first, before the framework and SdkConfig are built from the same context.
        // Keep this step ahead of them.
        ContextProviderRegistry.setProvider(new ContextProvider(context));

        AppFramework framework = AppFramework.getInstance(context);

        SdkConfig sdkConfig = new SdkConfig(context, config);
        // initCallback may be null. The listener is always passed, and the null check happens when
        // initialization completes.
        FrameworkInitListener listener = new FrameworkInitListener() {
            @Override
            public void onInitialized() {
                if (initCallback != null){
                    initCallback.onInitialized();
                }
            }
        };

        // Completion is reported only through the listener. Code that needs services without a
        // callback should use isInitialized or waitUntilInitialized.
        framework.initialize(sdkConfig, listener);
    }

    /**
     * Checks whether the security context is initialized or not.
     * @param context the current context.
     * @return true if initialized, false otherwise.
     */
    public static boolean isInitialized(Context context){
        return AppFramework.getInstance(context).isInitialized();
    }

    /**
     * Blocks the current thread until the security context is initialized.
     * @param context the current context.
     */
    public static void waitUntilInitialized(Context context){
        AppFramework.getInstance(context).waitUntilInitialized();
    }

    /**
     * Returns the service associated with the given name.
     * @param context the current context.
     * @param name the service name
     * @return the {@link ServiceFacade}
     */
    public static ServiceFacade getService(Context context, String name){

        // A new AppServiceManager is created on every call.
        AppService srvc = (new AppServiceManager(context)).getService(name);

        // Null both when the name is unknown and when the service is not an SdkService, so callers
        // must check for null.
        return srvc instanceof SdkService ? ((SdkService)srvc).getFacade() : null;
    }

    /**
     * InitializationCallback interface.
     */
    public interface InitializationCallback{

        /**
         * Triggered when security context initialized.
         */
        void onInitialized();

    }

}
