package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;

/**
 * The registration's data post under its own token ("xdatapost"): built and sent as a data post.
 */
public class XDataPostCommand extends DatapostCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String token) {
			return new XDataPostCommand(token, context);
		}
	};

	protected XDataPostCommand(String token, Context context) {
		super(token, context);
	}
}
