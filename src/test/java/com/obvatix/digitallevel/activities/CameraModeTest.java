/*
 * Drives the main activity's camera mode under Robolectric. Choosing the camera item asks for the
 * camera permission, and the tests cover a grant, a denial followed by settings, a permission
 * granted in advance, the preview across pause and resume, saving a captured frame to the media
 * store, and a camera that will not open. Every test builds a fresh activity in setUp(), and
 * analytics calls are checked through log lines counted by MainActivityTest.logged().
 */
package com.obvatix.digitallevel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.obvatix.digitallevel.R;
import com.obvatix.digitallevel.views.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraModeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets posted start-up work finish before any test touches the menu.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Uses the action bar menu as a tap would, then idles the looper so posted work, such as the
     * permission request, has run.
     */
    private void selectCamera() {
        MainActivityTest.actionBarMenu(activity).performIdentifierAction(R.id.action_camera, 0);
        ShadowLooper.idleMainLooper();
    }

    private FrameLayout surface() {
        return activity.findViewById(R.id.background_surface);
    }

    /**
     * Reads the private camera field of the surface's first child, the preview; it throws if the
     * surface is empty.
     */
    private Camera camera() {
        return ReflectionHelpers.getField(surface().getChildAt(0), "camera");
    }

    private static boolean logged(String userAction) {
        return MainActivityTest.logged(userAction) > 0;
    }

    @Test
    public void grantedCameraShowsPreviewUntilTurnedOffAndFollowsPauseResume() {
        selectCamera();
        // Request code 12 is the one the activity sends; the tests pass the same code back in the
        // result.
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granted in the shadow as well, so later permission checks, such as on resume, see it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(12, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(surface().getChildAt(0) instanceof CameraPreview);
        assertEquals(View.VISIBLE, surface().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_capture_image).getVisibility());
        // Alpha 255 marks an active menu icon and 127 an inactive one, here and below.
        assertEquals(255, MainActivityTest.actionBarMenu(activity).findItem(R.id.action_camera).getIcon().getAlpha());
        assertTrue(logged("Allow-Click"));
        assertTrue(logged("CameraOn-Click"));

        Camera first = camera();
        // Pausing releases this camera and removes the preview; resuming builds a new preview with
        // a new camera.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertEquals(0, surface().getChildCount());
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(surface().getChildAt(0) instanceof CameraPreview);

        Camera second = camera();
        // Choosing the item again turns camera mode off and releases the second camera.
        selectCamera();
        assertTrue(shadowOf(second).isReleased());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_capture_image).getVisibility());
        assertEquals(127, MainActivityTest.actionBarMenu(activity).findItem(R.id.action_camera).getIcon().getAlpha());
        assertTrue(logged("CameraOff-Click"));
        // With camera mode off, a pause and resume brings no preview back.
        controller.pause().resume();
        assertEquals(0, surface().getChildCount());
    }

    @Test
    public void deniedCameraOffersSettingsAndStartsOnReturnWhenGranted() {
        selectCamera();
        // The shadow keeps the permission ungranted here, so the result is a real denial.
        activity.onRequestPermissionsResult(12, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(logged("Deny-Click"));
        // The dialog shown after a denial leads, on its positive button, to the app's details
        // screen in system settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
        assertEquals(0, surface().getChildCount());

        // Returning from settings with the permission granted, a resume alone starts the preview,
        // with no second menu tap.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertTrue(surface().getChildAt(0) instanceof CameraPreview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_capture_image).getVisibility());
    }

    @Test
    public void captureSavesLevelImageAsJpegInMediaStore() {
        // Granted in advance, so selecting the camera starts the preview at once without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        selectCamera();
        // AsyncTask work runs on the calling thread, so the save finishes before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Collects the bytes written to the URI the shadow resolver is expected to return for the
        // first image insert.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);

        activity.findViewById(R.id.btn_capture_image).performClick();
        Camera.Size size = camera().getParameters().getPreviewSize();
        // A preview frame is width * height * 3 / 2 bytes, the NV21 size; for 640 x 480 that is
        // 460800.
        shadowOf(camera()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.image_saved_to_gallery), ShadowToast.getTextOfLatestToast());
        assertTrue(logged("CaptureImage-Click"));
        // The first insert's content values are the columns the activity set for the image.
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/WELSAFEN Level", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The scanner gets the saved file's path, not the content URI's.
        assertEquals(Arrays.asList(Environment.getExternalStorageDirectory().getPath() + "/Pictures/WELSAFEN Level/"
                + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)), new ArrayList<>(ShadowMediaScannerConnection.getSavedPaths()));
        // The preview's RenderScript context must be destroyed once the capture is processed.
        ShadowRenderScript renderScript = Shadow.extract(ReflectionHelpers.getField(surface().getChildAt(0), "renderScript"));
        assertTrue(renderScript.isDestroyed());

        byte[] jpeg = saved.toByteArray();
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(image);
        View level = activity.findViewById(R.id.container);
        // The saved image matches the level container's size within one pixel.
        assertEquals(level.getWidth(), image.getWidth(), 1);
        assertEquals(level.getHeight(), image.getHeight(), 1);
        // The blank frame is black; the level's red horizon line and the blue logo lie over it.
        boolean red = false;
        boolean blue = false;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getPixel(x, y);
                // Pixels are ARGB ints with red in bits 16-23, green in 8-15 and blue in 0-7;
                // 0xFFE02010 has red 224 and green 32, so it counts as red.
                red |= ((pixel >> 16) & 0xFF) > 150 && ((pixel >> 8) & 0xFF) < 80;
                // Blue is sought only in the lower-left quarter, needing blue above 80 and red
                // below 40.
                blue |= (pixel & 0xFF) > 80 && ((pixel >> 16) & 0xFF) < 40 && y > image.getHeight() / 2 && x < image.getWidth() / 2;
            }
        }
        assertTrue(red);
        assertTrue(blue);
        assertFalse(jpeg.length == 0);
    }

    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Camera in use");
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void captureWithACameraThatWouldNotOpenDoesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        selectCamera();
        View capture = activity.findViewById(R.id.btn_capture_image);
        assertEquals(View.VISIBLE, capture.getVisibility());
        // The button is shown, yet no preview was built because the camera would not open.
        assertEquals(0, surface().getChildCount());
        capture.performClick();
        ShadowLooper.idleMainLooper();
        // A click with no camera must not log a capture event.
        assertFalse(logged("CaptureImage-Click"));
    }
}
