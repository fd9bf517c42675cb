package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.util.ListenerList;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.fragment.FragmentRef;

import java.lang.ref.WeakReference;

/**
 * Base class for task fragments that can be observed by listeners. A task is started by
 * startTasks() (the splash) or execute() (a FlowFragment step); a subclass does its work in the
 * start hook it overrides (execute, onStartTask, runTask, startTask or runInBackground, each
 * calling the next by default) and ends with notifyFinished() or finishTask().
 */
abstract public class TaskFragment extends ActionFragment implements TaskObservable, Step {

    /** Hears that the task (the splash's chain) has finished. */
    public interface OnStepFinishedListener {
        void onStepFinished(FragmentRef fragment);
    }

    /** The host's listener for the task's end (added as a TaskObservable listener). */
    public interface OnTaskFinishedListener extends TaskObservable.Listener {
    }

    public void setOnTaskFinishedListener(OnTaskFinishedListener listener) {
        addListener((TaskObservable.Listener) listener);
    }

    /**
     * Listeners are held weakly, so an observer can be collected without unregistering. Cleared
     * references are skipped when notifying.
     */
    private final ListenerList<WeakReference<TaskObservable.Listener>> listeners = new ListenerList<WeakReference<TaskObservable.Listener>>(1);
    private final ListenerList<WeakReference<Step.Listener>> stepListeners = new ListenerList<WeakReference<Step.Listener>>(1);
    private OnStepFinishedListener onStepFinishedListener;

    public void setOnStepFinishedListener(OnStepFinishedListener listener) {
        onStepFinishedListener = listener;
    }

    public void startTasks() {
        execute();
    }

    @Override
    public void execute() {
        onStartTask();
    }

    public void onStartTask() {
        runTask();
    }

    public void runTask() {
        startTask();
    }

    public void startTask() {
        runInBackground();
    }

    /** A task that overrides no start hook has nothing to do. */
    public void runInBackground() {
        notifyFinished();
    }

    public void finishTask() {
        notifyFinished();
    }

    /**
     * Notify all listeners and let them know the task is finished.
     */
    public void notifyFinished() {
        if (Logger.isLoggable("TaskFragment", Log.DEBUG))
            Logger.debug("TaskFragment", "finish(), this = " + this.getClass().getName());

        // With no listeners nothing is posted. Otherwise each live listener gets its own
        // FragmentRef from a posted task, not from inline code.
        if (listeners.size() > 0 || stepListeners.size() > 0 || onStepFinishedListener != null) {
            TaskRunner.post(new Runnable() {

                @Override
                public void run() {
                    for (WeakReference<TaskObservable.Listener> ref : listeners.getAll()) {
                        TaskObservable.Listener listener = ref.get();
                        if (listener != null)
                            listener.onTaskFinished(new FragmentRef(TaskFragment.this));
                    }
                    for (WeakReference<Step.Listener> ref : stepListeners.getAll()) {
                        Step.Listener listener = ref.get();
                        if (listener != null)
                            listener.onFinished(new FragmentRef(TaskFragment.this));
                    }
                    if (onStepFinishedListener != null)
                        onStepFinishedListener.onStepFinished(new FragmentRef(TaskFragment.this));
                }
            });
        }
    }

    /**
     * Add a listener to monitor this fragment.
     * @param listener The {@link TaskObservable.Listener}
     */
    @Override
    public void addListener(TaskObservable.Listener listener) {
        listeners.add(new WeakReference<TaskObservable.Listener>(listener));
    }

    @Override
    public void addListener(Step.Listener listener) {
        stepListeners.add(new WeakReference<Step.Listener>(listener));
    }
    
    /**
     * Builds a plain, GONE View on the application context, so the fragment has a non-null view
     * without a layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // this fragment has no visible view
        View view = new View(getActivity().getApplicationContext());
        view.setVisibility(View.GONE);
        
        return view;
    }

    /** The host's task changed (a new start or intent): the task runs again. */
    public void refresh() {
        execute();
    }
}
