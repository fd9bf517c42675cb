package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;

/**
 * TUP: sends a subscription (promo or e-card) key; the server's answer carries the result r
 * (0 accepted, 1 invalid, 2 used, 3 lower order, 4 existing purchase, 5 licence mismatch).
 */
public class TupCommand extends WSBaseCommand {

	public static final String KEY_CODE = "sk";
	public static final String KEY_RESULT = "r";

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			return new TupCommand(msg, context);
		}
	};

	protected TupCommand(String from, Context context) {
		super(from, context);
	}
}
