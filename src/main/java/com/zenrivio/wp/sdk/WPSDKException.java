package com.zenrivio.wp.sdk;

//-----------------------------------------------------------------------------------------------------
/**
 * Generic exception thrown by the SDK every time an exception has been generated. All exceptions
 * are recoverable.
 *
 */
public final class WPSDKException extends Exception
//-----------------------------------------------------------------------------------------------------
{
	private static final long serialVersionUID = -4086617813758097688L;

	WPSDKException(String msg)
	//-----------------------------------------------------------------------------------------------------
	{
		super                     (msg);
		mExternal                 = null;
	}

	WPSDKException(Exception externalException)
	//-----------------------------------------------------------------------------------------------------
	{
		super                     ("External exception caught.");
		mExternal                 = externalException;
	}
	
	/**
	 * Gets the external exception causing this SDK exception to be thrown. Consult before trying to 
	 * recover.
	 * 
	 * @return the causing exception
	 */
	public Exception getExternal()
	//-----------------------------------------------------------------------------------------------------
	{
		return mExternal;
	}
	
	// Implementation
	private Exception           mExternal;
}
