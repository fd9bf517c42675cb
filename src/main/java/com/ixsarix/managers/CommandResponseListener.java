package com.ixsarix.managers;

import android.content.Context;

import com.zenrivio.command.Command;

/**
 * Judges the server's answer to the commands a CommandStateManager sent: true when it is a
 * success.
 */
public interface CommandResponseListener {
	boolean onCommandResponse(Context context, String status, Command[] commands);
}
