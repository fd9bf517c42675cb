package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photos taken with the device's cameras (the front one for the anti-theft snapshots).
 */
public class Snapshot {
    private static final Snapshot sInstance = new Snapshot();

    public enum CameraFacing {
        FRONT, BACK
    }

    public static Snapshot getInstance() {
        return sInstance;
    }

    /** Whether the device has a front-facing camera. */
    public boolean shouldFFC(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /** Told of each photo taken, as JPEG bytes. */
    public interface PictureCallback {
        void onPictureTaken(byte[] jpeg);
    }

    /** A tiny view that holds an open camera, running without a visible preview. */
    @SuppressWarnings("deprecation")
    public static class CameraSurfaceView extends SurfaceView {
        private Camera camera;

        public CameraSurfaceView(Context context, CameraFacing facing) {
            super(context);
            try {
                camera = Camera.open(cameraId(facing == CameraFacing.FRONT
                        ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK));
                camera.setPreviewTexture(new SurfaceTexture(0));
                camera.startPreview();
            } catch (RuntimeException | IOException e) {
                camera = null;
            }
        }

        public Camera getCamera() {
            return camera;
        }
    }

    @SuppressWarnings("deprecation")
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

    public CameraSurfaceView createPreview(Context context, CameraFacing facing) {
        return new CameraSurfaceView(context, facing);
    }

    /** Takes a photo with the preview's camera and keeps it in the app's "snapshots" folder. */
    @SuppressWarnings("deprecation")
    public void takePicture(final Context context, final PictureCallback callback, CameraSurfaceView preview) {
        if (preview == null || preview.getCamera() == null) {
            return;
        }
        preview.getCamera().takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                File dir = new File(context.getFilesDir(), "snapshots");
                if (dir.isDirectory() || dir.mkdirs()) {
                    try (FileOutputStream out = new FileOutputStream(new File(dir, "snapshot_" + System.currentTimeMillis() + ".jpg"))) {
                        out.write(data == null ? new byte[0] : data);
                    } catch (IOException e) {
                        return;
                    }
                }
                if (callback != null) {
                    callback.onPictureTaken(data);
                }
                camera.startPreview();
            }
        });
    }
}
