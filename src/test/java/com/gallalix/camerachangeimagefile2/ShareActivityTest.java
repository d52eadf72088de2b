/*
 * Robolectric tests for ShareActivity, each launched with an image-capture intent whose output
 * extra points at an empty temporary file. The PictureCamera shadow answers Camera.takePicture by
 * handing the JPEG callback fixed bytes at once, so a shutter click writes the file before the
 * click returns. launch grants permissions and drives the activity through setup. cameraView finds
 * the OldCameraView, createSurface plays the host's surfaceCreated, and pick clicks the library
 * button and feeds back a picker result. The tests then check the output bytes, the result code,
 * finishing, toasts and permission requests.
 */
package com.gallalix.camerachangeimagefile2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareActivityTest.PictureCamera.class)
public class ShareActivityTest {
    /**
     * These bytes are compared byte for byte with the output file in the write tests.
     */
    static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /** The device camera, handing the JPEG callback the bytes above. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // A clone is passed so the code under test cannot alter the array the assertions use;
            // the shutter and raw callbacks are never called, and the camera argument is null.
            jpeg.onPictureTaken(PICTURE.clone(), null);
        }
    }

    /**
     * Each test gets fresh files, removed after it runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dest;

    /**
     * Permissions are granted before the build because setup runs create, start and resume, and
     * the activity checks them then. dest starts empty, so a length of 0 later means nothing was
     * written.
     */
    private ActivityController<ShareActivity> launch(String... granted) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        dest = folder.newFile("dest.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(dest));
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    /**
     * Fails unless the container holds exactly one child, which must be the camera view.
     */
    private static OldCameraView cameraView(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.container_camera);
        assertEquals(1, container.getChildCount());
        return (OldCameraView) container.getChildAt(0);
    }

    /** What the host does when the preview surface appears. */
    private static void createSurface(SurfaceView view) {
        // Robolectric makes no real surface, so the test calls surfaceCreated itself; without it
        // the camera stays null and a shutter click writes nothing.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
    }

    /**
     * Checks that the picker intent asks for openable images, then returns the given result; a
     * null picked URI sends back no data intent.
     */
    private ShadowActivity pick(ShareActivity activity, int resultCode, Uri picked) {
        activity.findViewById(R.id.photo_library).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", picker.getType());
        shadow.receiveResult(picker, resultCode, picked == null ? null : new Intent().setData(picked));
        return shadow;
    }

    @Test
    public void startShowsCameraButtonsAndAdWithBarsHidden() throws Exception {
        // Both permissions are granted, so the camera screen is built at once.
        ActivityController<ShareActivity> controller =
                launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareActivity activity = controller.get();

        cameraView(activity);
        assertTrue(activity.findViewById(R.id.take_picture).isEnabled());
        assertTrue(activity.findViewById(R.id.photo_library).isShown());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // Only the two flags are compared, so other visibility bits may be set.
        int flags = activity.findViewById(R.id.activity_share).getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));

        // Runs the teardown lifecycle so the camera view's release path is exercised.
        controller.pause().stop().destroy();

        // A caller that sends no extras still gets the camera screen.
        cameraView(Robolectric.buildActivity(ShareActivity.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).setup().get());
    }

    @Test
    public void pickedImageIsCopiedToOutput() throws Exception {
        ShareActivity activity =
                launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).get();
        // The picked source holds PICTURE, so a correct copy makes dest equal to it.
        File source = folder.newFile("picked.jpg");
        Files.write(source.toPath(), PICTURE);

        ShadowActivity shadow = pick(activity, Activity.RESULT_OK, Uri.fromFile(source));

        assertArrayEquals(PICTURE, Files.readAllBytes(dest.toPath()));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadablePickOrCancelledPickerCancels() throws Exception {
        ShareActivity activity =
                launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).get();
        // This file was never created, so opening it fails and the activity answers
        // RESULT_CANCELED.
        ShadowActivity shadow = pick(activity, Activity.RESULT_OK, Uri.fromFile(new File(folder.getRoot(), "none.jpg")));
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertTrue(activity.isFinishing());

        // A fresh activity with the same intent tests the case where the picker itself is
        // cancelled and returns no data.
        ShareActivity cancelled = Robolectric.buildActivity(ShareActivity.class, activity.getIntent()).setup().get();
        shadow = pick(cancelled, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void pickWithoutStoragePermissionShowsToast() throws Exception {
        ShareActivity activity = launch(Manifest.permission.CAMERA).get();
        // Cleared so the null check below only sees what the click starts.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.photo_library).performClick();

        // Null shows that the picker was never launched.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.storage_permission_not_granted_read),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takenPictureIsWrittenToOutput() throws Exception {
        ShareActivity activity =
                launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).get();
        // Without this step no camera would be open when the shutter is clicked.
        createSurface(cameraView(activity));

        activity.findViewById(R.id.take_picture).performClick();

        // Readable at once because the shadow calls onPictureTaken before the click returns.
        assertArrayEquals(PICTURE, Files.readAllBytes(dest.toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pictureWithoutStoragePermissionCancelsAndWritesNothing() throws Exception {
        // Only the camera is granted, so the view's storage flag stays off and the capture reports
        // failure.
        ShareActivity activity = launch(Manifest.permission.CAMERA).get();
        createSurface(cameraView(activity));

        activity.findViewById(R.id.take_picture).performClick();

        // dest was created empty, so a length of 0 proves no bytes were written.
        assertEquals(0, dest.length());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionsAreRequestedAndAnswerShowsView() throws Exception {
        // With nothing granted, the activity must ask for both permissions, in this order.
        ShareActivity activity = launch().get();
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(both, request.requestedPermissions);

        int denied = PackageManager.PERMISSION_DENIED;
        // Answering denied for both replaces the camera view with a text message and disables the
        // shutter.
        activity.onRequestPermissionsResult(request.requestCode, both, new int[]{denied, denied});
        ViewGroup inner = activity.findViewById(R.id.inner_layout);
        assertEquals(activity.getString(R.string.camera_permission_not_granted),
                ((TextView) inner.getChildAt(0)).getText().toString());
        assertFalse(activity.findViewById(R.id.take_picture).isEnabled());

        int granted = PackageManager.PERMISSION_GRANTED;
        // The grant is also made in the package manager, so the activity's own checks agree with
        // the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        activity.onRequestPermissionsResult(request.requestCode, both, new int[]{granted, granted});
        cameraView(activity);
    }
}
