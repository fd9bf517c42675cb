/*
 * Shows a bottom-sheet guide listing the runtime permission groups and special accesses the caller
 * still needs. The caller passes permission names, plus flags for writing system settings, drawing
 * over other apps and usage access. onCreate reduces the names to groups that are still denied and
 * closes with RESULT_OK when nothing remains. Otherwise it inflates the layout and builds one row
 * per item, using static tables that map group names to labels and icons. The main button returns
 * RESULT_OK and cancel just closes. onStart repeats the check each time the screen becomes
 * visible, closing automatically once everything is granted.
 */
package com.zenrivio.app;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.mms.resources.R;
import com.zenrivio.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PermissionGuideActivity extends BaseActivity implements
        ActionBarListener {

    /**
     * Maps a permission group name to the string resource used as its row label; filled once by
     * the static block.
     */
    private static final HashMap<String, Integer> permissionTitles = new HashMap<>();
    /**
     * Maps a permission group name to its row icon; every group currently uses the same drawable.
     */
    private static final HashMap<String, Integer> permissionIcons = new HashMap<>();

    private static final String TAG = PermissionGuideActivity.class.getName();
    private Button centerButton = null;
    private TextView cancelButton = null;
    private TextView titleView = null;
    private TextView descView = null;
    private TextView summaryView = null;
    private ViewGroup permissionsContainer = null;
    private ViewGroup guideView = null;
    private View contentView = null;

    /**
     * Holds permission group names, the keys from getPermissionGroups, not single permissions. It
     * stays null when the extra is missing or the denied-permission lookup returns null.
     */
    private String[] permissions;

    private String title;
    private String description;
    private String summary;
    private boolean modifySystemSettings;
    private boolean drawOverOtherApps;
    private boolean usageAccess;

    private Intent intent = null;
    private Animation enterAnimation = null;
    private Animation exitAnimation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        intent = getIntent();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "in PermissionGuideActivity");
        }

        //permission list
        String[] requestedPermissions = intent.getStringArrayExtra("permissions");
        if (requestedPermissions != null) {
            // Requested permissions are first narrowed to the denied ones and then grouped. Only
            // the group keys are kept, so each group appears at most once.
            String permissionsArray[] = PermissionUtils.getDeniedPermissions(this, requestedPermissions);
            if (permissionsArray != null) {
                permissions = PermissionUtils.getPermissionGroups(permissionsArray, null).keySet().toArray(new String[]{});
            }

            // On API 26 and above, a group is dropped as soon as any one of its member permissions
            // is already held. For example, if a group has members A and B and only B is granted,
            // the whole group disappears from the list.
            if ((android.os.Build.VERSION.SDK_INT >= 26) && (permissions != null) && (permissions.length > 0)) {
                List<String> needRequestPermissions = new ArrayList<>();

                needRequestPermissions.addAll(Arrays.asList(permissions));

                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];

                    // Each group name must be a key of groupPermissions, because the member list
                    // is iterated without a null check.
                    ArrayList<String> permissionsPerGroup = PermissionUtils.groupPermissions.get(permission);
                    for (int j=0; j<permissionsPerGroup.size(); j++) {
                        String permissionPerGroup = permissionsPerGroup.get(j);
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "permission in " + permission + " : " + permissionPerGroup);
                        }
                        if (PermissionUtils.hasPermission(this, permissionPerGroup)) {
                            // The removal works on a separate list, so the permissions array being
                            // looped over keeps its length and indices.
                            needRequestPermissions.remove(permission);
                            break;
                        }
                    }
                }

                //ArrayList to Array Conversion
                permissions = new String[needRequestPermissions.size()];
                // The array is sized to the list beforehand, so toArray fills it in place; the
                // result may have length 0.
                needRequestPermissions.toArray(permissions);
            }
        }

        //will modify system settings
        modifySystemSettings = intent.getBooleanExtra("modify_system_settings", false);

        //will draw over other apps
        drawOverOtherApps = intent.getBooleanExtra("draw_over_other_apps", false);

        //will require usage access
        usageAccess = intent.getBooleanExtra("usage_access", false);

        //already get all??
        if (!modifySystemSettings && !drawOverOtherApps && !usageAccess) {
            // With no special access requested and no groups left, nothing needs granting. The
            // activity closes with RESULT_OK before inflating any layout, and the return keeps the
            // rest of onCreate away from views that were never found.
            if (permissions == null || permissions.length == 0) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "will now finish activity");
                }
                setResult(RESULT_OK);
                finish();
                return;
            }
        }

        title = intent.getStringExtra("title");
        summary = intent.getStringExtra("summary");
        description = intent.getStringExtra("description");

        setContentView(R.layout.permission_guide);
        enterAnimation = AnimationUtils.loadAnimation(this,
                R.anim.popup_bottom_in);
        exitAnimation = AnimationUtils.loadAnimation(this,
                R.anim.popup_bottom_out);

        permissionsContainer = findViewById(R.id.permissions);
        centerButton = findViewById(R.id.permission_centerBtn);
        cancelButton = findViewById(R.id.permission_cancelBtn);

        titleView = findViewById(R.id.permission_title);
        descView = findViewById(R.id.permission_desc);
        summaryView = findViewById(R.id.permission_summary);
        contentView = findViewById(R.id.permission_guide_content_view);
        guideView = findViewById(R.id.permission_guide);

        // updateViews reads both the fields taken from the extras and the views found above, so it
        // must run after both.
        updateViews();

        // The null checks let a layout omit either button without crashing.
        if (centerButton != null) {
            centerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        if (cancelButton != null) {
            cancelButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel finishes without calling setResult, so the caller receives the
                    // default RESULT_CANCELED.
                    finish();
                }
            });
        }

        String trigger = intent.getStringExtra("Trigger");
        // A missing Trigger extra is recorded as an empty string.
        if(trigger == null) {
            trigger = "";
        }

        PermissionUtils.recordTrigger(getApplicationContext(),trigger);
    }

    /**
     * Rows are added in a fixed order: usage access, system settings, each remaining group, then
     * overlay. Rows are only appended, never cleared, so calling this again adds a second copy of
     * every row.
     */
    public void updateViews() {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(description)) {
            descView.setText(description);
            descView.setVisibility(View.VISIBLE);
        } else {
            descView.setVisibility(View.GONE);
        }

        if (usageAccess) {
            String trigger = intent.getStringExtra("Trigger");
            PermissionUtils.recordUsageAccessTrigger(getApplicationContext(), trigger);
            permissionsContainer.addView(createPermissionItem(R.string.ws_app_usage_info, R.drawable.ic_menu_drawer_settings));
        }

        if (modifySystemSettings) {
            permissionsContainer.addView(createPermissionItem(R.string.permission_write_system_settings, R.drawable.ic_menu_drawer_settings));
        }

        if (permissions != null) {
            for (String permission : permissions) {
                // A group with no entry in the tables gives a null title and icon, and
                // createPermissionItem then leaves that row's label and image as inflated.
                Integer title = permissionTitles.get(permission);
                Integer icon = permissionIcons.get(permission);
                permissionsContainer.addView(createPermissionItem(title, icon));
            }
        }

        if (drawOverOtherApps) {
            permissionsContainer.addView(createPermissionItem(R.string.ws_lock_permit_draw_over, R.drawable.ic_menu_drawer_settings));
        }

        if (!TextUtils.isEmpty(summary)) {
            summaryView.setText(summary);
            summaryView.setVisibility(View.VISIBLE);
        } else {
            summaryView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        //already get all??
        boolean alreadyGetAll = modifySystemSettings && !PermissionUtils.canWriteSettings(this) ? false : true;

        alreadyGetAll = drawOverOtherApps && !PermissionUtils.canDrawOverlays(this) ? false : alreadyGetAll;

        alreadyGetAll = usageAccess && !PermissionUtils.hasUsageAccess(this) ? false : alreadyGetAll;

        alreadyGetAll = (permissions == null || permissions.length == 0) ? alreadyGetAll : false;

        // onStart runs again when the user comes back from a settings screen, so granting the
        // special accesses there closes the guide without a button press.
        if (alreadyGetAll) {
            // Closing here reports RESULT_OK, like the main button.
            setResult(RESULT_OK);
            finish();
        }
    }

    private View createPermissionItem(Integer title, Integer icon) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflating against the container without attaching it gives the row that container's
        // layout params, while leaving the actual addView to the caller.
        View view = layoutInflater.inflate(R.layout.permission_guide_item, permissionsContainer, false);
        TextView lable = view.findViewById(R.id.lable);
        if (title != null) {
            lable.setText(title);
        }
        ImageView image = view.findViewById(R.id.image);
        if (icon != null) {
            image.setImageResource(icon);
        }
        return view;
    }

    static {
        // These keys must match the group names produced by getPermissionGroups for a row to get
        // its label and icon.
        permissionTitles.put(
                "android.permission-group.CONTACTS",
                R.string.permission_contacts);
        permissionTitles.put(
                "android.permission-group.CAMERA",
                R.string.permission_camera);
        permissionTitles.put(
                "android.permission-group.LOCATION",
                R.string.permission_location);
        permissionTitles.put("android.permission-group.SMS",
                R.string.permission_SMS);
        permissionTitles.put(
                "android.permission-group.STORAGE",
                R.string.permission_storage);
        permissionTitles.put(
                "android.permission-group.PHONE",
                R.string.permission_phone);

        permissionIcons
                .put("android.permission-group.CONTACTS",
                        R.drawable.bg_screen_grain);
        permissionIcons.put(
                "android.permission-group.CAMERA",
                R.drawable.bg_screen_grain);
        permissionIcons.put(
                "android.permission-group.LOCATION",
                R.drawable.bg_screen_grain);
        permissionIcons.put("android.permission-group.SMS",
                R.drawable.bg_screen_grain);
        permissionIcons.put(
                "android.permission-group.STORAGE",
                R.drawable.bg_screen_grain);
        permissionIcons.put("android.permission-group.PHONE",
                R.drawable.bg_screen_grain);
    }
}
