/*
 * Exposes app quarantine as a process-wide singleton that forwards almost every call to the
 * library QuarantineManager obtained for the application context. Calls that take a package name
 * return false for a null or empty name before reaching the library. Quarantining also needs a
 * threat record: the method asks ThreatManagerImpl for the threat stored under the app's object
 * URI and wraps it, so an app with no recorded threat cannot be quarantined.
 */
package app.manager.impl;

import app.manager.ManagerBase;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.dsf.threat.quarantine.QuarantinedApplication;
import com.zenrivio.utils.ChangeObserver;

import java.util.List;

public class QuarantineManagerImpl extends ManagerBase implements app.manager.QuarantineManager2{

	private Context context = null;
	private QuarantineManager quarantineManager = null;
	private static QuarantineManagerImpl sInstance = null;
	private static Object sLock = new Object();

	private QuarantineManagerImpl(Context context) {
		this.context = context.getApplicationContext();
		quarantineManager = QuarantineManager.getInstance(this.context);
	}

	/**
	 * Returns null only when no instance exists yet and ctx is null; once the instance is created,
	 * later ctx arguments are ignored and the same instance is returned.
	 */
	public static QuarantineManagerImpl getInstance(Context ctx) {
		synchronized (sLock) {
			if (sInstance == null) {
				if (ctx == null) {
					return null; // no instance
				}
				sInstance = new QuarantineManagerImpl(ctx);
			}
		}
		return sInstance;
	}

	@Override
	protected void onDisabled() {

	}

	@Override
	public void removeChangeObserver(ChangeObserver observer) {
		quarantineManager.removeObserver(observer);
	}

	@Override
	public void clearData() {
		quarantineManager.clearDB();
	}

	@Override
	public int getQuarantinedCount() {
		return quarantineManager.getQuarantinedCount();
	}

	@Override
	public List<QuarantinedApplication> getQuarantinedList() {
		return quarantineManager.getQuarantinedList();
	}

	@Override
	public boolean isAvailable() {
		return quarantineManager.isAvailable();
	}

	@Override
	public boolean isQuarantined(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}

		return quarantineManager.isQuarantined(packageName);
	}

	@Override
	public boolean quarantineApplication(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}

		// The URI combines the APP content type string with the package name. getThreat returns
		// null both when no threat is stored and when ThreatManagerImpl is disabled, and either
		// case makes this method return false.
		Threat threat = ThreatManagerImpl.getInstance(context).getThreat(Threat.buildObjUri(ContentType.APP.getTypeString(), packageName));
		if (threat == null) {
			return false;
		}

		QuarantineManager.QuarantinedThreat qThreat = new QuarantineManager.QuarantinedThreat(threat);
		return quarantineManager.quarantineApplication(qThreat);
	}

	@Override
	public boolean restoreApplication(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}

		return quarantineManager.restoreApplication(packageName);
	}

	@Override
	public void addChangeObserver(ChangeObserver observer) {
		quarantineManager.addObserver(observer);
	}

}
