/*
 * Shows a checklist screen of the permissions and special accesses that the launching intent asks
 * for, and lets the user proceed only once every one of them is granted. onCreate reads the intent
 * extras, keeps only runtime permissions that are still denied and folds them into permission
 * groups, then finishes at once if nothing is left to ask. Otherwise it inflates one row per item
 * through populateViews. updateProceedState re-checks every item on each onStart, ticks the
 * matching rows and enables the proceed button. It finishes with RESULT_OK as soon as everything
 * is granted. A monitor-policy listener is registered at the end of onCreate and removed in
 * onDestroy.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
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
import com.zenrivio.mms.resources.R;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MonitorChecker;
import com.zenrivio.monitor.MonitorRegistry;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.widget.CheckBox;
import com.ixsarix.utils.StringFormatter;

import java.util.HashMap;

/**
 * Interactive Guide For the user, to guide them through enabling PERMISSIONS.
 */
public class PermissionGuideCheckboxActivity extends BaseActivity implements View.OnClickListener, ActionBarListener {
	/**
	 * Keys are either the four fixed names used for special accesses or permission-group names.
	 * Each key maps to the string resource used as the row label.
	 */
	private static final HashMap<String, Integer> labelResByPermission = new HashMap<String, Integer>();
	/**
	 * Icon resource for each row. It uses the same keys as labelResByPermission.
	 */
	private static final HashMap<String, Integer> iconResByPermission = new HashMap<String, Integer>();
	/**
	 * View id given to each inflated row. setCheckedById and onClick find rows again by these ids,
	 * so the ten values 1 to 10 must stay distinct.
	 */
	private static final HashMap<String, Integer> viewIdByPermission = new HashMap<String, Integer>();
	/**
	 * Ids for the rows that have no literal id in viewIdByPermission. Accessibility uses 1 and
	 * Draw Over Apps uses 2 directly.
	 */
	private static final Integer idContacts = 3, idCamera = 4, idLocation = 5, idSms = 6, idStorage = 7, idPhone = 8, idModifySettings = 9, idAppUsage = 10;

	static {
		labelResByPermission.put("Accessibility", R.string.permission_accessibility);
		labelResByPermission.put("Draw Over Apps", R.string.permission_draw_over_apps);
		labelResByPermission.put("Modify System Settings", R.string.permission_modify_system_settings);
		labelResByPermission.put("App Usage", R.string.permission_usage_acces);
		labelResByPermission.put("android.permission-group.CONTACTS", R.string.permission_contacts);
		labelResByPermission.put("android.permission-group.CAMERA", R.string.permission_camera);
		labelResByPermission.put("android.permission-group.LOCATION", R.string.permission_location);
		labelResByPermission.put("android.permission-group.SMS", R.string.permission_SMS);
		labelResByPermission.put("android.permission-group.STORAGE", R.string.permission_storage);
		labelResByPermission.put("android.permission-group.PHONE", R.string.permission_phone);

		iconResByPermission.put("Accessibility", R.drawable.ic_accessibility);
		iconResByPermission.put("Draw Over Apps", R.drawable.draw_over_apps);
		iconResByPermission.put("Modify System Settings", R.drawable.ic_menu_drawer_settings);
		iconResByPermission.put("App Usage", R.drawable.ic_onboarding_appusage);
		iconResByPermission.put("android.permission-group.CONTACTS", R.drawable.bg_screen_grain);
		iconResByPermission.put("android.permission-group.CAMERA", R.drawable.bg_screen_grain);
		iconResByPermission.put("android.permission-group.LOCATION", R.drawable.bg_screen_grain);
		iconResByPermission.put("android.permission-group.SMS", R.drawable.bg_screen_grain);
		iconResByPermission.put("android.permission-group.STORAGE", R.drawable.bg_screen_grain);
		iconResByPermission.put("android.permission-group.PHONE", R.drawable.bg_screen_grain);

		viewIdByPermission.put("Accessibility", 1);
		viewIdByPermission.put("Draw Over Apps", 2);
		viewIdByPermission.put("Modify System Settings", idModifySettings);
		viewIdByPermission.put("App Usage", idAppUsage);
		viewIdByPermission.put("android.permission-group.CONTACTS", idContacts);
		viewIdByPermission.put("android.permission-group.CAMERA", idCamera);
		viewIdByPermission.put("android.permission-group.LOCATION", idLocation);
		viewIdByPermission.put("android.permission-group.SMS", idSms);
		viewIdByPermission.put("android.permission-group.STORAGE", idStorage);
		viewIdByPermission.put("android.permission-group.PHONE", idPhone);
	}

	/**
	 * Group keys of the requested runtime permissions that are still denied. It is null when the
	 * intent has no "permissions" extra. updateProceedState replaces it on every check.
	 */
	private String[] permissions;// Dangerous Permissions.
	private String title; // default Title
	private String description; // default description
	private String summary; // default summary

	/**
	 * Each flag comes from an intent extra and adds one fixed row. All four default to false.
	 */
	private boolean modifySystemSettings;
	private boolean drawOverApps;
	private boolean usageAccess;
	private boolean accessibility;

	private Button proceedButton = null;
	private TextView cancelButton = null;
	private TextView titleView = null;
	private TextView descView = null;
	private TextView summaryView = null;
	private ViewGroup permissionsContainer = null;
	/**
	 * Kept so that populateViews and updateProceedState can read the extras again after onCreate.
	 */
	private Intent intent = null;

	/**
	 * On any monitor policy change, starts an intent built from a fixed action with
	 * FLAG_ACTIVITY_CLEAR_TOP, which clears activities stacked above an existing instance of the
	 * target in the task.
	 */
	private MonitorRegistry.PolicyChangeListener monitorListener = new MonitorRegistry.PolicyChangeListener() {
		@Override
		public void onMonitorPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
			startActivity(IntentFactory.createIntent(getApplicationContext(), "mcafee.intent.action.permission_guide_check_box").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        intent = getIntent();
        
        String[] dangerousPermissions = intent.getStringArrayExtra("permissions");
        
        if (dangerousPermissions != null) {
        	// Drops the permissions that are already granted before grouping, so granted groups
        	// never get a row.
        	String[] tDangerPermissions = PermissionUtils.getDeniedPermissions(this,dangerousPermissions) ;
	        
        	if (tDangerPermissions != null) {
        		// Only the map's keys are kept. Several denied permissions in one group, for
        		// example two contact permissions, therefore produce a single CONTACTS row.
        		permissions = PermissionUtils.getPermissionGroups(tDangerPermissions, null).keySet().toArray(new String[0]) ;
        	}
        }
        
        // Each extra key is read exactly as spelled here. A missing key means that access is not
        // requested.
        accessibility = intent.getBooleanExtra("accessiblity_access", false);
        modifySystemSettings = intent.getBooleanExtra("modify_system_settings", false);
        drawOverApps = intent.getBooleanExtra("draw_over_other_apps", false);
        usageAccess = intent.getBooleanExtra("usage_access", false);
        
        /* no need to do. */
        if (!(modifySystemSettings || drawOverApps || usageAccess || accessibility) &&
        	(permissions == null || permissions.length == 0)) {
        	// Finishing inside onCreate skips onStart. The layout is never set and the policy
        	// listener is never registered.
        	finish();
        	return;
        }
        
        this.title = intent.getStringExtra("title");
        this.summary = intent.getStringExtra("summary");
        this.description = intent.getStringExtra("description");
        
        setContentView(R.layout.permission_guide);
        permissionsContainer = findViewById(R.id.permissions);
        proceedButton = findViewById(R.id.permission_centerBtn);
        cancelButton = findViewById(R.id.permission_cancelBtn);
        titleView = findViewById(R.id.permission_title);
        descView = findViewById(R.id.permission_desc);
        summaryView = findViewById(R.id.permission_summary);
        
        // This must follow the findViewById calls, because populateViews writes into those views.
        populateViews();
        
        if (proceedButton != null) {
	        proceedButton.setText(R.string.button_proceed_text);
	        proceedButton.setOnClickListener(
		        new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	// Re-checks before leaving, so RESULT_OK is set only when every item is
		            	// granted. Otherwise the activity finishes with the default result,
		            	// RESULT_CANCELED.
		            	if (updateProceedState()) {
		            		setResult(Activity.RESULT_OK);
		            	}
		            	finish();
		            }
		        });
        }
        
        if (cancelButton != null) {
        	cancelButton.setText(R.string.button_notNow_text);
        	cancelButton.setVisibility(View.VISIBLE);
        	cancelButton.setOnClickListener(
    	        new View.OnClickListener() {
    	            @Override
    	            public void onClick(View v) {
    	            	// Leaves with the default result, RESULT_CANCELED.
    	            	finish();
    	            }
    	        });
        }
        
        String trigger = intent.getStringExtra("Trigger");
        // A missing trigger is recorded as an empty string.
        PermissionUtils.recordTrigger(getApplicationContext(), trigger == null ? "" : trigger);
        
        MonitorRegistry.getInstance(getApplicationContext()).registerPolicyListener(monitorListener);
	}

	@Override
	protected void onDestroy() {
		MonitorRegistry.getInstance(getApplicationContext()).unregisterPolicyListener(monitorListener);
		super.onDestroy();
	}
	
	/**
	 * Shows the title and description only when they are non-empty, then adds rows in a fixed
	 * order: Accessibility, App Usage, Modify System Settings, the denied groups, and Draw Over
	 * Apps last. For example, accessibility plus draw-over-apps with CONTACTS denied gives rows
	 * with ids 1, 3 and 2, in that order.
	 */
	public void populateViews() {
		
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

		if (accessibility) {
			permissionsContainer.addView(createPermissionItem("Accessibility"));
		}
		
		if (usageAccess) {
			// The usage-access trigger is recorded here, on top of the general trigger recorded in
			// onCreate.
			String trigger = intent.getStringExtra("Trigger");
			PermissionUtils.recordUsageAccessTrigger(getApplicationContext(), trigger);
			permissionsContainer.addView(createPermissionItem("App Usage"));
		}
		
		if (modifySystemSettings) {
			permissionsContainer.addView(createPermissionItem("Modify System Settings"));
		}
		
		if (permissions != null) {
			for (String permission : permissions) {
				permissionsContainer.addView(createPermissionItem(permission));
			}
		}
		
		if (drawOverApps) {
			permissionsContainer.addView(createPermissionItem("Draw Over Apps"));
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
		
        // onStart runs on first display and again each time the user returns, for example from a
        // settings screen. Once every item is granted, the guide closes by itself with RESULT_OK.
        if (updateProceedState()) {
        	setResult(Activity.RESULT_OK);
        	finish();
        }
	}
	
	
	/**
	 * Starts from true and clears the flag for each requested item that is not yet granted. It
	 * ticks the rows of granted items along the way, sets the proceed button's enabled state, and
	 * returns the same flag.
	 */
	private boolean updateProceedState() {
		boolean allowProceed = true;
				
		if (modifySystemSettings) {
			if (!PermissionUtils.canWriteSettings(this)) {
				allowProceed = false;
			} else {
				// The Modify System Settings row is only ever ticked here, never unticked.
				setCheckedById(idModifySettings, true);
			}			
		}
		
		if (drawOverApps) {
			if (!PermissionUtils.canDrawOverlays(this)) {
				allowProceed = false ;
				// 2 is the Draw Over Apps row id.
				setCheckedById(2, false);
			} else {
				setCheckedById(2, true);
			}
		}
		
		if (usageAccess) {
			// Usage access blocks proceeding but has no row tick.
			if (!PermissionUtils.hasUsageAccess(this)) {
				allowProceed = false;
			}
		}
		
		// permissions is recomputed here, so groups granted since onCreate no longer count.
		String[] requestedPermissions = intent.getStringArrayExtra("permissions");
		if (requestedPermissions != null) {
			String[] deniedPermissions = PermissionUtils.getDeniedPermissions(this, requestedPermissions);
			// A null denied array leaves permissions null, which counts as nothing remaining.
			permissions = deniedPermissions == null ? null : PermissionUtils.getPermissionGroups(deniedPermissions, null).keySet().toArray(new String[0]);
		}
		if ((permissions != null && permissions.length != 0)) { 
			// Any remaining permission group keeps proceeding disabled.
			allowProceed = false;
		}
		
		if (accessibility) {
			// Accessibility counts as granted only when the monitor policy uses the accessibility service.
			if (AppMonitorPolicy.getInstance(getApplicationContext()).getMonitorPolicy() != AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {
				// 1 is the Accessibility row id.
				setCheckedById(1, false);	
				allowProceed = false;
			} else {
				setCheckedById(1, true);	
			}
		}

        
		if (!allowProceed) {
			// Keeps the button in step with the returned flag, so a revoked access disables it
			// again on the next onStart.
			proceedButton.setEnabled(false);
		} else {
			proceedButton.setEnabled(true);
		}
		
		return allowProceed;
	}
	
	/**
	 * Looks up the row by its view id, then the checkbox inside it. The row must already exist.
	 * Each caller is guarded by the same flag that made populateViews add that row.
	 */
	private void setCheckedById(int id, boolean checked) {
		((CheckBox) findViewById(id).findViewById(R.id.cb_permission_guide)).setChecked(checked);
	}
	
	private View createPermissionItem(String permission) {
		// Inflates against the container so that its layout params apply, but does not attach. The
		// caller adds the row.
		View item = LayoutInflater.from(this).inflate(R.layout.permssion_guide_checkbox_item, permissionsContainer, false);
		
		// The row id comes from viewIdByPermission. setCheckedById and onClick depend on it.
		item.setId(viewIdByPermission.get(permission));
		item.setOnClickListener(this);
		TextView label = item.findViewById(R.id.lable);
		// A key without a label keeps the layout's default text.
		if (labelResByPermission.get(permission) != null) {
			label.setText(labelResByPermission.get(permission));
		}
		ImageView icon = item.findViewById(R.id.image);
		if (iconResByPermission.get(permission) != null) {
			icon.setImageResource(iconResByPermission.get(permission));
		}
		return item;
	}

	@Override
	public void onClick(View v) {
		// Only a click on the Accessibility row does anything. Enabling the monitor can change the
		// policy, and monitorListener then relaunches this guide.
		if (v.getId() == viewIdByPermission.get("Accessibility")) {
			showAccessibilityToast();
			
			MonitorChecker.getInstance(getApplicationContext()).enable(true, null);
		}
	}
	
	private void showAccessibilityToast() {
		String pName = getString(R.string.app_short_name);
		if (!TextUtils.isEmpty(pName)) {
		    // Fills the app's short name into the toast text and shows it with 6000 as its
		    // duration. Nothing is shown when the short name is empty.
		    String toastText = StringFormatter.format(getString(R.string.toast_accessibility), new String[]{pName});
		    MessageToast.makeText(getApplicationContext(), toastText, 6000).show();
		}

	}
}
