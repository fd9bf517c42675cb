package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.sa.resources.R;
import com.zenrivio.utils.MessageUtils;

/**
 * Landing screen for Safe Web: browser list, protection checkbox and start-browsing button.
 */
public class SALandingScreenFragment extends SubPaneFragment {
	private SAComponentHolder storageAgent;
	private Button startBrowsingButton;
	private CheckBox protectionCheckBox;
	private TextView pageTitleView;
	private RelativeLayout browserRow2;
	private RelativeLayout browserRow3;
	private RelativeLayout browserRow4;
	private RelativeLayout browserRow5;
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		Logger.debug("SALandingScreenFragment","onInitializeAttributes");
		mAttrFeature = (context.getString(R.string.feature_sa));
		mAttrName = (context.getString(R.string.feature_safe_web));
		mAttrLayout = (R.layout.sa_landing_screen);
		// Settings storage is taken from the activity while attributes are initialized.
		storageAgent = SAStorageAgent.getSettingsStorage(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pageTitleView = view.findViewById(R.id.pageTitle);
		pageTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContextualHelp();
			}

		});
		
		// Show the browser list according to sdk
		browserRow2 = view.findViewById(R.id.rl_browser2);
		browserRow3 = view.findViewById(R.id.rl_browser3);
		browserRow4 = view.findViewById(R.id.rl_browser4);
		browserRow5 = view.findViewById(R.id.rl_browser5);

		// API 23 and later show rows 3 to 5 and hide row 2. Older versions show only row 2.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			browserRow2.setVisibility(View.GONE);
			browserRow3.setVisibility(View.VISIBLE);
			browserRow4.setVisibility(View.VISIBLE);
			browserRow5.setVisibility(View.VISIBLE);
		} else{
			browserRow2.setVisibility(View.VISIBLE);
			browserRow3.setVisibility(View.GONE);
			browserRow4.setVisibility(View.GONE);
			browserRow5.setVisibility(View.GONE);
		}
		
		protectionCheckBox = view.findViewById(R.id.check_browser_protection);
		//SA browser protection
		protectionCheckBox.setChecked(isProtectionEnabled());
		
		startBrowsingButton = view.findViewById(R.id.btn_start_browsing);
		startBrowsingButton.setEnabled(isProtectionEnabled());
		startBrowsingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                openUrl("about:blank");
			}
		});
		
		protectionCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs the checkbox has already toggled, so isChecked is the
				// new state.
				if (protectionCheckBox.isChecked()) {
					storageAgent.edit().putBoolean("protection", true).apply();
					startBrowsingButton.setEnabled(true);
					// With device admin active, isProtectionEnabled still reports false, so the
					// user is sent to the accessibility guide.
					if(DeviceAdminChecker.isAccessibilityDisabled(getContext())) {
						final Activity activity = getActivity();
						if (activity != null) {
							launchAccessibilityGuide(activity);
						}
					}
				} else {
					// Unchecking writes nothing yet. Dialog 1 decides whether false is stored.
					showDialog(1);
				}
			}
		});
	}

	private void launchAccessibilityGuide(Activity activity) {
		Intent intent = IntentFactory.createIntent(activity,
				"mcafee.intent.action.accessibility_guide");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("is-single-feature", true);
		intent.putExtra("icon", R.drawable.ic_websecurity);
		// The current activity's intent is passed as the base, so the guide can return to this
		// screen.
		intent.putExtra("base-activity", getActivity().getIntent());
		intent.putExtra("initiate-feature", "Web Protection");
		startActivity(intent);
	}

    private void openUrl(String url) {
	    final Uri uri = Uri.parse(url);
        final PackageManager pm = getContext().getPackageManager();

        // Chrome is preferred when installed. Otherwise any ACTION_VIEW handler is used, and a
        // toast is shown if there is none.
        final Intent launchChrome = pm.getLaunchIntentForPackage("com.android.chrome");
        if (launchChrome != null) {
            launchChrome.setData(uri);
            startActivity(launchChrome);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(getContext().getPackageManager())!= null) {
                startActivity(intent);
            } else {
                MessageToast.makeText(getContext(), R.string.sa_no_browsers_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

	private boolean isProtectionEnabled() {
	    // All three must hold: device admin inactive, stored flag true and SA enabled in config.
	    return !DeviceAdminChecker.isAccessibilityDisabled(getContext()) && storageAgent.getBoolean("protection", false)
				&& SAComponent.getSaConfig(getContext()) != null
				&& SAComponent.getSaConfig(getContext()).isSaEnabled();
	}
	
	private void showContextualHelp() {
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.safe_web_contextual_help, null);		
		final Dialog popupWindow = new AlertDialogCompat.AlertDialogBuilder(getContext())
                .setTheme(0)
                .setView(popupView)
        .setCancelable(false)
        .setPositiveButton(R.string.got_it, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create();
        popupWindow.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The view may not exist yet, hence the null checks. Storage may have changed on another
		// screen, so the state is re-read.
		if (getActivity() == null) {
			return;
		}
		
		if (protectionCheckBox != null) {
			protectionCheckBox.setChecked(isProtectionEnabled());
		}
		
		if (startBrowsingButton != null) {
			startBrowsingButton.setEnabled(isProtectionEnabled());
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (1 == id) {
			final Activity activity = getActivity();
			// The dialog cannot be cancelled or dismissed by touching outside. One of the two
			// buttons must be chosen, and both store the flag and resync the checkbox and button.
			final Dialog alert = new AlertDialogCompat.AlertDialogBuilder(activity)
					.setTheme(1)
					.setCancelable(false)
					.setCanceledOnTouchOutside(false).setMessage(MessageUtils.format(activity,
                            getString(R.string.dialog_web_security_label), getString(R.string.sa_popup_disabled)))
                    .setPositiveButton(R.string.btn_let_on, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							storageAgent.edit().putBoolean("protection",
									true).apply();
							protectionCheckBox.setChecked(true);
							startBrowsingButton.setEnabled(true);
						}
					})
					.setNegativeButton(R.string.btn_turn_off, 1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							storageAgent.edit().putBoolean("protection",
									false).apply();
							protectionCheckBox.setChecked(false);
							startBrowsingButton.setEnabled(false);
						}
					})

					.create();
			return alert;
		}
		return super.onCreateDialog(id);
	}
}
