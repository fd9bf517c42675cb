/*
 * Runs the phone-permission step at app launch. Each time the activity starts, it rates
 * READ_PHONE_STATE, plus READ_PHONE_NUMBERS on API 30 and above. It then either finishes at once
 * or loads a fragment into a single FrameLayout, passing a permission list under the "permissions"
 * argument. The fragments answer through the PermissionScreenCallback methods, which either
 * request the missing permissions or finish. The system's answer to a request comes back in
 * onRequestPermissionsResult. Except in abortPermissionFlow, the result is always set by
 * setResultCode, so it depends only on whether READ_PHONE_STATE is granted.
 */
package com.zenrivio.verizon.permissions.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.permissions.PermissionScreenCallback;
import com.zenrivio.verizon.permissions.fragments.HandleNeverAskPermissionAgainFragment;
import com.zenrivio.verizon.permissions.fragments.HandlePermissionNeededFragment;
import com.zenrivio.verizon.permissions.fragments.LearnMoreFragment;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.utils.VZPermissionUtil;
import com.zenrivio.widget.FrameLayout;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity hosting the consolidated permission screens.
 */
public class ConsolidatedPermissionsGuideActivity extends BaseActivity implements ActivityPlugin, PermissionScreenCallback {
    private static final String TAG = ConsolidatedPermissionsGuideActivity.class.getSimpleName();

    /**
     * Holds every fragment this activity shows; its fixed id 1 is the key used to add fragments
     * and to find the current one for removal.
     */
    private FrameLayout container;

    /**
     * Permissions that decide the group status and the missing list; READ_PHONE_NUMBERS joins
     * READ_PHONE_STATE on API 30 (R) and above, so the list has one or two entries.
     */
    protected List<String> getPhonePermissions() {
        List<String> phonePermissions = new ArrayList<>();
        phonePermissions.add(android.Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            phonePermissions.add(android.Manifest.permission.READ_PHONE_NUMBERS);
        }
        return phonePermissions;
    }

    /**
     * The one permission that decides the result code and gates the follow-up READ_PHONE_NUMBERS
     * request.
     */
    private final String phonePermission = android.Manifest.permission.READ_PHONE_STATE;

    /**
     * Base of the list handed to fragments before the consolidated screen has been shown;
     * getDialogPermissions adds accessibility and location entries on top of it.
     */
    protected List<String> getAllPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(android.Manifest.permission.READ_PHONE_STATE);
        permissions.add(android.Manifest.permission.READ_SMS);
        permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions.add(android.Manifest.permission.READ_PHONE_NUMBERS);
        }
        return permissions;
    }

    @Override
    protected boolean requiresOnboarding() {
        return false;
    }

    protected boolean isAccessibilityRequired() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView; API 11 and above get an action bar, older versions a
        // custom title, both showing welcome_actionbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
        } else {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        super.onCreate(savedInstanceState);

        // Built in code rather than inflated, and given id 1 so that fragment transactions can
        // target it.
        container = new FrameLayout(this);
        container.setId(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();

            if (actionBar != null) {
                actionBar.setCustomView(R.layout.welcome_actionbar);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }

            setContentView(container);
        } else {
            setContentView(container);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.welcome_actionbar);
        }

        // A launch flagged with accessibility:self_launch only sets the current result and closes;
        // because finish() is called inside onCreate, the system skips onStart, so no permission
        // screen is evaluated.
        if (getIntent().getBooleanExtra("accessibility:self_launch", false)) {
            finishWithResult();
        }
    }

    @Override
    protected void onStart() {
        // Re-evaluated on every start, so coming back from a dialog or another screen refreshes
        // which fragment is shown.
        super.onStart();
        updatePermissionState();
    }

    /**
     * update permission state based on the state call backs accordingly
     */
    private void updatePermissionState() {

        // get the permission group status
        String[] permissionGroupList = getPhonePermissions().toArray(new String[0]);
        // Starts at the least severe status and keeps any status with a higher getSeverity(), so a
        // single permission needing attention decides for the whole group; e.g. READ_PHONE_STATE
        // accepted and READ_PHONE_NUMBERS needed gives PERMISSION_NEEDED.
        VZPermissionUtil.PermissionStatus groupStatus = VZPermissionUtil.PermissionStatus.PERMISSION_ACCEPTED;
        for (String permission : permissionGroupList) {
            VZPermissionUtil.PermissionStatus status = VZPermissionUtil.getPermissionStatus(this, permission);
            if (status.getSeverity() > groupStatus.getSeverity()) {
                groupStatus = status;
            }
        }

        Logger.d(TAG, "Phone permission status: " + groupStatus);
        switch (groupStatus) {
            case PERMISSION_ACCEPTED:
                // Nothing left to ask on this screen, so it closes at once with a result based on
                // READ_PHONE_STATE.
                requestPhoneNumbersPermission();
                finishWithResult();
                break;
            case PERMISSION_NEEDED:
                showFragment(new HandlePermissionNeededFragment());
                break;
            case NEVER_ASK_PERMISSION_AGAIN:
                showFragment(createNeverAskFragment());
                break;
            // Any other status falls back to the same screen as PERMISSION_NEEDED.
            default:
                showFragment(new HandlePermissionNeededFragment());
                break;
        }
    }

    /**
     * Protected so a subclass can return a different never-ask screen.
     */
    protected HandleNeverAskPermissionAgainFragment createNeverAskFragment() {
        return new HandleNeverAskPermissionAgainFragment();
    }

    /**
     * Read from VpnStorage; it decides which permission list fragments receive and whether a back
     * press is honoured.
     */
    protected boolean isConsolidatedShown() {
        return VpnStorage.getInstance(this).isConsolidatedPermissionsShown();
    }

    /**
     * Replaces whatever sits in the container, using two separate commits queued in order: remove,
     * then add. Fragments get the still-missing phone permissions once the consolidated screen has
     * been shown, and the full dialog list before that.
     */
    private void showFragment(BaseFragment fragment) {
        removeCurrentFragment();

        Logger.d(TAG, "Loading " + fragment.getClass().getSimpleName());

        Bundle fragmentArgument = new Bundle();
        String[] missingPermissions = isConsolidatedShown() ? getMissingPhonePermissions() : getDialogPermissions();
        fragmentArgument.putStringArray("permissions", missingPermissions);
        fragment.setArguments(fragmentArgument);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(container.getId(), fragment);
        transaction.show(fragment);
        transaction.commit();
    }

    private void removeCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existingFragment = fragmentManager.findFragmentById(container.getId());
        if (existingFragment != null) {
            Logger.d(TAG, "Removing old fragment");
            fragmentManager.beginTransaction().remove(existingFragment).commit();
        }
    }

    /**
     * Filters getPhonePermissions() down to those not granted; e.g. on API 30 with only
     * READ_PHONE_STATE granted it returns {READ_PHONE_NUMBERS}, and with both granted it returns
     * an empty array, never null.
     */
    private String[] getMissingPhonePermissions() {
        List<String> permissions = new ArrayList<>();;
        for(String permission: getPhonePermissions()){
            if(!PermissionUtils.hasPermission(this, permission))
                permissions.add(permission);
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    /**
     * Builds the list without checking grant state; on API 30 with the default hooks it has six
     * entries: the four from getAllPermissions, BIND_ACCESSIBILITY_SERVICE and
     * ACCESS_FINE_LOCATION.
     */
    private String[] getDialogPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.addAll(getAllPermissions());

        if (isAccessibilityRequired() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            permissions.add(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE);
        }

        if (needsLocationPermission()) {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return permissions.toArray(new String[permissions.size()]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array means the request produced no answer, so nothing is recorded
        // or reported.
        if (permissions.length == 0) {
            return;
        }
        VpnStorage.getInstance(this).setPermissionResultReceived(true);
        Logger.d(TAG, "Permission results received");
        // logPermissionResults also requests READ_PHONE_NUMBERS and calls finish(); finish() does
        // not end this method, so the results below are still converted and reported.
        logPermissionResults(permissions, grantResults);

        // Maps each grant code to a boolean by position, so results[i] matches permissions[i].
        boolean[] results = new boolean[grantResults.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        reportPermissionStatus(permissions, results);
    }

    private void logPermissionResults(String[] permissions, int[] grantResults) {
        // Per-permission lines are built only when debug logging is enabled for TAG.
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            for (int i = 0; i < permissions.length; i++) {
                Logger.d(TAG, "Permission: " + permissions[i] + ", result: " + grantResults[i]);
            }
        }
        requestPhoneNumbersPermission();
        finishWithResult();
    }

    private void requestPhoneNumbersPermission() {
        // READ_PHONE_NUMBERS exists only from API 30 (R). It is requested only when
        // READ_PHONE_STATE is granted and it is not, under the same request code 1 as the main
        // request, so its answer also lands in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        if(PermissionUtils.hasPermission(this, phonePermission) && !PermissionUtils.hasPermission(this, android.Manifest.permission.READ_PHONE_NUMBERS)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_NUMBERS}, 1);
        }
    }

    /**
     * Called by the shown fragment when the user agrees. It reports the missing list with null
     * results before asking, then requests that list with code 1; when nothing is missing, the
     * activity simply closes.
     */
    @Override
    public void onPermissionsAllowed() {
        Logger.d(TAG, "Requesting permissions");
        String[] missingPermissions = getMissingPhonePermissions();
        reportPermissionStatus(missingPermissions, null);
        if (missingPermissions != null && missingPermissions.length > 0) {
            ActivityCompat.requestPermissions(this, missingPermissions, 1);
        } else {
            finishWithResult();
        }
    }

    /**
     * The user declined on the fragment, so the activity closes without asking; the result still
     * follows READ_PHONE_STATE.
     */
    @Override
    public void onPermissionsDenied() {
        finishWithResult();
    }

    /**
     * Any returning activity result ends this screen, whatever its codes.
     */
    @Override
    public void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        super.onCustomActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "Inside onCustomActivityResult");
        finishWithResult();
    }

    protected void finishWithResult() {
        setResultCode();
        finish();
    }

    /**
     * RESULT_OK exactly when READ_PHONE_STATE is granted; READ_SMS, storage and READ_PHONE_NUMBERS
     * have no effect on it.
     */
    private void setResultCode() {
        if (PermissionUtils.hasPermission(this, phonePermission)) {
            Logger.d(TAG, "Phone permission granted. Setting RESULT_OK");
            setResult(RESULT_OK);
        } else {
            Logger.d(TAG, "Phone permission NOT granted. Setting RESULT_CANCELED");
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Back press is ignored the first time the consolidated permissions are shown, unless a fragment is on the
     * back stack.
     */
    @Override
    public void onBackPressed() {
        // Back is honoured outright only when both the permission screen and the consolidated
        // screen are recorded as shown.
        if (VpnStorage.getInstance(this).wasPermissionScreenShown() && isConsolidatedShown()) {
            Logger.d(TAG, "Consolidated permissions shown before, so calling super.onBackPressed");
            setResultCode();
            super.onBackPressed();
        } else {
            Logger.d(TAG, "Showing consolidated permissions for the first time, so ignore back press");
            FragmentManager fm = getSupportFragmentManager();
            Logger.d(TAG, "fm count-->" + (fm.getBackStackEntryCount()));

            // On a first showing, only a back-stack entry lets back through; in this class only
            // showLearnMore adds one, so back then pops the learn-more page.
            if (fm.getBackStackEntryCount() > 0) {
                setResultCode();
                super.onBackPressed();

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * True from API 27 upward, because the check is strictly greater than O (26).
     */
    protected boolean needsLocationPermission() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O;
    }

    /**
     * Unlike showFragment, this keeps the current fragment and pushes the learn-more page onto the
     * back stack, which is what lets onBackPressed pop it.
     */
    public void showLearnMore() {
        LearnMoreFragment fragment = new LearnMoreFragment();

        Logger.d(TAG, "Loading " + fragment.getClass().getSimpleName());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(container.getId(), fragment);
        transaction.show(fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Clears the activation and onboarding flags, broadcasts the local service shutdown intent and
     * cancels scheduled jobs before closing; the permission_abort extra with RESULT_CANCELED lets
     * the caller tell an abort from a plain cancel.
     */
    public void abortPermissionFlow() {
        SettingsStore.getInstance(this).setActivated(false);
        SettingsStore.getInstance(this).setOnboardingComplete(false);

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuaveVexIntents.SERVICE_SHUTDOWN.toString()));
        JobScheduler2.cancelAll(this);
        Intent intent = new Intent();
        intent.putExtra("permission_abort", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean showBackButton() {
        return false;
    }

    /**
     * Runs PermissionUtils.reportPermissions on BackgroundExecutor under the label "App Launch";
     * results may be null, as when onPermissionsAllowed reports before asking.
     */
    private void reportPermissionStatus(final String[] permissions, final boolean[] results) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PermissionUtils.reportPermissions(ConsolidatedPermissionsGuideActivity.this, "App Launch", permissions, results);
            }
        });
    }
}
