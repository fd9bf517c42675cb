package com.ixsarix.backup.reminder;

import android.os.Bundle;
import android.widget.PopupWindow;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.PopupReminderActivity;
import com.zenrivio.app.PopupReminderActivity.Builder.ButtonType;
import com.zenrivio.ixsarix.resources.R;

/**
 * Asks whether to back up newly added contacts and SMS. It offers back up now, not now, and stop
 * reminding.
 */
public class BackupCheckPopupWindow extends PopupReminderActivity 
							implements PopupReminderActivity.Builder.ButtonCallback,
							PopupReminderActivity.Builder.CheckboxCallback {
		
	private int smsCount;
	private int contactCount;
	private boolean actionTaken = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.debug("BackupCheckPopupWindow", "onCreate");
		
		if (null == getIntent()) {
			finish();
			return;
		}
		final Bundle b = getIntent().getExtras();
		if (null == b) {
			finish();
			return;
		}
				
		smsCount = b.getInt("sms_count",  0);
		contactCount = b.getInt("contact_count", 0);
		// With nothing new to back up, the activity closes without showing the popup.
		if (smsCount == 0 && contactCount == 0) {
			finish();
			return;
		}
		

		actionTaken = false;
	}

	private void handleYesButton() {
		Logger.debug("BackupCheckPopupWindow", "handle yes button");
		new BackupReminderHandler(this).startBackup();
		finish();

	}
	
	private void handleNoButton() {
		Logger.debug("BackupCheckPopupWindow", "handle no button");
		finish();
	}

	private void handleLinkButton() {
		Logger.debug("BackupCheckPopupWindow", "handle link button");
		// Disables the reminder and updates its schedule so no further backup checks are
		// scheduled.
		BackupReminderHandler hander = new BackupReminderHandler(this);
		hander.setReminderEnabled(false);
		hander.updateReminderSchedule();
		finish();
	}
	
	@Override
	public void onButtonClick(ButtonType type) {
		switch(type) {
		case BUTTON_TYPE_POSITIVE:		
			handleYesButton();
			actionTaken = true;
			break;
		case BUTTON_TYPE_NEGATIVE:		
			handleNoButton();
			actionTaken = true;
			break;
		case BUTTON_TYPE_LINKE:
			handleLinkButton();
			actionTaken = true;
			break;
		}
	}

	@Override
	protected PopupWindow createPopup(Bundle savedInstanceState,
			com.zenrivio.app.PopupReminderActivity.Builder builder) {
		
		String content = "";
		
		// The message depends on which counts are positive. For example, 2 contacts and 5 SMS give
		// the combined string with both plural phrases. With only one positive count, the
		// single-item string wraps that phrase.
		if (smsCount > 0 && contactCount > 0) {
			String contactMsg = getResources().getQuantityString(R.plurals.ws_backup_new_contact,
					contactCount, contactCount);
			String smsMsg = getResources().getQuantityString(R.plurals.ws_backup_new_sms,
					smsCount, smsCount);
			content = getResources().getString(R.string.ws_backup_check_contact_SMS, contactMsg, smsMsg);
		}
		else if (smsCount > 0) {
			String smsMsg = getResources().getQuantityString(R.plurals.ws_backup_new_sms,
					smsCount, smsCount);
			content = getResources().getString(R.string.ws_backup_check_single_item, smsMsg);
		}
		else if (contactCount > 0) {
			String contactMsg = getResources().getQuantityString(R.plurals.ws_backup_new_contact,
					contactCount, contactCount);
			content = getResources().getString(R.string.ws_backup_check_single_item, contactMsg);
		}
		
		builder.setButton(ButtonType.BUTTON_TYPE_POSITIVE, getText(R.string.ws_backup_check_yes), this);
		builder.setButton(ButtonType.BUTTON_TYPE_NEGATIVE, getText(R.string.ws_backup_check_no), this);
		builder.setButton(ButtonType.BUTTON_TYPE_LINKE, getText(R.string.ws_backup_check_no_reminder), this);
		builder.setContent(content);
		builder.setSummary(getText(R.string.ws_backup_check_hint));
		builder.setContentTextAppearance(R.style.BackupReminderTextStyle);
		
		return builder.create(savedInstanceState);
	}

	@Override
	public void onCheckboxChanged(ButtonType type, boolean state) {
		// Every toggle of the checkbox is saved right away through the handler.
		new BackupReminderHandler(this).saveCheckState(state);
	}
}
