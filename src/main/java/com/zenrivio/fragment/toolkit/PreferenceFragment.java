/*
 * Adds XML-driven setup, a small managed-dialog cache, weakly held detach observers and removal of
 * disabled feature-gated preferences to a preference fragment. During inflation, onInflate hands
 * off to onInflate2, which first runs the one-time onInitializeAttributes hook and then reads the
 * name, layout, title and preferences-XML attributes. onActivityCreated adds the preferences from
 * that XML before the superclass call and then rebuilds saved dialogs. onCreateView uses the
 * custom layout if one is set, fills or hides the title, and sends a screen report keyed by the
 * name attribute. Dialogs are cached by id in a SparseArray, created on demand through
 * onCreateDialog, and saved and rebuilt through a nested Bundle.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.android.util.ListenerList;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.PreferenceFragmentEx;
import com.zenrivio.framework.resources.R;
import com.zenrivio.preference.FeatureGated;
import com.zenrivio.report.reporting.ReportFactory;

import java.lang.ref.WeakReference;

/**
 * Extension class for Preference Fragment
 */
public class PreferenceFragment extends PreferenceFragmentEx implements DetachObservable, FragmentPermissions {
    /**
     * Key of the nested Bundle that holds all managed-dialog state inside the fragment's saved
     * state.
     */
    private static final String SAVED_DIALOGS_TAG = "mfe:savedDialogs";
    /**
     * Prefix that is joined with a dialog id to form the key for that dialog's own state Bundle.
     */
    private static final String SAVED_DIALOG_KEY_PREFIX = "mfe:dialog_";
    private static final String SAVED_DIALOG_IDS_KEY = "mfe:savedDialogIds";
    private static final String TAG = "PreferenceFragment";

    /**
     * Stays null until the first showDialog or a restore, so every method that reads it checks for
     * null first.
     */
    private SparseArray<Dialog> mDialogs;

    /**
     * Defaults that stay in force when the XML omits an attribute: layout 0 means the superclass
     * view is used, and a null title hides the title view.
     */
    protected String mAttrName = "";
    protected int mAttrLayout = 0;
    protected int mAttrPreferences = 0;
    protected CharSequence mAttrTitle = null;

    /**
     * Both onInflate2 and onAttach call the initialization hook, and this flag makes sure it runs
     * only once.
     */
    private boolean mHasInitializedAttributes = false;
    /**
     * Is set only after a successful add, so if addPreferencesFromResource throws, the next
     * onActivityCreated tries again.
     */
    private boolean mHasAddPreferences = false;
    /**
     * Observers are held through weak references, so registering does not keep them alive, and
     * ones that have been collected are skipped in onDetach.
     */
    private final ListenerList<WeakReference> mDetachObserver = new ListenerList<WeakReference>(1);

    /**
     * Simple version of dialog management.
     *
     * @param id The id of the dialog to be managed.
     *
     * @return true if the dialog is available.
     */
    public final boolean showDialog(int id) {
        if (mDialogs == null) {
            mDialogs = new SparseArray<Dialog>();
        }
        Dialog dialog = mDialogs.get(id);
        // On a cache miss the subclass builds the dialog; a null result means no dialog exists for
        // this id, so nothing is cached and false is returned.
        if (dialog == null) {
            dialog = onCreateDialog(id);
            if (dialog == null)
                return false;
            mDialogs.put(id, dialog);
        }
        // Runs on every show, cached dialogs included, so the owner activity is set again each
        // time.
        onPrepareDialog(id, dialog);
        dialog.show();
        return true;
    }

    /**
     * Simple version of dialog management. If the dialog is showing,
     * dismiss it.
     *
     * @param id The id of the managed dialog
     */
    public final void dismissDialog(int id) {
        if (mDialogs == null)
            return;
        Dialog dialog = mDialogs.get(id);
        if (dialog != null) {
            // The dialog stays in the cache, so a later showDialog reuses the same instance rather
            // than creating a new one.
            dialog.dismiss();
        }
    }

    /**
     * Simple version of dialog management. Dismisses the dialog and
     * removes it from the internal storage(memory).
     *
     * @param id The id of the managed dialog
     */
    public final void removeDialog(int id) {
        if (mDialogs == null)
            return;
        Dialog dialog = mDialogs.get(id);
        if (dialog != null) {
            dialog.dismiss();
            // Because the entry is dropped, the next showDialog for this id calls onCreateDialog
            // again.
            mDialogs.remove(id);
        }
    }

    /**
     * Returns the name attribute of this fragment.
     */
    @Override
    public String getName() {
        return mAttrName;
    }

    /**
     * Implementation of method to register the DetachObserver object.
     */
    @Override
    public void setOnDetachObserver(DetachObservable.DetachObserver o) {
        WeakReference<DetachObservable.DetachObserver> ref = new WeakReference<DetachObservable.DetachObserver>(o);
        mDetachObserver.add(ref);
    }

    /**
     * Forwards the inflation to onInflate2().
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onInflate(android.app.Activity activity,
            AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        // Passes the Activity on as the Context, so inflation through either entry point ends up
        // in the same parsing code.
        onInflate2(activity, attrs, savedInstanceState);
    }

    @Override
    public void onInflate2(Context context, AttributeSet attrs,
            Bundle savedInstanceState) {
        // Subclass defaults are set before the XML is read, so an attribute present in XML
        // replaces them; for example, a layout attribute overrides an mAttrLayout assigned in
        // onInitializeAttributes.
        makesureAttributesInitialized(context);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceFragment);
        // Only the attributes actually present are visited, so absent ones keep their current
        // values.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.PreferenceFragment_name) {
                mAttrName = a.getString(attr);
            } else if (attr == R.styleable.PreferenceFragment_layout) {
                mAttrLayout = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.PreferenceFragment_prefTitle) {
                mAttrTitle = a.getString(attr);
            } else if (attr == R.styleable.PreferenceFragment_prefXml) {
                mAttrPreferences = a.getResourceId(attr, 0);
            }
        }

        a.recycle();
    }

    /**
     * Simple initialization.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Also covers fragments that are created in code and never inflated; the flag stops a
        // second run for inflated ones.
        makesureAttributesInitialized(activity);
    }

    /**
     * Save managed dialogs into instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveManagedDialogs(outState);
    }

    /**
     * Adds the preferences before the super call, then restores the
     * managed dialogs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The preference hierarchy is added before the superclass call, so it already exists when
        // that call runs.
        onCreatePreferences(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            restoreManagedDialogs(savedInstanceState);
        }
    }

    /**
     * Since we have restored the attributes in onInflate(), so we just need use
     * them here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = null;
        // A custom layout is inflated without attaching it to the container; the fragment
        // machinery adds the returned view.
        if (mAttrLayout != 0) {
            view = inflater.inflate(mAttrLayout, container, false);
        } else {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }

        // The title view is optional; when it exists as a TextView it shows mAttrTitle, or is set
        // to GONE if no title attribute was given.
        View titleView = view.findViewById(R.id.title);
        if (titleView != null && titleView instanceof TextView) {
            if (mAttrTitle != null) {
                ((TextView)titleView).setText(mAttrTitle);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }

        // Send report
        sendReport(getName());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // send notify that the fragment is going to be detached.
        for (WeakReference<DetachObservable.DetachObserver> ref : mDetachObserver.getAll()) {
            // A referent that has already been collected comes back null and is skipped.
            DetachObservable.DetachObserver o = ref.get();
            if (o != null) {
                o.OnDetach(new FragmentRef(this));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only dialogs that are showing are dismissed; the cache itself is left in place.
        if (mDialogs != null) {
            int size = mDialogs.size();
            for (int i = 0; i < size; i++) {
                Dialog dialog = mDialogs.valueAt(i);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Overridden to remove those preferences that are not support.
     */
    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        int n = 0;
        // The count is read again on every pass, and n moves forward only when a preference is
        // kept, because a removal shifts later entries down; for example, with [A disabled, B], A
        // is removed, B moves to index 0, and n stays 0. Only the screen's direct children are
        // checked.
        while (n < preferenceScreen.getPreferenceCount()) {
            Preference pref = preferenceScreen.getPreference(n);
            if ((pref instanceof FeatureGated) && !((FeatureGated)pref).isFeatureEnabled()) {
                preferenceScreen.removePreference(pref);
            } else {
                ++n;
            }
        }
        super.setPreferenceScreen(preferenceScreen);
    }

    protected void onCreatePreferences(Bundle savedInstanceState) {
        // Runs only once per instance and only when a preferences XML resource was given.
        if (!mHasAddPreferences && mAttrPreferences != 0) {
            try {
                addPreferencesFromResource(mAttrPreferences);
                mHasAddPreferences = true;
            } catch (Exception ex) {
                // The failure is logged and swallowed, so the fragment still shows with an empty
                // screen.
                Logger.warn(TAG, "addPreferencesFromResource()", ex);
            }
        }
    }

    /**
     * Override to create the managed dialog with the given id.
     */
    protected Dialog onCreateDialog(int id) {
        // With this default, showDialog returns false for every id until a subclass overrides it.
        return null;
    }

    /**
     * Be sure to set owner activity for shown dialog.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        dialog.setOwnerActivity(getActivity());
    }

    /**
     * Hook where subclasses set default attribute values, such as mAttrLayout; for inflated
     * fragments it runs before the XML attributes are parsed.
     */
    protected void onInitializeAttributes(Context context) {
    }

    private void makesureAttributesInitialized(Context context) {
        if (!mHasInitializedAttributes) {
            onInitializeAttributes(context);
            mHasInitializedAttributes = true;
        }
    }

    private void saveManagedDialogs(Bundle outState) {
        if (mDialogs == null)
            return;
        int size = mDialogs.size();
        // With no cached dialogs no nested Bundle is written, and restore then finds nothing and
        // returns.
        if (size == 0)
            return;
        Bundle bundle = new Bundle();
        // The id array lets restore find each per-dialog entry; for example, id 3 is stored under
        // "mfe:dialog_3".
        int ids[] = new int[mDialogs.size()];
        for (int i = 0; i < size; i++) {
            int key = mDialogs.keyAt(i);
            ids[i] = key;
            Dialog dialog = mDialogs.valueAt(i);
            // Every cached dialog is saved, whether or not it is showing.
            bundle.putBundle(savedDialogKeyFor(key), dialog.onSaveInstanceState());
        }
        bundle.putIntArray(SAVED_DIALOG_IDS_KEY, ids);
        outState.putBundle(SAVED_DIALOGS_TAG, bundle);
    }

    private void restoreManagedDialogs(Bundle savedInstanceState) {
        final Bundle b = savedInstanceState.getBundle(SAVED_DIALOGS_TAG);
        if (b == null)
            return;
        final int[] ids = b.getIntArray(SAVED_DIALOG_IDS_KEY);
        // A missing id array is treated as zero dialogs.
        final int numDialogs = (ids == null) ? 0 : ids.length;
        // Replaces any cache that already exists, so only dialogs that are rebuilt below stay
        // cached.
        mDialogs = new SparseArray<Dialog>(numDialogs);
        for (int i = 0; i < numDialogs; i++) {
            final Integer dialogId = ids[i];
            final Bundle dialogState = b.getBundle(savedDialogKeyFor(dialogId));
            if (dialogState != null) {
                // Dialogs are rebuilt through the subclass factory; ids for which it now returns
                // null are skipped.
                final Dialog dialog = onCreateDialog(dialogId);
                if (dialog == null)
                    continue;
                mDialogs.put(dialogId, dialog);
                // The owner activity is set before the saved state is applied to the new dialog.
                onPrepareDialog(dialogId, dialog);

                dialog.onRestoreInstanceState(dialogState);
            }
        }
    }

    private static String savedDialogKeyFor(int key) {
        return SAVED_DIALOG_KEY_PREFIX + key;
    }

    /**
     * Send report
     */
    private void sendReport(String screenName) {
        // Null or empty names send no report.
        if (TextUtils.isEmpty(screenName)) {
            return;
        }

        // Maps known screen names to report labels, all under the "General" category; "sd" and any
        // name not listed send nothing.
        if (screenName.equals("general")) {
            ReportFactory.reportScreen(getActivity(), "Settings - General", "General",null, true, null);
            Logger.debug("REPORT", "Settings - General");
        } else if (screenName.equals("vsm")) {
            ReportFactory.reportScreen(getActivity(), "Settings - Security Scan", "General",null, true, null);
            Logger.debug("REPORT", "Settings - Security Scan");
        } else if (screenName.equals("ap")) {
            ReportFactory.reportScreen(getActivity(), "Settings - Privacy", "General",null, true, null);
            Logger.debug("REPORT", "Settings - Privacy");
        } else if (screenName.equals("so")) {
            ReportFactory.reportScreen(getActivity(), "Settings - Performance", "General",null, true, null);
            Logger.debug("REPORT", "Settings - Performance");
        } else if (screenName.equals("lock")) {
            ReportFactory.reportScreen(getActivity(), "Settings - Find Device", "General",null, true, null);
            Logger.debug("REPORT", "Settings - Find Device");
        } else if (screenName.equals("backup")) {
            ReportFactory.reportScreen(getActivity(), "Settings - Backup", "General",null, true, null);
            Logger.debug("REPORT", "Settings - Backup");
        } else if (screenName.equals("csf")) {
            ReportFactory.reportScreen(getActivity(), "Settings - Call Block", "General",null, true, null);
            Logger.debug("REPORT", "Settings - Call Block");
        } else if (screenName.equals("sd")) {
            // No report for this screen.
        } else if (screenName.equals("sa|wp")) {
            ReportFactory.reportScreen(getActivity(), "Settings - Web Security", "General",null, true, null);
            Logger.debug("REPORT", "Settings - Web Security");
        } else if (screenName.equals("assistant")) {
            ReportFactory.reportScreen(getActivity(), "Settings - Widget", "General",null, true, null);
            Logger.debug("REPORT", "Settings - Widget");
        } else if(screenName.equals("mms_wearable")){
            ReportFactory.reportScreen(getActivity(), "Settings - Wearable", "General",null, true, null);
            Logger.debug("REPORT", "Settings - Wearable");
        }
    }
}
