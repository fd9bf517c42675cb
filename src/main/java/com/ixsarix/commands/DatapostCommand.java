package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.command.CommandListener;
import com.zenrivio.commandService.CommandDispatcher;
import com.ixsarix.core.ActivationState;
import com.ixsarix.utils.CommonPhoneUtils;

/**
 * Outgoing data packet. Bytes collect in the inherited buffer until createDatapost sends them.
 */
public class DatapostCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			DatapostCommand cmd = new DatapostCommand(msg, context);
			return cmd;
		}
	};

	protected DatapostCommand(String from, Context context) {
		super(from, context);
		// Created disabled, and sent only through createDatapost.
		setEnabled(false);
	}

	/**
	 * A size of -1 sends the number of bytes appended so far, e.g. 300 appended bytes gives l=300.
	 * Any other size is sent as given.
	 */
	public CommandDispatcher createDatapost(boolean fakeSim, long firstFrame, long lastFrame, ActivationState activationState, CommandListener callback, int size, boolean registered) {
		// Populate these variables to dispatch
		setField(Keys.t.toString(), fakeSim ? "1" : "0");
		setField(Keys.f.toString(), "" + lastFrame);
		setField(Keys.o.toString(), "" + firstFrame);
		setField(Keys.l.toString(), ""  + ((size == -1) ? this.length : size));
		setField(Keys.ver.toString(), CommonPhoneUtils.getProductVersion(context));

		// finally, dispatch the command
		CommandDispatcher dispatcher = new CommandDispatcher(context, false);
		dispatcher.addCommand(this);
		dispatcher.setListener(callback);
		if (activationState != null && activationState.isCancelled()) {
			dispatcher.cancel();
		}
		dispatcher.dispatch();
		return dispatcher;
	}

	@Override
	protected String getExtraArgs() {
		return null;
	}

	@Override
	public void populateDefaults() {
		// set the packet info and stuff
		setField(Keys.t.toString(), "0");
		setField(Keys.f.toString(), "0");
		setField(Keys.o.toString(), "0");
		setField(Keys.l.toString(), "0");
		setField(Keys.ver.toString(), "0");
	}

	
	public enum Keys {
		t, f, o , l, ver
	}

	public void appendData(byte data[]) {
		if (data == null)
			return;
		this.appendData(data, 0, data.length);
	}
	
	/**
	 * A range past the end of data, or whose end overflows int, is ignored silently.
	 */
	public void appendData(byte data[], int offset, int len) {
		if (data == null || data.length <= 0)
			return;
		if (offset + len > data.length || offset + len < 0)
			return;
		int newLength = length + len;
		if (newLength > buffer.length) {
			// The buffer grows to twice its size or to the exact need, whichever is larger, e.g.
			// 256 bytes holding 200 plus 100 more gives 512.
			byte newBuffer[] = new byte[Math.max(buffer.length << 1, newLength)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
		System.arraycopy(data, offset, buffer, length, len);
		length = newLength;
	}

	/**
	 * Keeps the allocated buffer and only rewinds length, then restores the default field values.
	 */
	public void reset() {
		length = 0;
		populateDefaults();
	}

	@Override
	public void execute() {
		// Nothing to do
	}
}
