/*
 * Cloud exception that keeps an HTTP status, a numeric CE error code, the message and a string
 * error code, and maps a numeric CE code to a retry, renew or skip action. The mapping uses the
 * code passed to it, not the stored field.
 */
package com.renratro.android.sync.file.asyncml.http;

import com.renratro.android.sync.exceptions.CloudException;

import java.util.Arrays;

/**
 * Cloud exception carrying the HTTP status code and the CE error details.
 *
 */
 public class ATTCEException extends CloudException
{

    	private int httpStatusCode;
	private int attceErrorCode;
	private String attceErrorMessage;
	private String errorCode;
	public ATTCEException(String errorMsg, String errorCode,  int httpStatusCode, int attceErrorCode)
	{
	       // The same message goes to the superclass and into attceErrorMessage.
	       super(errorMsg);
               this.httpStatusCode = httpStatusCode;
               this.attceErrorCode = attceErrorCode;
	       this.attceErrorMessage = errorMsg;
               this.errorCode = errorCode;

	}

   	@Override
    	public int getHttpStatusCode()
	{
		return httpStatusCode;
	}

	public int  getATTCEErrorCode()
	{
		return attceErrorCode;
	}

	public String getATTCEErrorMessage()
	{
		return attceErrorMessage;
	}

   	@Override
    	public String getErrorCode() 
	{
		return errorCode;
	}

	/**
	 * 153 is also among the codes that map to RETRY_FILE below.
	 */
	public static final int CETIMEOUT = 153;

	// Maps a CE error code to retry, renew or skip of the file.
	@Override
     	public CloudException.CloudExceptionError determineCEErrorAction(int errorCode)
     	{
        	// Codes are compared as decimal strings: 141 gives "141", which is in the first list,
        	// so RETRY_FILE; 169 gives RENEW_FILE; any unlisted code, such as 200, falls through
        	// to SKIP_FILE.
        	String errCode = String.valueOf(errorCode);
        	if (Arrays.asList( 
                          "153",
                          "141", "126", "148", "107", "109", "140", "115").contains(errCode))
        	{
                    return CloudException.CloudExceptionError.RETRY_FILE;
        	}
		else if (Arrays.asList(
			  "169", "170", "120", "123",
			  "119", "120", "128", "110").contains(errCode))
		{
		    return CloudException.CloudExceptionError.RENEW_FILE;
		}
        	return CloudException.CloudExceptionError.SKIP_FILE; 
     	}
}
