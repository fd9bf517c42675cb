package com.zenrivio.command;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.debug.LeakTracer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class Command {
	/**
	 * Must stay declared above buffer: field initializers run in order, so buffer is sized from
	 * this value, 2048 bytes.
	 */
	int bufferSize = 2048;

	protected Direction direction = Direction.LOCAL;
	
	protected String statusMessage = "";
	
	public static enum Direction 	{
									INCOMING_FROM_SERVER,			// Incoming from server
									INCOMING_PLAIN_TEXT,			// Incoming from server as plain text
									OUTGOING_SERVER_CMD,            // Outgoing from device to server
									OUTGOING_SERVER_ACK,			// Outgoing ack from device to server
									LOCAL,							// Local only
									UNKNOWN,
									MUGSHOT,						// Mugshot
									WEARABLES };					// Wearable Devices	
	
	public static enum AckKeys		{	y,
		z,
		err
	}
	
	public static enum FooterKeys	{
		i
	}
	
	/**
	 * getValue returns the declared number rather than the ordinal, so reordering the constants
	 * keeps each value.
	 */
	public static enum ErrorCode {
		NoError(0),
		PermissionDenied(1),
		Other(2);
		
		private int enumValue;
		
		ErrorCode(int enumValue) {
			this.enumValue = enumValue;
		}
		
		public int getValue() {
			return enumValue;
		}
	}

	// Optional context
	public Context context = null;

	// Command manipulation	
	public byte[] buffer = new byte[bufferSize];
	public int length = 0;
	boolean enabled = true;

	// Command token
	private final String token;
	
	/**
	 * A HashMap, so toCommandString emits fields in hash order, not in the order they were put.
	 */
	private HashMap<String, String> fields = new HashMap<String, String>();

	public Command(String token) {
		this.token = token;
		LeakTracer.m(this, "Command");
	}

	public String getToken() { return token; }

	public Collection<Map.Entry<String, String>> getFieldEntries() { return fields.entrySet(); }
	
	public void putField(String key, String value) {
		if (Logger.isLoggable("Command", Log.DEBUG))
			Logger.debug("Command", "PutField token " + token + " key " + key + " Value " + value);
		fields.put(key, value);		
	}

	public String getField(String key) {
		if (Logger.isLoggable("Command", Log.DEBUG))
			Logger.debug("Command", "getField token " + token + " key " + key);
		return fields.get(key);
	}
	
	
	public void setDirection(Direction direction) { this.direction = direction; } 

	/**
	 * Builds "token -key value -key value ..." from every field. Keys are lower-cased, and dashes
	 * inside values become "~" so a value cannot read as a new "-key". A null value throws
	 * NullPointerException here.
	 */
	public String toCommandString(boolean escape) {
		StringBuilder sb = new StringBuilder(20);
		sb.append( getToken() );
		
		String key;
		String val;
		
		for (Map.Entry<String, String> entry : getFieldEntries() ) {
			
			key = entry.getKey();
			
			// The "pin" field is never written into the command string.
			if ( !key.equals("pin") ) {
				
				val = entry.getValue();
				
				sb.append(" -");
				sb.append( key.toLowerCase() );	// Must be lower case all params ?
				sb.append(" ");
				sb.append( val.replaceAll("-", "~") ); // Dashes in values are sent as ~
			
			}
			
		}
		
		if ( Logger.isLoggable("Command", Log.DEBUG) ) Logger.debug("Command", "Command string: " + sb.toString());
		return sb.toString();
	}
	
	@Override
	public String toString() {

		// Acks carry only the fixed ack and footer keys, and any other field is left out.
		if (direction == Direction.OUTGOING_SERVER_ACK) {
			return toAckString(false);
		} else {
			return toCommandString(false);
		}

	}

	// Only the ack and footer fields that are set are appended
	protected String toAckString(boolean escape) {
		StringBuilder sb = new StringBuilder(20);
		sb.append( getToken() );
		String val;
		// Ack keys go out in enum order y, z, err, then footer key i. Names and values are used as
		// they are, with no lower-casing or dash replacement.
		for (AckKeys ackkey : AckKeys.values()) {
			val = getField( ackkey.toString() );
			if (val != null) {
				sb.append(" -");
				sb.append(ackkey.toString());
				sb.append(" ");
				sb.append(val);
			}
		}

		for (FooterKeys footerKey : FooterKeys.values()) {
			val = getField( footerKey.toString() );
			if (val != null) {
				sb.append(" -");
				sb.append(footerKey.toString());
				sb.append(" ");
				sb.append(val);
			}
		}
		return sb.toString();
	}
	
	public String[] toStringArray() {
		if (direction == Direction.OUTGOING_SERVER_ACK) {
			return toAckStringArray();
		} else {
			return new String[] { toCommandString(true) };
		}

	}

	protected String[] toAckStringArray() { 
		return new String[]{ toAckString(true) }; 
	}
	
	public byte[] getBuffer() { return buffer; }
	public int getLength() { return length; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled( boolean b ) { enabled = b; }
	/**
	 * Null or blank input is ignored, so the previous message stays.
	 */
	public void setStatusMessage( String str ) {
		if (str != null && str.trim().length() > 0)
			statusMessage = str;
	}
	
	/** Called by the dispatcher before the command's line is built for sending. */
	public void onPrepare() {
	}

	/** Called by the dispatcher once the send has ended (answered or failed). */
	public void onFinish() {
	}

	/* Should be implemented such that the command can be operated */
	public abstract void execute();

	/**
	 * Takes into this command the fields of its own line in the server's answer held in buffer
	 * (length bytes).
	 */
	public void parseResponse() {
		String answer = new String(buffer, 0, length, java.nio.charset.StandardCharsets.UTF_8);
		for (String line : answer.split("\n")) {
			Command reply = CommandParser.parse(context, line, "");
			if (reply != null && token.equalsIgnoreCase(reply.getToken())) {
				for (Map.Entry<String, String> field : reply.getFieldEntries()) {
					putField(field.getKey(), field.getValue());
				}
			}
		}
	}
}
