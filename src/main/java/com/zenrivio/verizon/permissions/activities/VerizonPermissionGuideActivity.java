/*
 * Hosts one permission dialog, chosen from the permission names passed in the "permissions" intent
 * extra. On a fresh start it reads the extra and rates every listed permission. It then shows a
 * needed dialog or a never-ask dialog, or finishes when neither applies. The dialog reports back
 * through PermissionScreenCallback, and the activity closes with RESULT_OK or RESULT_CANCELED
 * accordingly; any activity result also closes it.
 */
package com.zenrivio.verizon.permissions.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.PermissionGuideActivity;
import com.zenrivio.verizon.permissions.PermissionScreenCallback;
import com.zenrivio.verizon.permissions.fragments.NeverAskPermissionDialogFragment;
import com.zenrivio.verizon.permissions.fragments.PermissionDialogFragment;
import com.zenrivio.verizon.permissions.fragments.PermissionNeededDialogFragment;
import com.zenrivio.verizon.vpn.utils.VZPermissionUtil;
import com.zenrivio.verizon.vpn.utils.VZPermissionUtil.PermissionStatus;
import com.zenrivio.widget.FrameLayout;

/**
 * This is the wrapper Activity for the Permission dialogs
 */
public class VerizonPermissionGuideActivity extends PermissionGuideActivity implements PermissionScreenCallback {
  private static final String TAG = VerizonPermissionGuideActivity.class.getSimpleName();

  private FrameLayout container;
  /**
   * Set only on a fresh start; after recreation it stays null, and no code path reads it then.
   */
  private String[] permissions;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupLayout();
    // A recreated activity keeps its restored dialog fragment, so the extra is read only the first
    // time.
    if (savedInstanceState == null) {
      readPermissionsExtra();
    }
  }

  private void setupLayout() {
    container = new FrameLayout(this);
    container.setId(1);
    setContentView(container);
  }

  /**
   * If permission extras are not set, we may need to abort as it will not be possible to display the relevant
   * messages.
   */
  private void readPermissionsExtra() {
    this.permissions = getIntent().getStringArrayExtra("permissions");
    if (permissions != null && permissions.length > 0) {
      handlePermissions();
    } else {
      finish();
    }
  }

  private void handlePermissions() {
    // get the permission group status
    PermissionStatus status = computePermissionStatus(); // get all the permission status and return the most important

    Logger.d(TAG, "Permission severity: " + status);
    // PERMISSION_ACCEPTED and any other status reach default, which calls finish() without
    // setResult, so the caller receives Android's default RESULT_CANCELED.
    switch (status) {
      case PERMISSION_NEEDED:
        showDialog(new PermissionNeededDialogFragment());
        break;
      case NEVER_ASK_PERMISSION_AGAIN:
        showDialog(new NeverAskPermissionDialogFragment());
        break;
      default:
        finish();
    }
  }

  /**
   * Worst-wins rule: start at PERMISSION_ACCEPTED and keep any status with a higher getSeverity();
   * e.g. if only one of three listed permissions rates above PERMISSION_ACCEPTED, that one status
   * is returned.
   */
  private PermissionStatus computePermissionStatus() {
    PermissionStatus mostImportantStatus = PermissionStatus.PERMISSION_ACCEPTED;

    for (String permission : permissions) {
      PermissionStatus status = VZPermissionUtil.getPermissionStatus(this, permission);
      if (status.getSeverity() > mostImportantStatus.getSeverity()) {
        mostImportantStatus = status;
      }
    }
    return mostImportantStatus;
  }

  /**
   * Adds the dialog to the container with no back-stack entry.
   */
  private void showDialog(PermissionDialogFragment permissionDialogFragment) {
    Logger.d(TAG, "Loading " + permissionDialogFragment.getClass().getSimpleName());

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.add(container.getId(), permissionDialogFragment);
    transaction.show(permissionDialogFragment);
    transaction.commit();
  }

  @Override
  public void onPermissionsAllowed() {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void onPermissionsDenied() {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Whatever the returning codes, the activity closes without changing its result.
   */
  @Override
  public void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
    super.onCustomActivityResult(requestCode, resultCode, data);
    Logger.d(TAG, "Inside onCustomActivityResult");
    finish();
  }

}
