/*
 * Runs GenerateLevelOutputImage end to end with Robolectric's native graphics. The task rotates
 * and scales the camera frame, crops it to the overlay's size, draws a logo and writes a JPEG
 * through the content resolver. The AsyncTask executor is replaced with a direct run, so the
 * background work happens inside execute. Idling the main looper then delivers the steps posted
 * back to the main thread. The second test covers the failure paths.
 */
package com.obvatix.digitallevel.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenerateLevelOutputImageTest {

    @Test
    public void frameIsRotatedScaledCroppedToTheOverlayAndWatermarkedAtTargetSize() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Catches the bytes written for the first external image row, so the saved JPEG can be
        // decoded and checked.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);

        // 150 x 300, rotated by 90 and scaled by 4: 1200 x 600, cropped to the 600 x 520 overlay.
        Bitmap frame = Bitmap.createBitmap(150, 300, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        Bitmap top = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        top.eraseColor(Color.GREEN);
        // The green upper half marks which way the frame was turned.
        new Canvas(frame).drawBitmap(top, 0, 0, null);
        Bitmap overlay = Bitmap.createBitmap(600, 520, Bitmap.Config.ARGB_8888);
        new GenerateLevelOutputImage(app, frame, overlay, 4f, 0f, 0f, 90, true).execute();
        ShadowLooper.idleMainLooper();

        byte[] jpeg = saved.toByteArray();
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The output takes the overlay's size, not the 1200 × 600 of the scaled frame.
        assertEquals(600, image.getWidth());
        assertEquals(520, image.getHeight());
        // Rotated clockwise, the frame's green top half now lies on the right.
        assertTrue(isRed(image.getPixel(150, 200)));
        // Red at x 150 and green at x 450 rule out a crop from the left edge or from the right
        // edge, so the 600 px boundary of the scaled frame lands between those columns. Thresholds
        // are loose because JPEG shifts colours.
        assertTrue(Color.green(image.getPixel(450, 200)) > 200 && Color.red(image.getPixel(450, 200)) < 50);
        // The 120 px logo is enlarged to a quarter of the shorter side, 130 px, 32 px from the left
        // and bottom edges.
        assertTrue(isBlueTinted(image.getPixel(40, 465)));
        // The logo spans x 32 to 162 and y 358 to 488. x 40 and 155 fall inside it, x 170 falls
        // just right of it, and y 495 falls below it.
        assertTrue(isBlueTinted(image.getPixel(155, 465)));
        assertTrue(isRed(image.getPixel(170, 465)));
        assertTrue(isRed(image.getPixel(40, 495)));
    }

    @Test
    public void failedSaveIsNeitherScannedNorBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // The stream supplier throws when the task opens the row, which makes the write fail.
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(row, () -> {
            throw new IllegalStateException("Storage full");
        });
        new GenerateLevelOutputImage(app, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), 1f, 0f, 0f, 0, true).execute();
        ShadowLooper.idleMainLooper();
        // After the failure the inserted row is deleted and no path reaches the media scanner.
        assertEquals(row, shadowOf(app.getContentResolver()).getDeletedUris().get(0));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        // Below API 29 the image goes to a file, which unmounted storage does not allow.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that stays changed for later tests, so the finally block must
        // restore it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // Unmounted storage makes the file path unusable, and no broadcast may follow.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            new GenerateLevelOutputImage(app, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888),
                    Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), 1f, 0f, 0f, 0, true).execute();
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50;
    }

    /**
     * Separates logo pixels from the frame behind them: the red frame fails the red < 160 test.
     */
    private static boolean isBlueTinted(int pixel) {
        return Color.blue(pixel) > 90 && Color.red(pixel) < 160;
    }
}
