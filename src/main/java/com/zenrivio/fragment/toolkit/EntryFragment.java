/*
 * Shows a settings-style entry (icon, title, summary, trailing icon, missing-permission prompt) as
 * a fragment, and on click works through the permissions the entry needs before calling
 * takeAction. onInflate2 reads the entry's XML attributes, onCreateView looks up the child views,
 * and bindView fills them. onClick first offers the click to weakly held observers; if none
 * consumes it, it builds mActionQueue with one PendingAction per missing kind, in fixed order:
 * runtime permissions, draw over apps, write system settings, usage access. The head step is
 * started, hears back through onActivityResult (handleResult) or onResume (isDone), and
 * finishPermissionAction removes it and starts the next step, or takeAction once the queue is
 * empty. Denial, errors or a missing activity clear the queue.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.util.ListenerList;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.framework.resources.R;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.ViewBackgrounds;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The fragment is its own click and key listener, so onCreateView can register this one object for
 * both on the entry view.
 */
public class EntryFragment extends ActionFragment implements Dismissible,
        Clickable, Selectable, Activatable, View.OnClickListener, View.OnKeyListener {

    private static final String TAG = "EntryFragment";

    protected static final int BG_ENTRY_MID = 0;
    protected static final int BG_ENTRY_FIRST = 1;
    protected static final int BG_ENTRY_LAST = 2;
    protected static final int BG_ENTRY_SINGLE = 3;
    /**
     * Requirement flags for subclasses to set; when a flag is false, its shouldOpen check returns
     * false without consulting PermissionUtils.
     */
    protected boolean mNeedWriteSystemSettings;
    protected boolean mNeedDrawOverApps;
    protected boolean mNeedUsageAccessPermission;
    protected boolean mConfigFeaturePermission;

    /**
     * Filled from XML in onInflate2 and applied in bindView; 0 and null mean the attribute was
     * absent, which leaves the background and icon as the layout has them and hides the title and
     * summary.
     */
    protected int mAttrBackground = 0;
    protected int mAttrIcon = 0;
    protected CharSequence mAttrTitle = null;
    protected CharSequence mAttrSummary = null;

    /**
     * Null until onCreateView finds them, and any of the child views may stay null if the layout
     * lacks it; every setter checks for null, so early calls or missing views do nothing.
     */
    private View mEntryView = null;
    private ImageView mIconView = null;
    private TextView mTitleView = null;
    private TextView mSummaryView = null;
    private ImageView mRightIcon = null;
    /**
     * Stored separately; the view shows as selected only when both are true, as decided by
     * getEntryViewSelectedState.
     */
    private boolean mSelected = false;
    private boolean mActivated = false;
    private TextView mPromotionView = null;

    /**
     * Boolean extra keys put on a permission-screen intent by startPermissionActivity to mark
     * which request opened it.
     */
    public static final String OPEN_SYSTEM_SETTING_PERMISSION = "open_system_setting_permission";
    public static final String OPEN_APPUSAGE_PERMISSION = "open_appusage_permission";
    /**
     * Permission steps for the current click, head first; the head is the step in progress.
     * Rebuilt on each click, emptied on failure or destroy, and advanced by
     * finishPermissionAction.
     */
    public Queue<PendingAction> mActionQueue;
    /**
     * Marks the intent with actionName set to true and starts it for a result with request code
     * 10007, distinct from the codes 10 and 11 the other settings steps use.
     */
    private void startPermissionActivity(final String actionName, final Intent intent) {
        intent.putExtra(actionName, true);
        startActivityForResult(intent, 10007);
    }
    /**
     * Reads the old background's level before ViewBackgrounds replaces it, then applies that level
     * to the new background, so a level set earlier carries over. Does nothing before the view
     * exists.
     */
    public void setBackgroundResource(int level) {
        if (mEntryView != null) {
            Drawable d = mEntryView.getBackground();
            ViewBackgrounds.setBackground(mEntryView, level);
            if (d != null) {
                setBackgroundLevel(d.getLevel());
            }
        }
    }

    /**
     * Goes through the one-argument overload, which carries the old level over, then overrides it;
     * e.g. old level 2 with level 1 leaves the new background at level 1.
     */
    public void setBackgroundResource(int res, int level) {
        setBackgroundResource(res);
        setBackgroundLevel(level);
    }

    /**
     * Null hides the view rather than clearing its text. The content description is the title, a
     * space, then the localized heading label, so a screen reader hears both.
     */
    public void setTitle(CharSequence title) {
        if (mTitleView != null) {
            if (title != null) {
                mTitleView.setVisibility(View.VISIBLE);
                mTitleView.setContentDescription(title + " " + getString(R.string.accessibility_heading));
                mTitleView.setText(title);
            } else {
                mTitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Like setTitle but adds bold to the current typeface and leaves the content description
     * untouched; bold is never removed here.
     */
    public void setTitleBold(CharSequence title) {
        if (mTitleView != null) {
            if (title != null) {
                mTitleView.setVisibility(View.VISIBLE);
                mTitleView.setText(title);
                mTitleView.setTypeface(mTitleView.getTypeface(), Typeface.BOLD);
            } else {
                mTitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null hides the view but keeps its previous text.
     */
    public void setSummary(CharSequence summary) {
        if (mSummaryView != null) {
            if (summary != null) {
                mSummaryView.setText(summary);
                mSummaryView.setVisibility(View.VISIBLE);
            } else {
                mSummaryView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resource 0 is ignored, keeping the layout's icon; a set icon gets an empty content
     * description, so it carries no spoken label.
     */
    public void setIcon(int resource) {
        if (mIconView != null && resource != 0) {
            mIconView.setImageResource(resource);
            mIconView.setContentDescription("");
        }
    }

    /**
     * Dropping the reference makes later setRightIcon calls find null, so the icon stays hidden
     * until onCreateView looks it up again.
     */
    public void hideRightIconForever() {
        if (mRightIcon != null) {
            mRightIcon.setVisibility(View.GONE);
        }
        mRightIcon = null;
    }

    public void setRightIcon(boolean visible) {
        if (mRightIcon != null) {
            if (visible)
                mRightIcon.setVisibility(View.VISIBLE);
            else
                mRightIcon.setVisibility(View.GONE);
        }
    }

    public void setLeftIcon(boolean visible) {
        if (mIconView != null) {
            if (visible) {
                mIconView.setVisibility(View.VISIBLE);
            } else {
                mIconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Observers are held through weak references so registering does not keep them alive; a
     * collected observer yields null in onClick and is skipped.
     */
    public final ListenerList<WeakReference> mClickObserver = new ListenerList<WeakReference>(1);

    @Override
    public void setOnClickObserver(ClickObserver observer) {
        // Each call adds another observer; nothing here removes earlier ones or filters
        // duplicates.
        mClickObserver.add(new WeakReference<ClickObserver>(observer));
    }

    /**
     * Programmatic click: runs the same onClick path as a tap, but only when the view exists and
     * is enabled.
     */
    @Override
    public void click() {
        if (mEntryView != null && mEntryView.isEnabled()) {
            onClick(mEntryView);
        }
    }

    @Override
    public boolean isClickable() {
        // All three must hold; setClickable below controls the enabled part.
        return isFeatureVisible() && mEntryView != null && mEntryView.isEnabled();
    }

    public void setClickable(boolean clickable) {
        if (mEntryView != null) {
            mEntryView.setEnabled(clickable);
        }
    }

    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        // The view is refreshed only on an actual change.
        if (mSelected != selected) {
            mSelected = selected;
            refreshEntryViewState();
        }
    }

    public boolean isActivated() {
        return mActivated;
    }

    @Override
    public void setActivated(boolean activated) {
        if (mActivated != activated) {
            mActivated = activated;
            refreshEntryViewState();
        }
    }

    @Override
    public void setBackgroundLevel(int level) {
        if (mEntryView != null) {
            Drawable def = mEntryView.getBackground();
            if (def != null) {
                def.setLevel(level);
            }
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        // The layout that the parent's onCreateView inflates; onCreateView looks up the entry
        // views by id inside it.
        mAttrLayout = R.layout.entry_fragment;
    }

    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        // The parent reads its own attributes first. Looping over getIndexCount visits only
        // attributes present in the XML, so absent ones keep their defaults.
        super.onInflate2(context, attrs, savedInstanceState);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.EntryFragment);

        int count = ta.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = ta.getIndex(i);
            if (attr == R.styleable.EntryFragment_entryBackground) {
                mAttrBackground = ta.getResourceId(attr, 0);
            } else if (attr == R.styleable.EntryFragment_entryIcon) {
                mAttrIcon = ta.getResourceId(attr, 0);
            } else if (attr == R.styleable.EntryFragment_entryTitle) {
                mAttrTitle = ta.getString(attr);
            } else if (attr == R.styleable.EntryFragment_entrySummary) {
                mAttrSummary = ta.getString(attr);
            }
        }
        // A TypedArray has to be recycled once read.
        ta.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // A child with id entry becomes the clickable entry if the layout has one; otherwise the
        // whole inflated view does.
        mEntryView = view.findViewById(R.id.entry);
        if (mEntryView == null) {
            mEntryView = view;
        }

        mIconView = mEntryView.findViewById(R.id.icon);
        mTitleView = mEntryView.findViewById(R.id.title);
        mSummaryView = mEntryView.findViewById(R.id.summary);
        mRightIcon = mEntryView.findViewById(R.id.next);
        mPromotionView = mEntryView.findViewById(R.id.prompt);

        // Fills the views from the XML values before the listeners are attached.
        bindView(mEntryView);
        mEntryView.setOnClickListener(this);
        mEntryView.setOnKeyListener(this);

        return view;
    }

    /** The entry was shown to the user; an entry that refreshes on view does it here. */
    public void onEntryVisible() {
    }

    @Override
    public void onResume() {
        // Runs on return from a settings screen: refreshes the prompt, then asks the head step
        // whether it is done. An exception from isDone only removes that head step; nothing starts
        // the next one here.
        super.onResume();
        refreshPromotionView();

        if (mActionQueue != null) {
            PendingAction action = mActionQueue.peek();
            if (action != null) {
                try {
                    action.isDone();
                } catch (Exception e) {
                    mActionQueue.poll();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Observers see the click first, in snapshot order; the first to return true consumes it
        // and no permission flow runs.
        for (WeakReference obj : mClickObserver.snapshot()) {
            ClickObserver observer = (ClickObserver) obj.get();
            if (observer != null
                    && observer.onClick(new FragmentRef(this))) {
                return;
            }
        }
        // A fresh queue replaces any earlier one, so a repeated click restarts the chain. E.g.
        // runtime permissions granted but draw over apps and usage access both required and
        // missing gives two steps: overlays, then usage access.
        mActionQueue = new LinkedList<PendingAction>();
        // This check has no requirement flag; it runs on every click, driven by the list from
        // getPermissions.
        if (shouldOpenPermissions(v.getContext())) {
            mActionQueue.offer(new PermissionsAction());
        }
        if (shouldOpenDrawOverlays(v.getContext())) {
            mActionQueue.offer(new DrawOverlaysAction());
        }
        if (shouldOpenSystemSettings(v.getContext())) {
            mActionQueue.offer(new SystemSettingsAction());
        }
        if (shouldOpenUsageAccessSettings(v.getContext())) {
            mActionQueue.offer(new UsageAccessAction());
        }
        // An empty queue means nothing is missing, so the action runs at once.
        if (mActionQueue.size() > 0) {
            onRequestPermission();
        } else {
            takeAction();
        }
    }

    /**
     * Starts the head step; with no queue or an empty one it falls through to takeAction.
     */
    protected void requestPermission() {
        if (mActionQueue != null) {
            PendingAction action = mActionQueue.peek();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "taking action " + getName());
            }
            if (action != null) {
                action.start();
            } else {
                takeAction();
            }
        } else {
            takeAction();
        }

    }

    /**
     * Hook between building the queue and starting it; subclasses can override it to wrap or delay
     * the request.
     */
    protected void onRequestPermission() {
        requestPermission();
    }

    protected void bindView(final View view) {
        // The background is replaced only when the XML named one; the other setters handle 0 and
        // null themselves. Ends by syncing the selected state to the view.
        if (mAttrBackground != 0) {
            setBackgroundResource(mAttrBackground);
        }
        setIcon(mAttrIcon);
        setTitle(mAttrTitle);
        setSummary(mAttrSummary);
        refreshEntryViewState();
    }

    protected boolean getEntryViewSelectedState() {
        // Non-short-circuit AND on booleans: true only when both flags are set, so selected but
        // not activated shows unselected. Subclasses may override the rule.
        return mSelected & mActivated;
    }

    /**
     * Does nothing before onCreateView, which is why bindView calls it once the view exists.
     */
    private final void refreshEntryViewState() {
        if (mEntryView != null) {
            mEntryView.setSelected(getEntryViewSelectedState());
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // A D-pad center release counts as a click; the press and other keys return false and are
        // left to default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && KeyEvent.ACTION_UP == event.getAction()) {
            onClick(v);
            return true;
        }
        return false;
    }

    /**
     * One step of the permission chain. start opens the request, handleResult receives activity
     * results while the step is the head, and isDone is polled from onResume and calls
     * finishPermissionAction once the step is satisfied.
     */
    public interface PendingAction {
        void start();
        void handleResult(final int requestCode, final int resultCode);
        void isDone();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the head step whatever the request code; the steps check the
        // permission state rather than the code.
        if (mActionQueue != null) {
            PendingAction action = mActionQueue.peek();
            if (action != null) {
                action.handleResult(requestCode, resultCode);
            }
        }
    }

    protected void refreshPromotionView() {
        // Shows the missing-permission text while any of the four checks still fails; does nothing
        // without a prompt view or an attached activity.
        if (mPromotionView != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (shouldOpenPermissions(activity) || shouldOpenSystemSettings(activity)
                        || shouldOpenDrawOverlays(activity) || shouldOpenUsageAccessSettings(activity)) {
                    mPromotionView.setVisibility(View.VISIBLE);
                    mPromotionView.setText(R.string.missing_permission);
                } else {
                    mPromotionView.setVisibility(View.GONE);
                }
            }
        }
    }

    public boolean shouldOpenSystemSettings(Context context) {
        return mNeedWriteSystemSettings && !PermissionUtils.canWriteSettings(context);
    }

    public boolean shouldOpenDrawOverlays(Context context) {
        return mNeedDrawOverApps && !PermissionUtils.canDrawOverlays(context);
    }

    public boolean shouldOpenPermissions(Context context) {
        return !PermissionUtils.hasPermissions(context, getPermissions());
    }

    public boolean shouldOpenUsageAccessSettings(Context context) {
        return mNeedUsageAccessPermission && !PermissionUtils.hasUsageAccess(context);
    }

    public boolean shouldOpenFilesPermissionPage() {
        // False below Android 11, where isExternalStorageManager does not exist; from there on,
        // true until the app holds all-files access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        return !Environment.isExternalStorageManager();
    }

    private void finishPermissionAction(final PendingAction action) {
        // The queue work is posted through TaskRunner rather than run inline. With no queue at
        // all, nothing happens.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (mActionQueue != null) {
                    // drop every queued action up to and including the finished one
                    while (mActionQueue.size() > 0) {
                        // Removes steps until the finished one comes off, so any steps ahead of it
                        // go too; if it is not in the queue, the queue ends up empty and
                        // takeAction runs.
                        PendingAction lastAction = mActionQueue.poll();
                        if (lastAction == action) {
                            break;
                        }
                    }
                    // This local shadows the parameter and is the new head, started if present.
                    PendingAction action = mActionQueue.peek();
                    if (action != null) {
                        action.start();
                    } else {
                        takeAction();
                    }
                }
            }
        });
    }

    private void clearActions() {
        if (mActionQueue != null) {
            // Emptied rather than set to null, so later peeks return null instead of failing.
            mActionQueue.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending steps are dropped once the fragment is destroyed.
        clearActions();
    }

    /**
     * Requests runtime permissions through the host, which is cast to BaseActivity, reporting the
     * denied ones before and the outcome after. It finishes only from the listener: a full grant
     * advances the queue, anything else clears it and shows a toast. Any exception while starting,
     * including a failed cast, clears the queue.
     */
    public class PermissionsAction implements PendingAction {
        @Override
        public void start() {
            try {
                final Activity activity = getActivity();
                if (activity == null) {
                    clearActions();
                    return;
                }

                // Only the denied subset is reported, while the full list from getPermissions is
                // requested.
                String[] needRequestPermissions = PermissionUtils.getDeniedPermissions(activity, getPermissions());
                PermissionUtils.reportPermissions(activity, getTrigger(), needRequestPermissions, null);

                ((BaseActivity) activity).requestPermissions(getPermissions(), new BaseActivity.PermissionResultListener() {
                    @Override
                    public void onRequestPermissionsResult(String[] newGrantedPermissions, boolean[] newGrantedPermissionsState,
                                                           final String[] existGrantedPermissions, final boolean[] existGrantedPermissionsState) {
                        Context appContext = activity.getApplicationContext();
                        PermissionUtils.reportPermissions(appContext, getTrigger(), existGrantedPermissions, existGrantedPermissionsState);

                        // Judged on the newly requested states alone; e.g. two requested with one
                        // denied fails and clears the queue.
                        if (PermissionUtils.allGranted(newGrantedPermissionsState)) {
                            finishPermissionAction(PermissionsAction.this);
                        } else {
                            clearActions();
                            Logger.debug(TAG, "show no permission toast.");
                            MessageToast.makeText(activity, R.string.ws_no_permissions_tips, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception e) {
                clearActions();
                Logger.error(TAG, "error", e);
            }

        }

        @Override
        public void handleResult(int requestCode, int resultCode) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "on activity result request = " + requestCode
                        + ", this is " + this);
            }
            //not handle
        }

        @Override
        public void isDone() {
        }

    }

    /**
     * Opens the usage access screen through the app's intent, marked with
     * OPEN_APPUSAGE_PERMISSION, and shows a toast telling the user what to tap. Whether it was
     * granted is checked in isDone on resume.
     */
    public class UsageAccessAction implements PendingAction {
        @Override
        public void start() {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                clearActions();
                return;
            }
            try {
                Intent appUsageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "in Enty Fragment before app usage permission");
                }
                final String className = EntryFragment.this.getClass().getName();
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "in Enty Fragment class name " + className);
                }
                startPermissionActivity(OPEN_APPUSAGE_PERMISSION, QuaveVexIntents.APP_USAGE_PERMISSION_REQUEST_ACTIVITY.getIntentObj(getContext().getApplicationContext()));

                // The app name is substituted into the instruction text before the toast shows.
                String instructionText = getString(R.string.tap_on_app_in_usage_stats_settings);
                String appname = getString(R.string.app_name);
                instructionText = StringFormatter.format(instructionText, new String[]{appname});
                MessageToast.makeText(getActivity(), instructionText, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                clearActions();
                Logger.error(TAG, "error", e);
            }
        }

        @Override
        public void handleResult(int requestCode, int resultCode) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "on activity result request = " + requestCode
                        + ", this is " + this);
            }

        }

        @Override
        public void isDone() {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (!shouldOpenUsageAccessSettings(activity)) {
                finishPermissionAction(this);
            } else {
                clearActions();
            }
        }
    }

    /**
     * Opens the modify-system-settings screen with request code 10 and records analytics when a
     * trigger exists. handleResult records only a grant event; the queue advances in isDone once
     * writing settings is allowed.
     */
    public class SystemSettingsAction implements PendingAction {
        @Override
        public void start() {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                clearActions();
                return;
            }
            try {
                Analytics analytics = new Analytics();
                if (getTrigger() != null) {
                    analytics.trackPermissionRequested(activity, "Modify System settings", getTrigger());
                }
                Intent intent = QuaveVexIntents.MODIFY_SYSTEM_SETTINGS_PERMISSION_REQUEST.getIntentObj(getContext().getApplicationContext());
                startActivityForResult(intent, 10);
            } catch (Exception e) {
                clearActions();
                Logger.error(TAG, "error", e);
            }

        }

        @Override
        public void handleResult(int requestCode, int resultCode) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "on activity result request = " + requestCode
                        + ", this is " + this);
            }

            // Without an attached activity the grant cannot be checked, so nothing is recorded.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            Analytics analytics = new Analytics();
            if (PermissionUtils.canWriteSettings(activity) && getTrigger() != null) {
                analytics.trackPermissionGranted(activity, "Modify System settings", getTrigger());
            }
        }

        @Override
        public void isDone() {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (!shouldOpenSystemSettings(activity)) {
                finishPermissionAction(this);
            }
        }
    }

    /**
     * Same flow as the system-settings step for drawing over other apps, with request code 11:
     * analytics on request and grant, advancement in isDone.
     */
    public class DrawOverlaysAction implements PendingAction {
        @Override
        public void start() {
            final Activity activity = getActivity();
            if (activity == null) {
                clearActions();
                return;
            }

            try {
                Analytics analytics = new Analytics();
                if (getTrigger() != null) {
                    analytics.trackPermissionRequested(activity, "Draw Over Apps", getTrigger());
                }
                Intent intent = QuaveVexIntents.DRAW_OVER_OTHER_APPS_REQUEST_ACTION.getIntentObj(activity.getApplicationContext());
                startActivityForResult(intent, 11);
            } catch (Exception e) {
                clearActions();
                Logger.error(TAG, "error", e);
            }
        }

        @Override
        public void handleResult(int requestCode, int resultCode) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "on activity result request = " + requestCode
                        + ", this is " + this);
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            Analytics analytics = new Analytics();
            if (PermissionUtils.canDrawOverlays(activity) && getTrigger() != null) {
                analytics.trackPermissionGranted(activity, "Draw Over Apps", getTrigger());
            }
        }

        @Override
        public void isDone() {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            if (!shouldOpenDrawOverlays(activity)) {
                finishPermissionAction(this);
            }
        }
    }
}
