/*
 * Launches the app the way the home screen would, waits for images and animations to settle, then
 * prints the visible texts and an image count and saves a PNG of the window. The launcher activity
 * is found at run time through the package manager, so no activity class is named here.
 * printTitles walks the decor view depth first. Drawing the window into a bitmap uses
 * Robolectric's native graphics mode, which the class annotation selects.
 */
package com.elmemex.laguvirgounbukti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (not a test: `mvn -q test -Dtest=Start`): runs the activity the manifest's launcher
 * intent names, prints the titles it shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null if the manifest declares no launcher activity,
        // and then launch.getComponent() below throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the view tree is attached
        // and laid out before the wait below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Images load on Glide's threads and the items fade in: let both finish.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            // Each round sleeps in real time so background threads can work, then moves the paused
            // main looper's clock ahead by 100 ms. Over 30 rounds that is 3000 ms of simulated
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.getSimpleName() + "; titles shown:");
        System.out.println(printTitles(root) + " images shown");
        // The size comes from the decor view's layout, and a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Prints the texts shown under view; returns how many images it shows. */
    private static int printTitles(View view) {
        int images = 0;
        // The branches exclude each other, so a TextView or ImageView counts as a leaf and only
        // ViewGroups are descended.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() != null) {
            images++;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The children's counts are summed, so the top call returns the total for the
                // whole tree. Hidden groups are still walked, but isShown checks the ancestors, so
                // their leaves are skipped.
                images += printTitles(((ViewGroup) view).getChildAt(i));
            }
        }
        return images;
    }
}
