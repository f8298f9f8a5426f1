/*
 * Runs a spirit-level screen that shows one of three level fragments in a single container, driven
 * by accelerometer readings, with an optional camera preview behind it for capturing combined
 * images. onCreate restores four flags (lock, bubble level, camera mode, portrait), binds views,
 * installs the Vial or Horizon fragment and creates the accelerometer provider; onResume starts
 * collecting and reopens the camera, and onPause releases both. Each reading can swap in the
 * DeathStar fragment when z is high and restore the previous fragment when it drops, then is
 * passed to whichever fragment is shown. Menu actions flip the flags, mirror them as icon alpha
 * (255 on, 127 off) and log analytics events; while locked, readings are ignored and every item
 * except lock is rejected.
 */
package com.obvatix.digitallevel.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsAction;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsCategory;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsCategoryType;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsLabel;
import com.obvatix.digitallevel.R;
import com.obvatix.digitallevel.fragments.AbstractLevelFragment;
import com.obvatix.digitallevel.fragments.DeathStarFragment;
import com.obvatix.digitallevel.fragments.HorizonFragment;
import com.obvatix.digitallevel.fragments.VialFragment;
import com.obvatix.digitallevel.googleAnalytics.AnalyticsLogger;
import com.obvatix.digitallevel.preferences.LevelPreferences;
import com.obvatix.digitallevel.providers.AccelerometerNotAccessibleException;
import com.obvatix.digitallevel.providers.AccelerometerProvider;
import com.obvatix.digitallevel.tasks.GenerateLevelOutputImage;
import com.obvatix.digitallevel.utils.EmailUtils;
import com.obvatix.digitallevel.utils.VersionNameUtils;
import com.obvatix.digitallevel.views.CameraPreview;

import java.util.ArrayList;
import java.util.List;

/**
 * Silences the deprecation warnings from android.hardware.Camera and the view drawing cache used
 * below.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements AccelerometerProvider.AccelerometerDataChangedListener {

    /**
     * Bundle keys for the four flags written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_IS_LOCKED = "isLocked";
    private static final String KEY_BUBBLE_LEVEL_ON = "bubbleLevelOn";
    private static final String KEY_CAMERA_MODE_ON = "CameraModeOn";
    private static final String KEY_PORTRAIT_MODE = "isPortraitMode";

    private AccelerometerProvider accelerometerProvider;
    /**
     * Defaults to true so a fresh launch requests sensor portrait; a saved bundle overwrites it on
     * recreation.
     */
    private boolean portraitMode = true;
    private View welsafenLogoView;
    /**
     * Class of the last fragment shown that was not a DeathStarFragment, recorded before each
     * replacement and instantiated again when the tilt drops back; it stays null until a
     * replacement happens while a fragment is in the container.
     */
    private Class lastLevelFragmentClass;
    private boolean locked;
    private boolean bubbleLevelOn;
    private FrameLayout backgroundSurface;
    private CameraPreview cameraPreview;
    private boolean cameraModeOn;
    private Camera camera;
    /**
     * Set when the user leaves for the app's system settings page from a permission dialog;
     * onResume uses it once to start the camera and then clears it.
     */
    private boolean permissionSettingsOpened;
    /**
     * Held only after the camera item has been tapped; until then startCamera and
     * disableCameraMode skip the icon, and onCreateOptionsMenu sets the initial alpha instead.
     */
    private MenuItem cameraMenuItem;
    private View captureButton;
    private CameraPreview.OnPictureTakenListener pictureTakenListener;
    private View captureFeedbackOverlay;
    /**
     * Kept so the capture animation can hide and show the main menu group.
     */
    private Menu optionsMenu;
    private LevelPreferences preferences;

    private AnalyticsLogger analyticsLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView; the overlay action bar floats above the level instead
        // of pushing it down.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        preferences = LevelPreferences.getInstance(this);
        analyticsLogger = AnalyticsLogger.getInstance(this);
        setContentView(R.layout.activity_main);
        // Zero animation resources turn off the enter transition for this activity.
        overridePendingTransition(0, 0);

        // On a fresh start the flags keep their field defaults: unlocked, horizon level, camera
        // off, portrait.
        if (savedInstanceState != null) {
            bubbleLevelOn = savedInstanceState.getBoolean(KEY_BUBBLE_LEVEL_ON);
            locked = savedInstanceState.getBoolean(KEY_IS_LOCKED);
            cameraModeOn = savedInstanceState.getBoolean(KEY_CAMERA_MODE_ON);
            portraitMode = savedInstanceState.getBoolean(KEY_PORTRAIT_MODE);
        }

        // Views must be bound before replaceLevelFragment, which uses welsafenLogoView.
        initViews();

        // The starting fragment follows bubbleLevelOn, Vial when on and Horizon otherwise, and
        // replaces whatever the container already holds.
        if(bubbleLevelOn) {
            replaceLevelFragment(VialFragment.newInstance());
        }else{
            replaceLevelFragment(HorizonFragment.newInstance());
        }

        // Reopens the preview when camera mode was on before recreation; because startCamera
        // returns early once a camera is open, the later call from onResume does not open it
        // twice.
        if(cameraModeOn){
            startCamera();
        }

        // Only portrait is requested here; when portraitMode is false no orientation request is
        // made.
        if(portraitMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The provider is only created here; collection begins in onResume and stops in onPause.
        accelerometerProvider = AccelerometerProvider.newInstance(this);
        accelerometerProvider.setListener(this);

        // First opens are recorded as version 2.6. Later launches compare the stored version
        // numerically, and an update event is logged once when it is below 2.6, after which 2.6 is
        // stored.
        if (preferences.isAppFirstTimeOpened()) {
            analyticsLogger.logEvent(
                    new AnalyticsCategory(AnalyticsCategoryType.P, "Download App"),
                    new AnalyticsAction("WELSAFEN Level", null, "App-First-Opened"),
                    new AnalyticsLabel(null, null, null, null), true);
            preferences.setIsAppFirstTimeOpened(false);
            preferences.setLastKnownAppVersion("2.6");
        } else if (VersionNameUtils.getVersionNameAsDouble(preferences.getLastKnownAppVersion()) < VersionNameUtils.getVersionNameAsDouble("2.6")) {
            analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.S, "Download App"), new AnalyticsAction("WELSAFEN Level", null, "App-Update"), new AnalyticsLabel(null, null, null, null), true);
            preferences.setLastKnownAppVersion("2.6");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Calibrate is an action rather than a toggle, so its icon is always drawn dimmed.
        menu.findItem(R.id.action_calibrate).getIcon().setAlpha(127);

        // Each toggle icon is bright when its flag is on and dimmed when off, so a menu rebuilt
        // after recreation matches the restored flags.
        if(bubbleLevelOn){
            menu.findItem(R.id.action_bubblelevel).getIcon().setAlpha(255);
        }else{
            menu.findItem(R.id.action_bubblelevel).getIcon().setAlpha(127);
        }

        if(locked) {
            menu.findItem(R.id.action_lock).getIcon().setAlpha(255);
        }else{
            menu.findItem(R.id.action_lock).getIcon().setAlpha(127);
        }

        if(cameraModeOn) {
            menu.findItem(R.id.action_camera).getIcon().setAlpha(255);
        } else{
            menu.findItem(R.id.action_camera).getIcon().setAlpha(127);
        }
        // Rotate is inverted: its icon is bright in landscape, when portraitMode is false.
        if(portraitMode) {
            menu.findItem(R.id.action_rotate).getIcon().setAlpha(127);
        }else{
            menu.findItem(R.id.action_rotate).getIcon().setAlpha(255);
        }
        optionsMenu = menu;
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause while cameraModeOn stays true, so onResume can
        // reopen it and the mode survives.
        releaseCamera();
        accelerometerProvider.stopCollecting();
    }

    /**
     * Does nothing when no camera is open. The preview is stopped before release, cameraPreview is
     * cleared so the capture button and accelerometer callback skip it, and the surface is hidden
     * and emptied; cameraModeOn is left unchanged.
     */
    private void releaseCamera(){
        if(camera == null)
            return;
        camera.stopPreview();
        camera.release();
        camera = null;
        cameraPreview = null;
        backgroundSurface.setVisibility(View.INVISIBLE);
        backgroundSurface.removeAllViews();
    }

    /**
     * Reopens only when the mode flag is set and the permission is still granted, so a permission
     * revoked while paused leaves the preview off.
     */
    private void restoreCameraIfEnabled(){
        if(cameraModeOn && isCameraPermissionGranted()){
            startCamera();
        }
    }

    @Override
    public void onNewAccelerometerData(float x, float y, float z, int orientation) {

        if(locked)
            return;

        // The fragment may have been swapped on this reading, so the returned one is updated, not
        // the one found before.
        AbstractLevelFragment fragment = updateFragmentForTilt(z);

        if(fragment != null){
            fragment.updateLevelUI(x, y, z, accelerometerProvider.getLastXDegrees(), 0);
        }
        if(cameraPreview != null){
            // The camera display orientation is applied again on every reading, using the
            // currently open camera.
            cameraPreview.setCameraDisplayOrientation(this, 0, camera);
        }
        // Keeps the logo drawn above the level fragment and the preview.
        welsafenLogoView.bringToFront();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The lock item is always handled; every other item is refused while locked.
        int id = item.getItemId();

        if(id == R.id.action_lock) {
            // The alpha is chosen from the value before flipping: a locked level is about to
            // unlock, so its icon dims.
            if(locked) {
                item.getIcon().setAlpha(127);
            } else{
                item.getIcon().setAlpha(255);
            }
            locked = !locked;
            if(locked) {
                analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Lock Level"), new AnalyticsAction("Menu", null, "LockLevel-Click"), new AnalyticsLabel(null, null, null, null), true);
            } else{
                analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Unlock Level"), new AnalyticsAction("Menu", null, "UnlockLevel-Click"), new AnalyticsLabel(null, null, null, null), true);
            }

        } else {
            // rejectIfLocked shows a toast and returns true, so the item counts as handled and
            // nothing else runs.
            if(rejectIfLocked())
                return true;
        }

        // action_lock has no case here, so after toggling it reaches default and returns the
        // superclass result.
        switch (id) {
            case R.id.action_calibrate:
                showCalibrateDialog();
                analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Calibrate Level"), new AnalyticsAction("Menu", null, "CalibrateLevel-Click"), new AnalyticsLabel(null, null, null, null), true);
                break;

            case R.id.action_bubblelevel:

                // The new fragment is chosen from the old flag before it flips: with bubble level
                // on, Horizon replaces Vial.
                replaceLevelFragment(bubbleLevelOn ? HorizonFragment.newInstance() : VialFragment.newInstance());
                bubbleLevelOn = !bubbleLevelOn;

                if(bubbleLevelOn) {
                    item.getIcon().setAlpha(255);
                }else {
                    item.getIcon().setAlpha(127);
                }
                if(bubbleLevelOn) {
                    analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Change Level Type"), new AnalyticsAction("Menu", null, "ChangeToTypeVial-Click"), new AnalyticsLabel(null, null, null, null), true);
                } else {
                    analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Change Level Type"), new AnalyticsAction("Menu", null, "ChangeToTypeHorizon-Click"), new AnalyticsLabel(null, null, null, null), true);
                }
                break;

            case R.id.action_camera:
                // Stored so startCamera can brighten this icon even when it runs later from the
                // permission result.
                cameraMenuItem = item;
                if(cameraModeOn){
                    disableCameraMode();
                    analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Turn Camera Off"), new AnalyticsAction("Menu", null, "CameraOff-Click"), new AnalyticsLabel(null, null, null, null), true);
                } else{
                    if(isCameraPermissionGranted()) {
                        startCamera();
                        analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Turn Camera On"), new AnalyticsAction("Menu", null, "CameraOn-Click"), new AnalyticsLabel(null, null, null, null), true);
                    } else{
                        // The answer arrives in onRequestPermissionsResult under request code 12.
                        requestCameraPermission();
                    }
                }
                break;

            case R.id.action_send_feedback:
                EmailUtils.openFeedbackEmailIntent(MainActivity.this, getString(R.string.welsafen_level_feedback));
                analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.S, "Send Feedback"), new AnalyticsAction("Settings", null, "SendFeedback-Click"), new AnalyticsLabel(null, null, null, null), true);
                break;

            case R.id.action_rotate:
                if (portraitMode) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    item.getIcon().setAlpha(255);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    item.getIcon().setAlpha(127);
                }
                portraitMode = !portraitMode;
                if (portraitMode) {
                    analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Rotate Screen Portrait"), new AnalyticsAction("Menu", null, "RotateToPortrait-Click"), new AnalyticsLabel(null, null, null, null), true);
                } else {
                    analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Rotate Screen Landscape"), new AnalyticsAction("Menu", null, "RotateToLandscape-Click"), new AnalyticsLabel(null, null, null, null), true);
                }
                break;

            case R.id.action_rate_and_review:
                EmailUtils.openPlayStore(MainActivity.this, getPackageName());
                analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.S, "Rate App"), new AnalyticsAction("Settings", null, "RateAndReview-Click"), new AnalyticsLabel(null, null, null, null), true);
                break;

            case R.id.action_end_user_agreement:
                // startActivity throws when no app can open the link; the error is printed and the
                // event is still logged.
                try {
                    String url = getString(R.string.link_eula);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.S, "View License Agreement"), new AnalyticsAction("Settings", null, "EndUserLicenseAgreement-Click"), new AnalyticsLabel(null, null, null, null), true);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 12 matches requestCameraPermission. On grant the camera starts and both the allow
        // and camera-on events are logged.
        if(requestCode == 12) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.S, "Camera Permission"), new AnalyticsAction("Camera Permission Pop-up", null, "Allow-Click"), new AnalyticsLabel(null, null, null, null), true);
                startCamera();
                analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Turn Camera On"), new AnalyticsAction("Menu", null, "CameraOn-Click"), new AnalyticsLabel(null, null, null, null), true);
            } else {
                // After a denial, shouldShowRequestPermissionRationale returns false when the
                // system will no longer show the prompt, so the dialog offers the settings page as
                // the only way to grant it.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA)){
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.camera_permission_required)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Set before leaving so that onResume, on return, starts the
                                    // camera if the permission was granted there.
                                    permissionSettingsOpened = true;
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }).create();
                    dialog.show();
                }
                analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.S, "Camera Permission"), new AnalyticsAction("Camera Permission Pop-up", null, "Deny-Click"), new AnalyticsLabel(null, null, null, null), true);
            }
        } else if(requestCode == 13) {
            if(!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA)) {
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.storage_permission_required)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    permissionSettingsOpened = true;
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }).create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Camera.open opens the first back-facing camera and returns null when there is none; failures
     * to open are caught and also give null, so every caller must check the result.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e){
            // Camera doesn't exist, or is being used by another application
        }
        return c;
    }

    /**
     * The calibrate button calls applyCalibration; cancel only dismisses. Both log their choice.
     */
    private void showCalibrateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.calibrate_level_title)
                .setMessage(R.string.calibrate_message)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Calibrate Level"), new AnalyticsAction("Calibrate Level Pop-up", null, "Cancel-Click"), new AnalyticsLabel(null, null, null, null), true);
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.calibrate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        applyCalibration();
                        analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Calibrate Level"), new AnalyticsAction("Calibrate Level Pop-up", null, "Calibrate-Click"), new AnalyticsLabel(null, null, null, null), true);
                    }
                })
                .create()
                .show();

    }

    /**
     * Marks camera mode on and shows the capture button and surface before trying to open the
     * camera, so the mode stays on even when opening fails. It returns early when a camera is
     * already open, which makes repeated calls from onCreate, onResume and the permission result
     * harmless.
     */
    private void startCamera(){
        captureButton.setVisibility(View.VISIBLE);
        backgroundSurface.setVisibility(View.VISIBLE);
        cameraModeOn = true;
        if(cameraMenuItem != null)
            cameraMenuItem.getIcon().setAlpha(255);
        if(camera != null)
            return;
        camera = getCameraInstance();
        if(camera == null)
            return;
        // The preview is added inside backgroundSurface, which releaseCamera empties again.
        cameraPreview = new CameraPreview(MainActivity.this, camera);
        backgroundSurface.addView(cameraPreview);
    }

    /**
     * The flag is cleared before releaseCamera so the pause and resume path does not reopen the
     * camera.
     */
    private void disableCameraMode() {
        captureButton.setVisibility(View.GONE);
        if(cameraMenuItem != null)
            cameraMenuItem.getIcon().setAlpha(127);
        cameraModeOn = false;
        releaseCamera();
    }

    /**
     * Runs at the start of each replacement, before the new fragment is committed, so the recorded
     * class is the outgoing fragment; DeathStar is skipped, so the field always names a fragment
     * to return to.
     */
    private void rememberLevelFragmentClass(){
        AbstractLevelFragment fragment = (AbstractLevelFragment)getSupportFragmentManager().findFragmentById(R.id.container);
        if(fragment != null && !(fragment instanceof DeathStarFragment))
            lastLevelFragmentClass = fragment.getClass();
    }
    
    /**
     * Uses two thresholds so the display does not flicker: above 9.2 it enters DeathStar, below
     * 8.2 it leaves, and in between it keeps the current fragment. Example: z = 9.5 on Horizon
     * swaps to DeathStar, z = 8.8 keeps DeathStar, and z = 8.0 restores a new Horizon.
     */
    private AbstractLevelFragment updateFragmentForTilt(float z) {
        AbstractLevelFragment fragment = (AbstractLevelFragment)getSupportFragmentManager().findFragmentById(R.id.container);
        boolean isDeathStar = fragment instanceof DeathStarFragment;
        try{
            if (z > 9.2f && !isDeathStar) {
                replaceLevelFragment(DeathStarFragment.newInstance());
            } else if (z < 8.2f && isDeathStar) {
                // The previous fragment is rebuilt by reflection, which needs a public no-argument
                // constructor; any exception, such as a null class, is caught and the current
                // fragment stays.
                replaceLevelFragment((AbstractLevelFragment) lastLevelFragmentClass.newInstance());
            }
        } catch (Exception e) {}
        // This returns the fragment that is in the container after any swap, so the caller updates
        // the newly shown one.
        return (AbstractLevelFragment)getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the four flags are saved; the open camera and lastLevelFragmentClass are not.
        outState.putBoolean(KEY_IS_LOCKED, locked);
        outState.putBoolean(KEY_BUBBLE_LEVEL_ON, bubbleLevelOn);
        outState.putBoolean(KEY_CAMERA_MODE_ON, cameraModeOn);
        outState.putBoolean(KEY_PORTRAIT_MODE, portraitMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Collection and stored calibration are applied on every resume; a missing accelerometer shows
     * a toast with the exception class instead of failing.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            accelerometerProvider.beginCollecting();
            accelerometerProvider.setCalibration(preferences.getXCalibration(), preferences.getYCalibration());
        } catch (AccelerometerNotAccessibleException e) {
            Toast.makeText(this, e.getClass() + ": Accelerometer not found or inaccessible.", Toast.LENGTH_LONG).show();
        }
        // Coming back from settings with the permission granted starts the camera even though the
        // denied request left the mode off; otherwise the camera returns only if the mode was on.
        // The flag is cleared either way.
        if(permissionSettingsOpened && isCameraPermissionGranted()) {
            startCamera();
        } else{
            restoreCameraIfEnabled();
        }
        permissionSettingsOpened = false;
    }

    @Override
    protected void onStart(){
        super.onStart();
    }
    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * Builds the photo callback and binds the views and capture button. When a photo arrives, the
     * level fragment's view is captured, DeathStar is told the screenshot ended, and
     * GenerateLevelOutputImage is started with the camera frame, the level bitmap, scale, offsets,
     * display orientation and whether the device is in portrait. The toast is shown as soon as the
     * task is started.
     */
    private void initViews() {
        pictureTakenListener = new CameraPreview.OnPictureTakenListener() {
            @Override
            public void onPictureTaken(Bitmap screenshot, float scale, float offsetX, float offsetY, int displayOrientation) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if(fragment != null) {
                    // Orientation is read from the configuration at the moment the photo arrives.
                    boolean keepPortraitOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

                    Bitmap levelScreenshot = getScreenShot(getSupportFragmentManager().findFragmentById(R.id.container).getView());
                    if (fragment instanceof DeathStarFragment) {
                        ((DeathStarFragment) fragment).onTakeScreenshotEnded();
                    }
                    new GenerateLevelOutputImage(MainActivity.this, screenshot, levelScreenshot, scale, offsetX, offsetY, displayOrientation, keepPortraitOrientation).execute();
                    Toast.makeText(MainActivity.this, R.string.image_saved_to_gallery, Toast.LENGTH_SHORT).show();
                }
            }
        };
        welsafenLogoView = findViewById(R.id.container_welsafen_level_logo);
        backgroundSurface = findViewById(R.id.background_surface);
        captureButton = findViewById(R.id.btn_capture_image);
        captureFeedbackOverlay = findViewById(R.id.capture_image_feedback_overlay);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cameraPreview is null if the camera failed to open, even though the capture
                // button is visible. Then there is nothing to capture.
                if (cameraPreview == null)
                    return;
                cameraPreview.takePhoto(pictureTakenListener);
                // A 60 ms fade of the overlay to half opacity gives capture feedback. The start
                // action hides the main menu group and tells DeathStar a screenshot is starting,
                // matching onTakeScreenshotEnded in the photo callback; the end action shows the
                // menu again and hides the overlay.
                ViewCompat.animate(captureFeedbackOverlay)
                        .setDuration(60)
                        .alpha(0.5f)
                        .withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                optionsMenu.setGroupVisible(R.id.main_group, false);
                                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                                if (fragment instanceof DeathStarFragment) {
                                    ((DeathStarFragment) fragment).onTakeScreenshotStarted();
                                }
                                captureFeedbackOverlay.setVisibility(View.VISIBLE);
                            }
                        })
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                optionsMenu.setGroupVisible(R.id.main_group, true);
                                captureFeedbackOverlay.setVisibility(View.GONE);
                            }
                        });

                analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Capture Image"), new AnalyticsAction("Camera Dashboard", null, "CaptureImage-Click"), new AnalyticsLabel(null, null, null, null), true);
            }
        });
    }

    /**
     * Stores the negated last raw readings as the calibration offsets, persists them so onResume
     * applies them again, and applies them at once. Example: raw x = 0.3 and y = -0.1 store -0.3
     * and 0.1.
     */
    private void applyCalibration() {
        float xCal = -accelerometerProvider.getLastRawX();
        float yCal = -accelerometerProvider.getLastRawY();
        preferences.setXCalibration(xCal);
        preferences.setYCalibration(yCal);
        accelerometerProvider.setCalibration(xCal, yCal);
        Toast.makeText(this, R.string.calibrate_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns on the view's drawing cache, copies it into a new bitmap and turns the cache off
     * again, so the returned bitmap does not depend on the cache.
     */
    public static Bitmap getScreenShot(View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * The outgoing class is recorded first, then the fragment is replaced with fades.
     * commitAllowingStateLoss lets a tilt-driven swap go through even after state has been saved,
     * and executePendingTransactions makes the swap immediate so findFragmentById returns the new
     * fragment right after; updateFragmentForTilt relies on that.
     */
    private void replaceLevelFragment(AbstractLevelFragment f) {
        rememberLevelFragmentClass();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.container, f, null)
                .commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        // The new fragment is added on top, so the logo is raised again.
        welsafenLogoView.bringToFront();
    }

    /**
     * Returns the lock state and shows a short toast when locked.
     */
    private boolean rejectIfLocked() {
        if(locked) {
            Toast.makeText(this, "Lock is on", Toast.LENGTH_SHORT).show();
        }
        return locked;
    }

    /**
     * Only missing permissions are requested; when the camera is already granted nothing is
     * requested and no result callback follows.
     */
    private void requestCameraPermission(){
        List<String> permissionsNeeded = new ArrayList<>();
        if(!isCameraPermissionGranted())
            permissionsNeeded.add(Manifest.permission.CAMERA);

        if(!permissionsNeeded.isEmpty()){
            // Request code 12 is the code onRequestPermissionsResult handles for the camera.
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 12);
        }
    }

    /**
     * Checks the runtime camera grant at call time, so a permission changed in settings is seen on
     * the next call.
     */
    public boolean isCameraPermissionGranted(){
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

}
