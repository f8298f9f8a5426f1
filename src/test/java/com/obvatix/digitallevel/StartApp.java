/*
 * Runs under Robolectric so the app starts without a device; it asserts nothing and fails only
 * when a step throws, such as no launcher activity resolving or an expected view being missing. It
 * writes to standard output and to one file whose target directory must already exist.
 */
package com.obvatix.digitallevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvatix.digitallevel.activities.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;

/**
 * The app's start in its host here: Robolectric resolves the launcher intent, starts that activity
 * on a device with an accelerometer, hands it one reading, prints what the screen shows and saves
 * it to target/start-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Added before the activity is built, because launching without an accelerometer shows a
        // not-found toast instead.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // Resolving the launcher intent, rather than naming a class, starts whatever activity the
        // manifest marks as this package's launcher; a null result makes the later lines throw.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views and action bar exist afterwards.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(activityClass, launcher).setup().get();

        // Gravity lies mostly along y, as for a device held upright and tilted slightly.
        shadowOf(sensorManager).sendSensorEventToListeners(
                org.robolectric.shadows.SensorEventBuilder.newBuilder()
                        .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[] {1.7f, 9.6f, 0.5f}).build());
        // Runs the main-thread work the reading posted, so the views show it before they are read.
        ShadowLooper.idleMainLooper();

        System.out.println("Started " + info.activityInfo.name + " titled \"" + activity.getSupportActionBar().getTitle() + "\"");
        System.out.println("Level view: " + activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName()
                + ", reading " + ((TextView) activity.findViewById(R.id.horizon_degrees)).getText());
        Menu menu = MainActivityTest.actionBarMenu(activity);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws unless the decor view has been laid out to a non-zero size; native
        // graphics mode makes draw() produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start-screen.png");
    }
}
