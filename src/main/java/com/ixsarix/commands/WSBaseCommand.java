package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.ixsarix.dataStorage.DataStorage;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the anti-theft commands: the fields are the command's parameters under their several
 * names, the request defaults are filled when the command is made, an ack carries the keys that
 * addAckParams puts, and a plain-text command answers its sender with getAckText.
 */
public abstract class WSBaseCommand extends Command implements CommandListener {

	protected DataStorage dataStorage;
	protected DataStorage settings;
	protected DataStorage wsStorage;
	protected String senderNumber = "";

	private boolean ackRequired = false;
	private boolean signed = false;
	private Set<String> ackKeys;

	protected WSBaseCommand(String token, Context context) {
		super(token);
		this.context = context;
		dataStorage = DataStorage.getInstance(context);
		settings = dataStorage;
		wsStorage = dataStorage;
		populateDefaults();
		populate();
		fillRequestParams();
	}

	/** Runs the command; a response command handles the server's answer. */
	@Override
	public void execute() {
		handleResponse();
	}

	public void executeCommand() {
		if (isExecutionOk()) {
			execute();
		}
	}

	boolean isExecutionOk() {
		return true;
	}

	public boolean runsInBackground() {
		return false;
	}

	protected void handleResponse() {
	}

	public void populateDefaults() {
	}

	public void populate() {
	}

	public void fillRequestParams() {
	}

	protected String getExtraArgs() {
		return null;
	}

	protected String getExtraParams() {
		return null;
	}

	protected String getDefaultArgs() {
		return null;
	}

	/** The text that a plain-text (SMS) command sends back to its sender. */
	protected String getAckText() {
		return null;
	}

	public void addAckParams() {
	}

	@Override
	public void putField(String key, String value) {
		super.putField(key, value);
		if (ackKeys != null) {
			ackKeys.add(key);
		}
	}

	public void setField(String key, String value) {
		putField(key, value);
	}

	public String getParam(String key) {
		return getField(key);
	}

	public String getParameter(String key) {
		return getField(key);
	}

	public void putParameter(String key, String value) {
		putField(key, value);
	}

	public String getValue(String key) {
		return getField(key);
	}

	public void setValue(String key, String value) {
		putField(key, value);
	}

	public void setSenderNumber(String senderNumber) {
		this.senderNumber = senderNumber;
	}

	public String getSenderNumber() {
		return senderNumber;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setSuccess(boolean success) {
		putField(AckKeys.y.toString(), success ? "1" : "0");
	}

	public void setAckRequired(boolean ackRequired) {
		this.ackRequired = ackRequired;
	}

	public boolean isAckRequired() {
		return ackRequired;
	}

	public void setAck(boolean ack) {
		setAckRequired(ack);
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isSigned() {
		return signed;
	}

	/** token -key value ... of every field, then the extra arguments. */
	protected String buildCommandString(boolean isIpc) {
		StringBuilder sb = new StringBuilder(super.toCommandString(isIpc));
		for (String extra : new String[] { getExtraArgs(), getExtraParams(), getDefaultArgs() }) {
			if (!TextUtils.isEmpty(extra)) {
				sb.append(' ').append(extra.trim());
			}
		}
		return sb.toString();
	}

	@Override
	public String toCommandString(boolean escape) {
		return buildCommandString(escape);
	}

	/** The ack keys, then the keys that addAckParams puts. */
	@Override
	protected String toAckString(boolean escape) {
		Set<String> keys = ackKeys = new LinkedHashSet<String>();
		addAckParams();
		ackKeys = null;
		StringBuilder sb = new StringBuilder(super.toAckString(escape));
		for (String key : keys) {
			String value = getField(key);
			if (value != null && !isAckKey(key)) {
				sb.append(" -").append(key.toLowerCase()).append(' ').append(value.replaceAll("-", "~"));
			}
		}
		return sb.toString();
	}

	private static boolean isAckKey(String key) {
		for (AckKeys k : AckKeys.values()) {
			if (k.toString().equals(key)) return true;
		}
		return FooterKeys.i.toString().equals(key);
	}

	@Override
	public void onSuccess(Command[] commands, String response) {
		if (Logger.isLoggable("WSBaseCommand", Log.DEBUG)) {
			Logger.d("WSBaseCommand", getToken() + " sent, response: " + response);
		}
	}

	@Override
	public void onError(Command[] commands, int error) {
		Logger.d("WSBaseCommand", getToken() + " not sent, error " + error);
	}
}
