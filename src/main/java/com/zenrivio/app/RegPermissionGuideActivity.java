/*
 * Shows a guide screen that lists permission groups before forwarding to the intent carried in the
 * "intent" extra. onCreate accepts that intent only if it resolves to an activity in this package,
 * then wires the views and a PermissionCallback. loadPermissionGroups then chooses the wording and
 * renders the list, or starts the target at once when no group is left to check. The allow button
 * requests permissions through the inherited requestPermissions. notifyPermissionResult then calls
 * onGranted, which starts the target with RESULT_OK, or onRejected, which reloads the screen in
 * retry wording. The cancel button either ends with RESULT_CANCELED or feeds an all-denied result
 * into that same path.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.mms.resources.R;
import com.zenrivio.registration.storage.PermissionConfig;
import com.zenrivio.utils.PermissionUtils;

import java.util.HashMap;
import java.util.Objects;

public class RegPermissionGuideActivity extends BaseActivity implements ActionBarListener {

    /**
     * Maps a permission group name to its label string; a group not found here gets a row whose
     * label keeps the item layout's default text.
     */
    private static final HashMap<String, Integer> permissionLabels = new HashMap();
    /**
     * Looked up with the same group keys; a group missing here keeps the item layout's default
     * image.
     */
    private static final HashMap<String, Integer> permissionIcons = new HashMap();

    private Button centerButton = null;
    private TextView cancelButton = null;
    private TextView titleView = null;
    private TextView descriptionView = null;
    private TextView summaryView = null;
    private ViewGroup permissionsContainer = null;
    private ViewGroup guideContainer = null;
    private View contentView = null;

    private String titleText;
    private String descriptionText;
    private String summaryText;
    private String[] permissionGroups;
    /**
     * The forwarded target. Once onCreate passes the package check, onGranted and the empty-group
     * path of loadPermissionGroups start it.
     */
    private Intent launchIntent = null;
    /**
     * Read from the "trigger_id" extra, which defaults to 0. The value 4 selects the premium title
     * and description in loadPermissionGroups.
     */
    private int triggerId = -1;

    private PermissionCallback permissionCallback;

    static {
        permissionLabels.put("android.permission-group.CONTACTS", R.string.permission_contacts);
        permissionLabels.put("android.permission-group.CAMERA", R.string.permission_camera);
        permissionLabels.put("android.permission-group.LOCATION", R.string.permission_location);
        permissionLabels.put("android.permission-group.SMS", R.string.permission_SMS);
        permissionLabels.put("android.permission-group.STORAGE", R.string.permission_storage);
        permissionLabels.put("android.permission-group.PHONE", R.string.permission_phone);

        permissionIcons.put("android.permission-group.CONTACTS", R.drawable.bg_screen_grain);
        permissionIcons.put("android.permission-group.CAMERA", R.drawable.bg_screen_grain);
        permissionIcons.put("android.permission-group.LOCATION", R.drawable.bg_screen_grain);
        permissionIcons.put("android.permission-group.SMS", R.drawable.bg_screen_grain);
        permissionIcons.put("android.permission-group.STORAGE", R.drawable.bg_screen_grain);
        permissionIcons.put("android.permission-group.PHONE", R.drawable.bg_screen_grain);
    }

    /**
     * Set only by a non-retry loadPermissionGroups call that finds groups; otherwise it stays null
     * and onCreate reports an empty flow name.
     */
    private String flowName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // The default result is a cancel, so a back press or an early finish reports
        // RESULT_CANCELED. Only the paths that start launchIntent replace it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED, getIntent());

        // On recreation the same intent is started again with CLEAR_TOP and SINGLE_TOP. Setup
        // below still runs for this instance, because the call does not return early.
        if (savedInstanceState != null) {
            // Relaunch the activity instance
            Intent relaunchIntent = getIntent();
            relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(relaunchIntent);
        }

        launchIntent = getIntent().getParcelableExtra("intent");
        // A missing extra, or one that resolves to no activity or to another package, ends the
        // screen with the RESULT_CANCELED already set.
        if (!isOwnActivityIntent(launchIntent)) {
            finish();
            return;
        }
        // Clears all four URI grant flags, so the later startActivity(launchIntent) passes on no
        // URI permission grants that the caller set.
        launchIntent.setFlags(launchIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        triggerId = getIntent().getIntExtra("trigger_id", 0);

        setContentView(R.layout.permission_guide);

        permissionsContainer = findViewById(R.id.permissions);

        centerButton = findViewById(R.id.permission_centerBtn);
        centerButton.setText(R.string.allow_permission);
        cancelButton = findViewById(R.id.permission_cancelBtn);
        titleView = findViewById(R.id.permission_title);
        descriptionView = findViewById(R.id.permission_desc);
        summaryView = findViewById(R.id.permission_summary);
        contentView = findViewById(R.id.permission_guide_content_view);
        guideContainer = findViewById(R.id.permission_guide);

        // Giving these views a click listener makes them clickable, so taps on the background are
        // consumed there and do nothing.
        if(contentView != null){
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // disable click on background
                }
            });
        }
        if(guideContainer != null) {
            guideContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // disable click on background
                }
            });
        }

        // Shared by the allow path (through requestRequiredPermissions) and the cancel path; the
        // permission count passed to onGranted is not used.
        permissionCallback = new PermissionCallback() {

            @Override
            public void onGranted(int ignoredPermissionCount) {
                startActivity(launchIntent);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void onRejected() {
                loadPermissionGroups(true);
            }

        };

        // Must run before the next lines, because it assigns flowName, which is reported just
        // below.
        loadPermissionGroups(false);
        Context applicationContext = getApplicationContext();
        String strFlowType = flowName == null ? "" : flowName;

        PermissionUtils.reportFlow(applicationContext,strFlowType);

        // The second report uses the "Trigger" extra of the forwarded intent, not of this
        // activity's intent.
        String subFlow1 = launchIntent.getStringExtra("Trigger");
        if(subFlow1 == null) subFlow1 = "";
        PermissionUtils.reportFlow(getApplicationContext(),subFlow1);
    }

    /**
     * Called with false from onCreate and with true from onRejected. Each call re-reads the groups
     * and replaces both button listeners before redrawing the views.
     */
    private void loadPermissionGroups(boolean isRetry) {
        permissionGroups = PermissionConfig.getPermissionGroups2Check(this);
        // Null or empty means there is nothing to ask for, so the screen forwards and finishes as
        // if everything had been granted, on a first load or a retry alike.
        if (permissionGroups == null || permissionGroups.length == 0) {
            // No permission group to request: continue with the launch intent
            startActivity(launchIntent);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            return;
        }

        // Retry wording replaces both texts and leaves flowName as the first load set it.
        if (isRetry) {
            titleText = getString(R.string.ws_activation_permission_retry_title);
            descriptionText = getString(R.string.ws_activation_permission_retry_description);
        } else {
            if(triggerId == 4 || triggerId == 4) {
                titleText = getString(R.string.ws_premium_permission_title);
            } else {
                titleText = getString(R.string.ws_activation_permission_title);
            }

            // While required permissions remain, the flow is "Force Registration" and the
            // activation description is used for every trigger. Otherwise it is "Frictionless
            // FTUE", with the description chosen by triggerId.
            if(PermissionConfig.getRequiredPermissions2Check(this).length > 0){
                flowName = "Force Registration";
                descriptionText = getString(R.string.ws_activation_permission_description);
            }else {
                flowName = "Frictionless FTUE";
                if(triggerId == 4 || triggerId == 4) {
                    descriptionText = getString(R.string.ws_premium_permission_description);
                } else {
                    descriptionText = getString(R.string.ws_activation_permission_description);
                }
            }

        }

        // Hides the list and content, then requests permissions; the outcome comes back through
        // notifyPermissionResult into permissionCallback.
        if (centerButton != null) {
            centerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionsContainer.setVisibility(View.GONE);
                    contentView.setVisibility(View.GONE);
                    requestRequiredPermissions(permissionCallback);
                    hideGuideContainer();
                }

            });
        }

        if (cancelButton != null) {
            cancelButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try{
                            // With required permissions still outstanding, cancelling is final:
                            // the result is RESULT_CANCELED and the screen finishes.
                            if (PermissionConfig.getRequiredPermissions2Check(RegPermissionGuideActivity.this).length > 0) {
                                setResult(Activity.RESULT_CANCELED, getIntent());
                                finish();
                            } else {
                                // Reports every group as denied: a new boolean array defaults to
                                // all false. Only required groups fail the check, so with two
                                // optional groups the results {false,false} leave
                                // allPermissionGranted true, and onGranted(0) still starts the
                                // target.
                                String[] pgroups = PermissionConfig.getPermissions2Check(RegPermissionGuideActivity.this);
                                notifyPermissionResult(permissionCallback, pgroups, new boolean[pgroups.length], new String[0], new boolean[0]);
                            }
                    } catch (Exception e) {
                        Logger.error("RegPermissionGuideActivity","error",e);
                        setResult(Activity.RESULT_CANCELED, getIntent());
                        finish();
                    }
                }
            });
        }

        onFlowComplete();

        updateViews();
    }

    /**
     * Fills the title and description, hiding each one when its text is null or empty, then
     * rebuilds the permission rows from permissionGroups.
     */
    private void updateViews() {
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(descriptionText)) {
            descriptionView.setText(descriptionText);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Clearing first keeps a retry redraw from duplicating rows.
        permissionsContainer.removeAllViews();
        for (String group : permissionGroups) {
            Integer labelResId = permissionLabels.get(group);
            Integer iconResId = permissionIcons.get(group);

            // Inflates with attachToRoot false so the container's layout params are applied, then
            // adds the row explicitly.
            View v = layoutInflater.inflate(R.layout.permission_guide_item, permissionsContainer,
                    false);

            permissionsContainer.addView(v);

            TextView labelTv = v.findViewById(R.id.lable);
            if (labelResId != null) {
                labelTv.setText(labelResId);
            }

            ImageView imageView = v.findViewById(R.id.image);
            if (iconResId != null) {
                imageView.setImageResource(iconResId);
            }
        }

        // An email row is always appended after the group rows; it does not come from
        // permissionGroups.
        View v = layoutInflater.inflate(R.layout.permission_guide_item, permissionsContainer, false);
        permissionsContainer.addView(v);

        TextView labelTv = v.findViewById(R.id.lable);
        labelTv.setText(R.string.permission_email);

        ImageView imageView = v.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.ic_email);

        if(!TextUtils.isEmpty(summaryText)){
            summaryView.setText(summaryText);
            summaryView.setVisibility(View.VISIBLE);
        }else{
            summaryView.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE keeps the container's layout space, whereas the list and content views are set
     * GONE.
     */
    private void hideGuideContainer() {
        guideContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Resolves the intent through the package manager and accepts it only when the chosen activity
     * belongs to this app's package; a null intent is rejected.
     */
    private boolean isOwnActivityIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        ComponentName component = intent.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    /**
     * Reports the other permissions, then decides granted or rejected using only the permissions
     * whose config says they are required.
     */
    private void notifyPermissionResult(PermissionCallback callback,
                                        String[] permissions,
                                        boolean[] results,
                                        String[] otherPermissions,
                                        boolean[] otherResults) {
        PermissionUtils.reportPermissions(getApplicationContext(),"Registration",otherPermissions,otherResults);

        boolean allPermissionGranted = true;
        // The loop stops at the shorter of the two arrays, so arrays of different lengths never
        // index out of range.
        for (int i = 0; i < permissions.length && i < results.length; i += 1) {
            // Below KitKat nothing is checked, so allPermissionGranted stays true and onGranted
            // always follows.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // requireNonNull throws a NullPointerException for a permission that has no config
                // entry.
                if (Objects.requireNonNull(PermissionConfig.getPermissionConfig(permissions[i])).isRequired(this) && !results[i]) {
                    allPermissionGranted = false;
                }
            }
        }

        if (callback != null) {
            if (allPermissionGranted) {
                callback.onGranted(otherPermissions.length);
            } else {
                callback.onRejected();
            }

        }
    }

    /**
     * Reports the currently denied permissions before asking, then hands the applicable list to
     * the inherited requestPermissions, whose listener forwards the result to
     * notifyPermissionResult.
     */
    private void requestRequiredPermissions(final PermissionCallback callback) {
        String[] applicablePermissions = PermissionConfig.getPermissions2Check(this);
        String uneffectedPermission[] = PermissionUtils.getDeniedPermissions(getApplicationContext(),applicablePermissions );
        PermissionUtils.reportPermissions(getApplicationContext(),"Registration",uneffectedPermission,null);

        requestPermissions(applicablePermissions, new PermissionResultListener() {
            @Override
            public void onRequestPermissionsResult(String[] permissions,
                                                   boolean[] results,
                                                   String[] otherPermissions,
                                                   boolean[] otherResults) {
                notifyPermissionResult(callback, permissions, results, otherPermissions,
                        otherResults);
            }
        });
    }

    private void onFlowComplete() {
    }

    /**
     * onGranted receives the number of other permissions in the result; onRejected triggers the
     * retry redraw.
     */
    private interface PermissionCallback {
        void onGranted(int otherPermissionCount);

        void onRejected();
    }

}
