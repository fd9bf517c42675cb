package app.manager.impl;

import app.manager.ManagerBase;
import app.manager.UpdateManager;

import android.content.Context;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.debug.Tracer;
import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.mcs.engine.McsEngineUpdate;
import com.zenrivio.vsm.config.ConfigStore;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

/**
 * Runs at most one update at a time: currentTask is the running one, and pendingTasks waits in
 * order.
 */
public class McsUpdateManagerImpl extends ManagerBase implements UpdateManager {

	private static McsUpdateManagerImpl instance = null;
	private static Object instanceLock = new Object();

	public static McsUpdateManagerImpl getInstance(Context context) {
		synchronized (instanceLock) {
			if (instance == null) {
				if (context == null) {
					return null;
				}

				instance = new McsUpdateManagerImpl(context);
			}
			return instance;
		}
	}
	
	private SnapshotList<UpdateCallback> observers = new SnapshotArrayList<UpdateCallback>();
	private final Context context;
	private final McsEngineUpdate engine;
	private Object updateLock = new Object();
	private UpdateTaskImpl currentTask = null;
	private final List<UpdateTaskImpl> pendingTasks = new LinkedList<UpdateTaskImpl>();
	
	private McsUpdateManagerImpl(final Context context) {
		this.context = context.getApplicationContext();
		this.engine = McsEngineUpdate.getInstance();
	}
	
	/**
	 * result is null for tasks cancelled before they ran.
	 */
	private void notifyFinished(UpdateTask2 task, McsUpdate.Result result) {
		Tracer.d("McsUpdateMgrImpl", "notifyMcsUpdateFinish.");
		if (isEnabled() == false) {
			return;
		}
		for (final UpdateCallback observer : this.observers.getSnapshot()) {
			observer.onUpdateFinished(task, result);
		}
	}
	
	private void notifyProgress(UpdateTask2 task) {
		if (isEnabled() == false) {
			return;
		}
		for (final UpdateCallback observer : this.observers.getSnapshot()) {
			observer.onUpdateStarted(task);
		}
	}
	
	private void notifyStarted(UpdateTask2 task) {
		Tracer.d("McsUpdateMgrImpl", "notifiyMcsUpdateStart.");
		if (isEnabled() == false) {
			return;
		}
		for (final UpdateCallback observer : this.observers.getSnapshot()) {
			observer.onUpdateStarted(task);
		}
	}
	
	/**
	 * The observer is attached before the update call so engine callbacks reach this task.
	 * retryCount is passed as the connect timeout only when positive; otherwise the shared engine
	 * keeps its previous setting.
	 */
	private void runTask(UpdateTaskImpl task) {
		task.attachEngine(engine);
		this.engine.setAllowDATDowngrade(task.request.fullUpdate);
		if (task.request.retryCount > 0) {
			this.engine.setMcsUpdateConnectTimeOut(task.request.retryCount);
		}
		// type 1: update from a local file
		if (task.request.type == 1) {
			this.engine.updateFromFile(task.request.filePath);
		} else {
			this.engine.updateFromURL(task.request.productVersion, task.request.engineVersion,
									  task.request.datVersion, task.request.unifiedVersion,
									  task.request.proxy);
		}
	}
	
	/**
	 * Compares identity, so a late finish from an older task cannot clear a newer current task.
	 */
	private void clearCurrentTask(UpdateTaskImpl task) {
		synchronized (this.updateLock) {
			if (this.currentTask == task) {
				this.currentTask = null;
			}
		}
	}
	
	
	@Override
	public void removeUpdateCallback(UpdateCallback observer) {
		this.observers.remove(observer);;
		synchronized (this.updateLock) {
			if (this.currentTask != null) {
				this.currentTask.removeObserver(observer);
			}
			for (UpdateTaskImpl t : this.pendingTasks) {
				t.removeObserver(observer);
			}
		}
	}

	@Override
	protected void onDisabled() {
		synchronized (this.updateLock) {
			// Cancel all pending updates
			for (UpdateTaskImpl u : this.pendingTasks) {
				u.cancelNow();
			}
			this.pendingTasks.clear();
			// Request cancel of the running update
			if (this.currentTask != null) {
				this.currentTask.requestCancel();
			}
		}
	}

	/**
	 * A queued task is removed and reported at once. Otherwise the task is only flagged.
	 */
	void cancelTask(UpdateTaskImpl updateTask) {
		Tracer.d("McsUpdateMgrImpl", "cancelDeviceScan.");
		if (isEnabled() == false || updateTask == null) {
			return;
		}
		synchronized (this.updateLock) {
			// find the request
			for (final Iterator<UpdateTaskImpl> it = this.pendingTasks.iterator(); it.hasNext();) {
				UpdateTaskImpl t = it.next();
				if (updateTask == t) {
					// Not yet started; cancel it and remove it
					it.remove();
					updateTask.cancelNow();
					return;
				}
			}
			// If the task was still running, ask it to cancel;will have to wait until
			// the current update aborts
			updateTask.requestCancel();
		}
	}
	
	@Override
	public String getDATVersion() {
		return engine.getDATVersion();
	}

	@Override
	public String getEngineVersion() {
		return engine.getEngineVersion();
	}
	
	@Override
	public String getUnifiedVersion() {
		return engine.getUnifiedVersion();
	}

	@Override
	public void addUpdateCallback(UpdateCallback observer) {
		observers.add(observer);
	}

	@Override
	public UpdateTask2 getCurrentTask() {
		if (isEnabled() == false) {
			return null;
		}

		synchronized (updateLock) {
			return currentTask;
		}
	}

	@Override
	public UpdateTask2 startUpdate(UpdateRequest request, UpdateCallback observer) {
		if (isEnabled() == false) {
			return null;
		}
		final UpdateTaskImpl task;
		synchronized (updateLock) {
			// Any running or queued task absorbs the call: the new request is ignored and observer
			// joins that task. A new task is queued only when nothing is running or queued, so
			// pendingTasks never holds more than one task.
			if (this.currentTask == null && this.pendingTasks.isEmpty()) {
				task = new UpdateTaskImpl(request, observer);
				this.pendingTasks.add(task);
			} else {
				task = this.currentTask != null ? this.currentTask : this.pendingTasks.get(0);
				task.addObserver(observer);
			}
		}
		startNextTask();
		return task;
	}

	@Override
	public void cancelMatching(UpdateFilter filter, boolean cancelRunning) {
		Tracer.d("McsUpdateMgrImpl", "cancelMcsUpdate.");
		
		if (isEnabled() == false) {
			return;
		}
	
		synchronized (updateLock) {
			if (filter != null) {
				for (final Iterator<UpdateTaskImpl> it = pendingTasks.iterator(); it.hasNext();) {
					final UpdateTaskImpl r = it.next();
					if (filter.accept(r, false) == true) {
						it.remove();
						r.cancelNow();
					}
				}
			} else {
				for (final UpdateTaskImpl r : this.pendingTasks) {
					r.cancelNow();
				}
				this.pendingTasks.clear();
			}

			if (cancelRunning == true && this.currentTask != null &&
				(filter == null || filter.accept(this.currentTask, true) == true)) {
				this.currentTask.requestCancel();
			}
		}
	}

	/**
	 * runTask is called outside updateLock.
	 */
	private void startNextTask() {
		final UpdateTaskImpl task;
		synchronized (this.updateLock) {
			if (this.currentTask == null && this.pendingTasks.isEmpty() == false) {
				task = this.pendingTasks.remove(0);
				this.currentTask = task;
			} else {
				task = null;
			}
		}
		if (task != null) {
			runTask(task);
		}
	}
	
	private final class UpdateTaskImpl implements UpdateManager.UpdateTask2 {
		final UpdateRequest request;
		private final SnapshotList<UpdateCallback> observers = new SnapshotArrayList<UpdateCallback>(1);
		private final EngineListener engineObserver = new EngineListener();
		private UpdateState2 state = UpdateState2.Ready;
		private float progress = 0.0f;
		private boolean cancelRequested = false;
		private volatile boolean updated = false;
		private McsEngineUpdate engine = null;
		
		/**
		 * Constructor
		 */
		public UpdateTaskImpl(UpdateRequest request, UpdateCallback observer) {
			this.request = request;
			if (observer != null) {
				this.observers.add(observer);
			}
		}

		void addObserver(UpdateCallback observer) {
			if (observer != null) {
				observers.add(observer);
			}
		}
		
		void attachEngine(McsEngineUpdate engine) {
			synchronized(this) {
				this.engine = engine;
				engine.addObserver(this.engineObserver);
			}
		}
		
		@Override
		public void cancel() {
			McsUpdateManagerImpl.this.cancelTask(this);
		}

		void removeObserver(UpdateCallback observer) {
			observers.remove(observer);
		}


		@Override
		public UpdateRequest getUpdateRequest() {
			return this.request;
		}
		
		/**
		 * Notify the engine that this request canceled; okay to call multiple times
		 */
		void requestCancel() {
			// Only Ready, Connecting and Downloading can move to Canceling. Once Installing or
			// finished, the call has no effect.
			switch(this.state) {
			case Ready:
			case Connecting:
			case Downloading:
				this.cancelRequested = true;
				this.state = UpdateState2.Canceling;
				break;
				
			case Canceled:
			case Canceling:
			case Failed:
			case Installing:
			case Succeeded:
				break;
			}
		}
		
		@Override
		public boolean isUpdated() {
			return updated;
		}
		
		void detachEngine() {
			McsEngineUpdate engine;
			synchronized(this) {
				engine = this.engine;
				if (engine == null) {
					return;
				}
				this.engine = null;
			}
			engine.removeObserver(engineObserver);
		}

		
		/**
		 * For tasks that never ran: reports finished with a null result and progress 1.0 without
		 * touching the engine.
		 */
		void cancelNow() {
			this.cancelRequested = true;
			this.state = UpdateState2.Canceled;
			this.progress = 1.0f;
			for (final UpdateCallback observer : this.observers.getSnapshot()) {
				observer.onUpdateFinished(this, null);
			}
			McsUpdateManagerImpl.this.notifyFinished(this, null);
		}

		@Override
		public UpdateState2 getState() {
			return this.state;
		}
		
		@Override
		public float getProgress() {
			return this.progress;
		}

		class EngineListener implements McsEngineUpdate.UpdateObserver {
			@Override
			public boolean cancel() {
				return cancelRequested;
			}

			/**
			 * updated wins over a cancel. A failure or a requested cancel maps to Canceled, and
			 * only the remaining case is Failed. Teardown order: detach, notify, clear
			 * currentTask, then start the next task.
			 */
			@Override
			public void finished(boolean updated, boolean failed, boolean installed, McsUpdate.Result result) {
				// Map the result to the correct state
				if (updated == true) {
					state = UpdateState2.Succeeded;
				} else if (failed == true || cancelRequested == true) {
					state = UpdateState2.Canceled;
				} else {
					state = UpdateState2.Failed;
				}
				
				progress = 1.0f;
				// isUpdated reports the installed flag, not the updated flag.
				UpdateTaskImpl.this.updated = installed;
				detachEngine();
				if (state == UpdateState2.Succeeded) {
					// the update screens read the last check and the last new signature file here,
					// whichever way the update was started
					String now = Long.toString(System.currentTimeMillis());
					ConfigStore.getInstance(context).setValue("UPDATE", "LastCheckDate", now);
					if (installed) {
						ConfigStore.getInstance(context).setValue("UPDATE", "LastUpdateDate", now);
					}
				}
				// notify observers
				for (final UpdateCallback observer : observers.getSnapshot()) {
					observer.onUpdateFinished(UpdateTaskImpl.this, result);
				}
				notifyFinished(UpdateTaskImpl.this, result);
				clearCurrentTask(UpdateTaskImpl.this);
				startNextTask();
			}

			@Override
			public void progress(int bytesSoFar, int bytesTotal, int bytesDelta) {
				state = UpdateState2.Downloading;
				if (bytesTotal != 0) {
					progress = (float) bytesSoFar / (float) bytesTotal;
				}
				if (bytesSoFar == bytesTotal) {
					state = UpdateState2.Installing;
				}
				for (final UpdateCallback observer : observers.getSnapshot()) {
					observer.onUpdateStarted(UpdateTaskImpl.this);
				}
				notifyProgress(UpdateTaskImpl.this);
			}

			@Override
			public void report(McsUpdate.Status s) throws JSONException {
				if (isEnabled() == false) {
					return;
				}
				for (final UpdateCallback observer : McsUpdateManagerImpl.this.observers.getSnapshot()) {
					observer.onUpdateProgress(s);
				}
			}

			@Override
			public void started() {
				state = UpdateState2.Connecting;
				for (final UpdateCallback observer : observers.getSnapshot()) {
					observer.onUpdateStarted(UpdateTaskImpl.this);
				}
				notifyStarted(UpdateTaskImpl.this);
			}
		}
	}
}
