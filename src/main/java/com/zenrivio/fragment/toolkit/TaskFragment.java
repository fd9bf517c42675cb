package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.util.ListenerList;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.fragment.FragmentRef;

import java.lang.ref.WeakReference;

/**
 * Base class for task fragments that can be observed by listeners.
 */
abstract public class TaskFragment extends ActionFragment implements TaskObservable {

    /**
     * Listeners are held weakly, so an observer can be collected without unregistering. Cleared
     * references are skipped when notifying.
     */
    private final ListenerList<WeakReference<Listener>> listeners = new ListenerList<WeakReference<Listener>>(1);

    /**
     * Notify all listeners and let them know the task is finished.
     */
    public void notifyFinished() {
        if (Logger.isLoggable("TaskFragment", 3))
            Logger.debug("TaskFragment", "finish(), this = " + this.getClass().getName());

        // With no listeners nothing is posted. Otherwise each live listener gets its own
        // FragmentRef from a posted task, not from inline code.
        if (listeners.size() > 0) {
            TaskRunner.post(new Runnable() {

                @Override
                public void run() {
                    for (WeakReference<Listener> ref : listeners.getAll()) {
                        Listener listener = ref.get();
                        if (listener != null)
                            listener.onTaskFinished(new FragmentRef(TaskFragment.this));
                    }
                }
            });
        }
    }

    /**
     * Add a listener to monitor this fragment.
     * @param listener The {@link TaskObservable.Listener}
     */
    @Override
    public void addListener(Listener listener) {
        listeners.add(new WeakReference<Listener>(listener));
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

}
