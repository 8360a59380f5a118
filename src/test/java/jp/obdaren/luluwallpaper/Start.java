/*
 * Runs the app's screens the way Android would and writes each as a PNG under target/. These are
 * the launcher activity, the activity started by its column's fourth child, and the wallpaper
 * drawn by Host at 360 by 640 after one second of looper time. show builds and sets up an
 * activity, renders its decor view into a bitmap of the same size, saves it, and returns the
 * activity so the next intent can be read from its shadow.
 */
package jp.obdaren.luluwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The start: does here what Android does with the app, and saves what it shows under target/. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = show(launch, "launch");
        ViewGroup column = main.findViewById(android.R.id.content);
        ((ViewGroup) column.getChildAt(0)).getChildAt(3).performClick();
        show(shadowOf(main).getNextStartedActivity(), "settings");

        Host host = new Host(360, 640);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(host.frame, "wallpaper");
    }

    private static Activity show(Intent intent, String name) throws Exception {
        Activity a = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        View root = a.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height, so this depends on setup
        // having laid the view out.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        save(b, name);
        return a;
    }

    private static void save(Bitmap b, String name) throws Exception {
        // The path is relative to the working directory. If target/ does not exist,
        // FileOutputStream throws.
        File f = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(f.getAbsolutePath());
    }
}
