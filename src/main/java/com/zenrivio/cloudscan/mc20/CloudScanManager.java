package com.zenrivio.cloudscan.mc20;

import android.content.Context;

/**
 * The class manages the Cloud scanning functionality.
 * 
 * Cloud scanning can be performed in two scenarios - one requested by a 
 * foreground app, see {@link #start()}, and another is background scanning
 * initiated by the service implementation, see {@link #startBackground()}.
 * 
 */

public class CloudScanManager {

	/**
	 * Class containing cloud server specific information
	 */
	public static class CloudServerInfo {
		
		/**
		 * The repuatation query URL
		 */
		public String url;
		
		/**
		 * The key value for cloud server accces
		 */
		public String key;
	}

	/**
	 * volatile is required for the double-checked locking in getInstance to publish the instance
	 * safely.
	 */
	private static volatile CloudScanManager instance;

	private Context appContext;

	/**
	 * Both flags are guarded by this instance's monitor. The one scan service is meant to run
	 * while either flag is set.
	 */
	private boolean foregroundRequested = false;
	private boolean backgroundRequested = false;

	private CloudScanManager(){}

	public static CloudScanManager getInstance(Context context)
	{
		if(instance == null)
		{
			synchronized(CloudScanManager.class)
			{
				if(instance == null)
				{
					CloudScanManager manager = new CloudScanManager();
					// Only the first caller's context is used. Contexts passed on later calls are
					// ignored.
					manager.init(context);
					instance = manager;
				}
			}
		}
		return instance;
	}

	/**
	 * Keeps the application context rather than the caller's. Initializes the reputation store
	 * once, when the singleton is created.
	 */
	private void init(Context context)
	{
		// Initialize the local scanner variables
		appContext = context.getApplicationContext();
		// Initialize it as soon as the object is created
		((ReputationStoreImpl) ReputationStoreFactory.getInstance(appContext)).initialize();		
	}

	private void startScanService()
	{
		CloudScanService service = (CloudScanService) CloudScanServiceFactory.getInstance(appContext);
		//Start the service
		service.start();
	}

	private void stopScanService()
	{
		CloudScanService service = (CloudScanService) CloudScanServiceFactory.getInstance(appContext);
		service.stop();
	}


	/**
	 * The start of the FG scanning operation. This is for foreground scanning which is from
	 * the app requesting feature. 
	 * The CloudScanManager maintains two states - one is requested by other app
	 * and the other is requested by this instance (i.e. for background). The scanning service
	 * stops for the real event of foreground and background being false.
	 * 
	 */
	public void start()
	{
		synchronized(this)
		{
			foregroundRequested = true;
			// If a background request is already set, the service is running and is not started
			// again.
			if (!backgroundRequested)
				startScanService();
		}
	}

	public boolean isForeground() {
		synchronized(this)
		{
			return foregroundRequested;
		}
	}
	
	/**
	 * The start of the BG scanning operation. This is for background scanning which is from
	 * the instance. 
	 * The CloudScanManager maintains two states - one is requested by other app
	 * and the other is requested by this instance (i.e. for background). The scanning service
	 * stops for the real event of foreground and background being false.
	 * 
	 */
	public void startBackground()
	{
		synchronized(this)
		{
			backgroundRequested = true;
			// If a foreground request is already set, the service is running and is not started
			// again.
			if (!foregroundRequested)
				startScanService();
		}
	}

	/**
	 * The service keeps running while a foreground request is still set.
	 */
	public void stopBackground()
	{
		synchronized(this)
		{
			backgroundRequested = false;
			if (!foregroundRequested)
				stopScanService();
		}
	}

	public boolean isBackground() {
		synchronized(this)
		{
			return backgroundRequested;
		}
	}

	public boolean isActive() {
		synchronized(this)
		{
			return (backgroundRequested || foregroundRequested);
		}
	}


	/**
	 * The method returns a class that can be used for cloud scan requests
	 * @return CloudScanRegistry
	 */
	public CloudScanRegistry getCloudScanService() {
		// This is the same factory instance that startScanService and stopScanService drive.
		return CloudScanServiceFactory.getInstance(appContext);
	}

	/**
	 * The method returns a class that performs the local scan operation on the installed
	 * application.
	 * @return LocalScanner instance
	 */
	public LocalScanner getLocalScanner()
	{
		return LocalScanner.getInstance(appContext);
	}

	/**
	 * The scan history.
	 * @return ScanHistory instance
	 */
	public ScanHistory getScanHistory()
	{
		return ScanHistory.getInstance(appContext);
	}

	/**
	 * Gives an instance of the reputation store which caches the reputation information 
	 * for the app.
	 * @return ReputationStore instance as expected
	 */
	public ReputationStore getReputationStore()
	{
		return ReputationStoreFactory.getInstance(appContext);
	}
}
