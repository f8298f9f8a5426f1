package com.obvatix.digitallevel.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.obvatix.digitallevel.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Background task that rotates and scales the source bitmap, draws the overlay centred on it,
 * crops to the overlay's bounds, stamps a watermark bottom left and saves the result as a JPEG.
 * offsetX, offsetY and keepPortraitOrientation are stored but never read here.
 */
public class GenerateLevelOutputImage extends AsyncTask<Void, Void, Void> {

    // Where API 29 and up save the image, relative to the storage root.
    private static final String RELATIVE_LOCATION = Environment.DIRECTORY_PICTURES + File.separator + "WELSAFEN Level";

    private Context context;
    private Bitmap sourceBitmap,  overlayBitmap;
    private float offsetY, scale, offsetX;
    private String outputPath, mimeType;
    private boolean keepPortraitOrientation;
    private int rotationDegrees;


    public GenerateLevelOutputImage(Context context,  Bitmap sourceBitmap, Bitmap overlayBitmap, float scale, float offsetX, float offsetY, int rotationDegrees, boolean keepPortraitOrientation){
                this.context = context;
                this.sourceBitmap = sourceBitmap;
                this.overlayBitmap = overlayBitmap;
                this.scale = scale;
                this.offsetX = offsetX;
                this.offsetY = offsetY;
                this.rotationDegrees = rotationDegrees;
                this.keepPortraitOrientation = keepPortraitOrientation;
    }

    /**
     * Names are the current epoch milliseconds plus ".jpg", so two saves in the same millisecond
     * get the same name.
     */
    private static String generateFileName() {
        long timeStamp = System.currentTimeMillis();
        return timeStamp + ".jpg";
    }

    private void saveBitmapToFile(Bitmap bitmap) {
        FileOutputStream outputStream = null;
        try {

            File file = getOutputMediaFile();

            if (file != null) {
                outputStream = new FileOutputStream(file);
                // A null or recycled bitmap leaves an empty file behind, because the file has
                // already been created. Only a written image sets outputPath, which onPostExecute
                // scans.
                if (bitmap != null && !bitmap.isRecycled() && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                    outputPath = file.getPath();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Uri saveBitmapToMediaStore(Context context, Bitmap bitmap, String mimeType, String displayName) {

        final ContentResolver contentResolver = context.getContentResolver();

        Uri imageUri = null;
        OutputStream imageStream = null;

        // RELATIVE_PATH only exists on API 29 and up. Below that this method always returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                final ContentValues imageDetails = new ContentValues();
                imageDetails.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                imageDetails.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                imageDetails.put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_LOCATION);

                imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageDetails);
                Objects.requireNonNull(imageUri);
                imageStream = contentResolver.openOutputStream(imageUri);
                // compress runs before the null check on the stream, so a null stream fails inside
                // compress. Either way, or when compress fails, the catch deletes the inserted row.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageStream))
                    throw new IOException("JPEG compression failed");
                Objects.requireNonNull(imageStream);
                imageStream.close();

                return imageUri;

            }catch (Exception e) {
                e.printStackTrace();
                // Removes the pending MediaStore row so a failed save leaves no empty entry.
                if (imageUri != null) {
                    contentResolver.delete(imageUri, null, null);
                }
            }
        }
        return null;
    }

    /**
     * Returns null if external storage is not mounted or the folder cannot be created. The caller
     * then writes nothing.
     */
    public static File getOutputMediaFile() {

        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED))
            return null;

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath() +
                File.separator + "WELSAFEN Level");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }

        return new File(mediaStorageDir.getPath() + File.separator + generateFileName());
    }

    @Override
    protected Void doInBackground(Void... voids) {

            // Creating a new Bitmap
            Bitmap leveledBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

            // Rotating the bitmap to match levelled
            Matrix matrix = new Matrix();
            // Rotation comes first and scaling is about the origin, so createBitmap re-translates
            // the result to its bounding box. Example: a 1000x500 image rotated 90 and scaled by 2
            // becomes 1000x2000.
            matrix.postRotate(rotationDegrees); // rotate the bitmap by the specified degrees
            matrix.postScale(scale, scale, 0, 0); // scale the bitmap to the desired size
            leveledBitmap = Bitmap.createBitmap(leveledBitmap, 0, 0, leveledBitmap.getWidth(), leveledBitmap.getHeight(), matrix, true);

            // Draw the overlay on the bitmap
            Canvas canvas = new Canvas(leveledBitmap);
            // Integer division centres the overlay. If the overlay is larger than the image, the
            // offsets go negative.
            canvas.drawBitmap(overlayBitmap, (leveledBitmap.getWidth() - overlayBitmap.getWidth())/2, (leveledBitmap.getHeight() - overlayBitmap.getHeight())/2, null);

            // Crop the bitmap to only include the levelled part
            Rect cropRect = new Rect((leveledBitmap.getWidth() - overlayBitmap.getWidth())/2, (leveledBitmap.getHeight() - overlayBitmap.getHeight())/2, leveledBitmap.getWidth() - (leveledBitmap.getWidth() - overlayBitmap.getWidth())/2, leveledBitmap.getHeight() - (leveledBitmap.getHeight() - overlayBitmap.getHeight())/2);
            Bitmap croppedBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888);
            Canvas cropCanvas = new Canvas(croppedBitmap);
            // Drawing with negative offsets copies only the crop area into the new bitmap.
            cropCanvas.drawBitmap(leveledBitmap, -cropRect.left, -cropRect.top, null);
            // The rotated copy is recycled once its pixels are copied. It must not be used after
            // this line.
            leveledBitmap.recycle();
            // Continue with the cropped bitmap
            leveledBitmap = croppedBitmap;

            // Draw onto the cropped bitmap from here on
            canvas = new Canvas(leveledBitmap);

            // Draw watermark bitmap at bottom left of leveledBitmap
            Bitmap watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.welsafen_level_logo);
            // Target size is 1/4 of the height or width of leveledBitmap, whichever is smaller
            int watermarkTargetSize = Math.min(leveledBitmap.getWidth(), leveledBitmap.getHeight()) / 4;
            float watermarkScale = (float) watermarkTargetSize / watermarkBitmap.getWidth();
            // Add opacity to watermark bitmap
            Paint watermarkPaint = new Paint();
            // Alpha 160 of 255 makes the watermark about 63% opaque.
            watermarkPaint.setAlpha(160);

            watermarkBitmap = Bitmap.createScaledBitmap(watermarkBitmap, (int) (watermarkBitmap.getWidth() * watermarkScale), (int) (watermarkBitmap.getHeight() * watermarkScale), false);
            int watermarkMargin = watermarkTargetSize / 4;
            canvas.drawBitmap(watermarkBitmap, watermarkMargin, leveledBitmap.getHeight() - watermarkBitmap.getHeight() - watermarkMargin, watermarkPaint);

            // save the levelled bitmap as an image
            sourceBitmap.recycle();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                String displayName = generateFileName();
                // With a ".jpg" name this resolves to the JPEG MIME type. It matches the format
                // used for compression.
                String extension = MimeTypeMap.getFileExtensionFromUrl(displayName);
                if (extension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
                Uri uri = saveBitmapToMediaStore(context, leveledBitmap, mimeType, displayName);
                if (uri != null) {
                    // The scanner takes the saved file's path: the relative location under the
                    // storage root, then the display name.
                    outputPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
                            RELATIVE_LOCATION + File.separator + displayName;
                }

            } else {
                saveBitmapToFile(leveledBitmap);
            }
        leveledBitmap.recycle();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Nothing was saved, so there is nothing to scan.
        if (outputPath == null)
            return;

        // Broadcast Android that there is new media available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // mimeType stays null below API 29, but this branch only runs on 29 and up.
            MediaScannerConnection.scanFile(context, new String[] { outputPath }, new String[] { mimeType }, null);
        } else {
            // Broadcast Android that there is new media available
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(new File(outputPath)));
            context.sendBroadcast(mediaScanIntent);
        }
    }
}
