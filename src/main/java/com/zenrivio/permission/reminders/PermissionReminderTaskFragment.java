/*
 * Task step that resets the permission reminder, switches it off, and then reports the task
 * finished within the same execute call.
 */
package com.zenrivio.permission.reminders;

import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.utils.PermissionManager;

public class PermissionReminderTaskFragment extends TaskFragment{

	@Override
	public void execute() {
		PermissionManager permissionManager = new PermissionManager(getActivity());
		permissionManager.resetReminder();
		permissionManager.setReminderEnabled(false );
		notifyFinished();
	}
}
