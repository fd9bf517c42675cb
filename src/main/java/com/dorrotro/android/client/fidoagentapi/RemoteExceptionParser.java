/*
 * Converts a Throwable and its cause chain into a JSON array, outermost exception first, where
 * each object holds className, message and stackTrace. It also rebuilds such an array into a chain
 * of AppSDKRemoteException. serializeException walks getCause to produce that order.
 * parseException reads the array from the end, so each element becomes the cause of the one before
 * it and the original nesting is restored. Stack frames keep className, methodName, lineNumber and
 * an optional fileName; the original exception classes survive only as name strings.
 */
package com.dorrotro.android.client.fidoagentapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

public class RemoteExceptionParser
{
	private static final String TAG = "RemoteExceptionParser";
	/**
	 * className is required: if it is absent, get returns null and getAsString throws, which
	 * parseException turns into an IllegalArgumentException. message and stackTrace are optional.
	 */
	private static AppSDKRemoteException toRemoteException(JsonObject excepObj, AppSDKRemoteException cause)
	{
		if (excepObj == null)
		{
			return null;
		}
		
		return new AppSDKRemoteException(excepObj.get("className").getAsString(),
											excepObj.has("message")?excepObj.get("message").getAsString():null,
											cause, 
											excepObj.has("stackTrace") ? toStackTraceElements(excepObj.get("stackTrace").getAsJsonArray()) : null);
	}
	
	private static StackTraceElement[] toStackTraceElements(JsonArray stEleArray)
	{
		// A null or empty array becomes a null stack trace rather than an empty array.
		if (stEleArray == null || stEleArray.size() == 0)
		{
			return null;
		}
		StackTraceElement[] stEles = new StackTraceElement[stEleArray.size()];
		for (int idx = 0; idx < stEleArray.size(); idx++)
		{
			JsonObject stObj = stEleArray.get(idx).getAsJsonObject();
			
			stEles[idx] = new StackTraceElement(
								stObj.get("className").getAsString(),
								stObj.get("methodName").getAsString(),
								stObj.has("fileName") ? stObj.get("fileName").getAsString() : null,
								stObj.has("lineNumber") ? stObj.get("lineNumber").getAsInt() : -1);
		}
		
		return stEles;
	}
	
	private static JsonArray toJsonArray(StackTraceElement[] stElements)
	{
		JsonArray stArray = new JsonArray();
		for (StackTraceElement stEle : stElements)
		{
			JsonObject stObj = new JsonObject();
			
			stObj.addProperty("className", stEle.getClassName());
			stObj.addProperty("methodName", stEle.getMethodName());
			// lineNumber is always written, while fileName is written only when known, which
			// matches the optional read in toStackTraceElements.
			stObj.addProperty("lineNumber", stEle.getLineNumber());
			
			if (stEle.getFileName() != null)
				stObj.addProperty("fileName", stEle.getFileName());
			
			stArray.add(stObj);
		}
		
		return stArray;
	}
	
    public static AppSDKRemoteException parseException(String exceptionData)
    {
    	if (exceptionData == null || exceptionData.isEmpty())
    	{	//no need further processing
    		return null;
    	}
    	
    	final JsonParser parser = new JsonParser();
    	try
    	{
    		// The top-level value must be a JSON array; any other shape makes getAsJsonArray
    		// throw, and the catch below handles that.
    		JsonArray exceptions = parser.parse(exceptionData).getAsJsonArray();
    		
    		AppSDKRemoteException cause = null;
    		
    		// Example: for [A, B] the loop first builds B with a null cause, then builds A with B
    		// as its cause, and returns A. An empty array returns null.
    		for (int idx = exceptions.size() - 1; idx >= 0; idx--)
    		{
    			cause = toRemoteException(exceptions.get(idx).getAsJsonObject(), cause);
    		}
    		
    		return cause;
    	}
    	catch (RuntimeException rte)
    	{
    		Logger.e(TAG, "error parsing exception data string", rte);
    		// Every parse or shape failure becomes an IllegalArgumentException that wraps the
    		// original error.
    		throw new IllegalArgumentException("invalid exception data string", rte);
    	}
    	
    }
    
    public static String serializeException(Throwable exception)
    {
    	if (exception == null)
    		return null;
    	
    	//Set to track seen exceptions so we don't loop infinitely.
    	Set<Throwable> seen = new HashSet<Throwable>();
    	
    	final JsonArray exceptions = new JsonArray();
    	// Example: an exception X caused by Y produces [X, Y]. If a cause leads back to a
    	// Throwable already seen, the loop stops and keeps the entries collected so far.
    	for(Throwable t = exception; t != null; t = t.getCause())
    	{
    		//If we end up in an exception cause loop, we need to stop
    		if (seen.contains(t))
    		{
    			Logger.w(TAG, "exception cause loop detected. aborting");
    			break;
    		}
    		
    		seen.add(t);
    		
    		final JsonObject excep = new JsonObject();
    		excep.addProperty("className", t.getClass().getName());
    		excep.addProperty("message", t.getMessage());
    		excep.add("stackTrace", toJsonArray(t.getStackTrace()));
    		
    		exceptions.add(excep);			
    	}
    	
    	// The array order matches the order that parseException expects, outermost exception
    	// first.
    	return new Gson().toJson(exceptions);
    }
}
