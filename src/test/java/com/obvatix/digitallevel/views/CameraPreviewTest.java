/*
 * Tests CameraPreview's private chooseOptimalSize through reflection, and tests
 * setCameraDisplayOrientation against camera info registered with ShadowCamera. Camera.open
 * returns Robolectric's shadow camera. Sizes are built as its inner Size instances, so equality
 * with the chosen size can be checked.
 */
package com.obvatix.digitallevel.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Camera camera = Camera.open();

    /**
     * Reflection needs the declared parameter types List, int and int. Each call builds a new
     * preview, so no state carries over between calls.
     */
    private Camera.Size choose(List<Camera.Size> sizes, int width, int height) {
        return ReflectionHelpers.callInstanceMethod(new CameraPreview(activity, camera), "chooseOptimalSize",
                from(List.class, sizes), from(int.class, width), from(int.class, height));
    }

    @Test
    public void previewSizeKeepsTheAspectWithinToleranceElseTheNearestHeight() {
        Camera.Size small = camera.new Size(640, 480);
        Camera.Size wide = camera.new Size(1280, 720);
        Camera.Size large = camera.new Size(1024, 768);
        // Target ratio 0.48: 720/1280 lies within 0.1 of it, so it wins over the exact height 480.
        assertEquals(wide, choose(Arrays.asList(small, wide), 1000, 480));
        // Target ratio 0.25: no size fits, so the height nearest to 500 is taken.
        assertEquals(small, choose(Arrays.asList(large, small), 2000, 500));
        // A null list yields null instead of an exception.
        assertNull(choose(null, 1000, 480));
    }

    @Test
    public void displayOrientationForBackAndFrontCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        // With the display at 90°, the back camera gives 90 − 90 = 0. The front camera gives (90 +
        // 90) = 180, mirrored as 360 − 180 = 180.
        new CameraPreview(activity, camera).setCameraDisplayOrientation(activity, 0, camera);
        assertEquals(0, shadowOf(camera).getDisplayOrientation());
        new CameraPreview(activity, camera).setCameraDisplayOrientation(activity, 1, camera);
        assertEquals(180, shadowOf(camera).getDisplayOrientation());
    }
}
