/*
 * Builds, under Robolectric, a running wallpaper engine whose drawing lands in a bitmap the tests
 * can read. The constructor first advances the shadow clock and registers an accelerometer and a
 * gyroscope. It then creates the service that wallpaperService finds and asks it for an engine.
 * Next it swaps the engine's surface holder for one that always hands back a canvas over frame.
 * Only after that swap does it call onCreate, onSurfaceChanged and onVisibilityChanged(true), in
 * the order a real host would. count reads frame's pixels once the caller has idled the looper.
 */
package jp.obdaren.luluwallpaper;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;
import java.time.Instant;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's wallpaper host, run on Robolectric: finds the service by its WallpaperService
 * intent filter, gives its engine a device with sensors and a surface that draws into a bitmap, sizes
 * it and shows it.
 */
final class Host {
    final Bitmap frame;
    final WallpaperService.Engine engine;

    Host(int width, int height) throws Exception {
        // Android's wall clock reads the time since 1970; Robolectric's starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli()));
        String name = wallpaperService().serviceInfo.name;
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Both sensors are registered before the engine exists, so any lookup it makes through
        // SensorManager while starting finds them.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // The class name comes from the manifest entry, so the test follows whichever service the
        // manifest declares. asSubclass throws ClassCastException if that class is not a
        // WallpaperService.
        engine = Robolectric.buildService(Class.forName(name).asSubclass(WallpaperService.class))
                .create().get().onCreateEngine();
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // The holder is written by reflection into the engine's mSurfaceHolder field, replacing
        // the one the engine built. lockCanvas always returns the same Canvas over frame, so each
        // drawn frame overwrites frame in place and unlockCanvasAndPost has nothing to post.
        ReflectionHelpers.setField(engine, "mSurfaceHolder", new BaseSurfaceHolder() {
            @Override public Canvas lockCanvas() { return canvas; }
            @Override public void unlockCanvasAndPost(Canvas c) {}
            @Override public void onUpdateSurface() {}
            @Override public void onRelayoutContainer() {}
            @Override public boolean onAllowLockCanvas() { return true; }
            @Override public boolean isCreating() { return false; }
            @Override public void setKeepScreenOn(boolean on) {}
        });
        // These calls must come after the swap, because getSurfaceHolder now returns the
        // bitmap-backed holder. The size is given before visibility turns on.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
    }

    /** The service that answers Android's WallpaperService intent, with its meta-data. */
    static ResolveInfo wallpaperService() {
        // get(0) takes the first match and throws IndexOutOfBoundsException if no service answers
        // the action. GET_META_DATA is needed so WallpaperInfo can read the wallpaper's meta-data.
        return RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
    }

    /** How many pixels of the last frame have exactly this colour. */
    int count(int colour) {
        // Copies the whole bitmap into one row-major array with stride equal to the width; a 200
        // by 300 frame gives 60000 entries. Each packed ARGB value is compared exactly, so blended
        // edge pixels are not counted.
        int[] px = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(px, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int n = 0;
        for (int p : px) if (p == colour) n++;
        return n;
    }
}
