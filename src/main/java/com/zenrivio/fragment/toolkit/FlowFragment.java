/*
 * Runs its child Step fragments one at a time, in child order. onPostInflation subscribes this
 * fragment to every Step child. execute skips any non-Step children from the current index and
 * runs the first Step it finds. When that step reports completion through onFinished, the index
 * advances and execute runs again. Once no Step remains, notifyFinished posts onFinished to the
 * weakly held listeners. The index is saved with the instance state, so a recreated flow resumes
 * at the same step.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;

import com.zenrivio.android.util.ListenerList;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.FragmentRef;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 
 * Flow fragment will sequentially execute its child tasks. A task is any child fragment
 * that implements Step interface. Flow fragment will notify any attached listener on finish.
 * 
 *
 */
public class FlowFragment extends GroupFragment implements Step, Step.Listener {

	/**
	 * Listeners are held through weak references, so the flow does not keep them alive; entries
	 * that have been cleared are skipped when notifying.
	 */
	private final ListenerList<WeakReference> mListeners = new ListenerList<WeakReference>(1);
	/**
	 * Index of the child currently running; onFinished compares finish events against the child at
	 * this index.
	 */
	private int mCurrentIndex = 0;

	@Override
	public void execute() {
		Step currentStep = null;
		final int N = getChildCount();

		// Moves the index past children that are not Steps. For example, with children [label,
		// StepA, StepB] the index stops at 1 and StepA runs.
		while (mCurrentIndex < N) {
			final Object o = getChildAt(mCurrentIndex).get();
			if (o instanceof Step) {
				currentStep = (Step) o;
				break;
			}
			mCurrentIndex++;
		}

		if (currentStep != null) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "Execute task(" + String.valueOf(mCurrentIndex) + "): " + currentStep.toString());
			}

			// execute returns without waiting; the flow continues only when this step reports
			// completion through onFinished.
			currentStep.execute();
		} else {
			Logger.debug(TAG, "Flow is finished.");
			notifyFinished();
		}
	}
	
	
	public void notifyFinished() {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "finish(), this = " + getClass().getName());
		}		
		if (mListeners.size() > 0) {
			// Listeners are called later through TaskRunner, not inside the execute call that
			// ended the flow. With no listeners, nothing is posted.
			TaskRunner.post (new Runnable() {
				@Override
				public void run() {
					final List<WeakReference> clone = mListeners.getListeners();
					for (WeakReference item : clone) {
						Listener listener = (Listener)item.get();
						if (listener != null) {
							listener.onFinished(new FragmentRef(FlowFragment.this));
						}
					}
				}
			});			
		}		
	}

	/**
	 * Add the specified listener to listener list.
	 * 
	 * @param listener
	 *            listener added
	 * 
	 */
	@Override
	public void addListener(Step.Listener listener) {
		mListeners.add(new WeakReference(listener));
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_STEP_INDEX, mCurrentIndex);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The saved index is restored before the parent's onActivityCreated runs.
			mCurrentIndex = savedInstanceState.getInt(SAVED_STEP_INDEX);
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "Restored: currentIndex = " + String.valueOf(mCurrentIndex));
			}
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onPostInflation(final boolean added) {
		super.onPostInflation(added);
		Logger.debug(TAG, "onPostInflation()");
		// Every Step child gets this flow as a listener, so its completion drives the next step.
		final int N = getChildCount();
		for (int i = 0; i < N; i++) {
			final Object o = getChildAt(i).get();
			if (o instanceof Step) {
				((Step) o).addListener(this);
			}
		}
	}

	@Override
	public void onFinished(final FragmentRef item) {
		
		final Object obj = item.get();
		final FragmentRef current = getChildAt(mCurrentIndex);

		// A null reference at the current index ends the call without advancing.
		if (current == null) {
			Logger.error(TAG, "onFinished: current task is null, returning");
			return;
		}

		final Object objCurrent = current.get();
		
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "onFinished(" + obj.toString() + "), currentIndex = " + String.valueOf(mCurrentIndex)
					+ ", task = " + (objCurrent == null ? "null" : objCurrent.toString()));
		}

		// Finish events from any child other than the current one are ignored, so a stale or
		// repeated event does not skip a step.
		if (objCurrent == obj) {
			mCurrentIndex++;
			execute();
		}
	}

	private static final String TAG = "FlowFragment";
	private static final String SAVED_STEP_INDEX = "mfe:flow:savedStepIndex";
}
