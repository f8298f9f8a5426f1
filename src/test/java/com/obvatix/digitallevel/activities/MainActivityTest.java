/*
 * Exercises the main activity under Robolectric from launch through its menu items, sensor
 * readings and stored preferences. Most tests add an accelerometer and build the activity with
 * launch(), feed readings with tilt(), act through the action bar menu with select(), and idle the
 * main looper before reading views. Analytics events are counted from log lines, and setUp()
 * repoints the static preference store at each test's application. The static helpers logged() and
 * actionBarMenu() are also used by the camera and start-up tests.
 */
package com.obvatix.digitallevel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obvatix.digitallevel.R;
import com.obvatix.digitallevel.fragments.DeathStarFragment;
import com.obvatix.digitallevel.fragments.HorizonFragment;
import com.obvatix.digitallevel.fragments.VialFragment;
import com.obvatix.digitallevel.preferences.LevelPreferences;
import com.obvatix.digitallevel.views.IndicatorView;
import com.obvatix.digitallevel.views.RingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayDeque;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;
    private SensorManager sensorManager;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // LevelPreferences keeps its store in a static field: point it at this test's application.
        new LevelPreferences(PreferenceManager.getDefaultSharedPreferences(app));
    }

    /**
     * The accelerometer must exist before the activity is built; setup() then takes it through
     * create to resume, and idling runs work it posted.
     */
    private void launch() {
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /** Delivers the same accelerometer reading a number of times, as the sensor would. */
    private void tilt(float x, float y, float z, int times) {
        // getDefaultSensor returns the sensor launch() added; the looper is idled once after all
        // readings, so posted view updates run only then.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < times; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Acts through the found menu as a tap would, then runs what the item posted.
     */
    private void select(int itemId) {
        actionBarMenu(activity).performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    private Fragment level() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private int iconAlpha(int itemId) {
        return actionBarMenu(activity).findItem(itemId).getIcon().getAlpha();
    }

    /**
     * Counts FirebaseAnalytics log lines containing ' UserAction=<name>;'; the leading space and
     * trailing semicolon bound the match, so 'Cancel-Click' does not also count an action such as
     * 'Cancel-Click-Extra'.
     */
    static int logged(String userAction) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains(" UserAction=" + userAction + ";")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks the window's views from the decor view and returns the menu of the first
     * ActionMenuView, which holds both the action buttons and the overflow items; it throws
     * AssertionError when there is none.
     */
    public static Menu actionBarMenu(Activity activity) {
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            // poll() takes from the head while children join the tail, which makes the walk
            // breadth first.
            View view = views.poll();
            if (view instanceof ActionMenuView) {
                return ((ActionMenuView) view).getMenu();
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no action bar menu");
    }

    @Test
    public void launchShowsHorizonLevelAndMenuAndLogsFirstOpen() {
        launch();
        assertTrue(level() instanceof HorizonFragment);
        assertNotNull(activity.findViewById(R.id.horizon_degrees));
        assertTrue(activity.getSupportActionBar().isShowing());
        Menu menu = actionBarMenu(activity);
        // The five level tools must show as action buttons and the three information items must
        // sit in the overflow.
        for (int id : new int[] {R.id.action_calibrate, R.id.action_bubblelevel, R.id.action_lock,
                R.id.action_camera, R.id.action_rotate}) {
            assertTrue(((MenuItemImpl) menu.findItem(id)).isActionButton());
        }
        for (int id : new int[] {R.id.action_send_feedback, R.id.action_rate_and_review,
                R.id.action_end_user_agreement}) {
            assertFalse(((MenuItemImpl) menu.findItem(id)).isActionButton());
        }
        // The activity asks for sensor-driven portrait at launch.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // A first launch logs App-First-Opened once, clears the first-time flag, stores the
        // version name 2.6 and logs no update.
        assertEquals(1, logged("App-First-Opened"));
        LevelPreferences preferences = LevelPreferences.getInstance(app);
        assertFalse(preferences.isAppFirstTimeOpened());
        assertEquals("2.6", preferences.getLastKnownAppVersion());
        assertEquals(0, logged("App-Update"));
    }

    @Test
    public void launchAfterAnOlderVersionLogsUpdate() {
        LevelPreferences preferences = LevelPreferences.getInstance(app);
        // A stored 2.5, older than the running 2.6, with the first-time flag already cleared,
        // makes launch log an update and not a first open.
        preferences.setIsAppFirstTimeOpened(false);
        preferences.setLastKnownAppVersion("2.5");
        launch();
        assertEquals(1, logged("App-Update"));
        assertEquals(0, logged("App-First-Opened"));
    }

    @Test
    public void launchWithoutAccelerometerShowsToast() {
        // No accelerometer is added here, so the activity starts without one; only the toast's
        // ending is matched.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": Accelerometer not found or inaccessible."));
    }

    @Test
    public void horizonFollowsReadingsAndTurnsGreenWhenLevel() {
        launch();
        // 4.903 and 8.49 are a 9.8 gravity turned by 30 degrees: the angle whose tangent is 4.903
        // / 8.49 ≈ 0.5775 is 30.0, shown as ' 30º'.
        tilt(4.903f, 8.49f, 0f, 80);
        assertEquals(" 30\u00ba", text(R.id.horizon_degrees));
        IndicatorView line = activity.findViewById(R.id.horizon_red);
        // Mapping the unit x vector through the line's image matrix gives its rotation: atan2 of
        // the result is 30 degrees within half a degree.
        float[] direction = {1, 0};
        line.getImageMatrix().mapVectors(direction);
        assertEquals(30, Math.toDegrees(Math.atan2(direction[1], direction[0])), 0.5);

        tilt(0f, 9.8f, 0f, 200);
        assertEquals(" 0\u00ba", text(R.id.horizon_degrees));
        // Green needs the level reading held for 500 ms of looper time: at 499 ms there is still
        // no filter, and one more millisecond adds it.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertNull(line.getDrawable().getColorFilter());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        int green = ContextCompat.getColor(app, R.color.circle_green_color);
        assertEquals(new PorterDuffColorFilter(green, PorterDuff.Mode.SRC_ATOP), line.getDrawable().getColorFilter());
        assertEquals(1, logged("LevelSurface"));

        // Off level and back within 10 s: green again, but no second event.
        tilt(3f, 9.8f, 0f, 1);
        // A single off-level reading clears the green at once.
        assertNull(line.getDrawable().getColorFilter());
        tilt(0f, 9.8f, 0f, 200);
        // Level again for 500 ms turns green, yet the event count stays at 1.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotNull(line.getDrawable().getColorFilter());
        assertEquals(1, logged("LevelSurface"));
    }

    @Test
    public void horizonTextClampsBeyondNinetyDegrees() {
        launch();
        HorizonFragment horizon = (HorizonFragment) level();
        // Values past 90 or -90 in the fourth argument are clamped in the text to '> 90º' and '<
        // -90º'.
        horizon.updateLevelUI(0, 0, 0, 120, 0);
        assertEquals("> 90\u00ba", text(R.id.horizon_degrees));
        horizon.updateLevelUI(0, 0, 0, -120, 0);
        assertEquals("< -90\u00ba", text(R.id.horizon_degrees));
    }

    @Test
    public void bubbleLevelItemSwapsHorizonAndVial() {
        launch();
        select(R.id.action_bubblelevel);
        assertTrue(level() instanceof VialFragment);
        // The vial view is active, so its icon is at full alpha 255; back on the horizon it drops
        // to 127.
        assertEquals(255, iconAlpha(R.id.action_bubblelevel));
        assertEquals(1, logged("ChangeToTypeVial-Click"));

        // One upright reading sets the bubble's level margin as the reference.
        tilt(0f, 9.8f, 0f, 1);
        ImageView bubble = activity.findViewById(R.id.bubble);
        int centred = ((ViewGroup.MarginLayoutParams) bubble.getLayoutParams()).leftMargin;
        // x 9.5 and y 2 give about 78 degrees, since atan(9.5 / 2) = atan(4.75) ≈ 78.1, past 65,
        // so the text is clamped and the bubble moves right.
        tilt(9.5f, 2f, 0f, 80);
        assertEquals("> 65\u00ba", text(R.id.bubble_text));
        assertTrue(((ViewGroup.MarginLayoutParams) bubble.getLayoutParams()).leftMargin > centred);
        // The mirrored tilt, about -78 degrees, clamps to '< -65º' and moves the bubble left of
        // centre.
        tilt(-9.5f, 2f, 0f, 160);
        assertEquals("< -65\u00ba", text(R.id.bubble_text));
        assertTrue(((ViewGroup.MarginLayoutParams) bubble.getLayoutParams()).leftMargin < centred);

        select(R.id.action_bubblelevel);
        assertTrue(level() instanceof HorizonFragment);
        assertEquals(127, iconAlpha(R.id.action_bubblelevel));
    }

    @Test
    public void flatDeviceShowsDeathStarWithBeepsAndBack() {
        launch();
        // Gravity along z, a device lying face up, brings the DeathStar view.
        tilt(0f, 0f, 9.8f, 40);
        assertTrue(level() instanceof DeathStarFragment);
        tilt(0f, 0f, 9.8f, 1);
        IndicatorView bubble = activity.findViewById(R.id.deathstar_bubble);
        RingView ring = activity.findViewById(R.id.deathstar_crosshair);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // Once laid out, a level reading puts the bubble's centre on the ring's centre.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        int[] bubbleAt = new int[2];
        int[] ringAt = new int[2];
        bubble.getLocationInWindow(bubbleAt);
        ring.getLocationInWindow(ringAt);
        // Centres are compared in window coordinates, with up to 2 pixels allowed.
        assertEquals(ringAt[0] + ring.getWidth() / 2, bubbleAt[0] + bubble.getWidth() / 2, 2);
        assertEquals(ringAt[1] + ring.getHeight() / 2, bubbleAt[1] + bubble.getHeight() / 2, 2);
        // Offered an at-most width and a smaller exact height, the ring is square at the height.
        ring.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(300, ring.getMeasuredWidth());
        assertEquals(300, ring.getMeasuredHeight());
        // After 500 ms level, bubble filter and ring stroke are both green and the face-up event
        // logs once.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int green = ContextCompat.getColor(app, R.color.circle_green_color);
        assertEquals(new PorterDuffColorFilter(green, PorterDuff.Mode.SRC_ATOP), bubble.getDrawable().getColorFilter());
        assertEquals(green, shadowOf((android.graphics.drawable.GradientDrawable) ring.getDrawable()).getStrokeColor());
        assertEquals(1, logged("LevelSurfaceFaceUp"));

        ImageView mute = activity.findViewById(R.id.button_mute);
        // Sound starts muted; one click shows the sound icon, stores false under mutedPreference
        // in its own preferences file and logs Unmute-Click.
        assertEquals(R.drawable.ic_button_sound_muted, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(R.drawable.ic_button_sound, shadowOf(mute.getDrawable()).getCreatedFromResId());
        assertFalse(app.getSharedPreferences("mutedPreference", Context.MODE_PRIVATE).getBoolean("mutedPreference", true));
        assertEquals(1, logged("Unmute-Click"));
        // Slightly off centre (still centred), so the beep loop has a delay above 0 ms.
        tilt(0.1f, 0f, 9.8f, 10);
        // The private beepProvider and soundPool fields are read by reflection so the shadow can
        // report the beep loaded and then whether it played.
        Object beeps = ReflectionHelpers.getField(level(), "beepProvider");
        SoundPool soundPool = ReflectionHelpers.getField(beeps, "soundPool");
        shadowOf(soundPool).notifyResourceLoaded(R.raw.level_beep, true);
        // 600 ms of looper time lets the scheduled beep run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.level_beep));

        // Two units on x is off level, so the ring stroke turns red.
        tilt(2f, 0f, 9.8f, 1);
        assertEquals(ContextCompat.getColor(app, R.color.circle_red_color),
                shadowOf((android.graphics.drawable.GradientDrawable) ring.getDrawable()).getStrokeColor());
        // Upright again, the horizon view comes back.
        tilt(0f, 9.8f, 0f, 40);
        assertTrue(level() instanceof HorizonFragment);

        // The choice survives: the next flat view starts with sound on.
        tilt(0f, 0f, 9.8f, 60);
        // Looked up again, since this is a new flat view.
        mute = activity.findViewById(R.id.button_mute);
        assertEquals(R.drawable.ic_button_sound, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void flatViewSwapsOnlyAbove9Point2AndBackBelow8Point2() {
        launch();
        select(R.id.action_bubblelevel);
        // 8.7 on z does not bring the flat view from the vial while 9.8 does; once flat, 8.7 keeps
        // it, and only a reading of 0 leaves it for the vial again.
        tilt(0f, 0f, 8.7f, 100);
        assertTrue(level() instanceof VialFragment);
        tilt(0f, 0f, 9.8f, 40);
        assertTrue(level() instanceof DeathStarFragment);
        tilt(0f, 0f, 8.7f, 100);
        assertTrue(level() instanceof DeathStarFragment);
        tilt(0f, 0f, 0f, 10);
        assertTrue(level() instanceof VialFragment);
    }

    @Test
    public void lockFreezesReadingsAndRefusesOtherItems() {
        launch();
        tilt(4.903f, 8.49f, 0f, 80);
        select(R.id.action_lock);
        assertEquals(255, iconAlpha(R.id.action_lock));
        assertEquals(1, logged("LockLevel-Click"));
        tilt(0f, 9.8f, 0f, 80);
        // While locked, 80 upright readings leave the shown angle at 30 degrees.
        assertEquals(" 30\u00ba", text(R.id.horizon_degrees));

        select(R.id.action_bubblelevel);
        // Other level items are refused with a toast, and calibrate opens no dialog at all.
        assertEquals("Lock is on", ShadowToast.getTextOfLatestToast());
        assertTrue(level() instanceof HorizonFragment);
        select(R.id.action_calibrate);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        select(R.id.action_lock);
        assertEquals(127, iconAlpha(R.id.action_lock));
        tilt(0f, 9.8f, 0f, 200);
        // Unlocked, readings flow again and the angle returns to 0.
        assertEquals(" 0\u00ba", text(R.id.horizon_degrees));
    }

    @Test
    public void calibrateStoresMinusLastRawReadingAndAppliesIt() {
        launch();
        tilt(0.5f, 9.7f, 0f, 100);
        // atan(0.5 / 9.7) ≈ 2.95 degrees, shown as ' 3º'.
        assertEquals(" 3\u00ba", text(R.id.horizon_degrees));

        select(R.id.action_calibrate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        LevelPreferences preferences = LevelPreferences.getInstance(app);
        // Cancel leaves the x calibration at 0 and logs Cancel-Click.
        assertEquals(0f, preferences.getXCalibration(), 0f);
        assertEquals(1, logged("Cancel-Click"));

        select(R.id.action_calibrate);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming stores the last raw reading negated, -0.5 and -9.7; the same tilt then shows
        // 0 degrees.
        assertEquals(-0.5f, preferences.getXCalibration(), 0f);
        assertEquals(-9.7f, preferences.getYCalibration(), 0f);
        assertEquals(app.getString(R.string.calibrate_success), ShadowToast.getTextOfLatestToast());
        tilt(0.5f, 9.7f, 0f, 200);
        assertEquals(" 0\u00ba", text(R.id.horizon_degrees));

        // A later session reloads the calibration on resume.
        controller.pause().stop().destroy();
        // A new activity reads the stored calibration back, so the same tilt still shows 0.
        launch();
        tilt(0.5f, 9.7f, 0f, 200);
        assertEquals(" 0\u00ba", text(R.id.horizon_degrees));
    }

    @Test
    public void rotateTogglesLandscapeAndPortrait() {
        launch();
        select(R.id.action_rotate);
        // One tap asks for sensor-driven landscape with the icon active; a second goes back to
        // portrait and logs the event.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(255, iconAlpha(R.id.action_rotate));
        select(R.id.action_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(1, logged("RotateToPortrait-Click"));
    }

    @Test
    public void sendFeedbackStartsEmailWithSubject() {
        launch();
        select(R.id.action_send_feedback);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Feedback opens a SENDTO intent whose subject is the app's feedback string.
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(app.getString(R.string.welsafen_level_feedback), intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rateAndReviewOpensStorePageOfThePackage() {
        launch();
        select(R.id.action_rate_and_review);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the id query parameter of the store address is checked; it must be the package
        // name.
        assertEquals("com.obvatix.digitallevel", intent.getData().getQueryParameter("id"));
    }

    @Test
    public void licenceAgreementOpensItsLink() {
        launch();
        select(R.id.action_end_user_agreement);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The licence item opens the link string as the intent's data.
        assertEquals(app.getString(R.string.link_eula), intent.getDataString());
        assertEquals(1, logged("EndUserLicenseAgreement-Click"));
    }

    @Test
    public void recreationKeepsLockVialCameraAndOrientation() {
        // Granted up front so selecting the camera starts the preview without a permission result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        select(R.id.action_bubblelevel);
        select(R.id.action_rotate);
        select(R.id.action_camera);
        select(R.id.action_lock);

        // recreate() destroys and rebuilds the activity from saved state; the new instance must be
        // fetched again.
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        // Vial view, capture button, lock, rotation and camera state all survive.
        assertTrue(level() instanceof VialFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_capture_image).getVisibility());
        assertEquals(255, iconAlpha(R.id.action_lock));
        assertEquals(255, iconAlpha(R.id.action_rotate));
        assertEquals(255, iconAlpha(R.id.action_camera));
        select(R.id.action_bubblelevel);
        // The lock still holds, so the bubble-level tap is refused.
        assertEquals("Lock is on", ShadowToast.getTextOfLatestToast());
    }
}
