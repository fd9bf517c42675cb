/*
 * Runs a device-wide scan on its own thread: registered content enumerators supply ScanObj items
 * by content type, a per-type ScanPolicy hands each item to the matching ObjectScanners, and the
 * scanners report back asynchronously through one shared callback. Each object is tagged with the
 * current scan sequence number, a per-object pending counter and its enumerator, so callbacks for
 * objects from another scan are dropped and progress can be attributed. Three atomic counters
 * track outstanding batch, critical and reference scans; the thread throttles on the critical
 * count, parks until critical and batch work drains, then waits a bounded time for reference
 * scans. Observers get started, report, clean, detected and finished events, and components can
 * only be changed while the scan is stopped.
 */
package com.zenrivio.dsf.scan.core;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.android.debug.TraceableWakeLock;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceScan {
	/**
	 * Outcome handed to observers: UNDONE while running, FINISHED when the critical and batch
	 * counts reach zero while parked, ABORTED when parking ends any other way or an abort is seen
	 * during the reference wait.
	 */
	public enum DoneState {
		UNDONE,
		FINISHED,
		TIMEDOUT,
		ABORTED,
	};
	
	private static final String LOG_TAG = "DeviceScan";								//$NON-NLS-1$
	/**
	 * Token keys attached to every ScanObj the thread dispatches; the callback reads them back to
	 * check ownership and per-object completion.
	 */
	private static final String TOKEN_SCAN_SEQUENCE = "DeviceScan.SeqNum";			//$NON-NLS-1$
	private static final String TOKEN_PENDING_SCANS = "DeviceScan.PendingScans";		//$NON-NLS-1$
	private static final String TOKEN_ENUMERATOR = "DeviceScan.ByEnumerator";		//$NON-NLS-1$
	/**
	 * Static, so sequence numbers keep increasing across every DeviceScan instance, not just
	 * within one.
	 */
	private static final AtomicInteger scanSeq = new AtomicInteger(0);
	
	/**
	 * Static and shared by all instances: a notifyAll from any instance wakes every throttled
	 * thread, and each waiter rechecks its own critical count before going on.
	 */
	private static final Object pendingLock = new Object();
	private final List<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();
	private final List<ObjectScanner> scanners = new LinkedList<ObjectScanner>();
	private final Map<String, ScanPolicy> scanPolicies = new HashMap<String, ScanPolicy>();
	private ScanPolicy defaultScanPolicy = new DefaultScanPolicy();
	/**
	 * Notifications iterate a snapshot, so observers may be added or removed while events are
	 * being delivered.
	 */
	private final SnapshotList<ScanObserver> observers = new SnapshotArrayList<ScanObserver>();
	/**
	 * Transitions are made under stateLock; the scan thread waits on stateLock while PAUSED or
	 * PARKING.
	 */
	private ScanState state = ScanState.STOPPED;
	private DoneState doneState = DoneState.UNDONE; 
	
	private final ObjectScanner.ScanCB scanCallback = new ScanCallbackHandler();
	/**
	 * Outstanding results from critical scanners in batch mode; parking needs this at zero to
	 * finish.
	 */
	private final AtomicInteger batchPendingCount = new AtomicInteger(0);
	/**
	 * Outstanding results from critical non-batch scanners; drives the high/low water throttle and
	 * must reach zero for FINISHED.
	 */
	private final AtomicInteger criticalPendingCount = new AtomicInteger(0);
	/**
	 * Outstanding results from non-critical scanners; only awaited, up to refScanTimeout, after
	 * parking.
	 */
	private final AtomicInteger referencePendingCount = new AtomicInteger(0);
	/**
	 * The scan thread blocks once the critical count exceeds the high mark; the callback signals
	 * each time a result brings it below the low mark.
	 */
	private int pendingLowWater = 20;
	private int pendingHighWater = 64;
	/**
	 * Reset to 0 on each scan() and by abortScan(); waitForReferenceScans multiplies it by 1000 to
	 * get its millisecond budget.
	 */
	private int refScanTimeout = 0;			// maximum timeout (seconds) permitted by a reference scanner
	/**
	 * Keyed by scanned object; every access synchronizes on the map itself, which the callback
	 * also holds while updating counters.
	 */
	private final Map<ScanObj, InfectedObj> infections = new HashMap<ScanObj, InfectedObj>();
	private final Context appContext;
	/**
	 * Copied into each dispatched object's sequence token; callbacks whose token differs are
	 * ignored.
	 */
	private Integer scanSeqNum = 0;
	/**
	 * Built by the ScanThread constructor; stays null until the first scan and then keeps the last
	 * scan's figures.
	 */
	private ProgressTracker progress = null;
	private final Object stateLock = new Object();
	/**
	 * Wall-clock milliseconds spent inside clean and detected observer calls, logged when the
	 * thread ends.
	 */
	private long cleanTimeMillis = 0;
	private long threatTimeMillis = 0;
	private TraceableWakeLock wakeLock = null;
	
	/**
	 * STOPPED goes to SCANNING in scan(); SCANNING and PAUSED toggle via pause/resume; the thread
	 * moves to PARKING after enumerating; abortScan sets ABORTING; the thread sets STOPPED at the
	 * end.
	 */
	private static enum ScanState {
		STOPPED,
		SCANNING,
		PAUSED,
		PARKING,
		ABORTING,
	}
	
	public static interface ScanObserver {
		// Called when the scan is just started
		void started();
		
		// Called when concurrent scan is finished
		void finished(DoneState state, List<InfectedObj> infectedObjects);
		
		// Called when a scanner reports an object
		void report(ObjectScanner scanner, ScanObj obj);
		
		// Called when an object is clean
		void clean(ScanObj obj, int weight);
		
		// Called when an object is detected
		void detected(InfectedObj infectedObj);
	}
	
	/**
	 * Collects live statistics for one scan; it is written from the scan thread and scanner
	 * callbacks and read by buildReport on the caller's thread.
	 */
	private class ProgressTracker {
		private final long startTime;
		private long finishTime = 0;
		/**
		 * Fraction done per enumerator, 0.0 to 1.0, weighted by enumerator weight in getProgress.
		 */
		private final Map<ContentEnumerator, Float> enumeratorProgress;
		private final AtomicLong scannedCount = new AtomicLong(0);
		private final AtomicLong detectedCount = new AtomicLong(0);
		private final AtomicLong errorCount = new AtomicLong(0);
		private final AtomicLong finishedCount = new AtomicLong(0);
		private final AtomicLong scanTimeMillis = new AtomicLong(0);
		private final AtomicLong infectedObjectCount = new AtomicLong(0);
		private final AtomicLong threatCount = new AtomicLong(0);
		/**
		 * Per-type counters exist only for the types of the enumerators given to the constructor;
		 * updates for other types are skipped.
		 */
		private final Map<String, AtomicLong> finishedByType = new HashMap<String, AtomicLong>();
		private final Map<String, AtomicLong> timeByType = new HashMap<String, AtomicLong>();
		private final Map<String, AtomicLong> infectedByType = new HashMap<String, AtomicLong>();
		private final Map<String, AtomicLong> threatsByType = new HashMap<String, AtomicLong>();
		private String currentType = "";	//$NON-NLS-1$
		private String currentName = "";	//$NON-NLS-1$
		private String currentDetail = "";	//$NON-NLS-1$
		private String appId = "";			//$NON-NLS-1$
		/**
		 * The object currently being scanned, cleared when a status message replaces it or the
		 * scan finishes.
		 */
		private final AtomicReference<ScanObj> currentObject 
												= new AtomicReference<ScanObj>();
		
		/**
		 * Remembers the ID of the most recent APP-type object so the report can name the app being
		 * scanned.
		 */
		private void recordAppId(ScanObj scanObj) {
			if (ContentType.APP.getTypeString().equals(scanObj.getContentType())) {
				this.appId = scanObj.getID();
			}
		}
		
		/**
		 * Uses the finish time once markFinished has run, otherwise the current elapsed-realtime
		 * clock; for example start 5000 and finish 65000 give 60000 ms.
		 */
		public long getDuration() {
			long duration;
			long endTime = (finishTime != 0) ? finishTime : SystemClock.elapsedRealtime();
			if (endTime >= startTime) {
				duration = endTime - startTime;
			} else {
				duration = Long.MAX_VALUE - startTime + endTime;
			}
			return duration;
		}
		
		public void markFinished() {
			finishTime = SystemClock.elapsedRealtime();
			currentObject.set(null);
		}
		
		public void markEnumeratorDone(ContentEnumerator enumerator) {
			// Set the progress bar of the enumerator to 1.0f 
			enumeratorProgress.put(enumerator, 1.0f);
		}
		
		/**
		 * Weighted mean of enumerator progress, fixed at 1.0 once finished; e.g. weights 3 and 1
		 * at 0.5 and 1.0 give (1.5 + 1.0) / 4 = 0.625.
		 */
		public float getProgress() {
			if (finishTime != 0) {
				return 1.0f;
			}
			
			float totalWeight = 0.0f;
			float finishedWeight = 0.0f;
			for (Map.Entry<ContentEnumerator, Float> entry : enumeratorProgress.entrySet()) {
				float weight = entry.getKey().getWeight();
				totalWeight += weight;
				Float progress = enumeratorProgress.get(entry.getKey());
				finishedWeight += (progress == null) ? 0.0f : (weight * progress);
			}
			return finishedWeight / totalWeight;
		}
		
		/**
		 * Every enumerator starts at 0.0; enumerators sharing a type share the same per-type
		 * counters.
		 */
		public ProgressTracker(List<ContentEnumerator> enumerators) {
			enumeratorProgress = new HashMap<ContentEnumerator, Float>(enumerators.size());
			for (ContentEnumerator enumerator : enumerators) {
				enumeratorProgress.put(enumerator, 0.0f);
				finishedByType.put(enumerator.getSupportedContentType(), new AtomicLong(0));
				timeByType.put(enumerator.getSupportedContentType(), new AtomicLong(0));
				infectedByType.put(enumerator.getSupportedContentType(), new AtomicLong(0));
				threatsByType.put(enumerator.getSupportedContentType(), new AtomicLong(0));
			}
			this.startTime = SystemClock.elapsedRealtime();
		}
		
		/**
		 * Counts one completed object, then moves its enumerator's bar forward using the progress
		 * token attached to the object.
		 */
		public void onItemFinished(ScanObj obj) {
			finishedCount.incrementAndGet();
			AtomicLong finished = finishedByType.get(obj.getContentType());
			if (finished != null) {
				finished.incrementAndGet();
			} else {
				Tracer.w(LOG_TAG + ".Statistics", "Logical error, itemFinished but was not belonged"); //$NON-NLS-1$
			}
			
			Float progress = (Float) obj.getToken("DeviceContentEnumerator.Progress"); //$NON-NLS-1$
			ContentEnumerator enumerator = (ContentEnumerator) obj.getToken(TOKEN_ENUMERATOR);
			// The enumerator token is dropped here, so the object no longer points at the
			// enumerator once it is done.
			obj.detachToken(TOKEN_ENUMERATOR);
			if ((progress != null) && (enumerator != null)) {
				Float oldProgress = enumeratorProgress.get(enumerator);
				// Progress only moves forward, so results arriving out of order cannot pull the
				// bar back; enumerators not in the map are ignored.
				if ((oldProgress != null) && (progress > oldProgress)) {
					enumeratorProgress.put(enumerator, progress);
				}
			}
		}
		
		public void onDetected(InfectedObj infectedObj) {
			detectedCount.incrementAndGet();
		}
		
		/**
		 * The count is the number of scans dispatched for the object, critical plus reference, so
		 * scannedCount counts dispatches rather than objects.
		 */
		public void onItemStarted(ScanObj obj, int count) {
			currentType = obj.getContentType();
			currentName = obj.getDisplayName();
			// Clears any status detail left over from the previous object.
			currentDetail = null;
			recordAppId(obj);
			currentObject.set(obj);
			
			scannedCount.addAndGet(count);
		}
		
		public void onItemError(ScanObj obj, String error) {
			errorCount.incrementAndGet();
		}
		
		/**
		 * Also adds the scanner's reported time to the total and to the object's type bucket.
		 */
		public void onScanning(ScanObj obj, String status, long timeMillis) {
			currentType = obj.getContentType();
			currentName = obj.getDisplayName();
			currentDetail = status;
			recordAppId(obj);
			currentObject.set(obj);
			scanTimeMillis.addAndGet(timeMillis);
			AtomicLong timeByTypeObj = timeByType.get(obj.getContentType());
			if (timeByTypeObj != null) {
				timeByTypeObj.addAndGet(timeMillis);
			}
		}
		
		/**
		 * Shows a message with no current object; waitForReferenceScans uses it for its growing
		 * row of dots.
		 */
		public void setStatus(String status, String detail) {
			this.currentName = status;
			this.currentDetail = detail;
			currentObject.set(null);
		}
		
		/**
		 * Infection totals are rebuilt from zero on every call from the current map, so replaced
		 * or removed infections are not counted twice.
		 */
		public ProgressReport buildReport() {
			ProgressReport report = null;
			try {
				infectedObjectCount.set(0);
				threatCount.set(0);
				for (AtomicLong count : infectedByType.values()) {
					count.set(0);
				}
				for (AtomicLong count : threatsByType.values()) {
					count.set(0);
				}
				
				// Note we take a snapshot of the infection list to eliminate the 
				// possibility that the list changes while we iterate it  
				List<InfectedObj> snapshot;
				// Locks the same map the callback holds, so the copy never sees a half-applied
				// update.
				synchronized (DeviceScan.this.infections) {
					snapshot = new ArrayList<InfectedObj>(DeviceScan.this.infections.values());
				}
				for (InfectedObj infectedObj : snapshot) {
					infectedObjectCount.incrementAndGet();
					threatCount.addAndGet(infectedObj.getThreats().length);
					String type = infectedObj.getContentType();
					AtomicLong infectedCount = infectedByType.get(type);
					if (infectedCount != null) {
						infectedCount.incrementAndGet();
					}
					AtomicLong totalThreatCount = threatsByType.get(type);
					if (totalThreatCount != null) {
						totalThreatCount.addAndGet(infectedObj.getThreats().length);
					}
				}

				// The parking flag is true only while parked with no critical or batch results
				// outstanding.
				report = new ProgressReport(currentObject.get(), currentType, currentName, currentDetail, appId,
							getProgress(), 
							getDuration(),
							(DeviceScan.this.state == ScanState.PARKING)
									&& (DeviceScan.this.criticalPendingCount.get() == 0)
									&& (DeviceScan.this.batchPendingCount.get() == 0),
							scannedCount.get(),
							detectedCount.get(),
							errorCount.get(),
							finishedCount.get(),
							scanTimeMillis.get(),
							infectedObjectCount.get(),
							threatCount.get(),
							finishedByType,
							timeByType,
							infectedByType,
							threatsByType);
			} catch (Exception ex) {
			}
			
			return report;
		}
	}
	
	/**
	 * One instance is shared by all registered scanners; finished is synchronized, so results from
	 * different scanners are applied one at a time.
	 */
	private class ScanCallbackHandler implements ObjectScanner.ScanCB {
		@Override
		public synchronized void finished(ObjectScanner scanner, ScanObj obj, InfectedObj infectedObj, boolean clean) {
			if (obj == null) {	
				// This should never happen
				throw new IllegalArgumentException();
			}
			
			// Results arriving after the thread set STOPPED belong to a scan that already reported
			// and are dropped.
			if (DeviceScan.this.state == ScanState.STOPPED) {
				// Ignore the scan result from a previous scan
				return;
			}
			
			// Objects without a sequence token, or tagged by another scan, leave every counter
			// untouched.
			Integer scanNum = (Integer) obj.getToken(TOKEN_SCAN_SEQUENCE);
			if ((scanNum == null) || (scanNum.intValue() != scanSeqNum.intValue())) {
				// This object does not belong to me 
				if (Tracer.isLoggable(LOG_TAG + ":ScanCB", Log.INFO)) { //$NON-NLS-1$
					Tracer.i(LOG_TAG + ":ScanCB", "Scanner (" + scanner.getScannerName() + ") finished for object (" + obj.getDisplayName() + ") that I do not own."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				return;
			}
			
			synchronized (infections) {
				// Wake up the parked scan thread
				synchronized (stateLock) {
					if (DeviceScan.this.state == ScanState.PARKING) {
						stateLock.notifyAll();
					}
				}
				
				progress.onDetected(infectedObj);
				// The decremented counter matches the one incremented at dispatch: batch critical,
				// non-batch critical, or reference.
				if (scanner.isCritical()) {
					if (scanner.isBatchMode()) {
						DeviceScan.this.batchPendingCount.decrementAndGet();
					} else {
						// With the default marks, the thread blocks after the count passes 64 and
						// is signalled once a result brings it to 19 or below.
						if (DeviceScan.this.criticalPendingCount.decrementAndGet() 
								< pendingLowWater) {
							signalPendingChanged();
						}
					}
				} else {
					DeviceScan.this.referencePendingCount.decrementAndGet();
				}
				// Only critical results lower the per-object counter, so reference results alone
				// never mark the object finished; with no counter token it counts as finished.
				boolean allFinished = true;
				synchronized (obj) {
					AtomicInteger pendingCount = (AtomicInteger) obj.getToken(TOKEN_PENDING_SCANS);
					if (pendingCount != null) {
						if (scanner.isCritical()) {
							pendingCount.decrementAndGet();
						}
						allFinished = (pendingCount.get() == 0);
					}
				}
				// Batch-mode completions are kept out of the finished counts and the progress bar.
				if ((allFinished) && (scanner.isCritical()) && !scanner.isBatchMode()) {
					progress.onItemFinished(obj);
				}
				// Sanity weight, infection resolution and the clean or detected notification run
				// only when the clean flag is true.
				if (clean) {
					// Update the sanity weight of the object
					if ((infectedObj == null) || (infectedObj.getThreats() == null)) {
						obj.setSanityWeight(scanner.getWeight());
					}

					// The previous infection for this object is removed and merged with the new
					// result by the type's policy; a non-null merge is stored and announced, null
					// reports the object as clean.
					InfectedObj newInfectedObj = policyFor(obj.getContentType())
										.resolveInfection(infections.remove(obj), 
														infectedObj);
					if (newInfectedObj != null) {
						infections.put(obj, newInfectedObj);
						if (Tracer.isLoggable(LOG_TAG + ":ScanCB", Log.WARN)) { //$NON-NLS-1$
							Tracer.w(LOG_TAG + ":ScanCB", "[" + scanner.getScannerName() + "] " + obj.getDisplayName() + " : threat detected"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						notifyDetected(newInfectedObj);
					} else {
						if ((infectedObj != null)
								&& Tracer.isLoggable(LOG_TAG + ":ScanCB", Log.WARN)) { //$NON-NLS-1$
							Tracer.w(LOG_TAG + ":ScanCB", "[" + scanner.getScannerName() + "] " + obj.getDisplayName() + " : threat detected, but ignored by scan policy"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						notifyClean(obj, scanner.getWeight());
					}
				}
			}
		}

		/**
		 * Same stale-scan and ownership checks as finished, then only updates the tracker's
		 * current item and time totals.
		 */
		@Override
		public void scanning(ObjectScanner scanner, ScanObj obj, String status,
				long timeMillis) {
			if (DeviceScan.this.state == ScanState.STOPPED) {
				// Ignore the scan result from a previous scan
				return;
			}
			Integer scanNum = (Integer) obj.getToken(TOKEN_SCAN_SEQUENCE);
			if ((scanNum == null) || (scanNum.intValue() != scanSeqNum.intValue())) {
				// This object does not belong to me 
				if (Tracer.isLoggable(LOG_TAG + ":ScanCB", Log.INFO)) { //$NON-NLS-1$
					Tracer.i(LOG_TAG + ":ScanCB", "Scanner (" + scanner.getScannerName() + ") finished for object (" + obj.getDisplayName() + ") that I do not own."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				return;
			}
			
			progress.onScanning(obj, status, timeMillis);
		}

		@Override
		public void error(ObjectScanner scanner, ScanObj obj, String error) {
			if (Tracer.isLoggable(LOG_TAG + ":ScanCB", Log.ERROR)) { //$NON-NLS-1$
				Tracer.e(LOG_TAG + ":ScanCB", "[" + scanner.getScannerName() + "] " + ((obj != null) ? obj.getDisplayName() : "Unknown Object") + " : error " + error); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			if (DeviceScan.this.state == ScanState.STOPPED) {
				// Ignore the scan result from a previous scan
				return;
			}
			if (obj != null) {
				Integer scanNum = (Integer) obj.getToken(TOKEN_SCAN_SEQUENCE);
				if ((scanNum == null) || (scanNum.intValue() != scanSeqNum.intValue())) {
					// This object does not belong to me 
					if (Tracer.isLoggable(LOG_TAG + ":ScanCB", Log.INFO)) { //$NON-NLS-1$
						Tracer.i(LOG_TAG + ":ScanCB", "Scanner (" + scanner.getScannerName() + ") finished for object (" + obj.getDisplayName() + ") that I do not own."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					return;
				}
			}
			progress.onItemError(obj, error);
		}

		@Override
		public void report(ObjectScanner scanner, ScanObj obj) {
			notifyReport(scanner, obj);
		}
	}
	
	/**
	 * Keeps the application context only; it is needed later to create the wake lock.
	 */
	public DeviceScan(Context context) {
		appContext = context.getApplicationContext();
	}
	
	@Override
	protected void finalize() {
		Tracer.w(LOG_TAG, "garbage collected"); //$NON-NLS-1$
	}
	
	/**
	 * Types without a registered policy use the default policy.
	 */
	private ScanPolicy policyFor(String contentType) {
		synchronized(this) {
			ScanPolicy policy = scanPolicies.get(contentType); 
			if (policy == null) {
				policy = defaultScanPolicy;
			}
			return policy;
		}
	}
	
	/**
	 * Returns the live list, not a copy; the lock is held only while fetching it.
	 */
	private synchronized List<ObjectScanner> getScanners() {
		return scanners;
	}
	
	/**
	 * Keeps registration order; scanners that return a null type list never match.
	 */
	private List<ObjectScanner> scannersFor(String contentType) {
		List<ObjectScanner> found = new LinkedList<ObjectScanner>();
		for (ObjectScanner scanner : getScanners()) {
			List<String> contentTypes = scanner.getSupportedContentTypes();
			if (contentTypes == null) {
				continue;
			}
			if (contentTypes.contains(contentType)) {
				found.add(scanner);
			}
		}
		return found;
	}
	
	private void notifyStarted() {
		for (ScanObserver observer : observers.getSnapshot()) {
			observer.started();
		}
	}
	
	private void notifyFinished(DoneState state, List<InfectedObj> infected) {
		for (ScanObserver observer : observers.getSnapshot()) {
			observer.finished(state, infected);
		}
	}
	
	private void notifyReport(ObjectScanner scanner, ScanObj obj) {
		for (ScanObserver observer : observers.getSnapshot()) {
			observer.report(scanner, obj);
		}
	}
	
	/**
	 * Time spent in observers is added to cleanTimeMillis for the end-of-scan log.
	 */
	private void notifyClean(ScanObj obj, int weight) {
		long startTimeMillis = System.currentTimeMillis();
		for (ScanObserver observer : observers.getSnapshot()) {
			observer.clean(obj, weight);
		}
		long timeMillis = System.currentTimeMillis() - startTimeMillis;
		cleanTimeMillis += timeMillis;
	}
	
	private void notifyDetected(InfectedObj infO) {
		long startTimeMillis = System.currentTimeMillis();
		for (ScanObserver observer : observers.getSnapshot()) {
			observer.detected(infO);
		}
		long timeMillis = System.currentTimeMillis() - startTimeMillis;
		threatTimeMillis += timeMillis;
	}
	
	/**
	 * Wakes every thread waiting in waitForPendingScans, which then rechecks its own condition.
	 */
	private void signalPendingChanged() {
		synchronized (pendingLock) {
			pendingLock.notifyAll();
		}
	}
	
	/**
	 * Drives one scan: enumerates each chosen enumerator in turn, parks for outstanding results,
	 * waits for reference scans and notifies observers.
	 */
	private class ScanThread extends Thread {
		private final List<ContentEnumerator> pendingEnumerators = new LinkedList<ContentEnumerator>();
		
		/**
		 * Runs on the caller's thread inside scan(), so the tracker exists before any callback can
		 * arrive; untyped enumerators are split into one sub-enumerator per requested type, and a
		 * repeated type adds its enumerators again.
		 */
		public ScanThread(List<String> types) {
			super("DeviceScan Ctrl");			//$NON-NLS-1$
			
			for (String type : types) {
				if (type == null) {
					continue;
				}
				
				for (ContentEnumerator enumerator : DeviceScan.this.enumerators) {
					String contentType = enumerator.getSupportedContentType();
					if (contentType == null) {
						// This enumerator enumerates multiple types of contents
						List<ContentEnumerator> subEnums =
								PassiveContentEnumerator.splitEnumerator(enumerator, Collections.singletonList(type));
						pendingEnumerators.addAll(subEnums);
						if (Tracer.isLoggable(LOG_TAG + ":ScanThread", Log.WARN)) { //$NON-NLS-1$
							Tracer.w(LOG_TAG + ":ScanThread", "Enumerator [" + enumerator.getEnumeratorName() + "] does not specify a type. Performance penalty applied!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					} else if (contentType.equals(type)) {
						pendingEnumerators.add(enumerator);
					}
				}
			}
			DeviceScan.this.progress = new ProgressTracker(pendingEnumerators);
		}
		
		/**
		 * Blocks while PAUSED, rechecking after every wake-up, and reports true only when the
		 * state is ABORTING.
		 */
		private boolean shouldAbort() {
			while (DeviceScan.this.state == ScanState.PAUSED) {
				synchronized (stateLock) {
					try {
						if (DeviceScan.this.state == ScanState.PAUSED) {
							stateLock.wait();
						}
					} catch (InterruptedException ex) {
					}
				}
			}
			return (DeviceScan.this.state == ScanState.ABORTING);
		}
		
		/**
		 * An enumerator with no items or no matching scanner is marked done at once and scans
		 * nothing.
		 */
		private void scanEnumerator(ContentEnumerator enumerator) {
			String type = enumerator.getSupportedContentType();
			
			enumerator.reset();
			if (!enumerator.hasNext()) {
				progress.markEnumeratorDone(enumerator);
				return;
			}
			
			final List<ObjectScanner> typedScanners = scannersFor(type);
			if (typedScanners.size() == 0) {
				if (Tracer.isLoggable(LOG_TAG + ":ScanThread", Log.WARN)) { //$NON-NLS-1$
					Tracer.w(LOG_TAG + ":ScanThread", "No scanner registered for " + type); //$NON-NLS-1$ //$NON-NLS-2$
				}
				progress.markEnumeratorDone(enumerator);
				return;
			}
			
			// All matching scanners are opened before the batch scanners are split off, and each
			// gets flush and close after its pass.
			for (ObjectScanner scanner : typedScanners) {
				scanner.open();
			}
			
			// Ascending priority, so lower values come first in the list passed to the policy.
			Collections.sort(typedScanners, new Comparator<ObjectScanner>() {
				@Override
				public int compare(ObjectScanner lhs, ObjectScanner rhs) {
					return lhs.getPriority() - rhs.getPriority();
				}
			});
			
			// Batch scanners are run separately over a cached enumeration first
			ContentEnumerator rEnum = enumerator;
			List<ObjectScanner> batchScanners = new LinkedList<ObjectScanner>();
			// Batch scanners leave typedScanners, so the main pass only uses the rest;
			// refScanTimeout keeps the largest timeout of any non-critical scanner seen in this
			// scan.
			for (Iterator<ObjectScanner> iter = typedScanners.iterator(); iter.hasNext(); ) {
				ObjectScanner scanner = iter.next();
				// Track the longest timeout among the reference scanners
				int timeout = scanner.getTimeOutVal();
				if (scanner.isBatchMode()) {
					iter.remove();
					batchScanners.add(scanner);
				}
				if (!scanner.isCritical()) {
					if (timeout > refScanTimeout) {
						refScanTimeout = timeout; 
					}
				}
			}
			// Batch scanners get their own pass over a cached enumeration, which is then reset so
			// the main pass walks the same items.
			if (!batchScanners.isEmpty()) {
				rEnum = new CachedContentEnumerator(enumerator);
				while ((rEnum.hasNext() && !shouldAbort())) {
					ScanObj obj = rEnum.next();
					AtomicInteger pendingCount;
					synchronized (obj) {
						// Tokens are attached under the object's monitor, the same one the
						// callback takes to read the pending counter.
						obj.attachToken(TOKEN_SCAN_SEQUENCE, DeviceScan.this.scanSeqNum);
						obj.attachToken(TOKEN_PENDING_SCANS, new AtomicInteger(0));
						obj.attachToken(TOKEN_ENUMERATOR, enumerator);
						pendingCount = (AtomicInteger) obj.getToken(TOKEN_PENDING_SCANS);
					}
					ScanPolicy.ScanCount scans = policyFor(type).scan(batchScanners, obj);
					pendingCount.addAndGet(scans.critical);
					batchPendingCount.addAndGet(scans.critical);
					referencePendingCount.addAndGet(scans.reference);
					progress.onItemStarted(obj, scans.critical + scans.reference);
				}
				for (ObjectScanner scanner : batchScanners) {
					scanner.flush();
					scanner.close();
				}
				rEnum.reset();
			}
			
			// Main pass: each item gets fresh tokens, is dispatched through the type's policy, and
			// its critical scans are added to the throttle count.
			while ((rEnum.hasNext() && !shouldAbort())) {
				ScanObj obj = rEnum.next();
				AtomicInteger pendingCount;
				synchronized (obj) {
					obj.attachToken(TOKEN_SCAN_SEQUENCE, DeviceScan.this.scanSeqNum);
					obj.attachToken(TOKEN_PENDING_SCANS, new AtomicInteger(0));
					obj.attachToken(TOKEN_ENUMERATOR, enumerator);
					pendingCount = (AtomicInteger) obj.getToken(TOKEN_PENDING_SCANS);
				}
				ScanPolicy.ScanCount scans = policyFor(type).scan(typedScanners, obj);
				pendingCount.addAndGet(scans.critical);
				referencePendingCount.addAndGet(scans.reference);
				progress.onItemStarted(obj, scans.critical + scans.reference);				
				// Example: with 60 critical scans pending and an object dispatching 5, the count
				// becomes 65, above 64, so scanners are flushed and the thread waits.
				int pendingScans = criticalPendingCount.addAndGet(scans.critical);
				// Too many critical scans pending: flush the scanners and wait for them to drain
				if (pendingScans > DeviceScan.this.pendingHighWater) {
					for (ObjectScanner scanner : typedScanners) {
						scanner.flush();
					}
					waitForPendingScans();
				}
			}
			
			for (ObjectScanner scanner : typedScanners) {
				scanner.flush();
				scanner.close();
			}
		}
		
		/**
		 * Stays parked until critical and batch results drain or the state leaves PARKING;
		 * doneState is preset to ABORTED and becomes FINISHED only on drain.
		 */
		private void parkUntilDone() {
			synchronized (stateLock) {
				// An abort already requested is kept so the loop below returns at once.
				if (DeviceScan.this.state != ScanState.ABORTING) {
					// Keep a pending abort request, otherwise park
					DeviceScan.this.state = ScanState.PARKING;
				}
			}
			DeviceScan.this.doneState = DoneState.ABORTED;
			while (true) {
				synchronized (stateLock) {
					if (DeviceScan.this.state != ScanState.PARKING) {
						return;
					}
					
					try {
						// The one-second timeout makes the counts get rechecked even when no
						// callback notifies.
						stateLock.wait(1000);
						if ((DeviceScan.this.criticalPendingCount.get() == 0)
							&& (DeviceScan.this.batchPendingCount.get() == 0)) {
							DeviceScan.this.doneState = DoneState.FINISHED;
							Tracer.i(LOG_TAG + ":ScanThread", "Scan finished successfully"); //$NON-NLS-1$
							return;
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}
		
		/**
		 * Gives reference scans up to refScanTimeout seconds while still PARKING, then aborts
		 * every scanner if any are left.
		 */
		private void waitForReferenceScans() {
			progress.setStatus("", null); //$NON-NLS-1$
			if (DeviceScan.this.referencePendingCount.get() <= 0) {
				Tracer.i(LOG_TAG + ":ScanThread", "No need to wait for reference scans"); //$NON-NLS-1$
				return;
			}
			// Example: a timeout of 30 s gives 30000 ms, or 150 steps of 200 ms; a timeout of 0
			// skips the loop entirely.
			int totalWaitTime = DeviceScan.this.refScanTimeout * 1000;	// time is in milliseconds
			Tracer.i(LOG_TAG + ":ScanThread", "Waiting for RefScans"); //$NON-NLS-1$
			int waitedTime = 0;
			while ((waitedTime < totalWaitTime) 
					&& (DeviceScan.this.referencePendingCount.get() > 0)) {
				if (DeviceScan.this.state == ScanState.PARKING) {
					// Timed wait on the thread object's own monitor; each step adds 200 ms to the
					// budget used.
					synchronized (this) {
						try {
							wait(200);
							waitedTime += 200;
							// Dots grow by two pairs every 200 ms and start over every two
							// seconds; at 600 ms, spins is 6 and the text is 12 dots.
							int spins = waitedTime / 100 % 20;
							StringBuilder str = new StringBuilder();
							for (int i = 0; i < spins; i++) {
								str.append(".."); //$NON-NLS-1$
							}
							progress.setStatus(str.toString(), null);
						} catch (InterruptedException ex) {	
						}
					}
					continue;
				}
				// An abort during the wait ends it and marks the scan ABORTED.
				if (DeviceScan.this.state == ScanState.ABORTING) {
					doneState = DoneState.ABORTED;
				}
				break;
			}
			if (DeviceScan.this.referencePendingCount.get() > 0) {
				for (ObjectScanner scanner : DeviceScan.this.getScanners()) {
					scanner.abort();
				}
			}
			if (DeviceScan.this.referencePendingCount.get() <= 0) {
				Tracer.i(LOG_TAG + ":ScanThread", "Reference scans finished"); //$NON-NLS-1$
			} else {
				if (Tracer.isLoggable(LOG_TAG + ":ScanThread", Log.WARN)) { //$NON-NLS-1$
					Tracer.w(LOG_TAG + ":ScanThread", "Reference scans did not finish, " + DeviceScan.this.referencePendingCount.get() + " undone"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		
		@Override
		protected void finalize() {
			Tracer.w(LOG_TAG + ":ScanThread", "garbage collected"); //$NON-NLS-1$
		}
		
		/**
		 * Order matters: wake lock, started event, enumeration, parking, reference wait, then
		 * STOPPED, finished event and wake lock release.
		 */
		@Override
		public void run() {
			Tracer.i(LOG_TAG + ":ScanThread", "Thread started"); //$NON-NLS-1$
			acquireWakeLock();
			notifyStarted();
			for (ContentEnumerator enumerator : pendingEnumerators) {
				enumerator.open();
				scanEnumerator(enumerator);
				enumerator.close();
				// Checked after each enumerator is closed, so an abort skips the remaining
				// enumerators.
				if (shouldAbort()) {
					break;
				}
			}

			// Wait until no critical scans are pending, unless the scan is aborted
			parkUntilDone();

			waitForReferenceScans();
			
			// From here late callbacks are dropped, isScanning returns false and scan() accepts a
			// new request.
			DeviceScan.this.state = ScanState.STOPPED;
			progress.markFinished();
			long durationSeconds = progress.getDuration() / 1000; 
			if (Tracer.isLoggable(LOG_TAG + ":ScanThread", Log.INFO)) {				//$NON-NLS-1$
				Tracer.i(LOG_TAG + ":ScanThread", "Device Scan finished in " + (durationSeconds/60) //$NON-NLS-1$
						+ "m" + (durationSeconds%60) + "s"); //$NON-NLS-1$ //$NON-NLS-2$
				Tracer.i(LOG_TAG + ":ScanThread", "Time used in clean notifications : " //$NON-NLS-1$
						+ String.format("%.2f", cleanTimeMillis / 1000.0f)); //$NON-NLS-1$
				Tracer.i(LOG_TAG + ":ScanThread", "Time used in threat notifications: " //$NON-NLS-1$
						+ String.format("%.2f", threatTimeMillis / 1000.0f)); //$NON-NLS-1$
			}
			// Observers get a copy of the infections, built and delivered while the map is locked.
			synchronized (infections) {
				notifyFinished(doneState, 
							new LinkedList<InfectedObj>(infections.values()));
			}
			releaseWakeLock();
			if (Tracer.isLoggable(LOG_TAG + ":ScanThread", Log.INFO)) { 			//$NON-NLS-1$
				Tracer.i(LOG_TAG + ":ScanThread", "Thread terminated, scan count = " + progress.finishedCount); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Creates a partial wake lock only when none is held; any failure leaves wakeLock null and the
	 * scan runs without it.
	 */
	private void acquireWakeLock() {
		// Setup the wake lock
		try {
			if (appContext != null) {
				if (wakeLock == null) {
					wakeLock = new TraceableWakeLock(appContext,
											PowerManager.PARTIAL_WAKE_LOCK,
											"VSM", "DeviceScan" + scanSeqNum); //$NON-NLS-1$ //$NON-NLS-2$
					wakeLock.acquire();
					Tracer.i(LOG_TAG,"wakelock acquired"); //$NON-NLS-1$
				}
			}
		} catch (Exception ex) {
			wakeLock = null;
		}
	}
	
	/**
	 * wakeLock is cleared even when release fails, so the next scan creates a new lock.
	 */
	private void releaseWakeLock() {
		// Release the wake lock (if acquired)
		try {
			if ((wakeLock != null) && wakeLock.isHeld()) {
				wakeLock.release();
				Tracer.i(LOG_TAG,"wakelock released"); //$NON-NLS-1$
			}
			else {
				Tracer.i(LOG_TAG,"wakelock failed to release"); //$NON-NLS-1$
			}
		} catch (Exception ex) {
		}
		wakeLock = null;
	}	
	
	/**
	 * Blocks the scan thread while too many critical scans are pending; the outer loop stops
	 * throttling once the state is not SCANNING.
	 */
	private void waitForPendingScans() {
		while (criticalPendingCount.get() > pendingHighWater) {
			// Stop throttling once the scan is no longer running
			if (DeviceScan.this.state != ScanState.SCANNING) {
				break;
			}
			long startTime = System.currentTimeMillis();
			synchronized (pendingLock) {
				// The inner wait has no timeout, so it depends on a callback dropping below the
				// low mark or on abortScan signalling.
				while ((criticalPendingCount.get() > pendingHighWater) 
								&& (DeviceScan.this.state != ScanState.ABORTING)) {
					try {
						pendingLock.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
			long elapsedTime = System.currentTimeMillis() - startTime;
			if (Tracer.isLoggable(LOG_TAG, Log.DEBUG)) {
				Tracer.d(LOG_TAG, "Waited " + elapsedTime + " ms for pending scans"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Values are stored as given and read directly by the running thread and callback, so a change
	 * applies to a scan in progress.
	 */
	public void setPendingScanBounds(int lowWater, int highWater) {
		pendingLowWater = lowWater;
		pendingHighWater = highWater;
	}
	
	/**
	 * Returns false unless stopped; bumps the sequence number, resets counters and infections, and
	 * builds the thread before switching to SCANNING and starting it.
	 */
	public synchronized boolean scan(List<String> contentTypes) {
		synchronized (stateLock) {
			if (state != ScanState.STOPPED) {
				return false;
			}
			scanSeqNum = scanSeq.incrementAndGet();
			if (Tracer.isLoggable(LOG_TAG, Log.INFO)) {
				Tracer.i(LOG_TAG, "Scanning with " + enumerators.size() + " enumerators, " + scanners.size() //$NON-NLS-1$ //$NON-NLS-2$
						+ " scanners, " + scanPolicies.size() + " scan policies"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			infections.clear();
			criticalPendingCount.set(0);
			batchPendingCount.set(0);
			referencePendingCount.set(0);
			refScanTimeout = 0;
			doneState = DoneState.UNDONE;
			cleanTimeMillis = 0;
			threatTimeMillis = 0;
			ScanThread scanThread = new ScanThread(contentTypes);
			state = ScanState.SCANNING;
			scanThread.start();
			return true;
		}
	}
	
	/**
	 * Collects each distinct non-null enumerator type in registration order; untyped enumerators
	 * add no type of their own and are used only when split for these types.
	 */
	public synchronized boolean scanAll() {
		List<String> contentTypes = new LinkedList<String>();
		synchronized (enumerators) {
			for (ContentEnumerator enumerator : enumerators) {
				String contentType = enumerator.getSupportedContentType();
				if ((contentType == null) || contentTypes.contains(contentType)) {
					continue;
				}
				contentTypes.add(contentType);
			}
		}
		return scan(contentTypes);
	}
	
	/**
	 * True only when a typed enumerator and at least one scanner both support the type; untyped
	 * enumerators are not considered.
	 */
	public synchronized boolean canScan(String contentType) {
		boolean hasEnumerator = false;
		for (ContentEnumerator enumerator : enumerators) {
			String type = enumerator.getSupportedContentType();
			if ((type != null) && type.equals(contentType)) {
				hasEnumerator = true;
				break;
			}
		}
		if (!hasEnumerator) {
			return false;
		}
		for (ObjectScanner scanner : scanners) {
			List<String> contentTypes = scanner.getSupportedContentTypes();
			if ((contentTypes != null) && contentTypes.contains(contentType)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean canScan(ScanObj obj) {
		if (obj == null) {
			return false;
		}
		return canScan(obj.getContentType());
	}
	
	/**
	 * Works from SCANNING, PAUSED or PARKING: zeroes the reference timeout, aborts every scanner,
	 * and wakes both the throttled and the paused or parked thread.
	 */
	public synchronized void abortScan() {
		synchronized (stateLock) {
			if ((state == ScanState.SCANNING) 
				|| (state == ScanState.PAUSED)
				|| (state == ScanState.PARKING)) {
				Tracer.w(LOG_TAG, "abort device scan"); //$NON-NLS-1$
				refScanTimeout = 0;
				// Abort both reference scans (not critical) and critical scans
				state = ScanState.ABORTING;
				for (ObjectScanner scanner : scanners) {
					scanner.abort();
				}
				signalPendingChanged();
				stateLock.notifyAll();
			}
		}
	}
	
	public void addObserver(ScanObserver observer) {
		observers.add(observer);
	}

	/**
	 * Null before the first scan; afterwards it reports the latest scan, including one that has
	 * finished.
	 */
	public ProgressReport getProgressReport() {
		if (progress == null) {
			return null;
		} else {
			return progress.buildReport();
		}
	}
	
	public boolean isScanning() {
		return (state != ScanState.STOPPED);
	}
	
	/**
	 * Only a SCANNING scan pauses; the thread blocks the next time it checks for an abort, and a
	 * pause while parking has no effect.
	 */
	public synchronized void pauseScan() {
		synchronized (stateLock) {
			if (state == ScanState.SCANNING) {
				Tracer.i(LOG_TAG, "pause device scan"); //$NON-NLS-1$
				state = ScanState.PAUSED;
			}
		}		
	}
	
	/**
	 * Wakes the thread blocked in shouldAbort.
	 */
	public synchronized void resumeScan() {
		synchronized (stateLock) {
			if (state == ScanState.PAUSED) {
				Tracer.i(LOG_TAG, "resume device scan"); //$NON-NLS-1$
				state = ScanState.SCANNING;
				stateLock.notifyAll();
			}
		}
	}
	
	/**
	 * Null or mid-scan registrations are ignored with no error to the caller.
	 */
	public synchronized void registerContentEnumerator(ContentEnumerator enumerator) {
		if (enumerator == null) {
			return;
		}
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot add content enumerator while scanning"); //$NON-NLS-1$
			return;
		}
		enumerators.add(enumerator);
	}
	
	/**
	 * The scanner gets the shared callback so its results reach this instance.
	 */
	public synchronized void registerScanner(ObjectScanner scanner) {
		if (scanner == null) {
			return;
		}
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot add scanner while scanning"); //$NON-NLS-1$
			return;
		}
		scanners.add(scanner);
		scanner.setScanCB(scanCallback);
	}
	
	public synchronized void setDefaultScanPolicy(ScanPolicy policy) {
		if (policy == null) {
			return;
		}
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot set default scan policy while scanning"); //$NON-NLS-1$
			return;
		}
		defaultScanPolicy = policy;
	}
	
	/**
	 * One policy per content type; registering another for the same type replaces the first.
	 */
	public synchronized void registerScanPolicy(ScanPolicy policy) {
		if (policy == null) {
			return;
		}
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot add scan policy while scanning"); //$NON-NLS-1$
			return;
		}
		scanPolicies.put(policy.getSupportedContentType(), policy);
	}
	
	public void removeObserver(ScanObserver observer) {
		observers.remove(observer);
	}
	
	public synchronized boolean removeContentEnumerator(ContentEnumerator enumerator) {
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot remove content enumerator while scanning"); //$NON-NLS-1$
			return false;
		}
		return enumerators.remove(enumerator);
	}
	
	/**
	 * Untyped enumerators never match; returns how many were removed, 0 while scanning.
	 */
	public synchronized int removeContentEnumerator(String contentType){
		int count = 0;
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot remove content enumerator while scanning"); //$NON-NLS-1$
			return 0;
		}
		for (Iterator<ContentEnumerator> iter = enumerators.iterator(); iter.hasNext();) { 
			ContentEnumerator enumerator = iter.next();
			String type = enumerator.getSupportedContentType();
			if((type != null) && type.equals(contentType)) {
				iter.remove();
				count++;
			}
		}
		return count;
	}
	
	public synchronized boolean removeScanner(ObjectScanner scanner) {
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot remove scanner while scanning"); //$NON-NLS-1$
			return false;
		}
		if (scanners.remove(scanner)) {
			scanner.setScanCB(null);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only exact class matches are removed, not subclasses, and each has its callback cleared.
	 */
	public synchronized void removeScanner(Class<?> cls) {
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot remove scanner while scanning"); //$NON-NLS-1$
			return;
		}		
		for (Iterator<ObjectScanner> iter = scanners.iterator(); iter.hasNext(); ) {
			ObjectScanner scanner = iter.next();
			if (scanner.getClass() == cls) {
				iter.remove();
				scanner.setScanCB(null);
			}
		}
	}
	
	public synchronized ScanPolicy removeScanPolicy(String contentType) {
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot remove scan policy while scanning"); //$NON-NLS-1$
			return null;
		}
		return scanPolicies.remove(contentType);
	}
	
	/**
	 * Each step checks the state on its own, so during a scan nothing is removed.
	 */
	public synchronized void removeAllComponents() {
		removeAllContentEnumerators();
		removeAllScanners();
		removeAllScanPolicies();		
	}
	
	public synchronized void removeAllContentEnumerators() {
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot remove content enumerator while scanning"); //$NON-NLS-1$
			return;
		}
		enumerators.clear();
	}
	
	public synchronized void removeAllScanners() {
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot remove scanner while scanning"); //$NON-NLS-1$
			return;
		}
		// The callback is detached before the scanner leaves the list.
		for (Iterator<ObjectScanner> iter = scanners.iterator(); iter.hasNext(); ) {
			ObjectScanner scanner = iter.next();
			scanner.setScanCB(null);
			iter.remove();
		}
	}
	
	public synchronized void removeAllScanPolicies() {
		if (state != ScanState.STOPPED) {
			Tracer.w(LOG_TAG, "Cannot remove scan policy while scanning"); //$NON-NLS-1$
			return;
		}
		scanPolicies.clear();
	}
}
