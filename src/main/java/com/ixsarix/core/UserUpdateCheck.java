package com.ixsarix.core;

import android.content.Context;

import androidx.work.Data;

import com.zenrivio.commands.Commands;
import com.ixsarix.dataStorage.DataStorage;

/**
 * Sends the user's state to the command server (a UU command); its answer updates the settings.
 */
public class UserUpdateCheck extends ServerCheck {

	public UserUpdateCheck(DataStorage storage, Context context, com.ixsarix.core.CommandListener service) {
		super(storage, context, service, null, null);
	}

	public UserUpdateCheck(DataStorage storage, Context context, OperationListener worker, Data data) {
		super(storage, context, null, worker, data);
	}

	@Override
	protected String token() {
		return Commands.UU.toString();
	}
}
