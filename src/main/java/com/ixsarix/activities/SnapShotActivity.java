package com.ixsarix.activities;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

import com.zenrivio.android.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one photo with the camera named by "CAMERA_FACE" (the front one by default), without a
 * preview, keeps it in the app's "snapshots" folder and closes.
 */
@SuppressWarnings("deprecation")
public class SnapShotActivity extends Activity {
	private static final String TAG = "SnapShotActivity";
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int facing = getIntent().getIntExtra("CAMERA_FACE", Camera.CameraInfo.CAMERA_FACING_FRONT);
		try {
			camera = Camera.open(cameraId(facing));
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera c) {
					save(data);
					finish();
				}
			});
		} catch (RuntimeException | IOException e) {
			Logger.e(TAG, "No photo", e);
			finish();
		}
	}

	private static int cameraId(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				return id;
			}
		}
		return 0;
	}

	private void save(byte[] jpeg) {
		File dir = new File(getFilesDir(), "snapshots");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "snapshot_" + System.currentTimeMillis() + ".jpg"))) {
			out.write(jpeg == null ? new byte[0] : jpeg);
		} catch (IOException e) {
			Logger.e(TAG, "Photo not kept", e);
		}
	}

	@Override
	protected void onDestroy() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
}
