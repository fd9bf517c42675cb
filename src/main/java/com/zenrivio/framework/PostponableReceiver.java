package com.zenrivio.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.ReceiverRegistry;

/**
 * A {@link BroadcastReceiver} whose intents may be postponed and delivered later.
 */
public abstract class PostponableReceiver extends BroadcastReceiver {
	
	public PostponableReceiver()
	{
		// Every instance registers itself with ReceiverRegistry when it is created.
		ReceiverRegistry.register(this, "PostponalbeReceiver");
	}
	
    @Override
    public final void onReceive(Context context, Intent intent) {
    	// Should we postpone this event?
    	if (PostponeManager.shouldPostpone(context, this, intent))
    		return;

    	// Unwrap postponed event if needed
    	try{
    		if (PostponeManager.isPostponed(intent))
    		{
    			// If unwrapping throws, the error is logged and the still-wrapped intent is
    			// dispatched. If unwrap returns null, null is dispatched.
    			intent=PostponeManager.unwrap(intent);
    			if (Logger.isLoggable("PostponalbeReceiver", Log.DEBUG))
    				Logger.debug("PostponalbeReceiver", "Received postponed intent: "+(intent!=null?intent.toUri(0):intent));
    		}
    	}
    	catch(Exception e)
    	{
    		Logger.error("PostponalbeReceiver", "onReceive()", e);
    	}
    	// Dispatch the (possibly unwrapped) intent
    	handleBroadcast(context, intent);
    }
    
    /**
     * The intent may be null when unwrapping produced no intent.
     */
    protected abstract void handleBroadcast(Context context, Intent intent);
}
