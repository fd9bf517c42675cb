package com.renratro.android.locate.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.LocateSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.util.rest.RestClient;
import com.renratro.android.common.rest.model.CompleteRequest;
import com.renratro.android.common.service.SmsAckService;
import com.renratro.android.common.service.beans.AckServiceBean;
import com.renratro.android.common.service.beans.LocateResultBean;
import com.renratro.android.common.service.beans.ServerActionBean;
import com.renratro.android.common.util.AckUtil;
import com.renratro.android.common.util.CommonUtils;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.common.util.ServerActionUtil.AckDTO;
import com.renratro.android.locate.R;
import com.renratro.android.locate.gps.GpsLocator;
import com.renratro.android.locate.util.LocateAlarmUtil;
import com.renratro.android.locate.util.LocationStore;
import com.renratro.android.servicecommon.exception.OperationException;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.location.LocationData;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.exception.LocationException;
import com.renratro.android.util.exception.RequestFailedException;
import com.renratro.android.util.exception.ServerUnavailableException;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.BatteryUtil;
import com.renratro.android.util.util.ExceptionUtil;
import com.renratro.psscore.utils.ConfigurationManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Service which locates the device and reports the location to the server
 *
 */
public class LocationService extends LocationIntentService {
	static final Logger logger = LoggerFactory.getLogger(LocationService.class);
		
	private LocationStore locationStore;
	private GpsLocator locator;
	protected AppSettings appConfig;

	private static final long MINUTE = 1000 * 60;

	final AckDTO ack = new AckDTO("gpsrefresh", "FAILED", "inprogress", getGmtTimeMillis(), "");	
	LocationData bestLocation;
	private LocationData lastLocation;

	//requested time to start locating
	long startTime = System.currentTimeMillis(); 
	private LocationData startLocation;
	int batteryLevel = -1;
	int result = -1; // SUCCESS, FAILURE or in PROGRESS
	private boolean smsTrackingActive = false;
	int locateType = 1;
	boolean locationRequested = false;
	LocationHandler handler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Without location permission, the service stops before handler and locator exist.
		// stopLocating copes with a null locator.
		if (!PermissionHandler.getInstance(getApplicationContext()).hasPermission(PermissionHandler.PermissionList.PERMISSION_LOCATION)) {
			this.stopSelf();
			
			return;
		}
		
		this.appConfig = AppSettings.getInstance(getApplicationContext());
		if (appConfig.isServerUnavailable()) {
			this.handleServerUnavailable(null);
			this.stopSelf();
		}
		handler = new LocationHandler(this);
		try {
			locator = new GpsLocationListener(this, getApplicationContext());
		}
		catch (Error err) {
			// 0 is the failure result. Completion is reported before the error is rethrown.
			result = 0;
			ack.content = "OnCreate method failed: " + ExceptionUtil.getStackTrace(err);
			ack.errorCode = "F105";
			sendCompletion();
			logger.error(err);
			throw err;
		}
	}

	/**
	 * The time zone does not change getTimeInMillis, which is always epoch milliseconds.
	 */
	private long getGmtTimeMillis() {
		TimeZone tz = TimeZone.getTimeZone("GMT");
		Calendar c = Calendar.getInstance(tz);
		return c.getTimeInMillis();
	}

	@Override
	public void onDestroy() {
		stopLocating();
		super.onDestroy();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		logger.info("Device Locate has started...");

		//Intent can be null in case of service is killed and recreated by the system
		if (null != intent) {
			// An SMS locate that is already running keeps its startTime, so the timeout counts
			// from the first SMS request and not from repeats.
			if (locateType != 2
					&& intent.getBooleanExtra("com.renratro.android.extra.sms.invoked", false)) {
				locateType = 2;
				this.startTime = System.currentTimeMillis();
			}
			else if(intent.getBooleanExtra("com.renratro.android.extra.battery.level.invoked", false)) {
				locateType = 3;	
			}
			lastLocation = null;
		}		
			
		if (locateType == 2) {
			locationRequested = false;
			// If for some reason the sms tracking hasn't been started, we will start it
			if (!smsTrackingActive) {
				smsTrackingActive = ActionCounter.startSmsTracking(getApplicationContext());
			}
		}

		startLocating();
		// The system will not restart this service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Creates new Thread to do the actual work and request to location registration
	 */
	private void startLocating() { 
		
		// Runs only once per service instance. Later start commands update locateType and state,
		// but they do not start a second locate thread.
		if (null == locationStore) {
			this.locationStore = new LocationStore(
					getApplicationContext());
			LocateTask runnable = new LocateTask(this);
			new Thread(runnable).start();
		}
	}

	/**
	 * Prepares location related parameters, verifies location configuration and
	 * request for location
	 * 
	 * @throws OperationException
	 * @throws LocationException
	 * @throws InterruptedException
	 */
	final void performLocate() throws InterruptedException, LocationException, OperationException {
		prepareLocateState();
		boolean locateNow = true;
		LocateSettings locateSettings = LocateSettings
				.getInstance(getApplicationContext());

		// Check if battery level is above the threshold
		if (locateType == 3) {
			IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Passing a null receiver only reads the sticky battery intent and registers nothing,
			// so nothing has to be unregistered.
			Intent batteryStatus = getApplicationContext().registerReceiver(
					null, batteryFilter);
			batteryLevel = BatteryUtil.getBatteryLevel(batteryStatus);
			locateNow = batteryLevel >= locateSettings.getBatteryThreshold();
		} else if (locateType == 1) {
			// Reset the preference if it's a user locate.
			LocateAlarmUtil.scheduleAlarm(getApplicationContext(), -1);
		}

		// Figure out if we need to locate at all
		// In airplane mode only an SMS invoked locate goes on
		if (NetworkUtil.isAirplaneModeOn(getApplicationContext())
				&& locateType != 2) {
			locateNow = false;
		}
		else if (locateType == 1) {
			int cellId = ActionCounter.getCellId(getApplicationContext());
			// -1 means no cell id is stored yet. A back-off measured in ms forces a locate even on
			// the same cell. Example: back-off 1800000 and the last time 31 minutes ago gives a
			// locate. Only the cell id is saved here; its time is not updated in this method.
			if (locateSettings.getLastCellId() != -1) {
				if (locateSettings.getLastCellIdTime() != -1
						&& System.currentTimeMillis()
								- locateSettings.getLastCellIdTime() > locateSettings
								.getCellIdBackOffTime()) {
					locateNow = true;
					if (logger.isInfoEnabled()) {
						logger.info("cell id back off time exceeded should get the new location");
					}
				}else if (locateSettings.getLastCellId() == cellId) {
					locateNow = false;
					if (logger.isInfoEnabled()) {
						logger.info("connected to same cell tower");
					}
				}
			}
			locateSettings.setLastCellId(cellId);
		}

		if (locateNow == true) {
			// Now request for location
			//register for battery Activity
			if(locateType == 3) {
				// A battery-invoked locate has already passed its threshold check, so the locator
				// starts right away. Other types go through a battery receiver with the stored
				// threshold.
				handler.sendEmptyMessage(0);
			}
			else {
				// -1 marks an unset threshold, which falls back to the default.
				int batteryLevelThreashold = -1;
				if(locateSettings.getBatteryThreshold() > -1) {
					batteryLevelThreashold = locateSettings.getBatteryThreshold();
				} else {
					batteryLevelThreashold = locateSettings.getDefaultBatteryThreshold();
				}
				registerReceiver(new BatteryLevelReceiver(this, batteryLevelThreashold),
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
			// Polls every 10 seconds until a fix or the timeout sets result. Interrupts are
			// swallowed, so the loop keeps waiting. With a timeout of 120000 ms it can end up to
			// about 10 s late, because the check runs only after each sleep.
			while (this.result == -1) {
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) { }

				long waitTime = System.currentTimeMillis() - startTime;
				if (waitTime > locateSettings.getLocateTimeout()) {
					// Result codes: 0 failure, 1 within the movement radius of the last stored
					// position, 2 moved or no stored position. Once a location was requested, a
					// timeout without a fix counts as 1, not as a failure.
					if (null == bestLocation && !locationRequested) {
						logger.info("Timed-out waiting for an 'ideal' location");
						result = 0;
						ack.content = "Locate - Not able to get any location, Timeout";
						ack.errorCode = "F106";
					} else if (null != bestLocation) {
						result = compareLocations(startLocation, bestLocation,
								locateSettings.getMovementRadius());
					} else {
						result = 1;
					}
				}
			}
			// The battery level is kept only after a successful locate.
			if (locateType == 3
					&& (result == 2 || result == 1)) {
				// Update the preference only if we have location successfully
				locateSettings.setLastBatteryLevel(batteryLevel);
			}
			// Report our found result(s) to the server
			storeAndSync();
		} else if (locateType == 1) {
			// set the alarm for auto locate as we have skipped
			logger.info("Device not moved skipping gps check-In");
			LocateAlarmUtil.scheduleAlarm(getApplicationContext(), -1);
		}
		// Completion is reported on every path, including skipped locates.
		sendCompletion();
	}

	private int compareLocations(LocationData startLocation,
			LocationData currentLocation, float radius) {
		// 1 if the location is within the radius of the start location, else 2
		int result = 2;
		// With no stored position the result is always 2. Example: radius 100 and distance 40
		// gives 1.
		if (startLocation != null) {
			if (startLocation.distanceTo(currentLocation) < radius) {
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Resets the location parameters before fetching the location
	 */
	private void prepareLocateState() {
		bestLocation = null;
		result = -1;
		startLocation = null;
		ack.content = null;
		ack.errorCode = null;
		ack.timestamp = System.currentTimeMillis();
		LocateSettings settings = LocateSettings.getInstance(getApplicationContext());
		double latitude = settings.getLastLatitude();
		double longitude = settings.getLastLongitude();
		// -1 in either coordinate marks no stored location, so the comparison treats the device as
		// moved.
		if (latitude != -1 && longitude != -1) {
			startLocation = new LocationData();
			startLocation.provider = "gps";
			startLocation.latitude = latitude;
			startLocation.longitude = longitude;

		}

	}

	private void storeAndSync() throws LocationException, OperationException {
		// The locator is stopped first, so no new fixes change bestLocation while it is stored.
		stopLocating();

		LocateSettings settings = LocateSettings.getInstance(getApplicationContext());
		// A location is stored only if one was found. For an SMS locate it is also skipped once a
		// location was requested.
		if (bestLocation != null
				&& (locateType != 2 || !locationRequested)) {
			// Store ourselves, and try syncing all we have
			bestLocation.locationType = getLocationType();
			// if the location count is more than the maximum we can store,
			// store original + last location.
			int count = locationStore.getLocations().size();
			int maxLocations = settings.getMaxStoredLocations();
			if (count >= maxLocations) {
				locationStore.addLimited(bestLocation, maxLocations);
			} else {
				locationStore.add(bestLocation);
			}
			settings.setLastLatitude(bestLocation.latitude);
			settings.setLastLongitude(bestLocation.longitude);
			settings.setLastLocationTime(bestLocation.timestamp);
			// Cleared so the same fix is not stored twice.
			bestLocation = null;
		} else if (result == -1) {
			result = 0;
			ack.content = "Locate - Not able to get any location, Timeout";
			ack.errorCode = "F106";
		}
		// A 30-step countdown. At 0 the locate cycle is reset and the count restarts at 30, then
		// drops to 29, so the reset happens once every 30 runs.
		int locateCount = settings.getLocateCount();
		// every 'x' location sync starts back at the 1st location.
		if (locateCount == 0) {
			resetCounter();
			locateCount = 30;
		}
		locateCount--;
		settings.setLocateCount(locateCount);
		if (locateType == 2) {
			if (shouldNotifyUser()) {
				AppCatalogPrefs
						.getInstance(getApplicationContext())
						.addRecentEvent(getString(R.string.recent_event_location_sent));
			}
		}

		if (locationStore.hasLocations()) {
			try {
				reportLocation(true,
						this.locationStore.getLocations());// locations
				// The store is cleared only after a successful report. On failure the locations
				// stay for the next sync, unless operation 1 clears them.
				locationStore.clear();// clears store
			} catch (OperationException e) { 
				logger.error(new StringBuilder("Failed to do location sync, operation[")
							.append(e.getOperation())
							.append("]").toString(), e);
				handleSyncError(e);
			}
		}
	}

	private void resetCounter() {
		ActionCounter.resetLocateCycle(getApplicationContext());
	}

	// Handles a failed sync according to the failed operation
	protected void handleSyncError(final OperationException oe) {
		
		// Operation codes: 503 schedules a retry, 1 drops all pending locate state, 2 re-sends
		// acks, and 3 also re-sends the locate result.
		if (503 == oe.getOperation()) {
			handleServerUnavailable(oe.getServerUnavailableException());
		} else if (1 == oe.getOperation()) {
			ActionCounter.resetLocateState(getApplicationContext());
			onLocateFailed();
		} else if (2 == oe.getOperation()) {
			notifyAckService();
			
			resetCounter();
		} else if (3 == oe.getOperation()) {
			sendLocateResult();
			notifyAckService();
			resetCounter();
		}
	}
	
	private void handleServerUnavailable(ServerUnavailableException se) {
		long retrytime = CommonUtils.getRetryTime(getApplicationContext(), se);
		// Both branches do the same check; Long.compare only exists from API 19. A retry time of
		// -1 means no retry. Otherwise the alarm fires one minute (60000 ms) after the retry time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Long.compare(retrytime, -1) != 0) {
				LocateAlarmUtil.scheduleAlarm(getApplicationContext(), retrytime + 1 * MINUTE);
			}
		} else {
			if (Long.valueOf(retrytime).compareTo(Long.valueOf(-1)) != 0) {
				LocateAlarmUtil.scheduleAlarm(getApplicationContext(), retrytime + 1 * MINUTE);
			}
		}
		
		CommonUtils.showServerUnavailable(getApplicationContext(), se, "sync");
	}

	protected void onLocateFailed() {
		LocateAlarmUtil.cancelAlarm(getApplicationContext());
		AckUtil.clearPendingAcks(getApplicationContext());
		try {
			locationStore.clear();
		} catch (LocationException e) {
			// not able to clear location from store
			logger.error("Failed to get location", e); 
		}
	}

	protected boolean shouldReportLocation() {
		return true;
	}

	protected void onLocationReceived(LocationData location) throws Exception {
		// Repeated identical fixes are ignored. onStartCommand clears lastLocation so a new
		// request accepts the first fix.
		if (null != lastLocation && lastLocation.isSameAs(location)) {
			return;
		} else {
			lastLocation = location;
			boolean shouldReport = shouldReportLocation();
			// A lower accuracy value is better. For example, 25 replaces 40.
			if (null == bestLocation || location.accuracy < bestLocation.accuracy) {
				bestLocation = location;
				shouldReport = true;
			}

			LocateSettings settings = LocateSettings.getInstance(getApplicationContext());
			// Setting result here ends the wait loop in performLocate.
			if (bestLocation.accuracy <= settings.getGoalAccuracy()) {
				result = compareLocations(startLocation, bestLocation,
						settings.getMovementRadius());
			} else {
				logger.info(String
						.format("Location not accurate enough. Current {%f} <= Goal {%d}",
								bestLocation.accuracy, settings.getGoalAccuracy()));
				// Intermediate fixes are sent only for SMS locates, and only when enabled and the
				// fix is worth reporting.
				if (settings.isSendMultipleLocationsEnabled()
						&& locateType == 2
						&& shouldReport) {
					// Send the location to the server right away.
					logger.info("sending the new better location, send multiple location is enable"); 
					sendLocationToServer(location);
				}
			}
		}
	}

	private void sendLocationToServer(LocationData location) {

		if (logger.isDebugEnabled()) {
			logger.debug("Sending Location to Server: " + location.toString());
		}

		// Uploaded on its own thread so the fix callback is not blocked by the network.
		LocationUploadTask logUpload = new LocationUploadTask(this, location);

		Thread thread = new Thread(logUpload);
		thread.start();

	}

	/**
	 * Reports the completion of the locate request
	 */
	protected void sendCompletion() {

		String typeName = String.valueOf(locateType);
		logger.debug("Location type: " + typeName);
		// Report real-time results via SMS
		if (locateType == 2) {
			try {
				Log.d(this.getClass().getSimpleName(),
						"Reporting real-time location");
				// This overwrites any error text set earlier with "gps=on"; only the status
				// carries the outcome.
				ack.status = ServerActionUtil.getStatusName(result);
				ack.content = "gps=on";
				ServerActionUtil.queueAck(getApplicationContext(), ack);
			} catch (AckQueueException ackException) {
				logger.error("Failed to queue ack", ackException);
			}
		}

		boolean useNewApi = ConfigurationManager.getInstance().get(
				"UseGenesisApiForLocateEvents", Boolean.class, false);

		if (useNewApi) {
			try {
				RestClient
						.getInstance(getApplicationContext())
						.send(new CompleteRequest(getApplicationContext(),
								"complete"));
			} catch (RequestFailedException e) {
				// A failed request is only logged. An ApiException falls back to the SMS ack.
				e.printStackTrace();
			} catch (ApiException e) {
				sendSmsAck();
			}
		} else {
			sendSmsAck();
		}
	}
	
	private void sendSmsAck() {
		// The pending action is recorded before the ack service starts.
		ActionCounter.setPendingAction(getApplicationContext(), Actions.SMS_ACK, 1);
		getApplicationContext().startService(
				new Intent(getApplicationContext(), SmsAckService.class));
	}

	private void notifyAckService() {
		Class<?> ackService = ServiceLocator.getInstance().getServiceClass(ServerActionBean.class,
				null);

		if (ackService != null) {
			String name = ServiceLocator.getInstance().getImplementation(
					AckServiceBean.class)
					.getName();
			ActionCounter.setAckServiceName(this, name);
			AppSettings
					.getInstance(getApplicationContext())
					.addPendingAction(1);
			Intent intent = new Intent(this, ackService);
			intent.putExtra("sendAck", true);
			ActionCounter.setPendingAction(this, Actions.SERVER_ACTION_ACK, 1);
			this.startService(intent);
		}
	}

	private void sendLocateResult() {
		Class<?> locateResult = ServiceLocator.getInstance().getServiceClass(
				LocateResultBean.class,
				null);
		if (locateResult != null) {
			ActionCounter.setPendingAction(this, Actions.LOCATE_RESULT, 1);
			this.startService(new Intent(this, locateResult));
			AppSettings
					.getInstance(getApplicationContext())
					.addPendingAction(16);
		}
	}

	/**
	 * Stops the SMS tracking and the active locator
	 */
	protected void stopLocating() {
		if (smsTrackingActive) {
			ActionCounter.stopSmsTracking(getApplicationContext());
			smsTrackingActive = false;
		}
		if (null != locator) {
			locator.stop();
		}
		// Nulled so a later call does not stop the locator again.
		locator = null;
	}

	final char getLocationType() {
		// 'r' marks SMS-invoked locates and 'b' all others.
		return locateType == 2 ? 'r' : 'b';
	}

	protected boolean shouldNotifyUser() {
		return true;
	}

	static class LocationHandler extends Handler {
		/**
		 * A weak reference lets queued messages avoid keeping a destroyed service alive.
		 */
		private WeakReference<LocationService> serviceRef;

		public LocationHandler(LocationService service) {
			serviceRef = new WeakReference<>(service);

		}

		@Override
		public void handleMessage(Message msg) {
			LocationService service = serviceRef.get();
			if (service != null) {
				// Only the ack fields are set when both providers are off. result stays -1, so the
				// wait loop ends by timeout.
				if(!ActionCounter.isGpsProviderEnabled(service.getApplicationContext()) && !ActionCounter.isNetworkProviderEnabled(service.getApplicationContext())) {
					// GPS provider is OFF !!
					service.ack.content = "Locate - Device GPS is Off";
					service.ack.errorCode = "F103";
					service.ack.status = "FAILED";
				} else {
				
					LocateSettings locateSettings = LocateSettings
							.getInstance(service.getApplicationContext());
					service.locator
							.start(locateSettings.getLocateParameters());
							if (ConfigurationManager
									.getInstance()
									.get("UseGenesisApiForLocateEvents",
											Boolean.class, false)) {
								startSyncThread(service.getApplicationContext());
							}
						}
			}
		}

		private void startSyncThread(final Context context) {
			Thread t = new SyncThread(this, context);

			t.start();
		}
	}
}
