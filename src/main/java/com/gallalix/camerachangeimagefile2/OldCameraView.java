/*
 * Shows a live preview from android.hardware.Camera and saves the JPEG of a taken picture to a
 * destination URI. The surface callbacks own the camera's lifetime: surfaceCreated opens it and
 * starts the preview, and surfaceDestroyed or onPause releases it. takePicture only works while
 * the camera is open, and its bytes come back in onPictureTaken. onPictureTaken writes them only
 * when the storage flag and the destination URI were set beforehand, then reports the outcome to
 * the registered callback.
 */
package com.gallalix.camerachangeimagefile2;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * android.hardware.Camera のプレビューを表示し、撮影した JPEG を渡された URI に書き込む View
 */
public class OldCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {
    public enum ACTIVITY_MODE {
        SHARE_ACTIVITY
    }

    /**
     * 撮影結果の通知先。書き込みに成功したとき true
     */
    public interface TakedPictureCallback {
        void onTakedPicture(boolean result);
    }

    private static final String TAG = "OldCameraView";
    private final int mCameraId;
    private Camera mCamera = null;
    private Uri mDestUri = null;
    private TakedPictureCallback mTakedPictureCallback = null;
    private boolean mPermissionStorage = false;

    /**
     * Registering this view with its own holder is what makes the surface callbacks below open and
     * release the camera.
     */
    public OldCameraView(Context context, int cameraId, ACTIVITY_MODE mode) {
        super(context);
        mCameraId = cameraId;
        getHolder().addCallback(this);
    }

    public void setDestUri(Uri dest_uri) {
        mDestUri = dest_uri;
    }

    public void setTakePictureCallback(TakedPictureCallback callback) {
        mTakedPictureCallback = callback;
    }

    public void setPermissionStorage(boolean permissionStorage) {
        mPermissionStorage = permissionStorage;
    }

    // 静止画を撮影する(結果は onPictureTaken で受け取る)
    public void takePicture() {
        // Before the surface exists or after release the camera is null, so nothing happens and
        // the result callback is never called.
        if (mCamera != null)
            mCamera.takePicture(null, null, this);
    }

    public void onPause() {
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // カメラを開いてプレビューを開始
        mCamera = Camera.open(mCameraId);
        // If attaching the preview fails, the error is only logged; the camera stays open and is
        // still released later.
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Both onPause and surfaceDestroyed call this, so the null check makes a second call harmless.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Clearing the field turns later takePicture calls into no-ops.
            mCamera = null;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // result stays false when the permission flag is off, the URI is missing or the write
        // throws, so the callback then receives false.
        boolean result = false;
        // 書き込みの許可とコピー先があるときだけ保存する
        if (mPermissionStorage && mDestUri != null) {
            // Try-with-resources closes the stream and then the descriptor, even when the write
            // fails.
            try (ParcelFileDescriptor outfd = getContext().getContentResolver().openFileDescriptor(mDestUri, "w");
                 FileOutputStream fos = new FileOutputStream(outfd.getFileDescriptor())) {
                fos.write(data);
                result = true;
            } catch (IOException e) {
                Log.e(TAG, "write " + mDestUri, e);
            }
        }
        // The callback fires whether or not anything was saved.
        if (mTakedPictureCallback != null)
            mTakedPictureCallback.onTakedPicture(result);
    }
}
