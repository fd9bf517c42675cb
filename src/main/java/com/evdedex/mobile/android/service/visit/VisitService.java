/*
 * Runs as an Android service that keeps a visit alive against a launch endpoint and works out
 * whether the in-app chat tab and each account skill are available. onCreate loads saved settings,
 * builds the launch URL from the production or staging domain and posts the first polling request.
 * Each request hops from the main Handler to a new thread and runs launchOrContinueHttpCall, which
 * sends the visit, saves changed settings and reschedules itself after the visit's next interval.
 * After requests and state changes, runTabUpdate recomputes availability in setTabShowing and
 * notifies the delegate per skill. Static entry points reach the live instance through
 * currentVisitService, and custom variables set before it exists wait in extrasToMerge.
 */
package com.evdedex.mobile.android.service.visit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.accessibility.AccessibilityManager;

import com.evdedex.mobile.android.ILPMobileService;
import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.LPMobileProperties;
import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.model.Skill;
import com.evdedex.mobile.android.networking.LPNetworkException;
import com.evdedex.mobile.android.networking.NetworkCallback;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.networking.visit.VisitRequestHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobilePreferences;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class represent the EvdeDex Mobile visit service.
 */

public class VisitService extends Service implements NetworkCallback {
	/**
	 * Failures are counted with numOfRetry++ < 3, so counter values 0, 1 and 2 reschedule; the
	 * fourth consecutive failure, when the counter is 3, stops the chain and resets the visit.
	 */
	private static final int MAX_RETRY = 3;
	/**
	 * Value in seconds passed to setNextInterval while the app is in the background and after a
	 * failed request that will be retried.
	 */
	private static final int nextDefaultInterval = 30; // Seconds

	/**
	 * Static so getTabOverlayHandler and setTabShowing can reach it. It is created at the end of
	 * onCreate, so it stays null unless a compatible service has been created.
	 */
	private static TabOverlayHandler tabOverlayHandler;

	/**
	 * The %s is filled with visitDomain in onCreate and again when the settings-changed flag
	 * switches environments.
	 */
	private static String APP_LAUNCHER_URL = "https://%s/api/v1/app/launch";
	/**
	 * Read by reportFunnelEvent from any thread; it is updated together with visitBaseURL so
	 * funnel events go to the same domain as visit requests.
	 */
	static String visitDomain;
	
	/**
	 * One visit object shared by the static API, the polling threads and setTabShowing; its next
	 * interval decides when the polling chain runs again.
	 */
	static LPMobileVisit visit = new LPMobileVisit();
	/**
	 * Loaded from preferences in onCreate; its change flags are checked and reset after each
	 * successful request.
	 */
	private static LPMobileAppSettings appSettings = new LPMobileAppSettings();

	/**
	 * Describes the app for each request and also holds the current account and skill used by the
	 * availability checks.
	 */
	private LPMobileEnvironment env = new LPMobileEnvironment();
	private String visitBaseURL;

	/**
	 * Created with the service on the thread that constructs it, so every visit request and tab
	 * update is first posted here and then moved to a new thread. removeCallbacksAndMessages in
	 * onDestroy drops any poll still waiting.
	 */
	private Handler serviceMessageHandler = new Handler();

	/**
	 * Follows agentAvailability only when the button visibility setting is above 0; otherwise it
	 * keeps its last value.
	 */
	private static boolean isTabShowing = false;
	/**
	 * Last overall availability from setTabShowing; a pass notifies anyone only when its new
	 * result differs from this value.
	 */
	private static boolean agentAvailability = false;
	/**
	 * The instance every static method forwards to. It is set only after the compatibility check
	 * passes, and onDestroy clears it only if it still points to that instance.
	 */
	private static VisitService currentVisitService = null;

	/**
	 * Variables gathered since the last request; getAndDeleteExtras swaps this map out, so each
	 * value is sent once unless the request fails.
	 */
	private static Map<String, Object> extras = new HashMap<String, Object>();
    /**
     * Every non-null value ever merged. Once shouldSendAllExtras is set, requests send a copy of
     * this map instead of extras.
     */
    private static Map<String, Object> extrasHistory = new HashMap<String, Object>();
	/**
	 * Concurrent because setCustomVariables may add to it from any thread while no service
	 * instance exists; onCreate drains it.
	 */
	private static Map<String, Object> extrasToMerge = new ConcurrentHashMap<String, Object>();

	/**
	 * Set only by sendContinueWithUdeHistory, and nothing in this class clears it again.
	 */
	private static boolean shouldSendAllExtras = false;

	/**
	 * One lock for both extras and extrasHistory, so a merge and a swap cannot interleave and
	 * leave the two maps out of step.
	 */
	private static Object extrasLock = new Object ();
	/**
	 * At most one front-end request may be queued or running. startPendingCall raises the count
	 * from 0 to 1, the front-end call lowers it as it starts, and onDestroy resets it to 0.
	 */
	private static int numberOfPendingCalls = 0;
	private static Object pendingCallLock = new Object ();
	/**
	 * Lets a forced-disable pass report each enabled skill as unavailable once instead of on every
	 * later pass.
	 */
	private static boolean forceDisableNotified = false;
	/**
	 * Result of the last setTabShowing pass: true when offline, when chat is disabled by the API,
	 * or when the visit is neither launched nor suspended.
	 */
	private static boolean forceDisable = false;
	/**
	 * Consecutive failed requests; only a successful request sets it back to 0.
	 */
	private int numOfRetry =0;
	/**
	 * Volatile because request threads write it and onNetworkStateChange reads it. It is set when
	 * the polling chain stops, so a reconnect knows to start a new chain.
	 */
	private volatile boolean pollingEnded = false;


	/**
	 * Returns false while a front-end request is pending. Three quick setCustomVariables calls
	 * therefore queue one request, and that request still carries all three values because extras
	 * are read only when it runs.
	 */
	private static boolean startPendingCall () {
		synchronized (pendingCallLock) {
			if (numberOfPendingCalls > 0) {
				return false;
			}
			numberOfPendingCalls++;
			return true;
		}
	}
	
	/**
	 * Called at the start of the front-end call, so a new front-end request can be queued while
	 * this one is still sending.
	 */
	private static synchronized void endPendingCall () {
		synchronized (pendingCallLock) {
			numberOfPendingCalls--;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Check for minimum version requirement:
		if (!ServiceHelper.compatibilityCheck(this.getResources())) {
			LPMobileLog.e("<VisitService.onCreate> This version is not supported by the LPMobile library");
			stopSelf();
		} else {
			currentVisitService = this;
			LPMobileLog.i("<VisitService.onCreate> LPMobile visit service started");
			// if user call setCustomVariables before service is started - now save the unsent data into extras and send
			if (extrasToMerge != null) {
				// This runs after currentVisitService is set, so setCustomVariables merges into
				// extras and queues a front-end request instead of putting the values back into
				// extrasToMerge.
				VisitService.setCustomVariables(extrasToMerge);
				extrasToMerge.clear();
			}

			if (!ApplicationLifecycleHandler.isMyLifecycleHandlerInit ()) {
				LPMobileLog.i("######## ApplicationLifecycleHandler not initialized - Call 'registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());' to initialize, otherwise the chat will not work in the app ######");
			}
			
			// Preferences must be loaded before updateEnv so the environment is built from the
			// saved settings.
			LPMobilePreferences.load(this, appSettings);
			
			ServiceHelper.updateEnv(this, env, appSettings);
            LPMobileLog.i("<VisitService.onCreate> App bundleID " + env.getAppID());
			visitDomain = (ServicesSharedPreferences.retrieveIsProductionEnv(this) ? LPMobileProperties.getVisitProdDomain() : LPMobileProperties.getVisitStagDomain());
			visitBaseURL = String.format(APP_LAUNCHER_URL, visitDomain);
			// Posting with delay 0 on the Handler of this thread means the first request runs only
			// after onCreate returns. By then tabOverlayHandler, created below, already exists.
			runVisitRequest(false, 0);
			LPMobilePreferences.setLastUsedTime(this);

			// Registering makes onNetworkStateChange fire, and that is what restarts a polling
			// chain that ended while the device was offline.
			NetworkConnectionHandler.getInstance().init(this);
			NetworkConnectionHandler.getInstance().register(this);

			tabOverlayHandler = new TabOverlayHandler(getApplicationContext());
		}
	}

	@Override
	public void onDestroy() {
		// Clearing currentVisitService makes the finally block of any request still running skip
		// rescheduling. Removing Handler messages drops polls that were already posted.
		super.onDestroy();
		if (LPMobileLog.isDebug()) {
			LPMobileLog.d("<VisitService.onDestroy> destroy the visit service");
		}
		if (currentVisitService == this) {
			currentVisitService = null;
		}

		if (tabOverlayHandler != null) {
			tabOverlayHandler.onDestroy();
		}
		serviceMessageHandler.removeCallbacksAndMessages(null);
		NetworkConnectionHandler.getInstance().unregister(this);
		synchronized (pendingCallLock) {
			numberOfPendingCalls = 0;
		}
	}

	/**
	 * Synchronized on the instance, as setTabShowing is, so a polling call, a front-end call and
	 * an availability pass never run at the same time. Offline ends the chain, background suspends
	 * and waits 30 seconds, and foreground sends the visit request.
	 */
	final synchronized void launchOrContinueHttpCall(boolean isFrontEnd) {
		// Becomes true only when the device is offline or the retries are used up without a 404
		// relaunch; it decides in finally whether the polling chain ends.
		boolean taskEnded = false;
        // Declared outside the try so the catch block can merge the unsent variables back.
        Map<String, Object> extrasCopy = null;
		try {
			if (isFrontEnd) {
				endPendingCall ();
			}
			if (NetworkConnectionHandler.getInstance().isOnline()) {
				if (ApplicationLifecycleHandler.isAppForeground()) {
					// The flag is cleared first, then the domain, URL and environment are rebuilt
					// and the visit is reset to its initial state, so the same request starts a
					// new visit on the new environment.
					if (ServicesSharedPreferences.retrieveIsSettingsChanged(this)) {
						ServicesSharedPreferences.saveIsSettingsChanged(this, false);
						
						String tempVisitDomain = (ServicesSharedPreferences.retrieveIsProductionEnv(this) ? LPMobileProperties.getVisitProdDomain() : LPMobileProperties.getVisitStagDomain());
						visitBaseURL = String.format(APP_LAUNCHER_URL, tempVisitDomain);
						visitDomain = tempVisitDomain;
						ServiceHelper.updateEnv(this, env, appSettings);
						visit.setVisitID("");
						visit.setContinueURL("");
						visit.forgetSkills();
						visit.setFunnel(StateHandler.Funnels.VISITTED);
						StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_INIT);

						tabOverlayHandler.hideTab();
						
						if (LPMobileLog.isDebug()) {
							LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Visit setting was changed, start new visit - app id: " + env.getAppID() + ", Skill Id:" + env.getSkillId() + ", visit base url: " + visitBaseURL + "********");
						}
					}

                    // Once shouldSendAllExtras is set, every request sends a copy of the whole
                    // extrasHistory map. Otherwise only the extras gathered since the last request
                    // are taken.
                    if (shouldSendAllExtras) {
                        synchronized (extrasLock) {
                            extrasCopy = new HashMap<String, Object>(extrasHistory);
                        }
                    } else {
                        extrasCopy = getAndDeleteExtras();
                    }
					setIsAccessibilityActive();

					// sendVisitRequest gets this.env, the variables for this request, the shared
					// visit, the launch URL and the saved visitor ID.
					if (VisitRequestHandler.sendVisitRequest(this.env, extrasCopy, VisitService.visit, visitBaseURL, appSettings.getVisitorID()).isSuccess()) {
						numOfRetry = 0;
						// Only the first success after VISIT_INIT does this: it saves the visit
						// ID, initialises branding, shows the tab and reports visitStart. The
						// HOT_LEAD report is sent only for the ALWAYS tab setting.
						if (StateHandler.getVisitLifeCycle() != StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
							StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_LAUNCHED);
							ServicesSharedPreferences.saveVisitId(this, visit.getVisitID());
							BrandingHandler.init();
							tabOverlayHandler.handleTab();
							ServiceHelper.reportOnEvent("visitStart");
							// Makes the next notifyAppForAvailabilityChangeForSkills pass report
							// every enabled skill even if its state has not changed; that pass
							// then clears the flag.
							StateHandler.setCancelChatDisabled(true);
							if (StateHandler.getTabSetting() == StateHandler.TabSetting.ALWAYS) {
								reportFunnelEvent(StateHandler.Funnels.HOT_LEAD);
							}
						}
						
						// A failed chat is returned to NOT_IN_CHAT once a visit request succeeds
						// again.
						if (StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.CHAT_FAILED) {
							StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
						}
					
                        // Availability is recomputed after every successful request from whatever
                        // skills the visit now holds.
                        runTabUpdate();
						
						if (appSettings.isChanged() || appSettings.isLocalizationChanged() || appSettings.isBrandingChanged()) {
							// Each change flag is reset in its own branch before its data is
							// saved, and updateTabSettings runs once for any mix of the three
							// changes.
							if (appSettings.isChanged()) {
								if (LPMobileLog.isDebug()) {
									LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Handle application settings changed");
								}
								
								appSettings.resetIsChanged();
								LPMobilePreferences.savePreferences(this, appSettings);
								ServicesSharedPreferences.saveVisitId(this, visit.getVisitID());
							}

							if (appSettings.isLocalizationChanged()) {								
								if (LPMobileLog.isDebug()) {
									LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Localized Strings was changed - saving it to local storage");
								}

								appSettings.resetIsLocalizationChanged();						
								// The strings are written to file and only their hash is kept in
								// env; the in-memory copy is then cleared.
								ServicesSharedPreferences.saveLocalizedStringToFile(this, appSettings.getLocalizedStrings(), env.getSdkVersion());
								env.setLocalizedHashStr(appSettings.getLocalizedStrings().getStringHash());
								appSettings.getLocalizedStrings().clear();
							}	
							if (appSettings.isBrandingChanged()) {								
								if (LPMobileLog.isDebug()) {
									LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Branding was changed - saving it to local storage");
								}

								appSettings.resetIsBrandingChanged();
								LPMobilePreferences.saveBrandingToFile(this, appSettings.getBranding());
								env.setBrandingHashStr(appSettings.getBranding().getBrandingHash());
							}
						
							tabOverlayHandler.updateTabSettings();
						}
					}
				} else {
					// In the background no request is sent, but the chain stays alive. A launched
					// visit becomes suspended once and the tab is recomputed, which then skips the
					// forced disable for the suspended state.
					LPMobileLog.i("<VisitService.launchOrContinueHttpCall> application background next interval in 30 sec");
					if (StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
						StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_SUSPENDED);
						updateTabState();
					}
					visit.setNextInterval(nextDefaultInterval);
				}
			} else {
				// Offline ends the chain. onNetworkStateChange starts a new one when the
				// connection returns.
				visit.setNextInterval(0);
				LPMobileLog.i("<VisitService.launchOrContinueHttpCall> Failed to find network connection - Stop visit request monitor");
				taskEnded = true;
			}
		} catch (Throwable e) {
			LPMobileLog.e("<VisitService.launchOrContinueHttpCall> HTTP connection failed for the " + numOfRetry +" time");
			LPMobileLog.e(e);
			// A failed request still recomputes the tab, so availability reflects the network and
			// visit state after the failure.
			runTabUpdate();
            boolean shouldTryLaunch = false;
			if (e instanceof LPNetworkException) {
				LPNetworkException nwException = (LPNetworkException) e;
				// A 404 restarts the visit only when it was already launched. In that case the
				// unsent copy is not merged back; in every other case it goes back into extras and
				// extrasHistory for the next request.
				shouldTryLaunch = nwException.responseCode == 404 && StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED;
			}
			if (!shouldTryLaunch && extrasCopy != null) {
                mergeIntoExtras(extrasCopy);
			}
			// numOfRetry++ is left of && and is always evaluated, so a 404 also counts. Because
			// only success resets it, a chain restarted after a give-up stops again at its first
			// failure.
			if (numOfRetry++ < MAX_RETRY && !shouldTryLaunch) {
				// Error while sending - Sleep for 30 seconds and send next request:
				visit.setNextInterval(nextDefaultInterval);
			} else {
			    LPMobileLog.e("<VisitService.launchOrContinueHttpCall> Failed to issue visit request stop trying after "+MAX_RETRY+" times");
				visit.setNextInterval(0);
				// clear the current visit ID in order to launch a new Visit on next request
				visit.setVisitID("");
				visit.setContinueURL("");
				visit.setFunnel(StateHandler.Funnels.VISITTED);
				StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_INIT);

                // a 404 on a launched visit schedules an immediate relaunch
                taskEnded = !shouldTryLaunch;
			}
		} finally {
			// Only the polling chain reschedules itself; front-end calls run once. Within this
			// class, onCreate, this block and a reconnect after the chain ended start a polling
			// call. Going offline, giving up on retries or destroying the service ends the chain.
			if (!isFrontEnd && !taskEnded && currentVisitService == this) {
				if (LPMobileLog.isDebug()) {
					LPMobileLog.d("<VisitService.launchOrContinueHttpCall> HTTP next-call in " + visit.getNextInterval());
				}
				runVisitRequest(false, visit.getNextIntervalInMilliSeconds());
			} else if (!isFrontEnd && taskEnded) {
				// Front-end calls never set this, so a front-end call that finds the device
				// offline does not mark the polling chain as ended.
				pollingEnded = true;
			}
		}
	}

	/**
	 * Accessibility is reported as active only when the manager is enabled and touch exploration
	 * is on.
	 */
	private void setIsAccessibilityActive(){
		AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
		boolean isSpokenFeedbackEnabled = am.isEnabled();
		boolean isTouchExplorationEnabled = am.isTouchExplorationEnabled();
		env.setAccessibilityActive(isSpokenFeedbackEnabled&&isTouchExplorationEnabled);
	}

	/**
	 * Each call posts tabRunnable, which starts its own thread. Those threads then take turns on
	 * the instance lock inside setTabShowing.
	 */
	private void runTabUpdate() {
		if (LPMobileLog.isDebug()) {
			LPMobileLog.d("Sending tab visibility message");
		}			
		serviceMessageHandler.post(tabRunnable);
	}
	
	/**
	 * Polling calls are always scheduled; front-end calls only when startPendingCall allows one. A
	 * delay of 0 or less posts at once. The Runnable starts a new thread so the network call never
	 * runs on the Handler's thread. Returns whether a request was scheduled.
	 */
	private boolean runVisitRequest(final boolean isFrontEnd, long millies) {
		if (!isFrontEnd || startPendingCall ()) { // If it the front end request - make sure we can do it
			Runnable r = new Runnable() {
				public void run() {
					new Thread( new Runnable() {
						public void run() {
							launchOrContinueHttpCall(isFrontEnd);
						}
					}).start();
				}
			};
			if (millies > 0) {
				serviceMessageHandler.postDelayed(r, millies);				
			} else {
				serviceMessageHandler.post(r);				
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Special runnable for updating the tab setting. Note that setTabShowing will 
	 * run inside a new thread started by this runnable. 
	 */
	Runnable tabRunnable = new Runnable () {

		@Override
		public void run() {
			new Thread(new Runnable() {
				public void run() {
					setTabShowing();
				}
			}).start();
		}
	};

	/**
	 * Returns the shared live object itself, so callers see and change the same visit the service
	 * uses.
	 */
	public static LPMobileVisit getCurrentVisit() {
		return visit;
	}

	public static LPMobileAppSettings getAppSettings() {
		return appSettings;
	}

	/**
	 * Binder object used for remote calls. 
	 */
	private final ILPMobileService.Stub mBinder = new ILPMobileService.Stub() {
		public int getPid() {
			return 42;
		}
	};

	/** Called when the service is bound. 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
	@Override
	/** Called when start service is called. 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		LPMobileLog.i("<VisitService.onStartCommand> LPMobileService got called with " + intent);
		// START_NOT_STICKY means the system does not recreate the service by itself after killing
		// it.
		return START_NOT_STICKY;
	}

	/**
	 * The implementation of this is based on the agent-availability-status
	 */
	final void setTabShowing () {
		synchronized (this) {
			LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing>Start calculating - last agentAvailability state is: "+agentAvailability+", current Account: "+env.getCurrentAccount()+",  and Skill: "+env.getCurrentSkill());
			boolean isAgentAvailableForAtLeastOneSkill = false;
			boolean shouldForceDisable = false;

			if (NetworkConnectionHandler.getInstance().isOnline()) {
				if (EvdeDex.chatInProgress()) {
					isAgentAvailableForAtLeastOneSkill = true;
					LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Chat is active");
				} else if (StateHandler.isChatDisabledByAPI()) {
					LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Chat is Disable by the API - hide tab");
					shouldForceDisable = true;
				} else if (StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
					if (visit.getSkills() != null && !visit.getSkills().isEmpty()) {
						ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>> currentAccountsSkills = visit.getSkills();
						// With both a current account and a current skill set, only that skill's
						// enabled flag counts, and a missing skill does not fall back to the
						// default skill. Without them, the default skill map must contain a value
						// equal to new Skill(true, true).
						if (env.getCurrentSkill() != null && env.getCurrentAccount() != null) {
							ConcurrentHashMap<String, Skill> currentSkills = currentAccountsSkills.get(env.getCurrentAccount());
							if (currentSkills != null) {
								Skill currentSkill = currentSkills.get(env.getCurrentSkill());
								if (currentSkill != null && currentSkill.isEnabled()) {
									LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Agent available  for set skill: " + env.getCurrentSkill());
									isAgentAvailableForAtLeastOneSkill = true;
								}
							}
						} else if (visit.getDefaultSkill()!=null && visit.getDefaultSkill().containsValue(new Skill(true, true))) {
							LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Agent available  for default skill");
							isAgentAvailableForAtLeastOneSkill = true;
						} else {
							LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Agent is not available  for any skill");
						}
					} else {
						LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Agent is not available for any skill - skill list is empty");
					}
				} else {
					shouldForceDisable = (StateHandler.getVisitLifeCycle() != StateHandler.VisitLifeCycle.VISIT_SUSPENDED);
					LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> skip set Agent availability - visit state is not in VISIT_LAUNCHED");
				}
			} else {
				shouldForceDisable = true;
				LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> skip set Agent availability - network is not connected");
			}
			// Side effects happen only on a change. For example, a pass that moves from false to
			// true with the ALWAYS tab setting updates the tab, calls both delegate methods and
			// asks for HOT_LEAD, which is sent only if it is further along than the current
			// funnel.
			if (agentAvailability != isAgentAvailableForAtLeastOneSkill) {
				LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Agent availability change from: "+isTabShowing+", to: "+isAgentAvailableForAtLeastOneSkill+", For skill: " + env.getCurrentSkill());
				agentAvailability = isAgentAvailableForAtLeastOneSkill;
				if (appSettings.getButtonVisibility() > 0) {
					isTabShowing = isAgentAvailableForAtLeastOneSkill;
				}

				TabOverlayHandler handler = VisitService.getTabOverlayHandler();
				if (handler != null) {
					handler.handleTab();
				}

				LPMobileDelegateAPI delegate = ChatServiceFactory.getInstance().getDelegateAPI();
				if (delegate != null) {
					LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Delegate Method> set onEnabledChanged to " + agentAvailability + " - in setTabShowing");
					delegate.onAgentAvailabilityChanged(agentAvailability);
					delegate.onEnabledChanged(agentAvailability);
				}
				
				if (isAgentAvailableForAtLeastOneSkill && StateHandler.getTabSetting() == StateHandler.TabSetting.ALWAYS) {
					reportFunnelEvent(StateHandler.Funnels.HOT_LEAD);
				}
			}
			// Written on every pass, even without a change, so isAgentAvailable(account, skill)
			// and the per-skill notification use this pass's result.
			forceDisable = shouldForceDisable;
			notifyAppForAvailabilityChangeForSkills ();
		}
	}
	
	/**
	 * Goes through every account except the default one and reports a skill when its state
	 * changed, or when it is enabled while a forced disable or the cancel-chat flag is set. For
	 * example, an enabled skill during a first forced pass is reported as unavailable and
	 * forceDisableNotified becomes true.
	 */
	private void notifyAppForAvailabilityChangeForSkills () {
		LPMobileDelegateAPI delegate = ChatServiceFactory.getInstance().getDelegateAPI();
		if (delegate != null) {
			// After one forced disable has been reported, further forced passes send nothing
			// until a pass without a forced disable clears forceDisableNotified.
			if (!forceDisable) {
				forceDisableNotified = false;
			}
			if (!forceDisable || !forceDisableNotified) {
				ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>> allAccountsSkills = visit.getSkills();
				Iterator<Entry<String, ConcurrentHashMap<String, Skill>>> accountSkill = allAccountsSkills.entrySet().iterator();
				while (accountSkill.hasNext()) {
					Entry<String, ConcurrentHashMap<String, Skill>> accountSkills = accountSkill.next();
					String accountName = accountSkills.getKey();
					if (Skill.DEFAULT_ACCOUNT_NAME.equals(accountName)) {
						continue;
					}
					boolean updateSkillsListForAccount = false;
					ConcurrentHashMap<String, Skill> skillsList = accountSkills.getValue();
					Iterator<Entry<String, Skill>> iterator = skillsList.entrySet().iterator();
					while (iterator.hasNext ()) {
						Entry<String, Skill> skillMap = iterator.next();
						// if state changed need to update or if chat cancel need to send disable if previously enable event 
						boolean shouldNotifyApp = skillMap.getValue().isStateChanged() || ((forceDisable||StateHandler.isCancelChatDisabled()) && skillMap.getValue().isEnabled());
						if (shouldNotifyApp) {
							String skill = skillMap.getKey();
							boolean isAvailable = skillMap.getValue().isEnabled();
							if (forceDisable) {
								isAvailable = false;
								forceDisableNotified = true;
							}
							// add to delegate - accountName/skillName/isAvailable
							LPMobileLog.i("<AGENT_AVAILABILITY notifyAppForAvailabilityChangeForSkills> Delegate Method, set onEnabledChanged for account="+accountName +" and Skill="+skill+" to value="+isAvailable+", forceDisable parameter="+forceDisable);
							delegate.onEnabledChanged(isAvailable, accountName, skill);
							
							// remove the flag of stateChanged
							Skill updatedSkill = skillsList.get(skill);
							updatedSkill.setStateChanged(false);
							skillsList.replace(skill, updatedSkill);
							updateSkillsListForAccount=true;
							Map<String, Object> properties = new HashMap<String, Object> ();
							properties.put("account", accountName);
							properties.put("skill", skill);
							properties.put("available", isAvailable);
							
							// Each report also goes out as an enabledChanged event with the
							// account, the skill and the reported availability.
							ServiceHelper.reportOnEvent("enabledChanged", properties);
						}
					}
					if (updateSkillsListForAccount) {
						if (LPMobileLog.isDebug()) {
							LPMobileLog.d("<AGENT_AVAILABILITY notifyAppForAvailabilityChangeForSkills> AccountSkillMap was change - replace with the new map for account="+accountName);
						}
						allAccountsSkills.replace(accountName, skillsList);
					}
				}
				//reset chat cancel disable status
				StateHandler.setCancelChatDisabled(false);
			}
		}
	}

	@Override
	public void onNetworkStateChange(boolean isConnected) {
		if (isConnected) {
			// Reconnecting requests a visit at once. If the polling chain has ended it is
			// restarted; otherwise the front-end path runs once and does not reschedule.
			visit.setNextInterval(1);
			boolean restartPolling = pollingEnded;
			pollingEnded = false;
			runVisitRequest(!restartPolling, 0);
		} else {
			if (LPMobileLog.isDebug()) {
				LPMobileLog.d("VisitService - network is not available, set next interval to '0'");
			}
			// Offline sets the next interval to 0 and the tab pass then forces a disable, because
			// setTabShowing treats offline as a forced state.
			visit.setNextInterval(0);
			runTabUpdate();
		}
	}

	/** 
	 * Returns whether the chat tab should be shown within the app.
	 */
	public static boolean isTabShowing() {
		return isTabShowing;
	}

    /**
     * Returns the overall result of the last setTabShowing pass, not a fresh check.
     */
    public static boolean isAgentAvailable() {
        return agentAvailability;
    }

    public static boolean isAgentAvailable(String skill) {
		// Uses the running instance's current account and returns false when no service is
		// running.
		return (currentVisitService != null && currentVisitService.env != null) ?  isAgentAvailable(currentVisitService.env.getCurrentAccount(), skill) : false;
	}
	
	/**
	 * Returns false whenever the last pass forced a disable, whatever the skill flags say, and
	 * also for an unknown account or skill.
	 */
	public static boolean isAgentAvailable(String account, String skill) {
		boolean result = false;
		if (!forceDisable && visit != null && visit.getSkills() != null && account != null && skill != null) {
			ConcurrentHashMap<String, Skill> currentSkills = visit.getSkills().get(account);
			if (currentSkills != null) {
				Skill currentSkill = currentSkills.get(skill);
				if (currentSkill != null) {
					result = (currentSkill != null && currentSkill.isEnabled());
				}
			}
		}
		return result;
	}

	/**
	 * Update tab
	 */
	public static void updateTabState () {
		// Does nothing when no service is running.
		if (currentVisitService != null) {
			if (LPMobileLog.isDebug()) {
				LPMobileLog.d("Sending forced tab update to VisitService");
			}
			currentVisitService.runTabUpdate();
		}
	}

	/**
	 * Launch or resume the visit
	 */
	public static void launchOrResume () {
		if (currentVisitService != null) {
			if (LPMobileLog.isDebug()) {
				LPMobileLog.d("Sending forced launch or resume request to VisitService");
			}
			// Requests a front-end call, which is dropped if another front-end call is already
			// pending.
			currentVisitService.runVisitRequest(true, 0);
		}
	}
	
	/**
	 * Set custom variables for the current visit
	 */
	public static void setCustomVariable (String key, Object value) {
		// Wraps a single key and value into a map and uses the same path as setCustomVariables.
		Map<String, Object> newVars = new HashMap<String, Object> ();
		newVars.put(key, value);
		setCustomVariables (newVars);
	}
	
	/**
	 * Set custom variables for the current visit
	 */
	public static void setCustomVariables (Map<String, Object> newVars) {
		// With a running service the values are merged and a front-end request is asked for;
		// without one they wait in extrasToMerge until onCreate.
		if (currentVisitService != null) {
			currentVisitService.mergeIntoExtras(newVars);
			launchOrResume ();
		} else {
			extrasToMerge.putAll(newVars);
		}
	}
	
	/**
	 * get the current skill
	 */
	public static String getCurrentSkill () {
		String skill ="";
		if (currentVisitService != null && currentVisitService.env != null) {
			skill = currentVisitService.env.getCurrentSkill();
		}
		return skill;
	}
	
	/**
	 * set the skill in order to find the proper agent relevant to that skill
	 */
	public static void setCurrentSkill (String skill) {
		// When both the skill and the current account are non-null, the skill is set only if it
		// exists under that account, with no fallback. Otherwise the skill argument is ignored and
		// the first key of the default account's map is used. In both cases a tab pass is posted.
		if (currentVisitService != null && currentVisitService.env != null && visit != null && visit.getSkills() != null) {
			boolean checkedCurrentAccount = false;
			String account = getCurrentAccount();
			// if there is param account try to find the matching skill 
			if (skill != null && account != null) {
				ConcurrentHashMap<String, Skill> currentSkills = visit.getSkills().get(account);
				if (currentSkills != null) {
					Skill currentSkill = currentSkills.get(skill);
					// if there is currentSkill for the current param account - set this skill
					if (currentSkill != null) {
						LPMobileLog.i("<AGENT_AVAILABILITY setCurrentSkill>Set current skill from - new skill: "+skill+", Account: "+getCurrentAccount());
						currentVisitService.env.setCurrentSkill(skill);
					}
				}
				checkedCurrentAccount = true;
			}
			// if no skill or no current account - set skill from the default account (which might be empty)
			if (!checkedCurrentAccount) {
				ConcurrentHashMap<String, Skill> currentSkills = visit.getSkills().get(Skill.DEFAULT_ACCOUNT_NAME);
				if (currentSkills != null) {
					Enumeration<String> keysSet = currentSkills.keys();
					//set the skill - should be only one skill setting
					if (keysSet.hasMoreElements()) {
						String newSkill = keysSet.nextElement();
						LPMobileLog.i("<AGENT_AVAILABILITY setCurrentSkill>Set current skill from - new skill: "+newSkill+", Account: default");
						currentVisitService.env.setCurrentSkill(newSkill);
					}
				}
			}
			
			currentVisitService.runTabUpdate();
		}
	}
	
	/**
	 * set the account and skill in order to find the proper agent relevant to that skill
	 */
	public static void setCurrentAccountSkill (String account, String skill) {
		LPMobileLog.i("<AGENT_AVAILABILITY setCurrentAccountSkill>Set current skill and account - new account: "+account+", skill: "+skill);
		// Account and skill are changed together only when that skill exists under that account;
		// otherwise nothing changes and no tab pass is posted.
		if (currentVisitService != null && currentVisitService.env != null && visit != null) {
			ConcurrentHashMap<String, Skill> currentSkills = visit.getSkills().get(account);
			if (currentSkills != null) {
				Skill currentSkill = currentSkills.get(skill);
				if (currentSkill != null) {
					currentVisitService.env.setCurrentAccount(account);
					currentVisitService.env.setCurrentSkill(skill);
					currentVisitService.runTabUpdate();
				}
			}
		}
	}
	
	/**
	 * get the current account
	 */
	public static String getCurrentAccount () {
		String account ="";
		if (currentVisitService != null && currentVisitService.env != null) {
			account = currentVisitService.env.getCurrentAccount();
		}
		return account;
	}
	
	/**
	 * set the account in order to find the proper agent relevant to that account
	 */
	public static void setCurrentAccount (String account) {
		// The account is changed only when the visit already knows it. Unlike setCurrentSkill, no
		// tab pass is posted here.
		if (currentVisitService != null && currentVisitService.env != null && visit != null) {
			// update the current account only if the account exist
			if (visit.getSkills().containsKey(account)) {
				LPMobileLog.i("<AGENT_AVAILABILITY setCurrentAccount>Set current account from API request - Account: "+account);
				currentVisitService.env.setCurrentAccount(account);
			}
		}
	}
	
	/**
	 * Sets the account without checking that it exists and dereferences currentVisitService
	 * directly, so it assumes a running service.
	 */
	public static void setCurrentAccountFromResponse (String account) {
		LPMobileLog.i("<AGENT_AVAILABILITY setCurrentAccountFromResponse>Set current account from response parser - Account: "+account);
		currentVisitService.env.setCurrentAccount(account);
	}
	
	/**
	 * Like setCurrentAccountFromResponse, it sets the skill unchecked and assumes a running
	 * service.
	 */
	public static void setCurrentSkillFromResponse (String skill) {
		LPMobileLog.i("<AGENT_AVAILABILITY setCurrentSkillFromResponse>Set current Skill from response parser - Account: "+skill);
		currentVisitService.env.setCurrentSkill(skill);
	}
	
	/**
	 * Null values are skipped, so a null cannot remove a variable. Later values overwrite earlier
	 * ones under the same key in both maps.
	 */
	private void mergeIntoExtras (Map<String, Object> newExtras) {
		synchronized (extrasLock) {
			Iterator<Entry<String, Object>> i = newExtras.entrySet().iterator();
			while (i.hasNext()) {
				Entry<String, Object> entry = i.next();
                if (entry.getValue() != null) {
                    extras.put(entry.getKey(), entry.getValue());
                    extrasHistory.put(entry.getKey(), entry.getValue());
                }
			}
		}
	}
	
	/**
	 * Swapping in a new map instead of copying and clearing hands the caller sole ownership of the
	 * old map. A failed request merges it back.
	 */
	private Map<String, Object> getAndDeleteExtras () {
		Map<String, Object> oldExtras;
		synchronized (extrasLock) {
			oldExtras = extras;
			extras = new HashMap<String, Object> ();
		}

		return oldExtras;
	}
	
	public static void reportFunnelEvent (final StateHandler.Funnels funnel) {
		// Funnel events only move forward: one is sent, on a new thread, only if its state number
		// is higher than the visit's current funnel.
		if (funnel != null && funnel.getFunnelState() > visit.getFunnel().getFunnelState()) {
			Runnable r = new Runnable () {
				@Override
				public void run() {
					VisitRequestHandler.sendFunnelEvent(funnel, VisitService.visit, visitDomain);
				}
			};
			new Thread (r).start();
		}
	}

	public static TabOverlayHandler getTabOverlayHandler () {
		return tabOverlayHandler;
	}

    public static void sendContinueWithUdeHistory() {
        // The flag stays set afterwards, so every request that reads it sends the whole
        // extrasHistory.
        launchOrResume();
        shouldSendAllExtras = true;
    }

	/**
	 * setFunnelState enables you to move your funnel back or ahead.
	 * funnel events should pass in order but some hot leads events might exists/triggered from internal flow
	 */
	public static void setFunnelState(StateHandler.Funnels funnelState) {
		// Sets the funnel directly with no forward-only check, and later reportFunnelEvent calls
		// compare against this value.
		visit.setFunnel(funnelState);
	}
}
