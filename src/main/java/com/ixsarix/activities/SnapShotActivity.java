package com.ixsarix.activities;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;

import com.zenrivio.utils.Snapshot;

/**
 * Takes one photo with the camera named by "CAMERA_FACE" (the front one by default), without a
 * preview, keeps it in the app's "snapshots" folder and closes.
 */
@SuppressWarnings("deprecation")
public class SnapShotActivity extends Activity {
	private Snapshot.CameraSurfaceView preview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int facing = getIntent().getIntExtra("CAMERA_FACE", Camera.CameraInfo.CAMERA_FACING_FRONT);
		preview = Snapshot.getInstance().createPreview(this, facing == Camera.CameraInfo.CAMERA_FACING_BACK
				? Snapshot.CameraFacing.BACK : Snapshot.CameraFacing.FRONT);
		if (preview.getCamera() == null) {
			finish();
			return;
		}
		Snapshot.getInstance().takePicture(this, new Snapshot.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] jpeg) {
				finish();
			}
		}, preview);
	}

	@Override
	protected void onDestroy() {
		if (preview != null && preview.getCamera() != null) {
			preview.getCamera().release();
		}
		super.onDestroy();
	}
}
