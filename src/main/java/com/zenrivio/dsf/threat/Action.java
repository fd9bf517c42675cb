package com.zenrivio.dsf.threat;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.dsf.scan.core.Threat;


import java.util.List;

/**
 * This is the base class for all the DSF Action. Sub classes implement the
 * pre, real and post steps of an action performed upon a threat.
 */
public abstract class Action
{

    private Action dependant = null;
    /**
     * Holds the application context so the action never keeps the caller's shorter-lived context
     * alive. It is null when constructed with null.
     */
    private final Context appContext;

    protected final Object mActivityLock = new Object();

    /**
     * -1 and null mean no result has arrived yet. Both are reset before every launch.
     */
    private int activityResultCode = -1;

    private Intent activityResultData = null;

    private Object activity = null;

    /**
     * Boolean intent extra. When it is true, startActivityForResult returns without waiting for
     * the result.
     */
    protected String EXTRACT_ASYNC = "isAsync";

    /**
     * Stores the result before waking the thread blocked in startActivityForResult. The notify
     * needs mActivityLock held.
     */
    private final ActivityResultBroker.ActivityResultListener activityResultListener = new ActivityResultBroker.ActivityResultListener()
    {
        @Override
        public final void onActivityResult(int resultCode, Intent data)
        {
            activityResultCode = resultCode;
            activityResultData = data;
            synchronized (mActivityLock)
            {
                mActivityLock.notify();
            }
        }
    };

    protected Action(Context context)
    {
        appContext = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * Check whether the activity can be started or not
     *
     * @return boolean
     */
    protected final boolean canStartActivity()
    {
        // True only while execute() is running, since execute sets the activity on entry and
        // clears it on return.
        return (activity != null);
    }

    /**
     * Executes the action. Sub classes only need to implement preAction,
     * doAction and postAction, which are invoked by this method in that order
     * as long as the previous step succeeded.
     *
     * @param obj
     * @return true is execution succeeded, otherwise false
     */
    public final synchronized boolean execute(Threat obj, Object activity)
    {
        // Each step runs only if the previous one returned true. The first false skips the
        // remaining steps and is returned.
        boolean result = false;
        this.activity = activity;
        result = preAction(obj);
        if (result)
        {
            result = doAction(obj);
        }
        if (result)
        {
            result = postAction(obj);
        }
        // The activity is held only for this call, so it is not kept after execution.
        this.activity = null;
        return result;
    }

    /**
     * Sub class can use this API to get the result code of the activity
     * launched
     *
     * @return Activity ResultCode
     */
    protected final int getActivityResultCode()
    {
        return activityResultCode;
    }

    /**
     * Sub class can use this API to get the data which will be intent of the
     * launched activity
     *
     * @return the activity results. Can be null (if no data is returned).
     */
    protected final Intent getActivityResultData()
    {
        return activityResultData;
    }

    /**
     * Sub class can use this API to get context which will be used to access
     * the resources
     *
     * @return the application context of host application.
     */
    protected final Context getContext()
    {
        return appContext;
    }

    /*
     * Get the related (pre/post) action.
     */
    public final Action getDependant()
    {
        return dependant;
    }

    /*
     * Set the related (pre/post) action under invocation
     */
    public final void setDependant(final Action a)
    {
        this.dependant = a;
    }

    /**
     * Sub class can use this API to start an activity for fetching the required
     * data
     *
     * @param intent
     * @return true is started, otherwise false
     */
    protected final boolean startActivityForResult(Intent intent)
    {
        boolean started = true;
        // Only callable from within preAction, doAction or postAction, while execute holds an
        // activity.
        if (activity == null)
        {
            throw new IllegalStateException(
                    "Impossible to start activity. I'm not prepared!");
        }

        // The lock is held from launch until wait() releases it. A result delivered on another
        // thread therefore cannot notify before this thread starts waiting.
        synchronized (mActivityLock)
        {
            activityResultCode = -1;
            activityResultData = null;
            try
            {
                ActivityResultBroker.getInstance().startActivityForResult(
                        activity, intent, activityResultListener);
            }
            catch (Exception e)
            {
                // A failed launch leaves the code at -1 and the data null, and returns false
                // without waiting.
                started = false;
            }
            if (started)
            {
                // In async mode the method returns true at once. The result getters still show -1
                // and null until the listener fires.
                boolean async = intent.getBooleanExtra(EXTRACT_ASYNC, false);
                // Interrupts are swallowed and the wait resumes, so only the listener's notify
                // ends a synchronous wait.
                while (!async)
                {
                    try
                    {
                        mActivityLock.wait();
                        break;
                    }
                    catch (InterruptedException e)
                    {
                        continue;
                    }
                }
            }
            return started;
        }
    }

    /**
     * This method is invoked after calling preAction(Threat). Every sub class need
     * to do the real action of the API in this method
     *
     * @param obj
     * @return true if succeeded, otherwise false
     */
    protected abstract boolean doAction(Threat obj);

    /**
     * This method is to return the type of the action.
     *
     * @return String
     */
    public abstract String getActionType();

    /**
     * Sub-class can use this API to delegate the action to another action for
     * handling. Returns the type of the action depended on.
     *
     * @param obj
     * @return an action type
     */
    public abstract String getDependedActionType(Threat obj);

    /**
     * This method is to return the display description of the API.
     *
     * @return String
     */
    public abstract String getDescription();

    /**
     * This method is used to tell whether the current API is destructive or
     * not.
     *
     * @return true is it's destructive, otherwise false
     */
    public abstract boolean isDestructive();

    /**
     * This API will be invoked after doAction(Threat) succeeded.
     *
     * @param obj
     * @return true if succeeded, otherwise false
     */
    protected abstract boolean postAction(Threat obj);

    /**
     * This API will be invoked before doAction(Threat). The Threat passed
     * indicates upon which the Action works on
     *
     * @param obj
     * @return true if succeeded, otherwise false
     */
    protected abstract boolean preAction(Threat obj);

    /**
     * Returns the content types supported by this action.
     *
     * @return the supported content type list.
     */
    public abstract List<String> getSupportedContentTypes();
}
