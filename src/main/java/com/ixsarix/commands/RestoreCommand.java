package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;

/**
 * RESTORE: the server's answer to RESTORECOUNT: size sz, counts cc (contacts), mc (messages),
 * ac (calendar) and the token t that fetches the data.
 */
public class RestoreCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			return new RestoreCommand(msg, context);
		}
	};

	public enum Keys {
		sz, cc, mc, ac, t
	}

	protected RestoreCommand(String from, Context context) {
		super(from, context);
	}
}
