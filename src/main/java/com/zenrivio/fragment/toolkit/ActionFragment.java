package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.drawer.DrawerController;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.framework.resources.R;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * This fragment can be used to perform target action.
 * 
 * <pre>
 * The following attributes are allowed:
 *     actionIntent            - The intent to be executed.
 *     actionFragment          - The fragment to be inflated.
 *     actionFragmentId        - The container view in activity to place the fragment.
 *     actionFragmentTag       - The tag associated with the fragment.
 *     actionFragmentStack     - The name of stack to which attach the target fragment.
 *     actionFragmentLevel     - The level of the fragment: in activity, parallel or nested
 *     actionFragmentRepeatable - Flag allowing multi instance of fragment or not
 *     actionFragmentClearStack - The action point to a fragment stack, clear it before create a new one
 *     actionReport            - Identify if the event should be reported.
 * </pre>
 */
public class ActionFragment extends BaseFragment implements DetachObservable.DetachObserver {

    private static final String TAG = "ActionFragment";

    protected static final int LEVEL_ACTIVITY = 0; // actionFragment is in activity
    protected static final int LEVEL_PARALLEL = 1; // actionFragment is in parallel
    protected static final int LEVEL_NESTED = 2;   // actionFragment is nested

    private static final String ATTR_REPORT_PARAM_PREFIX = "report_";
    private static final String SAVED_TARGET_LEVEL = "mfe:action:targetLevel";
    private static final String SAVED_TARGET_FRAGMENT = "mfe:action:targetFragment";

    protected String mAttrIntent = null;
    protected Bundle mAttrExtras = null; // Reserved
    protected String mAttrFragmentClass = null;
    protected int mAttrFragmentContainerView = 0;
    protected String mAttrFragmentTag = null;
    protected String mAttrFragmentStack = null;
    protected boolean mAttrFragmentRepeatable = false;
    protected int mAttrFragmentLevel = LEVEL_ACTIVITY;
    protected boolean mAttrFragmentClearStack = false;
    protected boolean mAttrReportEvent = false;
    /**
     * Keys are stored without the "report_" prefix.
     */
    protected final Map<String, String> mAttrReportParams = new HashMap<String, String>();
    /**
     * Set only for targets that implement DetachObservable, and cleared in OnDetach. Non-null
     * means the target is still attached.
     */
    private FragmentRef mTargetFragment = null;
    
    private DrawerController mDrawerController;

    /**
     * Execute the target action.
     * @return true if the target action is executed; false otherwise.
     */
    public boolean takeAction() {
        // The intent is tried first; if it starts, the fragment step below is skipped.
        boolean ok = startActivity(mAttrIntent);
        // A non-repeatable target that is still attached counts as success, so no second instance
        // is added. startFragment runs only when both earlier checks fail.
        ok = ok || (!mAttrFragmentRepeatable && isTargetFragmentRunning()) || startFragment(mAttrFragmentClass, mAttrFragmentContainerView,
                mAttrFragmentTag);
        // The event is reported whether or not any action succeeded.
        checkReportEvent();
        return ok;
    }

    protected void checkReportEvent() {
        if (mAttrReportEvent) {
            reportEvent();
        }
    }

    /**
     * Inflate attributes from XML node.
     * 
     * @param context The context that is running the activity.
     * @param attrs The attributes to be inflated.
     * @param savedInstanceState If the fragment is being re-created from a
     *            previous saved state, this is the state.
     */
    @Override
    public void onInflate2(final Context context, final AttributeSet attrs, final Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);
        
        // Only attributes present in XML are visited, so unset fields keep their defaults.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionFragment);
        final int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.ActionFragment_actionIntent) {
                mAttrIntent = a.getString(attr);
            }
            else if (attr == R.styleable.ActionFragment_actionFragment) {
                mAttrFragmentClass = a.getString(attr);
            }
            else if (attr == R.styleable.ActionFragment_actionFragmentId) {
                mAttrFragmentContainerView = a.getResourceId(attr, 0);
            }
            else if (attr == R.styleable.ActionFragment_actionFragmentTag) {
                mAttrFragmentTag = a.getString(attr);
            }
            else if (attr == R.styleable.ActionFragment_actionFragmentStack) {
                mAttrFragmentStack = a.getString(attr);
            }
            else if (attr == R.styleable.ActionFragment_actionFragmentRepeatable) {
                mAttrFragmentRepeatable = a.getBoolean(attr, mAttrFragmentRepeatable);
            }
            else if (attr == R.styleable.ActionFragment_actionFragmentLevel) {
                // Any value other than 0 or 1 resolves to the child fragment manager in
                // getFragmentManager.
                mAttrFragmentLevel = a.getInt(attr, mAttrFragmentLevel);
            }
            else if (attr == R.styleable.ActionFragment_actionFragmentClearStack) {
                mAttrFragmentClearStack = a.getBoolean(attr, mAttrFragmentClearStack);
            }
            else if (attr == R.styleable.ActionFragment_actionReport) {
                mAttrReportEvent = a.getBoolean(attr, mAttrReportEvent);
            }
        }
        a.recycle();
        // Report params are collected only when actionReport is true. Without it, report_
        // attributes are ignored.
        if (mAttrReportEvent) {
            onInflateReportParams(context, attrs);
        }
    }

    /**
     * Collect the attributes prefixed with "report_" as report params.
     */
    private final void onInflateReportParams(Context context, AttributeSet attrs) {
        // Raw attribute names are read, not styled ones. For example, report_screen="home" stores
        // key "screen" with value "home". A repeated key keeps the last value, and a null value is
        // skipped.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name.startsWith(ATTR_REPORT_PARAM_PREFIX)) {
                String key = name.substring(ATTR_REPORT_PARAM_PREFIX.length());
                String val = attrs.getAttributeValue(i);
                if (val != null) {
                    mAttrReportParams.put(key, val);
                }
            }
        }
    }

    /**
     * Save the state of the fragment.
     * 
     * @param outState The instance to save the state to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The level is saved with the reference so that restore reads it from the same fragment
        // manager it was written to.
        if (mTargetFragment != null) {
            outState.putInt(SAVED_TARGET_LEVEL, mAttrFragmentLevel);
            FragmentManagerEx fm = getFragmentManager(mAttrFragmentLevel);
            if (fm != null) {
                fm.putFragmentRef(outState, SAVED_TARGET_FRAGMENT, mTargetFragment.getFragment());
            }
        }
    }

    /**
     * Restore the state saved in {@link #onSaveInstanceState(Bundle)}.
     * 
     * @param savedInstanceState The instance to restore the state from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only non-nested targets are restored here. Nested ones are restored in
        // onActivityCreated.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_TARGET_FRAGMENT)) {
            int level = savedInstanceState.getInt(SAVED_TARGET_LEVEL, LEVEL_ACTIVITY);
            if (LEVEL_NESTED != level) { // For those NOT nested fragments
                FragmentManagerEx fm = getFragmentManager(level);
                if (fm != null) {
                    getTargetFragmentBack(fm, savedInstanceState);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_TARGET_FRAGMENT)) {
            int level = savedInstanceState.getInt(SAVED_TARGET_LEVEL, LEVEL_ACTIVITY);
            if (LEVEL_NESTED == level) { // For those nested fragments
                FragmentManagerEx fm = getFragmentManager(level);
                getTargetFragmentBack(fm, savedInstanceState);
            }
        }
    }

    /**
     * Detach observers are not part of saved state, so the restored target must have this fragment
     * registered again. The restored fragment is cast to DetachObservable.
     */
    private void getTargetFragmentBack(FragmentManagerEx fm, Bundle inState) {
        FragmentRef fr = fm.getFragmentRef(inState, SAVED_TARGET_FRAGMENT);
        if (fr != null) {
            mTargetFragment = fr;
            ((DetachObservable) mTargetFragment.getFragment()).setOnDetachObserver(this);
        }
    }
    
    /**
     * Implemented DetachObserver interface for being notified when target
     * fragment detached.
     * @param fr The target fragment.
     */
    @Override
    public void OnDetach(FragmentRef fr) {
        // The underlying fragments are compared by identity. BaseFragment.onDetach passes a new
        // FragmentRef each time, so the wrappers themselves never match.
        if (mTargetFragment != null && fr != null) {
            if (mTargetFragment.getFragment() == fr.getFragment()) {
                mTargetFragment = null;
            }
        }
    }

    /**
     * Report the {@code ActionFragment} is used.
     */
    protected void reportEvent() {
        Activity context = getActivity();
        if (context != null) {
            ReportSession session = new ReportSessionImpl(context);
            // A report is sent only when the session is reportable and at least one report_ param
            // exists.
            if (session.isEnabled()) {
                Report report = ReportFactory.createReport("event");
                if (onPrepareReport(report)) {
                    session.send(report);
                    Logger.debug(TAG, report.toString());
                }
            }
        }
    }
    
    /**
     * Prepare the params to be reported.
     * @param report The report to be prepared.
     * @return true if there are params to report; false otherwise.
     */
    protected boolean onPrepareReport(Report report) {
        for (Map.Entry<String, String> param : mAttrReportParams.entrySet()) {
            report.putField(param.getKey(), param.getValue());
        }
        // If there are no params, the event is not sent.
        return !mAttrReportParams.isEmpty();
    }

    /**
     * Whether the target fragment is running.
     * 
     * @return true if the target fragment is running; false otherwise.
     */
    protected boolean isTargetFragmentRunning() {
        boolean running = (mTargetFragment != null);
        return running;
    }
    
    /**
     * Aggregated function for starting an activity.
     * 
     * @param intentName The intent name.
     * @return true if the activity is started; false otherwise.
     */
    protected boolean startActivity(String intentName) {
        return startActivity(intentName, mAttrExtras);
    }
    
    /**
     * A null intent name returns false without trying. Any exception, such as an unresolvable
     * intent, is logged and returns false, so takeAction falls through to the fragment.
     */
    protected final boolean startActivity(String intentName, Bundle extras) {
        boolean result = false;
        try {
            if (intentName != null) {
                Activity context = getActivity();
                Intent intent = IntentFactory.createIntent(context, intentName);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                context.startActivity(intent);
                result = true;
            }
        }
        catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "startActivity(" + intentName + ")", e);
            }
        }
        return result;
    }
    
    /**
     * Aggregated function for starting a fragment.
     * 
     * @param fragClass The fragment class name.
     * @param fragContainerId The resource ID of fragment container view.
     * @param fragTag The fragment tag.
     * @return true if the fragment is started; false otherwise.
     */
    protected boolean startFragment(String fragClass, int fragContainerId, String fragTag) {
        return startFragment(fragClass, fragContainerId, fragTag, null);
    }
    
    /**
     * Only DetachObservable targets are tracked, so the repeatable check cannot stop duplicates of
     * other fragment types. Any exception, including a failed cast in getFragmentManager, returns
     * false.
     */
    protected boolean startFragment(String fragClass, int fragContainerId, String fragTag, Bundle args) {
        boolean result = false;
        try {
            if (fragClass != null) {
                FragmentManagerEx fm = getFragmentManager(mAttrFragmentLevel);
                if (fm != null) {
                    // The stack is cleared before the new target is attached, so the new entry is
                    // not popped with the old ones.
                    if (mAttrFragmentClearStack) {
                        clearStack(fm);
                    }
                    // Attach the target fragment.
                    FragmentRef fragRef = startFragment(fm, fragClass, fragContainerId, fragTag, args,
                            mAttrFragmentStack);
                    Object frag = fragRef.getFragment();
                    if (frag instanceof DetachObservable) {
                        mTargetFragment = fragRef;
                        ((DetachObservable) frag).setOnDetachObserver(this);
                    } else {
                        if (Logger.isLoggable(TAG, Log.WARN)) {
                            Logger.warning(TAG, "Instantiating an non-CapabilityInflatable fragment - " + fragClass);
                        }
                    }
                    // Commit fragment transactions immediately.
                    fm.executePendingTransactions();
                    result = true;
                }
            }
        }
        catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "startFragment(" + mAttrFragmentClass + ")", e);
            }
        }
        return result;
    }

    /**
     * Get an instance of FragmentManagerEx accordingly.
     * 
     * @param fragmentLevel Indicate the manager is the one of the
     *            actionFragment, child or parent.
     * @return The matching fragment manager.
     */
    private FragmentManagerEx getFragmentManager(int fragmentLevel) {
        // LEVEL_ACTIVITY requires the activity to implement FragmentHost. Unknown levels fall
        // through to the child manager.
        switch (fragmentLevel) {
            case LEVEL_ACTIVITY: 
                return ((FragmentHost) getActivity()).getFragmentManagerEx();
            case LEVEL_PARALLEL: // parallel to fragment
                return getFragmentManagerEx();
            case LEVEL_NESTED: // nested in fragment
            default:
                return getChildFragmentManagerEx();
        }
    }

    private void clearStack(FragmentManagerEx fragmentManager) {
        // An empty back stack is left untouched. With a named stack, popping goes back to that
        // entry; without one, it goes from the first entry at index 0.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (mAttrFragmentStack != null) {
                fragmentManager.popBackStack(mAttrFragmentStack, 1);
            } else {
                fragmentManager.popBackStack(0, 1);
            }
        }
    }
}
