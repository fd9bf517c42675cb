/*
 * Keeps a local record of the device's apps and reports install, update and removal events for
 * them, driven by package broadcasts and a few app-defined actions delivered to this
 * IntentService. onCreate prepares the event queue, settings and broadcaster, and onHandleIntent
 * fetches the repository before sending each action to its handler. For user-installed apps, a
 * handler hashes the APK with SHA-256, asks the rating client for a category and rating, stores
 * the result through the repository, and enqueues event messages on the shared queue. Local
 * broadcasts carry progress and UI refresh signals, and a static list links uninstall requests to
 * later removal broadcasts.
 */
package com.renratro.android.app_assist.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Build;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.renratro.android.app_assist.AppRatingStore;
import com.renratro.android.app_assist.InstalledApp;
import com.renratro.android.app_assist.data.AppAssistRepository;
import com.renratro.android.app_assist.db.AppColumns;
import com.renratro.android.app_assist.notify.AppAssistNotifier;
import com.renratro.android.resources.AppStringIds;
import com.renratro.android.common.features.FeatureChecker;
import com.renratro.android.common.service.beans.AppEventListener;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.security.client.EventProcessor;
import com.renratro.android.security.event.EventFactory;
import com.renratro.android.security.event.EventQueue;
import com.renratro.android.security.model.AppRatingResult;
import com.renratro.android.util.exception.RequestFailedException;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.util.AppFilterUtils;
import com.renratro.android.util.util.CursorUtil;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * This IntentService receives an Intent from the platform when an app has been
 * installed, removed or updated. It will verify an app is installed and then
 * will store the application data in a local SQL database and call to the
 * security server to get the app info.
 *
 */
public class AppEventService extends IntentService implements
		AppEventListener {

	private static final Logger logger = LoggerFactory.getLogger(AppEventService.class);

	/**
	 * Package names added by addPendingUninstall, for example from ACTION_UNINSTALL_THREAT. When
	 * onPackageRemoved later sees one of them, it drops it and records an uninstall message. Being
	 * static, the list outlives any one service instance. The same name can be added twice, and
	 * List.remove(Object) takes out only the first copy.
	 */
	public static List<String> pendingUninstallPackages = new LinkedList<String>();
	private LocalBroadcastManager localBroadcast;
	private FeatureChecker subscriptionFeatures;
	/**
	 * Stays null when EventQueue.getInstance throws in onCreate. onHandleIntent then returns at
	 * once, so no handler runs without a queue.
	 */
	private EventQueue securityEventQueue;

	private AnalyticsDispatcher analyticsDispatcher;

	/**
	 * Assigned at the start of each onHandleIntent before dispatch. The handlers and the public
	 * methods that read it depend on that assignment having happened first.
	 */
	private AppAssistRepository appDatabase;

    /**
     * Supplies the registration state, account identifier, server URL and session id used by the
     * handlers and in log messages.
     */
    private AppSettings sessionInfo;
	
	public AppEventService() {
		// IntentService uses this name for its worker thread, where onHandleIntent runs one intent
		// at a time.
		super("AppEventService");
	}
	
	@Override
	public void onCreate() {
		analyticsDispatcher = Analytics.Instance.createDispatcher("AppEventService");
		sessionInfo = AppSettings.getInstance(getApplicationContext());
		localBroadcast = LocalBroadcastManager.getInstance(getApplicationContext());
		subscriptionFeatures = new FeatureChecker(getApplicationContext());
		super.onCreate();
		try {
			// If this throws, securityEventQueue stays null and onHandleIntent skips the intents.
			securityEventQueue = EventQueue.getInstance(getApplicationContext());
		} catch (IOException e) {
			logger.error("Failed to instantiate event queue due to unexpected IO exception.  The service will now close.", e);
			// stopSelf only asks for the stop and does not return from onCreate, so the
			// subscription check below still runs.
			stopSelf();
		}
		// A missing subscription requests a stop even when the queue was created.
		if (!subscriptionFeatures.hasSubscription()) {
			logger.info("Stopping service as does not have subscription privileges.");
			stopSelf();
		}
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// Actions that match no branch still reach the final UI update broadcast below.
		String action = intent.getAction();

		// Returning here also skips that final UI update broadcast.
		if (securityEventQueue == null) {
			return;
		}

		// Fetched on every intent so each handler below works on the repository instance.
		appDatabase = AppAssistRepository.getInstance(getApplicationContext());

		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// An installed app has been removed
			onPackageRemoved(intent);
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// A new app has been installed
			onPackageAdded(intent);
		} else if ("recheckServer".equals(action)) {
			// Fixed order for a manual refresh: show-progress broadcast, refreshing flag set,
			// ratings refreshed, flag cleared, hide-progress broadcast.
			logger.debug("Attempting to recheck app rating updates from server.");
			AppCatalogPrefs cataloguePrefs = AppCatalogPrefs
					.getInstance(getApplicationContext());
			Intent refresh = new Intent("showAppsProgressUpdate");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refresh);
			cataloguePrefs.setRefreshing(true);
			refreshAppRatings(intent);
			cataloguePrefs.setRefreshing(false);
			refresh = new Intent("hideAppsProgressUpdate");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refresh);
		} else if (Actions.ACTION_UNINSTALL_THREAT.equals(action)) {
			// A missing extra gives null, and then nothing is recorded.
			String pack = intent
					.getStringExtra("com.renratro.android.extra.uninstall.threat.package");
			if (pack != null) {
				addPendingUninstall(pack);
			}
		} else if (Actions.ACTION_CATALOG_APPS.equals(action)) {
			catalogInstalledApps();
		} else if (Build.VERSION.SDK_INT >= 8
				&& AppUpdateChecker.isUpdateAction(getApplicationContext(), action)) {

			// Reached only on API level 8 or higher when AppUpdateChecker accepts the action. It
			// wraps recheckStoredApps in the same show, flag and hide sequence as the manual
			// refresh.
			AppCatalogPrefs cataloguePrefs = AppCatalogPrefs
					.getInstance(getApplicationContext());
			Intent refresh = new Intent("showAppsProgressUpdate");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refresh);
			cataloguePrefs.setRefreshing(true);
			this.recheckStoredApps(intent);
			cataloguePrefs.setRefreshing(false);
			refresh = new Intent("hideAppsProgressUpdate");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refresh);

		} 
				
		// Sent after every action, including those where the handler returned early, such as an
		// unregistered onPackageRemoved.
		Intent refresh = new Intent("com.renratro.android.app_assist.privacy.action_update_ui");
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refresh);
	}

	/**
	 * Retrieves a list of installed applications via the packageManager and
	 * registers these as having been installed
	 */
	private void catalogInstalledApps() {
		// The in-progress flag is set first and cleared on both outcomes. When the catalog is
		// already complete the scan is skipped and a completion broadcast goes out with max
		// progress 0. Any exception, runtime ones included, marks the catalog incomplete, so the
		// next ACTION_CATALOG_APPS runs the full scan again.
		AppCatalogPrefs statusPrefs = AppCatalogPrefs
				.getInstance(getApplicationContext());
		statusPrefs.setCatalogInProgress(true);
		analyticsDispatcher.dispatch("AppCataloging_Started");
		int progressBarValMax = 0;
		try {
			if (!statusPrefs.isCatalogComplete()) {
				progressBarValMax = catalogPackages();
			}
			statusPrefs.setCatalogComplete(true);
			statusPrefs.setCatalogInProgress(false);
			analyticsDispatcher.dispatch("AppCataloging_Completed");
			broadcastCatalogResult(false, progressBarValMax);
		} catch (Exception e) {
			// The same text goes to the error log and to the analytics failure event, together
			// with the exception's string.
			String msg = "Cataloging of apps not successful.  [AccountID: "
					+ sessionInfo.getAccountIdentifier() + "] [Server url: "
					+ sessionInfo.getPersistentServerUrl() + "] "
					+ "[Security server url: "
					+ statusPrefs.getCatalogUrl() + "]";
			if (logger.isErrorEnabled())
				logger.error(msg, e);

			statusPrefs.setCatalogComplete(false);
			statusPrefs.setCatalogInProgress(false);
			analyticsDispatcher.dispatch("AppCataloging_Failed",
					new AnalyticsParam("OriginalException", e.toString()),
					new AnalyticsParam("ErrorMessage", msg));
			broadcastCatalogResult(true, progressBarValMax);
		}
	}

	/**
	 * Final status broadcast. Exactly one of the error or complete boolean extras is set, and
	 * listeners receive maxProgress so they can size their bar.
	 */
	private void broadcastCatalogResult(boolean errorOccurred,
			int maxProgress) {
		Intent cataloguingBroadcast = new Intent(Actions.ACTION_CATALOG_PROGRESS);
		cataloguingBroadcast.putExtra(
				"com.renratro.android.extra.max.progress", maxProgress);
		cataloguingBroadcast.putExtra(
				"com.renratro.android.extra.max.progress", maxProgress);
		if(errorOccurred) {
			cataloguingBroadcast.putExtra(
					"com.renratro.android.extra.progress.error.boolean", true);
		} else {
			cataloguingBroadcast.putExtra(
					"com.renratro.android.extra.progress.complete.boolean", true);
		}
		localBroadcast.sendBroadcast(cataloguingBroadcast);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is used only through started intents.
		return null;
	}

	/** Catalogs all packages found by the package manager. */
	private int catalogPackages() throws RequestFailedException {
		// GET_UNINSTALLED_PACKAGES also returns packages uninstalled with their data kept, so the
		// scan can include entries whose APK file is gone.
		PackageManager pm = getPackageManager();
		List<PackageInfo> packages = pm
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		// One step is kept for the final broadcast. With 40 packages max is 41, per-package
		// updates reach at most 40 (fewer when packages are skipped), and the closing broadcast
		// sends 41.
		int progressBarValMax = packages.size() + 1;
		List<PackageInfo> successfulCatalogs = new ArrayList<PackageInfo>();
		/*
		 * Position of the package currently being checked, counted from one
		 * for the progress broadcast.
		 */
		int currentPackage = 1;
		// Ignored apps and packages lacking ApplicationInfo or a label are skipped without
		// advancing currentPackage.
		for (PackageInfo packageInfo : packages) {

			if (AppFilterUtils.isIgnoredApp(packageInfo.applicationInfo, this)) {
				continue;

			} else if (packageInfo.applicationInfo == null) {
				logger.warn("PackageManager could not find ApplicationInfo for package: [ "
						+ packageInfo.packageName + " ]");
				continue;
			} else if (pm.getApplicationLabel(packageInfo.applicationInfo) == null) {
				logger.warn("PackageManager could not find ApplicationLabel for package: [ "
						+ packageInfo.packageName + " ]");
				continue;
			}
			// announce is false, so no per-app event is queued here. A RequestFailedException from
			// this call ends the whole scan and lands in catalogInstalledApps' catch.
			boolean success = registerInstalledApp(false, packageInfo);
			broadcastProgress(currentPackage++, progressBarValMax);

			//we fire off broadcast event for complete at end of the series so we only retain successful package
			//installations so we may post an Apps Installed Event for them
			if(true == success) {
				successfulCatalogs.add(packageInfo);
			}
		}

		// Progress equal to max tells listeners the scan reached its end before the completion
		// broadcast.
		Intent cataloguingBroadcast = new Intent(Actions.ACTION_CATALOG_PROGRESS);
		cataloguingBroadcast.putExtra(
				"com.renratro.android.extra.max.progress", progressBarValMax);
		cataloguingBroadcast.putExtra("com.renratro.android.extra.progress",
				progressBarValMax);
		localBroadcast.sendBroadcast(cataloguingBroadcast);

		//Generate an "Apps Installed" event
		String message = EventFactory.createAppsInstalledEvent(successfulCatalogs, pm);
		try {
			// A failed enqueue is only logged; the catalog is still marked complete by the caller.
			securityEventQueue.enqueue("appInstalled", message);
		} catch (IOException e) {
			EventQueue.logEnqueueFailure(logger, message, e);
		}

		return progressBarValMax;
	}

	/**
	 * Progress for one package, sent once per app that passed the filters.
	 */
	protected void broadcastProgress(int progress, int progressBarValMax) {
		Intent cataloguingBroadcast = new Intent(Actions.ACTION_CATALOG_PROGRESS);
		cataloguingBroadcast.putExtra(
				"com.renratro.android.extra.max.progress", progressBarValMax);
		cataloguingBroadcast.putExtra("com.renratro.android.extra.progress",
				progress);
		localBroadcast.sendBroadcast(cataloguingBroadcast);
	} 
		
	/**
	 * Used to resend all the application data.
	 */

	private void refreshAppRatings(Intent intent) {
		// Package names come from two cursors and are merged without duplicates; Vector.contains
		// does the check. On an empty cursor, moveToFirst fails and isAfterLast is true, so its
		// loop body never runs.
		Cursor appCursor = appDatabase.getInstalledAppsCursor();
		String pack = null;
		Vector<String> packages = new Vector<String>();
		appCursor.moveToFirst();
		while (!appCursor.isAfterLast()) {
			pack = appCursor.getString(appCursor
					.getColumnIndex(AppColumns.PACKAGE_NAME));
			if (!packages.contains(pack)) {
				packages.addElement(pack);
			}
			appCursor.moveToNext();
		}
		CursorUtil.closeQuietly(appCursor);
		appCursor = appDatabase.getUserAppsCursor();
		appCursor.moveToFirst();
		while (!appCursor.isAfterLast()) {
			pack = appCursor.getString(appCursor
					.getColumnIndex(AppColumns.PACKAGE_NAME));
			if (!packages.contains(pack)) {
				packages.addElement(pack);
			}
			appCursor.moveToNext();
		}
		CursorUtil.closeQuietly(appCursor);

		// A name that no longer resolves leaves appInfo null, and updateAppRating then returns
		// false without doing any work.
		for (int x = 0; x < packages.size(); x++) {
			String currentPackage = packages.elementAt(x);
			PackageManager pm = getPackageManager();
			PackageInfo appInfo = null;
			try {
				appInfo = pm.getPackageInfo(currentPackage,
						PackageManager.GET_PERMISSIONS);
			} catch (PackageManager.NameNotFoundException e) {
				logger.error(
						"Failed to lookup application: " + currentPackage, e);
			}
			// Skip our own app
			if (currentPackage != null && currentPackage.trim().equalsIgnoreCase(getPackageName()))
				continue;
			// This app's own package was skipped just above, so it is never rated.
			updateAppRating(true, appInfo);
		}
		// No stored apps were found to recheck
		if (packages.size() == 0) {
			// Only an empty list triggers this notification here; otherwise this method sends no
			// finish notice.
			AppAssistNotifier.notifyRefreshFinished(getApplicationContext());
		}
	}

	/**
	 * Returns true only when the app is user-installed, the hash succeeds and fetchAppRating
	 * reports a category; only then is the stored row updated. A RequestFailedException clears the
	 * refreshing flag and sends hide-progress at once. For the recheckServer action,
	 * onHandleIntent clears and hides again after the loop.
	 */
	public boolean updateAppRating(boolean removeAlerts, PackageInfo appInfo) {
		boolean success = false;
		PackageManager pm = getPackageManager();
		if (pm != null && appInfo != null) {
			success = false;
			// Concatenating with an empty string turns the CharSequence label into a String.
			InstalledApp newApp = new InstalledApp(appInfo.applicationInfo,
					false, 0, appInfo.packageName, ""
							+ pm.getApplicationLabel(appInfo.applicationInfo));
			// Only set app category if installed by user
			if (AppFilterUtils.isUserInstalled(
					appInfo.applicationInfo, getApplicationContext())) {
				String hash = null;
				try {
					// Any exception, a missing file included, leaves hash null, and the else
					// branch below logs a second warning.
					hash = hashApk(appInfo.applicationInfo.sourceDir);
				} catch (Exception e) {
					logger.warn("Failed to generate hash for ["
							+ appInfo.applicationInfo.sourceDir + "]");
				}
				if (null != hash) {
					newApp.setHash(hash);
					try {
						if (fetchAppRating(newApp, getSecurityRatingClient(),
								getSecurityServerUrl(), getSessionId())) {
							appDatabase.updateApp(newApp, getPackageName());
							success = true;
						}
					}catch (RequestFailedException e) {
						AppCatalogPrefs prefs = AppCatalogPrefs.getInstance(getApplicationContext());
						prefs.setRefreshing(false);
						Intent refresh = new Intent("hideAppsProgressUpdate");
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refresh);
					}
				} else {
					logger.warn("Failed to get hash for app: "
							+ appInfo.applicationInfo.sourceDir);
				}
			}
		}
		return success;
	}

	/**
	 * Called when the intent {@link Intent#ACTION_PACKAGE_ADDED} intent is
	 * broadcast from the system. Adds the new application info to the
	 * applications table.
	 */
	private void onPackageAdded(Intent intent) {
		// The data URI has the form package:name, so the scheme-specific part is the bare package
		// name.
		String packageName = intent.getData().getSchemeSpecificPart();
		PackageManager pm = getPackageManager();
		PackageInfo appInfo = null;
		try {
			appInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("Failed to lookup application: " + packageName, e);
		}
		// EXTRA_REPLACING is tested before the own-package check, so an update to this app itself
		// still goes through syncAppRating. The package name is passed as its last argument.
		if (appInfo == null) {
			logger.warn("New Installed App has NULL package info.");
		} else if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			// An update to an existing application.
			syncAppRating(appInfo, getSecurityRatingClient(),
					getSecurityServerUrl(), getSessionId(), securityEventQueue, packageName);
		} else if (packageName.trim().equalsIgnoreCase(getPackageName())) {
			/*
			 * Our own app is not scanned.
			 */
		} else {
			try {
				logger.debug("Handling newly installed app " + packageName);
				// announce is true, so a stored new app also gets its own install event.
				registerInstalledApp(true, appInfo);
			} catch (RequestFailedException e) {
				logger.warn("Request failed when handling new app installation.", e);
			}
		}

	}

	/**
	 * Called when the intent {@link Intent#ACTION_PACKAGE_REMOVED} intent is
	 * broadcast. Removes the application info from the application table in the
	 * local SQLite DB
	 */
	private void onPackageRemoved(Intent intent) {


		// These early returns also skip the pending-uninstall check at the end, so such entries
		// stay in the list.
		if (!sessionInfo.isRegistered()) {return;}
		if (!subscriptionFeatures.isAppEventReportingEnabled()) {return;}
		
		// Ignore packages that will be reinstalled immediately (i.e. uninstall-install)
		if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {return;}

		// A data string such as package:com.example.app splits into package and com.example.app,
		// and index 1 is the name.
		String packageName = intent.getDataString().split(":")[1];
		// A known app's event carries its stored hash and name. When the intent has an action id,
		// the action variant of the event is used. The row is deleted even if the enqueue failed.
		InstalledApp app = appDatabase.getApp(packageName);
		if (app != null) {
			String actionId = intent.getStringExtra("com.renratro.android.extra.intent.actionid");
			String message;
			if(actionId != null){
				message = EventFactory.createAppRemovedActionEvent( 
					app.getHash(), packageName, app.getAppName(), "", actionId);
			} else {
				message = EventFactory.createAppRemovedEvent(
						app.getHash(), packageName, app.getAppName(), "");
			}
			try {
				securityEventQueue.enqueue("appRemoved", message);
			} catch (IOException e) {
				EventQueue.logEnqueueFailure(logger, message, e);
			}
			appDatabase.deleteApp(packageName);
		} else {
			logger.warn("Unknown application removed. How was this possible?");
			// Without a stored row, the event is sent with empty hash and name, and nothing is
			// deleted.
			String message = EventFactory.createAppRemovedEvent(
					"", packageName, "", "");
			try {
				securityEventQueue.enqueue("appRemoved", message);
			} catch (IOException e) {
				EventQueue.logEnqueueFailure(logger, message, e);
			}
		}
		
		// The recent-event message names no app; it uses the generic uninstall string.
		if (pendingUninstallPackages.contains(packageName)) {
			pendingUninstallPackages.remove(packageName);
			showUninstallNotice();
		}
	}

	/**
	 * Rechecks the apps stored in the local database.
	 */

	private void recheckStoredApps(Intent intent) {
		// Unlike refreshAppRatings, names are not de-duplicated here. Each successful
		// registerInstalledApp inserts a row and queues an install event, because announce is
		// true. markRechecked runs only after a success.
		Cursor appCursor = appDatabase.getStoredAppsCursor();
		String pack = null;
		Vector<String> packages = new Vector<String>();
		appCursor.moveToFirst();
		while (!appCursor.isAfterLast()) {
			pack = appCursor.getString(appCursor
					.getColumnIndex(AppColumns.PACKAGE_NAME));
			packages.addElement(pack);
			appCursor.moveToNext();
		}
		CursorUtil.closeQuietly(appCursor);
		for (int x = 0; x < packages.size(); x++) {
			String currentPackage = packages.elementAt(x);
			PackageManager pm = getPackageManager();
			PackageInfo appInfo = null;
			try {
				appInfo = pm.getPackageInfo(currentPackage,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				if (registerInstalledApp(true, appInfo)) {
					appDatabase.markRechecked(currentPackage);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// A package that no longer exists is logged, and the loop goes on with the next
				// name.
				logger.error("Failed to lookup application: " + currentPackage, e);

			} catch (RequestFailedException e) {
				e.printStackTrace();
			}
		}
	}

	private void reportAppUpdated(PackageInfo info) {

		PackageManager pm = getPackageManager();
		// The update event is built from the current PackageInfo, not from the stored row.
		String message = EventFactory.createAppUpdatedEvent(info, pm);

		try {
			securityEventQueue.enqueue("appUpdated", message);
		} catch (IOException e) {
			EventQueue.logEnqueueFailure(logger, message, e);
			return;
		}

	}

	/**
	 * Adds this to our local database and will send it to the server security
	 * account.
	 *
	 * @param announce
	 *            When true, an installed app event is sent to the server
	 * @param info
	 *            The installed application's package info
	 */
	public boolean registerInstalledApp(boolean announce, PackageInfo info) throws RequestFailedException {
		// Only user-installed apps are hashed and stored, so for others the result is false. A
		// recent event is still added in every case.
		boolean success = false;
		PackageManager pm = getPackageManager();
		InstalledApp newApp = new InstalledApp(info.applicationInfo,
				false, 0, info.packageName, ""
						+ pm.getApplicationLabel(info.applicationInfo));
		// Only set app category if installed by user

		if (AppFilterUtils.isUserInstalled(info.applicationInfo, getApplicationContext())) {
			String hash = null;
			try {
				// FileNotFoundException adds an unhashed row. A constraint violation there means a
				// row with that name already exists and is ignored. Other IOExceptions are only
				// logged, and in both cases hash stays null and nothing more is stored.
				hash = hashApk(info.applicationInfo.sourceDir);
			} catch (FileNotFoundException e) {
				logger.debug("File not found.  May have been uninstalled.  [Package Name: " + info.packageName + "]", e);
				try {
					appDatabase.insertUnhashedApp(info.packageName);
				} catch (SQLiteConstraintException cve) {
					logger.debug("Failed to insert non unique app name into sql db.");
				}
			} catch (IOException e) {
				logger.error("IOException occured, unable to generate hash for app. [Package Name: " + info.packageName + "]", e);
			}
			logger.debug(info.packageName + " hash = " + hash);
			if (null != hash) {
				newApp.setHash(hash);
				try {
					if (!fetchAppRating(newApp, getSecurityRatingClient(),
							getSecurityServerUrl(), getSessionId())) {
						AppAssistNotifier.notifyRatingMissing(getApplicationContext());
					}
				} catch (RequestFailedException e) {
					logger.warn("Failed to get app info.", e);
					AppAssistNotifier.notifyRatingMissing(getApplicationContext());
				} finally {
					// Runs in finally, so the row is inserted and success set whether the rating
					// fetch returned true, false or threw RequestFailedException. The last two
					// also post a rating-missing notice.
					appDatabase.insertApp(newApp, getPackageName());
					success = true;
				}
			} else {
				logger.warn("Failed to get hash for app: "
						+ info.applicationInfo.sourceDir);
			}
		}

		// The install event is queued only for an app that was stored and when announce is true.
		if (success && announce) {
			this.reportAppInstalled(info, pm, securityEventQueue, getApplicationContext());
		}

		AppCatalogPrefs prefs = AppCatalogPrefs.getInstance(getApplicationContext());
		prefs.addRecentEvent(newApp.getAppName() + " "
				+ getString(getInstallMessageId()));
		return success;
	}

	/**
	 * Calls to the server to get the hash key and the category of the
	 * given app. This will then update the existing record in the SQL database
	 *
	 * @param info
	 *            The application's package info
	 */
	public boolean syncAppRating(PackageInfo info,
			EventProcessor securityRatingClient, String securityServerUrl,
			String sessionId, EventQueue securityEventQueue, String language) {
		// Runs the hash and rating work only when requestedPermissions is non-null, which needs
		// PackageInfo fetched with GET_PERMISSIONS. Apps that request no permissions skip straight
		// to the recent event and return false.
		PackageManager pm = getPackageManager();
		boolean success = false;
		InstalledApp newApp = new InstalledApp(info.applicationInfo,
				false, 0, info.packageName, ""
						+ pm.getApplicationLabel(info.applicationInfo));
		if (info.requestedPermissions != null) {
			try {
				// A hash failure keeps whatever hash InstalledApp holds and still asks for a
				// rating.
				newApp.setHash(hashApk(info.applicationInfo.sourceDir));
			} catch (Exception e) {
				logger.error("Failed to generate hash for app "
						+ info.applicationInfo.sourceDir);
			}
			try {
				if (!fetchAppRating(newApp,
						securityRatingClient, securityServerUrl,
						sessionId)) {
					AppAssistNotifier.notifyRatingMissing(getApplicationContext());
				}
				// Case trace: a non-system app with a row is updated and reported as updated. A
				// non-system app without a row also gets the update call and updated event, then
				// an insert and an installed event. A system app with a row is deleted and
				// reported removed. A system app without a row changes nothing.
				boolean systemApp = newApp.isSystemApp();
				boolean rowExists = appDatabase.getApp(info.applicationInfo.packageName) != null;
				boolean appUninstalled = systemApp == true && rowExists == true;
				boolean newlyInstalledApp = systemApp == false && rowExists == false;
				boolean appUpdated = !systemApp;
				//Update
				if (appUpdated) {
					appDatabase.updateApp(newApp, getPackageName());
					this.reportAppUpdated(info);
				}
				
				//Install
				if (newlyInstalledApp) {
					appDatabase.insertApp(newApp, getAppName());
					this.reportAppInstalled(info, pm,
							securityEventQueue, getApplicationContext());
				}
				
				//Uninstall (silent)
				if (appUninstalled) {
					// The stored record is read before the delete so the removed event carries the
					// stored hash and name.
					newApp = appDatabase.getApp(info.packageName);
					appDatabase.deleteApp(info.packageName);
					this.reportAppRemoved(info, pm, 
						securityEventQueue, newApp, securityServerUrl, sessionId);
				}
				// Set even when fetchAppRating returned false; only a RequestFailedException
				// leaves it false, with no database change or event.
				success = true;
			} catch (RequestFailedException e) {
				logger.error(
						"Failed to get info for app. [App hash: "
								+ newApp.getHash() + "]",
						e);
				AppAssistNotifier
						.notifyRatingMissing(getApplicationContext());
			}
		}
		AppCatalogPrefs prefs = AppCatalogPrefs.getInstance(getApplicationContext());
		prefs.addRecentEvent(newApp.getAppName() + " "
				+ getString(getUpdateMessageId()));
		return success;
	}

	/**
	 * Generate the hash for an apk
	 *
	 * @param path
	 *            the path to the apk to generate the hash for
	 * @return The hash of the apk
	 */
	private String hashApk(String path) throws FileNotFoundException, IOException{
		// Reads the whole file and returns the SHA-256 digest as a 64-character lowercase hex
		// string. A missing file surfaces as FileNotFoundException, which registerInstalledApp
		// handles apart from other IO errors.
		return Files.asByteSource(new File(path)).hash(Hashing.sha256()).toString();
	}

	private int getUpdateMessageId() {
		return AppStringIds.recent_event_app_update;
	}

	private int getInstallMessageId() {
		return AppStringIds.recent_event_app_install;
	}

	/**
	 * Reports an application installation to the security server.
	 */

	public void reportAppInstalled(PackageInfo info, PackageManager pm,
			EventQueue securityEventQueue, Context context) {

		// The full message is logged only when debug logging is on. An enqueue failure is only
		// logged and not rethrown.
		String message = EventFactory.createAppInstalledEvent(info, pm);
		if(logger.isDebugEnabled()) {
			logger.debug("Sending installed app event to server:\n" + message);
		}
		try {
			securityEventQueue.enqueue("appInstalled", message);
		} catch (IOException e) {
			EventQueue.logEnqueueFailure(logger, message, e);
			return;
		}
	}

	private boolean fetchAppRating(InstalledApp toTest, EventProcessor securityRatingClient, String securityServerUrl, String sessionId) throws RequestFailedException {
		boolean success = false;
		AppRatingResult result;

		try {
			// On failure the rating is cleared through applyRating with null before the exception
			// is rethrown, so callers see an app with no rating.
			result = securityRatingClient.getAppRating(toTest.getHash(), securityServerUrl,sessionId, toTest.getAppName());
		} catch (RequestFailedException e) {
			logger.error("Failed to get app info", e);
			result = new AppRatingResult();
			AppRatingStore.applyRating(toTest, null);
			throw e;
		}

		// A non-null result replaces the local hash with the server's hash and sets the category.
		// Success means hasAnyCategory is true afterwards. A null result clears the rating and
		// returns false.
		if (null != result){
			toTest.setHash(result.getHash());
			toTest.setCategory(result.getCategory());
			AppRatingStore.applyRating(toTest, result.getRatingDetails());
			success = toTest.hasAnyCategory();
		} else {
			logger.debug(toTest.getAppName() + " doesn't have App Rating present from Server.");
			AppRatingStore.applyRating(toTest, null);
		}

		return success;
	}

	/*
	 * This is called to report the removal of an app to the server
	 */
	public void reportAppRemoved(PackageInfo info, PackageManager pm,
			EventQueue securityEventQueue, InstalledApp app,
			String securityServerUrl, String sessionId) {

		// Uses the hash and name from the given stored record, not from PackageInfo, with an empty
		// last field.
		String message = EventFactory.createAppRemovedEvent(
				app.getHash(), info.packageName, app.getAppName(), "");
		try {
			securityEventQueue.enqueue("appRemoved", message);
		} catch (IOException e) {
			EventQueue.logEnqueueFailure(logger, message, e);
			return;
		}
	}

	/**
	 * When we are removing an application we are always going to display a
	 * message once we have removed the uninstalled app from the database.
	 *
	 * @param uninstalledPackage
	 *            The package of the removed app.
	 */
	public static void addPendingUninstall(String uninstalledPackage) {
		// Static, so it can be called without a running service. Nothing blocks the same name
		// being added twice.
		pendingUninstallPackages.add(uninstalledPackage);
	}

	/**
	 * Get the current security server url
	 */
	private String getSecurityServerUrl() {
		// Read from the catalog preferences on every call, so a changed URL applies to the next
		// request.
		return AppCatalogPrefs.getInstance(getApplicationContext()).getCatalogUrl();
	}

	private String getSessionId() {
		return sessionInfo.getSessionId();
	}



	private void showUninstallNotice() {
		AppCatalogPrefs prefs = AppCatalogPrefs.getInstance(getApplicationContext());
		prefs.addRecentEvent(this.getUninstallMessage());
	}


	private String getUninstallMessage() {
		// A fixed string that names no app.
		return getString(AppStringIds.recent_event_app_uninstall);
	}



	// String ID methods

	private String getAppName() {
		// Returns this application's own name resource, not the name of an installed app.
		return getString(AppStringIds.APP_NAME);
	}


	private EventProcessor getSecurityRatingClient() {
		// The client is looked up through getInstance on every call rather than being kept in a
		// field.
		return EventProcessor.getInstance(getApplicationContext());
	}
}
