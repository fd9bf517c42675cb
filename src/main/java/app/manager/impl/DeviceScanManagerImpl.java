package app.manager.impl;

import app.manager.ManagerBase;
import app.manager.ScanEngine;

import android.content.Context;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.DeviceScan;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DeviceScanManagerImpl extends ManagerBase implements ScanEngine {

	private static DeviceScanManagerImpl instance = null;
	private static Object instanceLock = new Object();

	public static DeviceScanManagerImpl getInstance(Context context) {
		synchronized(instanceLock) {
			if (instance == null) {
				if (context == null) {
					return null;
				}
				instance = new DeviceScanManagerImpl(context);
				Tracer.i("DeviceScanMgrImpl", "New DeviceScanMgrImpl instance");
			}
			return instance;
		}
	}

	private Context context = null;
	private Object lock = new Object();
	private SnapshotList<ScanListener> observers = new SnapshotArrayList<ScanListener>();

	/**
	 * A task is in at most one of these lists. startNextScan moves it from pending to active, and
	 * finished() removes it from active.
	 */
	private final List<ScanTaskImpl> activeScans = new LinkedList<ScanTaskImpl>();
	private final List<ScanTaskImpl> pendingScans = new LinkedList<ScanTaskImpl>();
	private int maxConcurrentScans = 1;

	private DeviceScanManagerImpl(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Events are dropped while disabled, and unknown codes are ignored. Codes 6 and 4 both reach
	 * onScanCompleted with the code passed through.
	 */
	private void notifyObservers(ScanTaskImpl task, int code, Object obj, int errorCode) {
		if (isEnabled() == false) {
			return;
		}
		Collection<ScanEngine.ScanListener> obs = observers.getSnapshot();
		switch(code) {
		case 1: // scan started
			for (ScanEngine.ScanListener o : obs) {
				o.onScanStarted(task);
			}
			break;

		case 2: // scan stopped
			for (ScanEngine.ScanListener o : obs) {
				o.onScanStopped(task);
			}
			break;

		case 7: // object scanned
			for (ScanEngine.ScanListener o : obs) {
				// Payloads that are not a ScanObj are skipped rather than cast.
				if (obj instanceof ScanObj) {
					o.onObjectScanned(task, (ScanObj) obj);
				}
			}
			break;

		case 3: // object detected
			for (ScanEngine.ScanListener o : obs) {
				o.onInfectedObject(task, (InfectedObj) obj);
			}
			break;

		case 5: // object error
			for (ScanEngine.ScanListener o : obs) {
				o.onObjectError(task, (ScanObj) obj, errorCode);
			}
			break;

		case 6: // scan completed
		case 4: // scan stopped before completion
			for (ScanEngine.ScanListener o : obs) {
				// Only a List payload is delivered, so a null obj sends nothing.
				if (obj instanceof List<?>) {
					// safe; only generated here
					@SuppressWarnings("unchecked")
					List<InfectedObj> detections = (List<InfectedObj>) obj;
					o.onScanCompleted(task, code, detections);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Each enumerator's content type is collected in enumerator order and passed to scan().
	 */
	private void launchScan(ScanTaskImpl task) {
		DeviceScan scan = new DeviceScan(context);
		List<String> types = new LinkedList<String>();

		for (ObjectScanner s : task.request.scanners) {
			scan.registerScanner(s);
		}
		for (ContentEnumerator ce : task.request.enumerators) {
			scan.registerContentEnumerator(ce);
			String type = ce.getSupportedContentType();
			types.add(type);
		}
		for (ScanPolicy p : task.request.policies) {
			scan.registerScanPolicy(p);
		}

		// attachScan must come before scan() so that started() and later callbacks reach this
		// task.
		task.attachScan(scan);
		scan.scan(types);
	}
	
	private void removeActiveScan(ScanTaskImpl task) {
		synchronized(lock) {
			activeScans.remove(task);
		}
	}
	
	/**
	 * Takes the oldest pending task only when a slot is free, and launches it after releasing
	 * lock.
	 */
	private void startNextScan() {
		final ScanTaskImpl task;
		synchronized(lock) {
			if (activeScans.size() < maxConcurrentScans && pendingScans.isEmpty() == false) {
				task = pendingScans.remove(0);
				activeScans.add(task);
			} else {
				task = null;
			}
		}
		if (task != null) {
			launchScan(task);
		}
	}
	
	@Override
	protected void onDisabled() {
		// Because enabled is already false when this runs, notifyObservers returns early: only
		// each task's own observers hear about the cancellation. Active tasks are only asked to
		// abort and leave through finished().
		synchronized(lock) {
			// Cancel all pending scans
			for (final ScanTaskImpl r : pendingScans) {
				r.notifyCancelled();
			}
			pendingScans.clear();
			// Request cancel of all active scans
			for (final ScanTaskImpl r : activeScans) {
				r.abortScan();
			}
		}
	}

	/**
	 * A pending task is removed and reported as stopped at once. An active one is only asked to
	 * abort. A task with no attached scan is left unchanged.
	 */
	void cancelScan(ScanTaskImpl r) {
		Tracer.d("DeviceScanMgrImpl", "cancelDeviceScan.");
		if (isEnabled() == false || r == null) {
			return;
		}
		synchronized(lock) {
			// find the task
			for (final Iterator<ScanTaskImpl> it = pendingScans.iterator(); it.hasNext();) {
				ScanTaskImpl pending = it.next();
				if (r == pending) {
					// Not yet started; cancel it and remove it
					it.remove();
					r.notifyCancelled();
					return;
				}
			}
			r.abortScan();
		}
	}

	public void setConcurrentLimit(int limit) {
		maxConcurrentScans = limit;
	}

	@Override
	public boolean isIdle() {
		synchronized(lock) {
			return activeScans.isEmpty() == true;
		}
	}
	
	@Override
	public ScanTask2 startBackgroundScan(ScanRequest request, ScanListener observer) {
		if (isEnabled() == false) {
			return null;
		}
		final ScanTaskImpl task = new ScanTaskImpl(request, observer);
		synchronized(lock) {
			pendingScans.add(task);
		}
		startNextScan();
		return task;
	}

	@Override
	public Collection<ScanTask2> getActiveScans(ScanFilter filter) {
		if (isEnabled() == false) {
			return Collections.emptyList();
		}
		synchronized(lock) {
			if (filter == null) {
				return new ArrayList<ScanTask2>(activeScans);
			}
			final LinkedList<ScanTask2> tasks = new LinkedList<ScanTask2>();
			for (ScanTask2 t : activeScans) {
				if (filter.accept(t, true) == true) {
					tasks.add(t);
				}
			}
			return tasks;
		}
	}

	@Override
	public void removeScanListener(ScanListener observer) {
		Tracer.d("DeviceScanMgrImpl", "unregisterDeviceScanMgrObserver.");
		if (observer == null) {
			return;
		}
		this.observers.remove(observer);
		synchronized(lock) {
			for (ScanTaskImpl task : activeScans) {
				task.removeObserver(observer);
			}
			for (ScanTaskImpl task : pendingScans) {
				task.removeObserver(observer);
			}
		}
	}

	@Override
	public ScanTask2 startScan(ScanRequest request, ScanListener observer) {
		if (isEnabled() == false) {
			return null;
		}
		final ScanTaskImpl task;
		synchronized (lock) {
			// Example: with maxConcurrentScans 1 and one active scan, 1 + 0 >= 1, so the caller
			// gets the running task back, its request is dropped and only observer is added. An
			// active task is preferred over a pending one.
			if (activeScans.size() + pendingScans.size() >= this.maxConcurrentScans) {
				if (activeScans.isEmpty() == false) {
					// Cannot start scan now; scan maxed out, add observer
					task = activeScans.get(0);
				} else {
					task = pendingScans.get(0);
				}
				task.addObserver(observer);
			} else {
				task = new ScanTaskImpl(request, observer);
				pendingScans.add(task);
			}
		}
		startNextScan();
		return task;
	}

	@Override
	public void cancelScans(ScanFilter filter, boolean stopActive) {
		Tracer.d("DeviceScanMgrImpl", "cancelDeviceScan.");

		if (isEnabled() == false) {
			return;
		}

		synchronized(lock) {
			// Cancel all pending scans
			if (filter != null) {
				for (final Iterator<ScanTaskImpl> it = pendingScans.iterator(); it.hasNext();) {
					ScanTaskImpl r = it.next();
					if (filter.accept(r, false) == true) {
						it.remove();
						r.notifyCancelled();
					}
				}
			} else {
				for (final ScanTaskImpl r : pendingScans) {
					r.notifyCancelled();
				}
				pendingScans.clear();
			}
			
			if (stopActive == true) {
				// Request cancel of all active scans
				for (final ScanTaskImpl r : activeScans) {
					if (filter == null || filter.accept(r, true) == true) {
						r.abortScan();
					}
				}
			}
		}
	}

	@Override
	public void addScanListener(ScanListener observer) {
		Tracer.d("DeviceScanMgrImpl", "registerDeviceScanMgrObserver.");
		if (observer != null) {
			this.observers.add(observer);
		}
	}

	/**
	 * Bridges one DeviceScan to listeners: its own observers first, then the manager's global
	 * ones. scan is guarded by this task's monitor.
	 */
	private final class ScanTaskImpl implements ScanEngine.ScanTask2, DeviceScan.ScanObserver {
		ScanRequest request = null;
		private final SnapshotList<ScanListener> observers = new SnapshotArrayList<ScanListener>(1);
		private DeviceScan scan = null;
		private volatile ProgressReport progress;
		
		/**
		 * Constructor
		 * @param request the scan request
		 * @param observer callback for scan events
		 */
		public ScanTaskImpl(ScanRequest request, ScanListener observer) {
			this.request = request;
			if (observer != null) {
				this.observers.add(observer);
			}
		}

		@Override
		public ScanRequest getRequest() {
			return this.request;
		}
		
		/**
		 * Null before launch. After finished() it returns the report captured in detachScan.
		 */
		@Override
		public ProgressReport getProgress() {
			if (this.progress != null) {
				return this.progress;
			}
			DeviceScan s;
			synchronized(this) {
				s = this.scan;
				if (s == null) {
					return null;
				}
			}
			return s.getProgressReport();
		}
		
		void attachScan(DeviceScan scan) {
			synchronized(this) {
				this.scan = scan;
				scan.addObserver(this);
			}
		}
		
		@Override
		public void cancel() {
			cancelScan(this);
		}

		@Override
		public void clean(ScanObj obj, int result) {
			for (final ScanEngine.ScanListener observer : this.observers.getSnapshot()) {
				observer.onObjectError(this, obj, result);
			}
			notifyObservers(this, 5, obj, result);
		}

		@Override
		public void detected(InfectedObj obj) {
			// Trusted apps are dropped before any observer is notified.
			if (obj.getContentType().equals(ContentType.APP.getTypeString())) {
				final TrustedAppManagerImpl trustedApp = TrustedAppManagerImpl.getInstance(context);
				if (trustedApp.isTrusted(obj.getScanObj().getID())) {
					// this app is part of the trusted apps list; don't notify
					return;
				}
			}
			for (final ScanEngine.ScanListener observer : this.observers.getSnapshot()) {
				observer.onInfectedObject(this, obj);
			}
			notifyObservers(this, 3, obj, 0);
		}

		/**
		 * Does nothing for a task not yet launched or already detached.
		 */
		void abortScan() {
			DeviceScan s;
			synchronized(this) {
				s = this.scan;
				if (s == null) {
					return;
				}
			}
			s.abortScan();
		}
		
		// Stops observing the scan and keeps its last progress report
		void detachScan() {
			DeviceScan s;
			synchronized(this) {
				s = this.scan;
				if (s == null) {
					return;
				}
				this.scan = null;
			}
			// Captured before scan is dropped so getProgress still answers afterwards.
			this.progress = s.getProgressReport();
			s.removeObserver(this);
		}

		/**
		 * Order matters: the task detaches and leaves activeScans before anyone is notified, so
		 * listeners see the slot free. startNextScan then fills it.
		 */
		@Override
		public void finished(DeviceScan.DoneState state, List<InfectedObj> detected) {
			// Copy so that the list can be filtered
			final List<InfectedObj> detected_safe = new LinkedList<InfectedObj>(detected);
			
			// Re-filter the detected list to content not-trusted
			if (detected_safe.size() > 0) {
				final TrustedAppManagerImpl trustedApp = TrustedAppManagerImpl
						.getInstance(context);
				if (trustedApp != null) {
					for (final Iterator<InfectedObj> it = detected_safe.iterator(); it.hasNext();) {
						InfectedObj i = it.next();
						if (i.getContentType().equals(ContentType.APP.getTypeString()) == true &&
								trustedApp.isTrusted(i.getScanObj().getID()) == true) {
							// this app is part of the trusted apps list; don't notify
							it.remove();
						}
					}
				}
			}
			detachScan();
			removeActiveScan(this);
			
			// FINISHED maps to 6; any other DoneState maps to 4.
			final int result = (state == DeviceScan.DoneState.FINISHED)
							   ? 6
							   : 4;
			for (final ScanEngine.ScanListener observer : this.observers.getSnapshot()) {
				observer.onScanCompleted(this, result, detected_safe);
			}
			notifyObservers(this, result, detected_safe, 0);
	
			// and start the next scan
			startNextScan();
		}
		
		// Cancel while scan hasn't started
		void notifyCancelled() {
			// Reported as code 4 with an empty list, and no started event comes before it.
			List<InfectedObj> noThreat = Collections.emptyList();
			for (final ScanEngine.ScanListener observer : this.observers.getSnapshot()) {
				observer.onScanCompleted(this, 4, noThreat);
			}
			notifyObservers(this, 4, noThreat, 0);
		}
		
		@Override
		public void started() {
			for (final ScanEngine.ScanListener observer : this.observers.getSnapshot()) {
				observer.onScanStarted(this);
			}
			notifyObservers(this, 1, null, 0);
		}

		@Override
		public void report(ObjectScanner scanner, ScanObj obj) {
		}

		void removeObserver(ScanListener observer) {
			if (observer != null) {
				this.observers.remove(observer);
			}
		}
		
		void addObserver(ScanListener observer) {
			if (observer != null) {
				this.observers.add(observer);
			}
		}
	}
}
