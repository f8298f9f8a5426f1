/*
 * Shows the camera preview scaled so the chosen preview size covers the whole screen, and captures
 * single preview frames as bitmaps. onMeasure picks the preview and picture sizes from the
 * camera's supported lists, works out fitScale and a centring offset, and moves the view by that
 * offset. surfaceChanged then applies the sizes onMeasure chose, so it relies on a measure pass
 * having run first. setCameraDisplayOrientation records the display rotation. takePhoto converts
 * the next NV21 preview frame to RGBA through RenderScript and hands it to the listener with
 * fitScale, the offsets and that orientation.
 */
package com.obvatix.digitallevel.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{
    private final Context context;
    private SurfaceHolder surfaceHolder;
    private final Camera camera;
    private OnPictureTakenListener pictureListener;
    private List supportedPreviewSizes;
    private Camera.Size previewSize, pictureSize;
    /**
     * Starts at -1, which getRotation never returns, so the first setCameraDisplayOrientation call
     * always applies an orientation.
     */
    private int lastRotation = -1, displayOrientation;
    /**
     * The larger of the two axis ratios, so the scaled preview covers the screen and overflows
     * along one axis instead of leaving bars.
     */
    private float fitScale, offsetX, offsetY; // Set fitScale to be the scaling factor
    private int measuredWidth, measuredHeight;
    // The context of the last conversion, destroyed once its frame is copied out.
    private RenderScript renderScript;
    DisplayMetrics displayMetrics;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.context = context;
        displayMetrics = new DisplayMetrics();
        this.camera = camera;
        if (camera != null) {
            supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        }
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        init();
    }

    private void init() {

    }

    /**
     * Compares ratios as height over width. It keeps the size whose height is closest to the
     * target height among sizes within 0.1 of the target ratio. For a 1920x1080 target (0.5625),
     * 640x480 (0.75) is skipped, 1280x720 differs by 360 and 1920x1080 by 0, so 1920x1080 wins. A
     * null list gives null, and so does an empty one.
     */
    private Camera.Size chooseOptimalSize(List choices, int width, int height) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) height / width;
        if (choices == null)
            return null;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Object size : choices) {
            Camera.Size currentSize = (Camera.Size) size;
            double ratio = (double) currentSize.height / currentSize.width;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // The strict less-than means that on equal height differences the earlier size in the
            // list is kept.
            if (Math.abs(currentSize.height - height) < minDiff) {
                optimalSize = currentSize;
                minDiff = Math.abs(currentSize.height - height);
            }
        }
        // No size was within the ratio tolerance, so the closest height is taken regardless of
        // ratio.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Object size : choices) {
                Camera.Size currentSize = (Camera.Size) size;
                if (Math.abs(currentSize.height - height) < minDiff) {
                    optimalSize = currentSize;
                    minDiff = Math.abs(currentSize.height - height);
                }
            }
        }
        return optimalSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the display metrics for the default display of the activity's window
        ((AppCompatActivity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Uses the full display size and ignores the measure specs. The cast needs the view's
        // context to be an AppCompatActivity.
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (supportedPreviewSizes != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                previewSize = chooseOptimalSize(supportedPreviewSizes, width, height);
                pictureSize = chooseOptimalSize(camera.getParameters().getSupportedPictureSizes(), width, height);
            } else {
                // Portrait swaps the screen dimensions, so the target is matched against each
                // size's own width and height the other way round from landscape.
                previewSize = chooseOptimalSize(supportedPreviewSizes, height, width);
                pictureSize = chooseOptimalSize(camera.getParameters().getSupportedPictureSizes(), height, width);
            }
        }
        // Calculate the scaling factor to fit the preview size to the screen
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: a 2340x1080 landscape screen and a 1920x1080 preview give scaleX 1.21875
            // and scaleY 1.0. fitScale is 1.21875, which scales the preview to about 2340x1316,
            // taller than the screen.
            float scaleX = (float) width / previewSize.width;
            float scaleY = (float) height / previewSize.height;
            if(scaleX > scaleY)
                fitScale = scaleX;
            else
                fitScale = scaleY;
        } else {
            // In portrait the preview width lies along the screen height, so each ratio pairs the
            // opposite dimensions.
            float scaleX = (float) height / previewSize.width;
            float scaleY = (float) width / previewSize.height;
            if(scaleX > scaleY)
                fitScale = scaleX;
            else
                fitScale = scaleY;
        }
        // Calculate the offset to center the preview image on the screen
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The offset is negative along the overflowing axis. In the example above, offsetY is
            // (1080 - 1316.25) / 2, about -118, so the overflow is split evenly above and below
            // the screen.
            offsetX = width - previewSize.width * fitScale;
            offsetY = height - previewSize.height * fitScale;
        } else {
            offsetX = width - previewSize.height * fitScale;
            offsetY = height - previewSize.width * fitScale;
        }
        offsetX /= 2f;
        offsetY /= 2f;
        // Set the offset of the camera preview view
        setX(offsetX);
        setY(offsetY);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The measured size is the scaled preview, not the screen, so together with the offset
            // the view extends equally past both edges.
            measuredWidth = (int) (previewSize.width * fitScale);
            measuredHeight = (int) (previewSize.height * fitScale);
        } else {
            measuredWidth = (int) (previewSize.height * fitScale);
            measuredHeight = (int) (previewSize.width * fitScale);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    /**
     * The input is a one-dimensional byte allocation over the whole NV21 buffer, and the output is
     * width by height RGBA. The script and input are destroyed here. The returned allocation and
     * the RenderScript context, kept in renderScript, are left for the caller to destroy, and each
     * call replaces that field.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Allocation renderScriptNV21ToRGBA888(Context context, int width, int height, byte[] nv21) {
        RenderScript rs = renderScript = RenderScript.create(context);
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        in.copyFrom(nv21);

        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        in.destroy();
        yuvToRgbIntrinsic.destroy();

        return out;
    }

    public void setCameraDisplayOrientation(Activity activity,
                                            int cameraId, Camera camera) {
        int result;

        if (camera == null)
            return;

        int degrees = 0;

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Returns before touching the camera when the rotation hasn't changed since the last call.
        if (rotation == lastRotation)
            return;
        lastRotation = rotation;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        // Example: a back camera with sensor orientation 90 gives 90 at ROTATION_0 and 0 at
        // ROTATION_90. A front camera at 270 and ROTATION_0 gives 270, then (360 - 270) % 360 =
        // 90, which compensates for its mirroring.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        // Stored for takePhoto. setDisplayOrientation does not rotate preview callback data, so
        // the receiver needs this value to rotate the frame itself.
        displayOrientation = result;
        camera.stopPreview();
        camera.setDisplayOrientation(result);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceHolder.getSurface() == null)
            return;

        // Stopping a preview that isn't running may throw, which is ignored so the new parameters
        // can still be applied.
        try {
            camera.stopPreview();
        } catch (Exception e) {
        }

        try {
            Camera.Parameters parameters = camera.getParameters();

            // These are the sizes onMeasure chose. Preview frames later arrive at this size.
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            // check if continuous picture focus mode is supported
            List supportedFocusModes = camera.getParameters().getSupportedFocusModes();
            // Continuous-picture focus is set only when the camera lists it. Otherwise the focus
            // mode stays as it was.
            for (Object mode : supportedFocusModes) {
                if (((String) mode).equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    // set continuous picture focus mode
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    break;
                }
            }

            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception e) {
            // errors starting the preview are ignored
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Binds the preview to this surface. surfaceChanged later sets the sizes and restarts
            // the preview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // errors setting the preview display are ignored
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * The one-shot callback fires for the next preview frame only. It reads pictureListener when
     * it runs, not when it is registered, so the listener is assigned after registering.
     */
    public void takePhoto(OnPictureTakenListener listener) {
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Parameters parameters = camera.getParameters();
                // Read back from the camera, so the bitmap matches the size of the frame being
                // delivered.
                int width = parameters.getPreviewSize().width;
                int height = parameters.getPreviewSize().height;


                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Allocation out = renderScriptNV21ToRGBA888(context, width, height, data);
                // The pixels are copied out before both the allocation and the context from the
                // conversion are destroyed.
                out.copyTo(bmp);
                out.destroy();
                renderScript.destroy();

                // The bitmap is in the camera's own orientation. The scale, offsets and display
                // orientation let the receiver map it to what was on screen.
                pictureListener.onPictureTaken(bmp, fitScale, offsetX, offsetY, displayOrientation);
            }
        });
        pictureListener = listener;
    }

    public interface OnPictureTakenListener {
        void onPictureTaken(Bitmap bitmap, float scale, float offsetX, float offsetY, int displayOrientation);
    }
}
