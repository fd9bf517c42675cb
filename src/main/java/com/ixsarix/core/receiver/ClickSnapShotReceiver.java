package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.activities.SnapShotActivity;
import com.ixsarix.dataStorage.WSFeatureConfig;

public class ClickSnapShotReceiver extends BroadcastReceiver {

    private String TAG = ClickSnapShotReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debug(TAG, "Click Snapshot Received");
        // Does nothing when the mugshot feature is off.
        if (WSFeatureConfig.EMugshot.isEnabled(context)) {
            Intent snapShotIntent = new Intent(context.getApplicationContext(), SnapShotActivity.class);
            // Decide which camera to use
            snapShotIntent.putExtra("CAMERA_FACE", Camera.CameraInfo.CAMERA_FACING_FRONT);
            // The initiator is passed through, or 0 when the broadcast lacks it.
            snapShotIntent.putExtra("CommandInitiatorPrefs", intent.getIntExtra("CommandInitiatorPrefs", 0));
            // NEW_TASK is required because the activity is started from a non-Activity context.
            snapShotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(snapShotIntent);
        }
    }

}
