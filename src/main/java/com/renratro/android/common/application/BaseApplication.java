/*
 * Bootstraps the application when its process starts. onCreate registers shared services in
 * ServiceLocator and ServiceFactory, installs configuration providers and analytics, and
 * initializes the preference singletons. It then loads AppConfiguration and applies its device and
 * account values, configures logging, starts signal-strength tracking and runs the startup
 * registration flow. Many steps look up what an earlier step registered, so the order of calls in
 * onCreate matters. Subclasses must supply registerServices and getIdleModeDozeReceiver, and may
 * override the empty protected hooks to join the sequence. Config properties are read once from a
 * raw resource and cached under a lock.
 */
package com.renratro.android.common.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.renratro.android.app.bridge.FeatureBridge;
import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.constants.StoragePaths;
import com.renratro.android.app.prefs.AnalyticsTracker;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.prefs.ConfigPrefs;
import com.renratro.android.app.prefs.DevicePrefs;
import com.renratro.android.app.prefs.SecondaryAppSettings;
import com.renratro.android.app.prefs.SessionPrefs;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.common.ResourceIds;
import com.renratro.android.common.analytics.AnalyticsConfigImpl;
import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.common.config.ConfigPropertiesProvider;
import com.renratro.android.common.config.ConfigurationHandler;
import com.renratro.android.common.config.DefaultConfigurationImpl;
import com.renratro.android.common.config.FeatureBridgeImpl;
import com.renratro.android.common.config.RestManagerImpl;
import com.renratro.android.common.crash.CrashHandler;
import com.renratro.android.common.features.DefaultFeatureManager;
import com.renratro.android.common.features.FeatureManager;
import com.renratro.android.common.features.FeatureRegistry;
import com.renratro.android.common.features.FeatureRegistryImpl;
import com.renratro.android.common.gateway.RegistrationGateway;
import com.renratro.android.common.gateway.RegistrationGatewayImpl;
import com.renratro.android.common.receiver.BaseIdleModeDozeReceiver;
import com.renratro.android.common.registration.RegistrationClient;
import com.renratro.android.common.rest.network.NetworkChecker;
import com.renratro.android.common.service.beans.DozeServiceBean;
import com.renratro.android.common.service.beans.PersistentEventQueueMonitorServiceBean;
import com.renratro.android.common.util.AppIdentityUtil;
import com.renratro.android.common.util.UserInfoUtil;
import com.renratro.android.pss.features.bridge.PssFeatureBridge;
import com.renratro.android.pss.features.bridge.PssFeatureBridgeImpl;
import com.renratro.android.pss.notification.NotificationHelper;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.psscore.analytics.AnalyticsActivityLIfecycleCallbacks;
import com.renratro.android.psscore.analytics.AnalyticsConfigurationProvider;
import com.renratro.android.psscore.analytics.AnalyticsTaskProcessor;
import com.renratro.android.psscore.analytics.AnalyticsWriter;
import com.renratro.android.psscore.communication.DefaultDramelinUriCreator;
import com.renratro.android.servicecommon.ama.reporting.ReportingConfig;
import com.renratro.android.servicecommon.ama.service.AccountModule;
import com.renratro.android.servicecommon.ama.service.AccountService;
import com.renratro.android.servicecommon.ama.service.AmaFlowService;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.servicecommon.services.CommonServices;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.logging.LogSettings;
import com.renratro.android.util.rest.GatewayProvider;
import com.renratro.android.util.rest.RestManager;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.uri.ConfigurationUris;
import com.renratro.android.util.userinfo.UserInfoStore;
import com.renratro.android.util.util.Bootstrap;
import com.renratro.android.util.util.PropertiesLoader;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.analytics.AnalyticsContext;
import com.renratro.psscore.chain.ReportRegistry;
import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationSource;
import com.renratro.psscore.utils.HardcodedConfigurationProvider;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Properties;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;
import net.sf.microlog.core.PropertyConfigurator;
import net.sf.microlog.core.appender.AbstractAppender;

/**
 * Base Application class that performs init.
 */
public abstract class BaseApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final Logger LOG = LoggerFactory.getLogger(BaseApplication.class);
    /**
     * Assigned when the class is first initialized, so it marks roughly when the process began
     * using this class rather than when onCreate finished.
     */
    public static final Date startTime = new Date();
    /**
     * Set on the first line of onCreate; stays null until then.
     */
    private static BaseApplication instance;
    /**
     * Filled lazily by getConfigProperties. If loading fails it stays null, so the next call tries
     * to load again.
     */
    private Properties configProperties;
    /**
     * Kept together with signalStrengthListener so stopPhoneStateListening can unregister the
     * listener. Both are nulled afterwards.
     */
    private TelephonyManager telephonyManager;
    private SignalStrengthListener signalStrengthListener;

    /**
     * Returns the instance stored by onCreate, or null if called before onCreate has started.
     */
    public static BaseApplication getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        // Assigned before super.onCreate and every init step, so code reached during startup can
        // already get this object through getInstance.
        instance = this;
        super.onCreate();

        Bootstrap.init();
        // Installed before the rest of the startup so that uncaught exceptions in later steps go
        // to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        try
        {
            // Loads and initializes the AsyncTask class on the thread running onCreate during
            // startup. If the class is missing, only a warning is logged.
            Class.forName("android.os.AsyncTask");
        }
        catch (ClassNotFoundException e)
        {
            LOG.warn("Failed to find class", e);
        }
        Context appContext = this.getApplicationContext();

        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(appContext);
        // The app identity is stored in the tracker before any services are registered.
        initAppIdentity(analyticsTracker, appContext);

        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        // Common services, including the FeatureManager and FeatureRegistry, are in place before
        // the subclass's registerServices runs.
        registerCommonServices(serviceLocator);
        registerServices(serviceLocator);

        // Registers ConfigurationUris in ServiceFactory. initAmaServices later fetches it from
        // there, so this must come first.
        initUriCreator();

        // init config providers
        initConfigurationProviders();

        // Uses the AnalyticsConfigurationProvider mapping made in registerCommonServices and the
        // lazily loaded config properties.
        registerConfiguration(ServiceFactory.getInstance());

        // Reads "EnableAndroidAnalytics" through ConfigurationManager, so it must run after
        // initConfigurationProviders.
        initAnalytics();

        // init setting prefs
        initPreferences(appContext);
        // Reset to not configured on every process start, after the preference singletons exist.
        SecondaryAppSettings.getInstance(appContext).setConfigured(false);

        AppSettings settings = AppSettings.getInstance(appContext);

        // Creates and registers UserInfoStore, ReportingConfig, AmaFlowService, AccountService,
        // NotificationHelper and RegistrationClient. These depend on settings, the config
        // properties and ConfigurationUris.
        initAmaServices(settings);

        // now let the app save some specific settings
        preloadSettings();

        // Runs after the subclass hooks, so RegistrationGateway is mapped only once app-specific
        // services and settings exist.
        registerDefaultServices(serviceLocator);

        // Passes the stored action count and the app version from settings as startup info.
        analyticsTracker.setStartupInfo(ActionCounter.getActionCount(appContext), settings.getAppVersion());
        
        try
        {
            // This is the AppConfiguration instance registered in registerConfiguration.
            AppConfiguration appConfig = ServiceFactory.getInstance().get(AppConfiguration.class);
            // If load throws ApiException, the rest manager, config handler, device config,
            // account prefs and config name steps below are all skipped and only a warning is
            // logged.
            appConfig.load();

            // The RestManager is built from the loaded config and set globally on GatewayProvider
            // before the configuration handler runs.
            GatewayProvider.setRestManager(createRestManager(appConfig));

            // onTrackerEnabled is called only when the tracker reports it is enabled.
            if (analyticsTracker.isEnabled())
            {
                onTrackerEnabled();
            }

            ConfigurationHandler configurationHandler = ServiceFactory.getInstance().get(ConfigurationHandler.class);
            configurationHandler.handle(this, appConfig);

            // apply the device config when it changed or is forced
            if (settings.getDeviceConfigId() == null || !appConfig.getDeviceConfigId().equals(settings.getDeviceConfigId()) || shouldForceDeviceConfig())
            {
                // apply device config settings again
                applyDeviceConfig(appConfig, getApplicationContext());
                // onConfigReady fires only when the device config was just applied, not on every
                // start.
                onConfigReady(appConfig);
            }
            // Carrier and home country are applied on every successful load, regardless of the
            // device-config decision above.
            applyAccountPrefs(appConfig, getApplicationContext());

            settings.setConfigName(appConfig.getConfigName());
        }
        catch (ApiException e)
        {
            LOG.warn("Error Loading the config file");
        }

        // Registered after the startup writes above, so those writes do not call
        // onSharedPreferenceChanged.
        settings.registerOnSharedPreferenceChangeListener(this);

        // Must run after Analytics may have been initialized, because it can dispatch an analytics
        // event.
        handlePreferencesCleared();
        
        // Reads the log level from AppSettings and the logger properties from a raw resource.
        configureLogging();

        // Fire up phone state monitoring so we can track the signal level.
        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        signalStrengthListener = new SignalStrengthListener();
        // The listener keeps NetworkUtil.LAST_KNOWN_SIGNAL_STRENGTH current until
        // stopPhoneStateListening unregisters it.
        telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // Gives the logger the client id stored in settings.
        setClientId(settings);

        // Looks up the class registered for the event-queue monitor bean. If none is registered,
        // no service is started.
        Class serviceClass = ServiceLocator.getInstance().findImplementation(PersistentEventQueueMonitorServiceBean.class, null);
        if (serviceClass != null)
        {
            startService(new Intent(getApplicationContext(), serviceClass));
        }

        // notify app that application is created.
        sendBroadcast(new Intent(Actions.ACTION_APP_CREATED));

        // Chooses one registration path based on the stored account identifier, the messaging
        // token and the archive value.
        runStartupRegistration();

        // The first-launch and storage defaults are applied only when the data directory already
        // exists.
        checkExistingInstall();

        // Enables WebView debugging only when the config allows it; see
        // enableWebContentsDebugging.
        enableWebContentsDebugging();

        // EvdeDex foreground activity watching, enabled by the "evdeDexEnabled" property.
        if(ConfigurationManager.getInstance().get( "evdeDexEnabled", Boolean.class, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());
        }

        // PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED exists from API 23, hence the M check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            registerDozeReceiver();
        }

    }

    /**
     * The receiver is registered only when a DozeServiceBean implementation is found and the
     * subclass returns a non-null receiver. Otherwise this does nothing.
     */
    protected void registerDozeReceiver()
    {
        if (ServiceLocator.getInstance().findImplementation(DozeServiceBean.class, null) != null)
        {
            if (getIdleModeDozeReceiver() != null)
            {
                IntentFilter idleModeChangedFilter = new IntentFilter();
                // The filter carries only the idle-mode-changed action.
                idleModeChangedFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                registerReceiver(getIdleModeDozeReceiver(), idleModeChangedFilter);
            }
        }
    }

    /**
     * Runs the install initializations when the app's data directory already exists.
     */
    public void checkExistingInstall()
    {
        // The path comes from StoragePaths for this context. When the directory is missing,
        // neither default set is applied here.
        if (new File(StoragePaths.getDataPath(getApplicationContext())).exists())
        {
            AppSettings.getInstance(getApplicationContext()).applyFirstLaunchDefaults();
            AppSettings.getInstance(getApplicationContext()).applyStorageDefaults();
        }
    }

    protected void setClientId(AppSettings settings)
    {
        // Sets the client id on the logger returned by the no-argument LoggerFactory.getLogger.
        LoggerFactory.getLogger().setClientID(settings.getClientId());
    }

    /**
     * These three are mapped as implementation classes in ServiceLocator. Then the feature chain
     * is built in the order manager, registry, bridge, since each step needs the previous result.
     */
    private void registerCommonServices(ServiceLocator serviceLocator)
    {
        serviceLocator.register(AnalyticsConfigurationProvider.class, AnalyticsConfigImpl.class);
        serviceLocator.register(ConfigurationSource.class, DefaultConfigurationImpl.class);
        serviceLocator.register(FeatureBridge.class, FeatureBridgeImpl.class);

        FeatureManager featureManager = initFeatureManager(serviceLocator);
        FeatureRegistry featureRegistry = createFeatureProvider(featureManager);
        registerPssFeatureBridge(featureRegistry);
    }

    private FeatureManager initFeatureManager(ServiceLocator serviceLocator)
    {
        serviceLocator.register(FeatureManager.class, DefaultFeatureManager.class);

        // The mapping is made through ServiceLocator but the instance is fetched from
        // ServiceFactory, which is expected to resolve it through that mapping.
        FeatureManager featureManager = ServiceFactory.getInstance().get(FeatureManager.class);

        // Subclasses get the manager before the registry and bridge are built on top of it.
        onFeatureManagerReady(featureManager);

        return featureManager;
    }

    /**
     * This should be overridden by application, evaluating feature configurations
     */
    protected void onFeatureManagerReady(FeatureManager featureManager)
    {

    }

    private FeatureRegistry createFeatureProvider(FeatureManager featureManager)
    {
        FeatureRegistryImpl featureRegistryImpl = new FeatureRegistryImpl(featureManager, getApplicationContext());
        // The instance itself is registered in ServiceFactory, so later lookups of FeatureRegistry
        // get this same object.
        ServiceFactory.getInstance().register(FeatureRegistry.class, featureRegistryImpl);
        return featureRegistryImpl;
    }

    private void registerPssFeatureBridge(FeatureRegistry featureRegistry)
    {
        // Wraps the registry built just above and registers the wrapper instance for
        // PssFeatureBridge.
        PssFeatureBridgeImpl pssFeatureBridgeImpl = new PssFeatureBridgeImpl(featureRegistry);
        ServiceFactory.getInstance().register(PssFeatureBridge.class, pssFeatureBridgeImpl);
    }

    /**
     * Registers the app configuration and initializes the analytics configuration provider.
     *
     * @param serviceFactory
     */
    protected void registerConfiguration(ServiceFactory serviceFactory)
    {
        // AppConfiguration is built over the raw config resource and registered in ServiceFactory.
        // It is not loaded here; onCreate calls load later.
        AppConfiguration config = new AppConfiguration(getApplicationContext(), ResourceIds.raw.config);
        serviceFactory.register(AppConfiguration.class, config);

        AnalyticsConfigurationProvider analyticsConfigProvider = serviceFactory.get(AnalyticsConfigurationProvider.class);
        // getConfigProperties may return null if the raw resource failed to load; that value is
        // passed on as is.
        analyticsConfigProvider.init(this, getConfigProperties());
    }

    /**
     * Default services to register.
     *
     * @param serviceLocator
     */
    protected void registerDefaultServices(ServiceLocator serviceLocator)
    {
        // Overridable, so a subclass can map RegistrationGateway differently or add more services.
        serviceLocator.register(RegistrationGateway.class, RegistrationGatewayImpl.class);
    }

    @SuppressLint("NewApi")
    protected void initAnalytics()
    {
        // Skipped entirely unless "EnableAndroidAnalytics" resolves to true; the default is false.
        if(ConfigurationManager.getInstance().get("EnableAndroidAnalytics", Boolean.class, false))
        {
            try
            {
                AnalyticsConfigurationProvider configProvider = ServiceFactory.getInstance().get(AnalyticsConfigurationProvider.class);
                AnalyticsContext context = configProvider.createContext(getApplicationContext());
                String url = configProvider.getAnalyticsUrl();

                // Registers a task processor under the key "analytics"; the same key is passed to
                // the AnalyticsWriter below.
                ReportRegistry.register("analytics", new AnalyticsTaskProcessor(url));
                Analytics.Instance.init(getApplicationContext(), context, new AnalyticsWriter(this, "analytics"));
                // Any exception in the steps above is caught and logged, so a failure leaves
                // analytics partly set up without stopping startup.
                registerActivityLifecycleCallbacks(new AnalyticsActivityLIfecycleCallbacks());
            }
            catch (Exception e)
            {
                LOG.error("failed to initialize analytics", e);
            }
        }
    }

    protected void initConfigurationProviders()
    {
        // Clearing first means a second call does not stack duplicate providers. The properties
        // provider is added before the hardcoded one.
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigPropertiesProvider(this.getApplicationContext()));
        ConfigurationManager.getInstance().addProvider(new HardcodedConfigurationProvider());
    }

    private void enableWebContentsDebugging()
    {
        AppConfiguration config = ServiceFactory.getInstance().get(AppConfiguration.class);
        // WebView.setWebContentsDebuggingEnabled exists from API 19, so it runs only on KitKat or
        // later and only when the config enables it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && config.isWebDebuggingEnabled())
        {
            try
            {
                // The method is static, which is why invoke is given a null target. Any reflection
                // failure is logged and does not stop startup.
                Method m = WebView.class.getDeclaredMethod("setWebContentsDebuggingEnabled", boolean.class);
                m.invoke(null, true);
            }
            catch (Exception e)
            {
                LoggerFactory.getLogger(this.getClass().getName()).error("Failed to invoke 'WebView.setWebContentsDebuggingEnabled'", e);
            }
        }
    }

    protected void initPreferences(Context context)
    {
        // Each getInstance call is made only to create the singleton early; the returned objects
        // are discarded.
        AppSettings.getInstance(context);
        DevicePrefs.getInstance(context);
        AnalyticsTracker.getInstance(context);
        SessionPrefs.getInstance(context);
        ConfigPrefs.getInstance(context);
        SecondaryAppSettings.getInstance(context);
    }

    protected void onTrackerEnabled()
    {
    }

    /**
     * Create and return a RestManager. Subclass may override this to provide a custom RestManager.
     *
     * @return RestManager
     */
    protected RestManager createRestManager(AppConfiguration config)
    {
        // The default manager uses AppSettings together with the loaded configuration.
        return new RestManagerImpl(AppSettings.getInstance(getApplicationContext()), config);
    }

    /**
     * This method is here for Application control, to force an app to re-apply its device config.
     * <p/>
     * Customize this method appropriately
     *
     * @return force device config yes/no
     */
    protected boolean shouldForceDeviceConfig()
    {
        // The default never forces; overriding this to return true makes every start re-apply the
        // device config and call onConfigReady.
        return false;
    }

    protected void initAmaServices(AppSettings settings)
    {
        // init user info service
        String appVersionName = getAppVersionName();
        UserInfoStore userInfoStore = new UserInfoStore(appVersionName);
        userInfoStore.setDeviceIdentifier(ActionCounter.getDeviceIdentifier(this.getApplicationContext()));
        userInfoStore.setWifiMacAddress(NetworkUtil.getWifiMacAddress(getApplicationContext()));
        // UserInfoUtil fills the remaining fields. The same call runs again from
        // onSharedPreferenceChanged when a listed key changes.
        UserInfoUtil.populate(userInfoStore, getApplicationContext());
        ServiceLocator.getInstance().register(UserInfoStore.class, userInfoStore);

        // The reporting flags come from the integer property "application-reporting-features".
        ReportingConfig reportingConfig = ReportingConfig.create(getReportingFeatures());
        ServiceLocator.getInstance().register(ReportingConfig.class, reportingConfig);

        // AmaFlowService is given the settings, the cached config properties and the reporting
        // flags derived just above.
        AmaFlowService amaFlowService = new AmaFlowService(settings, getConfigProperties(), reportingConfig.getReportingFlags());
        ServiceLocator.getInstance().register(AmaFlowService.class, amaFlowService);

        // Relies on initUriCreator having registered ConfigurationUris earlier in onCreate.
        ConfigurationUris configUris = ServiceFactory.getInstance().get(ConfigurationUris.class);
        AccountService accountService = new AccountService(getApplicationContext(), configUris);
        ServiceLocator.getInstance().register(AccountService.class, accountService);

        NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext(), configUris);
        ServiceLocator.getInstance().register(NotificationHelper.class, notificationHelper);

        ServiceLocator.getInstance().register(AccountModule.class, new AccountModule());
        ServiceLocator.getInstance().register(CommonServices.class, new CommonServices());
        // RegistrationClient is built on the AccountService and AmaFlowService instances
        // registered above.
        ServiceLocator.getInstance().register(RegistrationClient.class, new RegistrationClient(
            accountService, amaFlowService));
    }

    protected void preloadSettings()
    {
    }

    protected void onConfigReady(AppConfiguration config)
    {
    }

    /**
     * Only non-null values are written, so a config without a carrier id or home country leaves
     * the tracker's earlier values in place.
     */
    public static void applyAccountPrefs(AppConfiguration config, Context context)
    {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
        String carrierId = config.getCarrierId();
        if (carrierId != null)
        {
            analyticsTracker.setCarrierId(carrierId);
        }
        String homeCountry = config.getHomeCountry();
        if (homeCountry != null)
        {
            analyticsTracker.setHomeCountry(homeCountry);
        }
    }

    /**
     * Apply device config settings.
     *
     * @param config AppConfiguration
     */
    public static void applyDeviceConfig(AppConfiguration config, Context context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        AppCatalogPrefs appCatalogPrefs = AppCatalogPrefs.getInstance(context);
        // The device config id and version are always overwritten. onCreate compares this stored
        // id on the next start to decide whether to apply again.
        settings.setDeviceConfigId(config.getDeviceConfigId());
        settings.setConfigVersion(config.getConfigVersion());
        String appCatalogUrl = config.getAppCatalogUrl();
        String appCatalogKey = config.getAppCatalogKey();
        String appCatalogSignature = config.getAppCatalogSignature();
        // Each catalog value is written only when present, so missing values keep what was stored
        // before.
        if (appCatalogUrl != null)
        {
            appCatalogPrefs.setCatalogUrl(appCatalogUrl);
        }
        if (appCatalogKey != null)
        {
            appCatalogPrefs.setCatalogKey(appCatalogKey);
        }
        if (appCatalogSignature != null)
        {
            appCatalogPrefs.setCatalogSignature(appCatalogSignature);
        }
    }

    @Override
    public void onLowMemory()
    {
        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        // Both the preference listener and phone-state listening stop here. Nothing in this class
        // registers them again, so sensitive-key updates and signal tracking end for the rest of
        // the process.
        settings.unregisterOnSharedPreferenceChangeListener(this);
        stopPhoneStateListening();
        super.onLowMemory();
    }

    @Override
    public final void onTerminate()
    {
        // Declared final so subclasses cannot skip stopping the listener. The method is not
        // overridable.
        stopPhoneStateListening();
        super.onTerminate();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        // Declared final. It updates the locale on the shared UserInfoStore from the new
        // configuration.
        super.onConfigurationChanged(newConfig);
        UserInfoStore info = (UserInfoStore) ServiceLocator.getInstance().get(UserInfoStore.class);
        info.setLocale(newConfig.locale);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the keys listed in isSensitivePreference trigger repopulating UserInfoStore; any
        // other key is ignored.
        if (isSensitivePreference(key))
        {
            UserInfoUtil.populate((UserInfoStore) ServiceLocator.getInstance().get(UserInfoStore.class), getApplicationContext());
        }
    }

    protected Properties getConfigProperties()
    {
        // The lock on this makes concurrent first calls load the properties once. After a failed
        // load, callers keep retrying because the field stays null.
        synchronized (this)
        {
            if (configProperties == null)
            {
                configProperties = loadConfigProperties();
            }
            return configProperties;
        }
    }

    private Properties loadConfigProperties()
    {
        Properties properties;
        try
        {
            // Loads the same raw resource that AppConfiguration is built over. An ApiException
            // yields null instead of being thrown.
            properties = PropertiesLoader.load(getApplicationContext(), ResourceIds.raw.config);
        }
        catch (ApiException e)
        {
            LOG.warn("Unable to load configuration properties.", e);
            properties = null;
        }
        return properties;
    }

    private String getAppVersionName()
    {
        String appVersionName;
        try
        {
            // Flag 0 asks for basic package info only; versionName is all that is read.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LOG.warn("App Version not found.", e);
            appVersionName = null;
        }
        return appVersionName;
    }

    protected void configureLogging()
    {
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        // The log level comes from AppSettings before the microlog properties are applied.
        LogSettings.setLogLevel(appSettings.getLogLevel());
        net.sf.microproperties.Properties logProperties = new net.sf.microproperties.Properties();
        // The stream is closed by try-with-resources. If reading fails, the empty or partly loaded
        // properties are still passed to the configurator below.
        try (InputStream loggerStream = getResources().openRawResource(ResourceIds.raw.logger))
        {
            logProperties.load(loggerStream);
        }
        catch (IOException e)
        {
            LOG.warn("Failed to read logger properties", e);
        }
        // The appender context must be set before configure, since configured appenders may need
        // it.
        AbstractAppender.setContext(this.getApplicationContext());
        new PropertyConfigurator().configure(logProperties);
    }

    private void handlePreferencesCleared()
    {
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());

        // Cases: manager cleared and prefs not cleared → dispatch the event, reset the prefs, then
        // store the current marker. Manager not cleared → only store the marker. Manager cleared
        // and prefs cleared → do nothing.
        boolean analyticsManagerCleared = appSettings.isAnalyticsManagerCleared();
        boolean preferencesCleared = appSettings.isPreferencesCleared();

        // report the cleared app prefs to analytics and reset them
        if (analyticsManagerCleared && !preferencesCleared)
        {
            Analytics.Instance.createDispatcher("AppPrefsCleared").dispatch("HandleSamsungIssue");
            appSettings.resetPreferences();

            // Setting the flag to false makes the next block store the current marker after the
            // reset.
            analyticsManagerCleared = false;
        }

        // update the manager cleared setting
        if (!analyticsManagerCleared)
        {
            appSettings.setAppPrefsMarker(appSettings.getCurrentPrefsMarker());
        }

    }

    protected int getReportingFeatures()
    {
        // Example: a property value of "5" gives 5; if the key is absent the default "0" gives 0.
        return Integer.valueOf(getConfigProperties().getProperty("application-reporting-features", "0"));
    }

    protected void runStartupRegistration()
    {
        Context ctx = this.getApplicationContext();
        AppSettings settings = AppSettings.getInstance(this.getApplicationContext());
        // No account identifier means the app is not registered yet, so an anonymous property
        // exchange runs.
        if (settings.getAccountIdentifier() == null)
        {
            LOG.debug("App start: perform property exchange anonymous");

            ActionCounter.performPropertyExchange(ctx);
        }
        else
        {
            // normal App start sequence after app has been registered with server.
            String appGCMToken = AppUpdateChecker.getGcmToken(ctx);
            // Registered with no messaging token: request one first. The registration thread can
            // only start on a later start, once a token exists.
            if (appGCMToken == null)
            {
                LOG.debug("App start: perform gcm registration");

                AppUpdateChecker.registerGcm(ctx);
            }
            else if (settings.getArchive() != null)
            {
                // When the device is offline, nothing is done on this start.
                if (NetworkChecker.getInstance().isConnected())
                {
                    LOG.debug("App start: perform genesis notification registration");
                    startRegistrationThread(ctx, appGCMToken);
                }
            }
            else
            {
                // registered but no archive yet: perform a secondary auto provision.
                LOG.debug("App start: perform auto provision");

                ActionCounter.performAutoProvision(ctx);
            }
        }
    }

    private void startRegistrationThread(Context context, String gcmToken)
    {
        // Performs a secondary notification registration on a separate thread.
        new RegistrationThread(this, context, gcmToken).start();
    }

    protected void initAppIdentity(AnalyticsTracker analyticsTracker, Context context)
    {
        // Uses the identity that AppIdentityUtil derives from the context.
        analyticsTracker.setAppIdentity(AppIdentityUtil.getIdentity(context));
    }

    /**
     * Register app specific services.
     *
     * @param serviceLocator
     */
    protected abstract void registerServices(ServiceLocator serviceLocator);

    /**
     * May return null; registerDozeReceiver then registers nothing.
     */
    public abstract BaseIdleModeDozeReceiver getIdleModeDozeReceiver();

    /**
     * Records the latest signal level in a shared static field on NetworkUtil for other code to
     * read.
     */
    private final class SignalStrengthListener extends PhoneStateListener
    {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            super.onSignalStrengthsChanged(signalStrength);
            // For GSM, the value stored is getGsmSignalStrength (the ASU reading). Otherwise the
            // CDMA dBm value is stored. Both are kept as strings.
            if (signalStrength.isGsm())
            {
                NetworkUtil.LAST_KNOWN_SIGNAL_STRENGTH = String.valueOf(signalStrength.getGsmSignalStrength());
            }
            else
            {
                NetworkUtil.LAST_KNOWN_SIGNAL_STRENGTH = String.valueOf(signalStrength.getCdmaDbm());
            }
        }
    }

    private boolean isSensitivePreference(String key)
    {
        // Exact, case-sensitive matches against a fixed set of twelve keys; any other key returns
        // false.
        return key.equals("password") || key.equals("ama_asyncml_url") || key.equals(
                "persistent_server_url") || key.equals("account_identifier") || key.equals(
                "endpoint_identifier") || key.equals("device_identifier") || key.equals("phonenumber") || key.equals(
                "email") || key.equals("security_sessionid") || key.equals("device_imei") || key.equals(
                "needs_provisioning") || key.equals("provisioning_status");
    }

    private void stopPhoneStateListening()
    {
        // After the first call both fields are null, so further calls (from onLowMemory and then
        // onTerminate) do nothing.
        if (telephonyManager != null && signalStrengthListener != null)
        {
            telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager = null;
            signalStrengthListener = null;
        }
    }

    protected void initUriCreator()
    {
        try
        {
            // ConfigurationUris is built from the cached config properties.
            ServiceFactory.getInstance().register(ConfigurationUris.class
                    , DefaultDramelinUriCreator.create(getConfigProperties())
            );
        }
        catch (NullPointerException | IllegalArgumentException ex)
        {
            // A NullPointerException or IllegalArgumentException is only logged at debug level,
            // and ConfigurationUris is then not registered by this call.
            LOG.debug("Failed to initialize DramelinUriCreator", ex);
        }
    }
}
