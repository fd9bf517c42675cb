/*
 * Wraps one SMS part decoded from a 3GPP PDU; both getters return null instead of throwing when
 * decoding produced no message.
 */
package com.ixsarix.comm;

import android.telephony.SmsMessage;

/**
 * One received SMS part, read from its PDU (3GPP format).
 */
public class SmsParser {
	private final SmsMessage message;

	private SmsParser(SmsMessage message) {
		this.message = message;
	}

	public static SmsParser parse(byte[] pdu) {
		return new SmsParser(SmsMessage.createFromPdu(pdu, SmsMessage.FORMAT_3GPP));
	}

	public String getMessageBody() {
		// createFromPdu can give null for a PDU it cannot read, so each getter checks first.
		return message == null ? null : message.getMessageBody();
	}

	public String getOriginatingAddress() {
		return message == null ? null : message.getOriginatingAddress();
	}
}
