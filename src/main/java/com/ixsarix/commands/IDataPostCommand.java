package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;

/**
 * The registration's data post under its own token ("idatapost"): built and sent as a data post.
 */
public class IDataPostCommand extends DatapostCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String token) {
			return new IDataPostCommand(token, context);
		}
	};

	protected IDataPostCommand(String token, Context context) {
		super(token, context);
	}
}
