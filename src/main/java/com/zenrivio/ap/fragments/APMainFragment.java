/*
 * The privacy feature's main pane. It inflates ap_main, sets the banner text and title, sends a
 * screen report and shows an auto-scan on/off line in a status pane. Dialogs go through
 * onCreateDialog by id. On first creation, with auto-scan off, reminders enabled and the feature
 * available, a settings dialog is shown. Its OK leads to a reminder dialog if auto-scan is still
 * off. When auto-scan is off the status pane is tappable and opens the same settings layout. The
 * listener is registered in onResume and removed in onPause, and status-mask bit 1 rebuilds the
 * status line.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.PopBackStackListener;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.List;

public class APMainFragment extends SubPaneFragment implements View.OnClickListener,
		AppPrivacyManager.AppPrivacyListener, PopBackStackListener {
	/**
	 * Both settings ids share one layout: FROM_LABEL comes from tapping the status pane,
	 * FROM_CREATE from onActivityCreated. REMINDER may follow FROM_CREATE.
	 */
	private static final int DIALOG_AUTO_SETTING_OFF_FROM_LABEL = 1;
	private static final int DIALOG_AUTO_SETTING_OFF_FROM_CREATE = 2;
	private static final int DIALOG_AUTO_SETTING_OFF_REMINDER = 3;

	private View mStatusPane;
	private TextView mBannerTitle, mBannerSubTitle;
	private TextView mStatusTextView;

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_privacy_mainpage);
		mAttrLayout = R.layout.ap_main;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// These views must be found here, because updateAutoScanStatus in onResume writes to them.
		mStatusPane = root.findViewById(R.id.autoscan_status_pane);
		mStatusTextView = mStatusPane.findViewById(R.id.autoscan_status);
		
		Activity act = getActivity();
		Context act_context = null;
		if (act != null) {
		    act_context = act.getApplicationContext();
		}

		// Send Screen tagging
		if (act_context != null) {
		    reportScreenApMain(act_context);
		}
		
		setActionBarTitle(getString(R.string.ap_privacy_title));
		
		mBannerTitle = root.findViewById(R.id.banner_title_privacy);
        mBannerSubTitle = root.findViewById(R.id.banner_sub_title_privacy);
        mBannerSubTitle.setText(R.string.privacy_scan_desc);
        mBannerTitle.setText(R.string.privacy_scan_banner_title);

		return root;
	}
	
    @Override
	public void onDestroyView() {
		super.onDestroyView();
	}


    @Override
	public void onPause() {
		super.onPause();
		AppPrivacyManager.getInstance(getActivity().getApplicationContext()).unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Activity act = getActivity();
		Context context = act.getApplicationContext();
		// The status line is drawn before the listener is registered, so it is current even if no
		// change event arrives.
		updateAutoScanStatus(context);
		AppPrivacyManager.getInstance(context).registerListener(this);
	}
	
    private boolean isAPEnable(Context context) {
        return AppPrivacyManager.isAvailable(context);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		// An unknown id falls through and returns null.
		switch (id) {
			case DIALOG_AUTO_SETTING_OFF_FROM_LABEL:
			case DIALOG_AUTO_SETTING_OFF_FROM_CREATE:
				dlg = createSettingsDialog(id);
				break;
			case DIALOG_AUTO_SETTING_OFF_REMINDER:
				dlg = createReminderDialog();
				break;
		}
		return dlg;
	}
	
	/**
	 * It cannot be canceled, so the user must choose. "Later" only removes the dialog. "No" also
	 * calls disableAutoScanReminder. removeDialog makes the next showDialog build a fresh
	 * instance.
	 */
	private Dialog createReminderDialog() {
		final Activity act = getActivity();
		if (act == null) {
			return null;
		}
		AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(act);
		builder.setDialogType(1);
		builder.setMessage(R.string.ap_auto_security_reminder_dialog_msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.auto_security_reminder_dialog_btn_later, 
		        0,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				removeDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
			}
		});
		builder.setNegativeButton(R.string.auto_security_reminder_dialog_btn_no,
		        1,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				AppPrivacyManager.getInstance(act).disableAutoScanReminder();
				removeDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
			}
		});
		return builder.create();
	}
	
    /**
     * FROM_CREATE cannot be canceled, and its OK chains to the reminder if auto-scan is still off.
     * FROM_LABEL can be canceled, and its OK only dismisses. Each removes itself on dismiss so its
     * view is rebuilt next time. Any other id returns null.
     */
    private Dialog createSettingsDialog(int dlgId) {
		final Activity act = getActivity();
		if (act == null) {
			return null;
		}
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		LayoutInflater inflater = LayoutInflater.from(act);
		View view = inflater.inflate(R.layout.ap_popup_auto_preference, null);

		builder.setView(view);

		TextView okButton = view.findViewById(R.id.okButtonPrimaryDialog);
		if (dlgId == DIALOG_AUTO_SETTING_OFF_FROM_CREATE) {
			builder.setCancelable(false);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_AUTO_SETTING_OFF_FROM_CREATE);
					if (!AppPrivacyManager.getInstance(act).isAutoScanEnabled()) {
						showDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
					}
				}
			});
			dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    removeDialog(DIALOG_AUTO_SETTING_OFF_FROM_CREATE);
                }
            });
		} else if (dlgId == DIALOG_AUTO_SETTING_OFF_FROM_LABEL) {
			builder.setCancelable(true);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    dismissDialog(DIALOG_AUTO_SETTING_OFF_FROM_LABEL);
				}
			});
			dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				removeDialog(DIALOG_AUTO_SETTING_OFF_FROM_LABEL);
    			}
    		});
		}
		return dialog;
	}

    /**
     * Returns without touching the views when the feature is unavailable. With auto-scan off, the
     * line gets the reminder icon and a trailing arrow, and the pane becomes clickable and
     * focusable. With it on, the pane shows the safe icon and ignores taps. The markup looks like
     * "<font>label</font><font color=#RRGGBB> On  </font>".
     */
    private void updateAutoScanStatus(Context context) {
        if (!isAPEnable(context)) {
            return;
        }

        boolean autoscan = AppPrivacyManager.getInstance(context).isAutoScanEnabled();

        int on_off_state = R.string.state_on;
        int on_off_color = R.color.text_safe;
        int pre_icon = R.drawable.ic_safe;
        int end_icon = 0;
        if (!autoscan) {
            on_off_state = R.string.state_off;
            on_off_color = R.color.text_reminder;
            pre_icon = R.drawable.ic_reminder;
            end_icon = R.drawable.ic_right_arrow;
        }

        int on_off_text_color = getResources().getColor(on_off_color);
        String auto_scan = getString(R.string.ap_module_autoscan_status);
        String on_off = getString(on_off_state);
        on_off = String.format("<font>%s</font><font color=\"#%06X\"> %s  </font>", auto_scan, on_off_text_color & 0xFFFFFF, on_off);
        mStatusTextView.setText(Html.fromHtml(on_off));
        CommonPhoneUtils.setCompoundDrawablesRes(mStatusTextView, pre_icon, 0, end_icon, 0);

        // The listener is always attached; only the clickable flag decides whether taps reach
        // onClick.
        mStatusPane.setOnClickListener(this);
        mStatusPane.setClickable(!autoscan);
        mStatusPane.setFocusable(!autoscan);
        mStatusPane.setFocusableInTouchMode(!autoscan);
    }

    @Override
    public void onClick(View v) {
        // Returns without action if the fragment is detached. The status pane id opens the
        // FROM_LABEL dialog.
        int id = v.getId();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (id == R.id.reminder_pane) {
            Intent intent = IntentFactory.createIntent(activity, "mcafee.intent.action.aa.untrustedapp");
            activity.startActivity(intent);
        } else if (id == R.id.autoscan_status_pane) {
            showDialog(DIALOG_AUTO_SETTING_OFF_FROM_LABEL);
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppPrivacyManager manager = AppPrivacyManager.getInstance(getActivity());
	    // Checking savedInstanceState for null keeps the dialog from showing again when the
	    // fragment is restored from saved state.
	    if (!manager.isAutoScanEnabled()
	        && manager.isAutoScanReminderEnabled()
	        && savedInstanceState == null
	        && isAPEnable(getActivity())) {
	        showDialog(DIALOG_AUTO_SETTING_OFF_FROM_CREATE);
	    }
	}

	@Override
	public void onAPStatusChanged(final int statusMask) {
		Activity act = getActivity();
		if (act == null) {
			return;
		}
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The activity is read again inside the runnable, because the fragment may detach
				// between posting and running.
				Context context = getActivity();
				if (context == null){
					return;
				}
				// auto scan status changed
				if ((statusMask & 1) != 0) {
					updateAutoScanStatus(context);
				}

				// Mask 6 covers bits 2 and 4; either one makes the manager's apps-to-review count
				// be requested.
				if ((statusMask & 6) != 0) {
					AppPrivacyManager.getInstance(context).getAppsToReviewCount();
				}
			}
		});
	}

	@Override
	public void onAppPrivacyRemoved(List<String> packages) {
	}

	@Override
	public void onAppPrivacyKept(List<String> packages) {
	}

	/**
	 * Sends the screen report only when the report session is enabled.
	 */
	private void reportScreenApMain(Context context) {
	    ReportSession APMainSession = new ReportSessionImpl(getActivity().getApplicationContext());
	    if (APMainSession.isEnabled()) {
	        Report BuilderApPrivacyMainScreenJourney = ReportFactory.createReport("screen");
	        BuilderApPrivacyMainScreenJourney.putField("screen", "Privacy - Main Screen");
	        BuilderApPrivacyMainScreenJourney.putField("feature", "Privacy");
	        BuilderApPrivacyMainScreenJourney.putField("userInitiated", "true");
	        APMainSession.send(BuilderApPrivacyMainScreenJourney);
	        Logger.debug("REPORT", "reportScreenApMain");
	    }
	}
	
	private void setActionBarTitle(String _title) {
        Activity a = getActivity();
        a.setTitle(_title);
	}

	@Override
	public void onPopBackStack() {
		// Puts the privacy title back when the back stack pops back to this pane, if it is still
		// attached.
		if (getActivity() != null)
            getActivity().setTitle(getString(R.string.ap_privacy_title));
	}
}
