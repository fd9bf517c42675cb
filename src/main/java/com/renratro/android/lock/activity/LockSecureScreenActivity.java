package com.renratro.android.lock.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.common.service.beans.DeviceHelperBean;
import com.renratro.android.common.service.beans.ServerActionBean;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.lock.R;
import com.renratro.android.lock.control.LockActivator;
import com.renratro.android.lock.service.LockService;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.wipe.status.WipeStatus;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

//Secure lock screen
public class LockSecureScreenActivity extends Activity {
	private static final Logger logger = LoggerFactory
			.getLogger(LockSecureScreenActivity.class);

	private View emergencyButton;
	private KeyguardManager keyguardManager;
	private KeyguardManager.KeyguardLock keyguardLock;
	private Intent serviceIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("Called On Create on LockSecureScreenActivity");
		// FLAG_SHOW_WHEN_LOCKED lets this window draw above the keyguard, so the lock screen is
		// visible without the user dismissing the system lock first.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// One keyguard lock is created per activity. disableKeyguard in onResume and
		// reenableKeyguard in onPause must stay paired on this same object.
		keyguardLock = keyguardManager.newKeyguardLock("keyguard_util");
		setContentView(R.layout.layout_lock_secure_screen);

		emergencyButton = findViewById(R.id.phone_native_lock_emergency_button);
		emergencyButton.setOnClickListener(new EmergencyButtonListener(this));

		// we need this later in case we need to redeploy intent in onPause
		Class serverActionClass = ServiceLocator.getInstance().getImplClass(ServerActionBean.class);
		// Built before the UNLOCK check below, because unlockDevice can run from onCreate and
		// needs this intent for stopService.
		serviceIntent = new Intent(this, serverActionClass);

		Intent intent = getIntent();
		if (null != intent) {
			String action = intent.getAction();
			// An UNLOCK action at launch unlocks at once. onNewIntent handles the same action when
			// the activity is already running.
			if (Actions.UNLOCK.equals(action)) {
				unlockDevice();
			}
		}
	}

	private void disableKeyguard() {
		if (null != keyguardManager && null != keyguardLock) {
			// The keyguard is disabled only while it is actually showing.
			if (keyguardManager.inKeyguardRestrictedInputMode()) {
				keyguardLock.disableKeyguard();
			}
		}
	}

	private void reenableKeyguard() {
		if (null != keyguardLock) {
			keyguardLock.reenableKeyguard();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		disableKeyguard();

		// Mode and state are republished on every resume. Secure lock takes precedence over random
		// lock, which takes precedence over the plain lock state.
		LockService.setLockMode(1);

		DeviceInfo addr = DeviceInfo.get(this);
		if (addr.isSecureLockEnabled()) {
			LockService.setLockState("locksecure=on");
		} else if (addr.isRandomLockEnabled()) {
			LockService.setLockState("lockrandom=on");
		} else {
			LockService.setLockState("lock=on");
		}
	}

	@Override
	public void onDestroy() {
		// Wakes any thread blocked in LockService.waitOnMonitor so it re-checks the lock state.
		LockService.notifyMonitor();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		reenableKeyguard();

		AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
		int appSetting = appSettings.getDeviceState();
		// The reset to mode -1 and a null state happens only while ActionCounter still reports
		// locked or secured. Otherwise the values set by unlockDevice are left as they are.
		if (ActionCounter.isLocked(appSetting)
				|| ActionCounter.isSecured(appSetting)) {

			LockService.setLockMode(-1);
			LockService.setLockState(null);
			LockService.notifyMonitor();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		logger.debug("Called On New Intent on LockSecureScreenActivity");
		String action = intent.getAction();
		if (Actions.UNLOCK.equals(action)) {
			unlockDevice();
		}
	}

	protected void unlockDevice() {
		// Mode and state must be set before the ack below, because the ack reads them back through
		// getLockMode and getLockState.
		LockService.setLockMode(3);
		LockService.setLockState("lock=off");

		wipeAndStoreRecentEvent();

		AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
		appSettings.clearActionFlag(1);
		appSettings.clearActionFlag(4096);

		// Send ACK back to server if there is no pending wipe command
		if (!WipeStatus.isWipePending(getApplicationContext())) {
			LockActivator.sendAck(getApplicationContext(),
					ServerActionUtil.getStatusName(LockService.getLockMode()),
					LockService.getLockState(), "");
		}

		Class impl = ServiceLocator.getInstance().findImplClass(DeviceHelperBean.class, null);
		if (impl != null) {
			ActionCounter.disableComponent(getApplicationContext(), impl.getName());
		}
		stopService(serviceIntent);

		ActionCounter.handleUnlock(getApplicationContext());
		finish();

		logger.debug("Device Unlocked");
	}

	private void wipeAndStoreRecentEvent() {
		AppCatalogPrefs attributes = AppCatalogPrefs
				.getInstance(getApplicationContext());
		String recentEvent = attributes.getRecentEvent();
		// The null check covers no stored event. A stored wiped event becomes wiped-and-unlocked
		// instead of being replaced.
		if (recentEvent != null && recentEvent.equals(getWipedEventMessage())) {
			attributes.addRecentEvent(getWipedAndUnlockedEventMessage());
		} else {
			attributes.addRecentEvent(getUnlockedEventMessage());
		}
	}

	/**
	 * Subclasses may override these texts. The wiped text must equal whatever was stored earlier,
	 * or the comparison above falls through to the plain unlocked event.
	 */
	protected String getWipedEventMessage() {
		return getString(R.string.recent_event_wiped);
	}

	protected String getWipedAndUnlockedEventMessage() {
		return getString(R.string.recent_event_wiped_and_unlocked);
	}

	protected String getUnlockedEventMessage() {
		return getString(R.string.recent_event_unlocked);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
	}
}
