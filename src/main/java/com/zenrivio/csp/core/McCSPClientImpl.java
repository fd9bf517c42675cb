/*
 * Acts as a single front door for the CSP core: each public method either checks its string input
 * and passes it to one store, fetcher or client object, or forwards a callback to the running
 * client service. All of them share one static Context, which is set when getInstance first builds
 * the singleton, so getInstance must run before any other call, static ones included. Setup runs
 * through InitializeCore and teardown through UnInitializeCore. App info, enrollment, messaging
 * and CDC calls build fresh store objects on each call instead of keeping state here. Failures
 * come back as false, null or a CspGeneralException, depending on the method.
 */
package com.zenrivio.csp.core;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.CspCommonConfig;
import com.zenrivio.csp.common.NetworkType;
import com.zenrivio.csp.common.database.CspCleaner;
import com.zenrivio.csp.common.database.DbUpgrader;
import com.zenrivio.csp.common.environment.EnvironmentStore;
import com.zenrivio.csp.common.instrumentation.ApiInstrumentation;
import com.zenrivio.csp.common.logging.CspLog;
import com.zenrivio.csp.common.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.core.cdc.CdcClient;
import com.zenrivio.csp.core.discovery.AppIdStore;
import com.zenrivio.csp.core.discovery.AppInfoParser;
import com.zenrivio.csp.core.discovery.ServiceDiscovery;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryResult;
import com.zenrivio.csp.core.enrollment.AppDataStore;
import com.zenrivio.csp.core.enrollment.ClientInfo;
import com.zenrivio.csp.core.enrollment.ClientInfoStore;
import com.zenrivio.csp.core.enrollment.EnrollmentCache;
import com.zenrivio.csp.core.enrollment.EnrollmentData;
import com.zenrivio.csp.core.enrollment.NetworkInfo;
import com.zenrivio.csp.core.enrollment.NetworkStore;
import com.zenrivio.csp.core.enrollment.SequenceStore;
import com.zenrivio.csp.core.events.ClientEventReporter;
import com.zenrivio.csp.core.messaging.ChannelInfoStore;
import com.zenrivio.csp.core.messaging.ChannelKeyFetcher;
import com.zenrivio.csp.core.messaging.ChannelKeyStore;
import com.zenrivio.csp.core.messaging.MessagingEventSender;
import com.zenrivio.csp.core.messaging.MessagingEventStore;
import com.zenrivio.csp.core.messaging.RegistrationRequest;
import com.zenrivio.csp.core.messaging.RegistrationStore;
import com.zenrivio.csp.sdk.CdcException;
import com.zenrivio.csp.sdk.CspGeneralException;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.utils.ChannelKeyHandler;
import com.zenrivio.csp.utils.EnrollmentMerger;

import java.util.ArrayList;

public class McCSPClientImpl
{
    private static final String TAG = "McCSPClientImpl";
    /**
     * Static and set only by the constructor, so the Context from the first getInstance call is
     * kept and later contexts are ignored.
     */
    private static Context mContext;
    private static McCSPClientImpl instance;

    private McCSPClientImpl(Context context)
    {
        mContext = context;
    }

    public static McCSPClientImpl getInstance(Context context)
    {
        // Lazy creation without locking; a later call with another context gets the first instance
        // back unchanged.
        if (null == instance)
            instance = new McCSPClientImpl(context);

        return instance;
    }

    public boolean InitializeCore()
    {
        // False here means getInstance has not yet supplied a context.
        if (null == mContext)
            return false;
		
        // Static data must be created before CoreManager init runs; a null result stops setup
        // without touching the core.
        if (StaticDataStore.create(mContext, "YOUR_CSP_APP_ID") == null)
        {
            CspLog.error(TAG, "Failed to instantiate static data for CSP App Id");
            return false;
        }
        
        return CoreManager.getInstance(mContext).init();
    }

    public static void UnInitializeCore()
    {
        // The core is shut down first, and only then is the stored CSP data cleaned through
        // CspCleaner.
        CoreManager.getInstance(mContext).shutdown();
        
        CspCleaner cleaner = new CspCleaner();
        cleaner.clean(mContext);
    }

    public String GetAppInfo(String json) throws CspGeneralException
    {
        AppInfoParser parser = new AppInfoParser();
        // On a parse failure the whole input JSON goes into the exception detail.
        if (!parser.parse(json))
        {
            throw new CspGeneralException("AppInfo Seriliazer failed",
                    "AppInfo Seriliazer failed for JSON :" + json);
        }
        
        // Store the device id, if it has been sent as input for this request
        if (parser.getDeviceId().length() > 0) {
        	AppDataStore appDataStore = new AppDataStore(mContext);
        	appDataStore.save(parser.getAppId(), parser.getDeviceId());
        }

        // Check if the application is newly installed, caching the seen ones for next check
        AppIdStore appIdCacheStore = new AppIdStore(mContext);
        // An app counts as new unless its id is stored with the marker "1"; the marker is written
        // just below, so only the first call per app id sees true.
        boolean isNewAppInstall = appIdCacheStore.getStoredValue(parser.getAppId())
                .compareTo("1") != 0;

        if (isNewAppInstall)
        {
            // A failed store is only logged, so the same app id is treated as new again on the
            // next call.
            if (!appIdCacheStore.store(parser.getAppId(), "1"))
            {
                // Just log the error
                CspLog.error(TAG, "CMcAppIdStore::Store failed during installation of "
                        + parser.getAppId());
            }
        }

        // Get the device id for the application
        ClientInfoStore clientInfoStore = new ClientInfoStore(mContext);
        String clientID = clientInfoStore.getDeviceId(parser.getAppId(), isNewAppInstall);

        // A null or empty device id ends the call before service discovery runs.
        if (null == clientID || clientID.isEmpty())
        {
            throw new CspGeneralException("Device Id is null or empty", "Device Id is null or empty");
        }

        ServiceDiscovery sd = new ServiceDiscovery(mContext);
        ServiceDiscoveryResult sdResult = sd.discover(parser);
        if (null == sdResult)
            throw new CspGeneralException("ServiceDiscovery for PP failed", "ServiceDiscovery for PP failed");

        // Every backslash is removed from the discovery JSON, so an escaped slash such as a\/b
        // comes back as a/b.
        return sdResult.getJson().replaceAll("\\\\", "");
    }

    public boolean SetEnvironment(String env)
    {
        EnvironmentStore envStore = new EnvironmentStore(mContext);
        return envStore.setEnvironment(env);
    }

    public boolean UpgradeDB(String name)
    {
        return DbUpgrader.upgrade(mContext, name);
    }

    public boolean SetEnrollmentData(String appId, String enrollmentData, boolean fullRefresh)
    {
        // App ids must be 1 to 64 characters long; an empty or longer id is refused before the
        // enrollment JSON is parsed.
        if (appId.isEmpty() || (appId.length() > 64))
            return false;

        EnrollmentData enrollment = new EnrollmentData();
        if (!enrollment.load(enrollmentData))
        {
            CspLog.error(TAG, "Failed to load enrollment data passed to SetEnrollmentData");
            return false;
        }

        EnrollmentCache enrollmentCache = new EnrollmentCache(mContext);
        String enrollmentCachedData = enrollmentCache.getEnrollment(appId);
        // if (cache-empty) or (full-refresh) then just cache the enrollment
        if (fullRefresh || (enrollmentCachedData == null || enrollmentCachedData.isEmpty()))
        {
            // A full refresh or an empty cache replaces the cached entry outright with the newly
            // parsed enrollment, without any merge.
            enrollmentCache.clear(appId);
            CspLog.info(TAG, String.format("New enrollmentData is being stored in cache for APPId = '%s'", appId));

            enrollmentCache.save(appId, enrollment.toJson());

            // Only the first enrollment for this app, when nothing was cached, resets the sequence
            // counter to 0 and resumes the scheduled task manager; a full refresh over an existing
            // entry does neither.
            if (null == enrollmentCachedData || enrollmentCachedData.isEmpty())
            {
                SequenceStore.resetSequence(0L);

                Intent intent = new Intent(mContext, CspScheduledTaskManager.class);
                CspScheduledTaskManager.getInstance().resume(mContext, intent);
            }

            return true;
        }

        // Merge enrollment 1st level primary and merge network level enrollment
        // data
        EnrollmentData enrolldata = new EnrollmentData();
        // On the merge path the cached JSON must parse as well, or the update is refused before
        // the cache is changed.
        if (!enrolldata.load(enrollmentCachedData))
        {
            CspLog.error(TAG, "Failed to load enrollment data cached in DB");
            return false;
        }
        // The new data is passed first and the cached data second, for both the primary block and
        // the secondary value; the results are set on the cached object, which is then written
        // back.
        enrolldata.setPrimary(EnrollmentMerger.merge(enrollment.getPrimary(), enrolldata.getPrimary()));
        enrolldata.getSecondary().setValue(EnrollmentMerger.merge(enrollment.getSecondary().getValue(), enrolldata
                .getSecondary().getValue()));
        // Clear runs before save, and a failed save makes the method return false.
        enrollmentCache.clear(appId);
        CspLog.info(TAG, String.format("Existing enrollmentData for APPId = '%s' is updated in cache", appId));
        if (!enrollmentCache.save(appId, enrolldata.toJson()))
            return false;

        return true;
    }

    public boolean EnrollSelf(NetworkInfo networkInfo)
    {
        // Networks of type UNKNOWN are refused before any store is read.
        if (networkInfo.getType().getValue() == NetworkType.UNKNOWN.getValue())
        {
            CspLog.info(TAG, "invalid network type passed ");
            return false;
        }

        NetworkStore networkStore = new NetworkStore(mContext);
        // NetworkInfo.toKey, the same key GetNetworkId builds, identifies an enrolled network; a
        // match returns true without fetching client info.
        if (networkStore.getNetworks().containsKey(networkInfo.toKey()))
        {
            CspLog.info(TAG, String.format("Already enrolled for this network %s", networkInfo.toKey()));
            return true;
        }

        ClientInfoStore clientInfoStore = new ClientInfoStore(mContext);
        // Enrollment counts as successful only when the fetched client info carries a non-empty
        // client id, and only then is the network recorded, so a failed attempt is tried again on
        // the next call.
        ClientInfo clientInfo = clientInfoStore.fetchClientInfo(true);

        if ((clientInfo != null) && (clientInfo.getClientId() != null) && !clientInfo.getClientId().isEmpty())
        {
            CspLog.info(TAG, "enroll is successfull.Updating network store");
            networkStore.addNetwork(networkInfo);
            return true;
        }
        else
        {
            CspLog.info(TAG, "failed enrolling device");
            return false;
        }
    }

    public boolean ReportClientEvent(String clientEvent)
    {
        ClientEventReporter reporter = new ClientEventReporter(mContext);
        return reporter.report(clientEvent);
    }
	
    public boolean RegisterMessaging(String szRegInfo)
    {
        // Empty registration info is refused before any parsing.
        if (szRegInfo.isEmpty())
        {
            CspLog.debug(TAG, "regInfo empty");
            return false;
        }

        boolean ret;

        RegistrationRequest registrationRequest = new RegistrationRequest();

        // load regInfo into registrationRequest object
        ret = registrationRequest.load(szRegInfo);
        if (!ret)
        {
            CspLog.error(TAG, "CspegistrationRequest:loadJSON() Failed.");
            return false;
        }
        RegistrationStore registrationStore = new RegistrationStore(mContext);
        // The registration is stored before the channel name is checked, so a later false return
        // for an unknown channel or a failed key fetch does not undo this store call.
        ret = registrationStore.store(registrationRequest);
        if (!ret)
        {
            CspLog.error(TAG, "CspRegistrationStore:store() Failed.");
            return false;
        }

        // Decide which channel to use and get channel keys
        String channelName = registrationRequest.getChannelName();

        // Only the trimmed channel name "GCM" is accepted, and for it channel keys are fetched for
        // the registration's app id; any other name returns false.
        if (channelName.trim().equals("GCM"))
        {
        	ChannelKeyFetcher ch = new ChannelKeyFetcher(mContext);
            ret = ch.fetch(registrationRequest.getAppId());
            if (ret == false)
            {
                // failed to fetch channel keys
                CspLog.error(TAG, "Failed to get channel keys for app_id: " + registrationRequest.getAppId());
                return false;
            }
        }
        else
        {
            // Unknown channel name!

            CspLog.debug(TAG, "registerMessaging(): unknown channelName= " + channelName.trim());
            return false;

        }

        return true;
    }

	public boolean SendMessagingEvent(String szMessagingEvent) 
	{
		MessagingEventSender evtsender = new MessagingEventSender(mContext);
		return evtsender.send(szMessagingEvent);
	}
	
	public boolean UpdateChannelInfo(String channelInfo)
	{
		ChannelInfoStore chstore = new ChannelInfoStore(mContext);
		// Channel info is always stored under the channel name "GCM".
		return chstore.update("GCM", channelInfo);
	}
	
	public boolean UnregisterMessaging(String appId)
	{
		// Here app ids must be 1 to 50 characters long.
		if(appId.isEmpty() || (appId.length() > 50))
		{
			CspLog.debug(TAG, "app id is invalid");
			return false;
		}

		ChannelKeyStore chstore = new ChannelKeyStore(mContext);
		// A failed channel key delete is only logged; the result depends only on removing the
		// registration.
		if (chstore.delete(appId)) 
		{
            CspLog.debug(TAG, "CspChannelKeyStore::delete() succeeded, appid= " + appId);
		} 
		else 
		{
            CspLog.debug(TAG, "CMspChannelKeyStore::delete() failed, appid= " + appId);
		}
		
		RegistrationStore regstore = new RegistrationStore(mContext);
		boolean ret = regstore.unregister(appId);
		if (ret) 
		{
            CspLog.debug(TAG, "unregistering app" + appId + " from messaging.");
		}
		
		return ret;
	}
	
	public boolean UpdateMessagingEvent(String eventInfo, boolean status)
	{
		boolean ret;
		// Empty event info is refused; otherwise the stored event is updated with the given
		// status.
		if (eventInfo.isEmpty()) 
		{
            CspLog.error(TAG, "szEvent: empty.");
            return false;
        }
        MessagingEventStore evstore = new MessagingEventStore(mContext);
        ret = evstore.update(eventInfo, status);
        return ret;
	}
	
    public String GetIntent()
    {
        RegistrationStore store = new RegistrationStore(mContext);
        ArrayList<String> applist = store.getRegisteredApps();
        // With no registered app, null is returned; otherwise only the intent of the first app in
        // the list is returned.
        if (applist.isEmpty())
        {
            CspLog.error(TAG, "GetIntent(): 0 apps registered");
            return null;
        }

        String app_id = applist.get(0);
        return store.getIntent(app_id);
    }

    public static boolean StartDiscovery(String szDeviceType)
    {
        return false;
    }

    public static boolean StopDiscovery(String szDeviceType) {
        return false;
    }

    public static String GetDiscoveredDevices(String szDeviceType, String szBus, String bSyncOnly)
    {
        return null;
    }

    public String GetClientID()
    {
        String clientId = "";
        ClientInfoStore clientInfoStore = new ClientInfoStore(mContext);
        // An empty string is returned when no client info is stored.
        ClientInfo clientInfo = clientInfoStore.getClientInfo();

        if (clientInfo != null)
        {
            clientId = clientInfo.getClientId();
        }

        return clientId;
    }

    public static boolean IsLogEnabled()
    {
        return false;
    }

    public static void SetLogEnabled(boolean bSyncOnly)
    {

    }

    public static void OnChannels(String szChannels)
    {
        // Hands the raw channels string and the shared context to ChannelKeyHandler.
        ChannelKeyHandler channelKeyHndlr = new ChannelKeyHandler();
        CspLog.debug(TAG, "OnChannels channel key");
        channelKeyHndlr.handle(szChannels, mContext);
    }

    public static void OnDeviceIdChange(String szIntentId, String szNewDeviceId)
    {
        CspLog.debug(TAG, "OnDeviceIdChange intent filter: " + szIntentId + ", new device id : " + szNewDeviceId);
        CSPClientService clientService = CSPClientService.getInstance();
        // When no client service instance exists, the notification is dropped without logging.
        if(clientService != null)
        {
            clientService.OnDeviceIdChange(szIntentId, szNewDeviceId);
        }
    }

    public static void LogApiInstru(String szID, String szInfo)
    {
        // Instrumentation is logged only while CspCommonConfig.API_INSTRUMENTATION_ENABLED is
        // true, with a new ApiInstrumentation per call.
        if(CspCommonConfig.API_INSTRUMENTATION_ENABLED)
        {
            ApiInstrumentation apiInstrumentation = new ApiInstrumentation(mContext);
            apiInstrumentation.log(szID, szInfo);
        }
    }

    //CDC Data Structure APIs
    public String GetData(String szServId, String szKey) throws CdcException
    {
        // CDC calls delegate to the CdcClient singleton built on the shared context, and the
        // arguments are passed on in the order given: service id first here, key first in
        // ResetTTLForService and SetData.
        return CdcClient.getInstance(mContext).getData(szServId, szKey);
    }

    public boolean ResetTTLForService(String szKey, String szServId) throws CdcException
    {
        return CdcClient.getInstance(mContext).resetTtl(szKey, szServId);
    }

    public boolean SetData(String szKey, String szServId, String szChecksum, String szCb, int nTTL, String szValue) throws CdcException
    {
        return CdcClient.getInstance(mContext).setData(szKey, szServId, szChecksum, szCb, nTTL, szValue);
    }
    
    // Initialize the persistence storage for CDC
    public boolean Initialize(String szRootPath) throws CdcException
    {
        return CdcClient.getInstance(mContext).initialize(szRootPath);
    }

    /**
     * Unlike the other CDC calls, Subscribe and Unsubscribe declare no CdcException.
     */
    public boolean Subscribe(String szKey, String szSubsKey, String szServId)
    {
        return CdcClient.getInstance(mContext).subscribe(szKey, szSubsKey, szServId);
    }

    public boolean Unsubscribe(String szServId, String szSubsKey)
    {
        return CdcClient.getInstance(mContext).unsubscribe(szServId, szSubsKey);
    }

    public static void OnUpdateDataCB(String szservId, String szData)
    {
        CSPClientService clientService = CSPClientService.getInstance();
        if(clientService != null)
        {
            // Same null check as OnDeviceIdChange: data updates are dropped when no service
            // instance exists.
            clientService.OnUpdateDataCB(szservId, szData);
        }
    }

    public static String GetNetworkId(NetworkType type, String appId, String subscriberId, String carrier, String region) {
        // Builds a throwaway NetworkInfo only to derive its key, the same key EnrollSelf looks up
        // in the NetworkStore.
        NetworkInfo nwInfo = new NetworkInfo();
        nwInfo.setSubscriberId(subscriberId);
        nwInfo.setAppId(appId);
        nwInfo.setCarrier(carrier);
        nwInfo.setRegion(region);
        nwInfo.setNetworkType(type);

        return nwInfo.toKey();
    }

    public static String GetDBQueries() {
        return null;
    }
}
