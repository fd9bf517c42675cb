/*
 * Defines the outcome codes a background registration can report, each tied to a fixed integer,
 * plus the number and name used in a reply.
 */
package com.zenrivio.oobe;

public final class BackgroundRegistrationError
{
	public enum ResultCode
	{
		SUCCESS(0),
		ALREADY_REGISTERED(1), 
		ERROR_PIN(2), 
		ERROR_EMAIL(3), 
		ERROR_MSISDN(4),
		ERROR_PASSWORD(5), 
		ERROR_NETWORK(6), 
		ERROR_TIMEOUT(7), 
		UNKNOWN(8), 
		ERROR_FATAL(9),
		REG_IN_PROGRESS(10), 
		ERROR_MCC_MNC_BLOCK(11), 
		ERROR_EXPORT_COMPLIANT(12), 
		TABLET_NOT_SUPPORTED(13),
		ERROR_MULTIPELICENSE(14), 
		ERROR_MMS_EULA_NOT_ACCEPTED(15),
		ERROR_INVALID_DATA(16),
		ERROR_PREVIOUS_CALL_RUNNING(17),
		ERROR_ALREADY_ACTIVATED(18),
		SYSTEM_ERROR(19),
		COMMUNICATION_ERROR(20),
		INVALID_XML_ERROR(21),
		FRAUD(22),
		EMPTY_ACTIVATION_CODE(23);
		
		private final int value;
		
		private ResultCode(int value)
		{
			this.value = value;
		}
		
		/**
		 * ALREADY_REGISTERED reports 0 like SUCCESS, so a caller reading only the number sees
		 * success; other constants return their own value, e.g. FRAUD gives 22.
		 */
		public int getResultcode()
		{
			if (this == ALREADY_REGISTERED || this == SUCCESS)
			{
				return SUCCESS.value;
			}
			else
			{
				return value;
			}
		}
		
		public String getResultcodeDesc()
		{
			return toString();
		}
	}
}
