package com.intel.messaging.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zenrivio.android.logging.Logger;

import java.util.HashMap;

/**
 * {@link OpenPlayStore} class implements {@link IAction}
 * OpenPlayStore action opens the play store page
 */

public class OpenPlayStore implements IAction{

    private static final String TAG = OpenPlayStore.class.getSimpleName();

    private Context mContext;
    private String mPackageName;
    private HashMap<String,Object> actionMetadata;

    public OpenPlayStore(Context context) {
        mContext = context;
    }

    /**
     * Implementing the performAction interface
     * This methods opens the play store url
     * based on whether package name or play sore url is present in the metadata.
     */
    @Override
    public void performAction() {
        Intent intent;
        // Package name takes precedence when both keys are present; with neither, no activity
        // starts. setActionMetaData must have run first.
        if(actionMetadata.containsKey("KEY_PACKAGE_NAME")){
            mPackageName = (String) actionMetadata.get("KEY_PACKAGE_NAME");
            intent = getIntentForActionView(mPackageName);
            mContext.startActivity(intent);
        } else if(actionMetadata.containsKey("KEY_PLAYSTORE_URL")){
            intent = getPlayStoreIntentForActionView((String)actionMetadata.get("KEY_PLAYSTORE_URL"));
            mContext.startActivity(intent);
        }
    }

    public Intent getIntentForActionView(String packageName){
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id="+packageName));
    }

    public Intent getPlayStoreIntentForActionView(String url){

        if ( Logger.isLoggable(TAG, Log.DEBUG) )
            Logger.d(TAG,"play store URL = "+url);
        Intent theIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        if ( Logger.isLoggable(TAG, Log.DEBUG) )
                 Logger.d(TAG,"play store URL URI = "+Uri.parse(url));
        return theIntent;
    }

    @Override
    public void setActionMetaData(HashMap metaData) {
        // Stored as is, not copied, so later changes to the map are seen by performAction.
        actionMetadata = metaData;
    }

}
