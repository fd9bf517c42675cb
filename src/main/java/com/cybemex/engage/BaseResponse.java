/*
 * Holds the transaction id, status code and status message shared by Engage server JSON responses,
 * plus a reflective factory that subclasses use to create and fill an instance of their own type.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Base response class for all JSON responses from Engage server.
 */
public class BaseResponse
{
	private static final String TAG = "ENGAGE-BaseResponse";
	private String transactionId;
	private int statusCode;
	private String statusMessage;

	/**
	 * Creates cls through its no-argument constructor, so each subclass needs an accessible one,
	 * then copies the three shared fields; missing keys give an empty string or 0 through
	 * optString/optInt. If instantiation throws, a warning is logged and null is returned, so
	 * callers must check the result.
	 */
	protected static BaseResponse fromJson(JSONObject json, Class< ? extends BaseResponse > cls)
	{
		BaseResponse result = null;
		try
		{
			result = cls.newInstance();
			result.transactionId = json.optString("transactionId");
			result.statusCode = json.optInt("statusCode");
			result.statusMessage = json.optString("statusMessage");

			String.format(Locale.US, "%s, Type=%s", result, cls.getName());
		}
		catch (Exception e)
		{
			String.format(Locale.US, "Error parsing BaseResponse JSON=%s", json);
			Log.w(TAG, "Error parsing BaseResponse");
		}
		return result;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	@Override
	public String toString()
	{
		return String.format(Locale.US, "TransactionId=%s, StatusCode=%d, StatusMessage=%s", transactionId, statusCode, statusMessage);
	}
}
