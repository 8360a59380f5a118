/*
 * Drives the wallpaper engine through Host and checks its behaviour by counting exact colours in
 * the drawn bitmap and by reading engine fields by name. Each test builds a fresh Host through
 * show. Input goes in through the engine's own callbacks, a sticky battery broadcast or
 * shared-preference edits, and idle advances the main looper so scheduled frames and timers run.
 * Field names such as ripples, viewX or gustUntil must match the engine's private fields, since
 * ReflectionHelpers fails at run time when one is missing.
 */
package jp.obdaren.luluwallpaper;

import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuluWallpaperServiceTest {
    // The placeholder art's colours: scenes 0 to 2 and the faces in faceIndex's order.
    private static final int S0 = Color.rgb(70, 110, 80), S1 = Color.rgb(40, 40, 90), S2 = Color.rgb(110, 110, 130);
    private static final int NORMAL = Color.rgb(250, 210, 40), SMILE = Color.rgb(255, 140, 180),
            SURPRISED = Color.rgb(80, 220, 255), SHY = Color.rgb(255, 90, 90), TIRED = Color.rgb(150, 150, 150),
            FULL = Color.rgb(120, 255, 120);
    // The sign's posts, text and battery fills as the engine paints them.
    private static final int POST = Color.rgb(96, 62, 32), CREAM = Color.rgb(255, 244, 214),
            LOW = Color.rgb(255, 122, 92), HIGH = Color.rgb(150, 230, 140);
    /**
     * SCREEN is 200 times 300, or 60000 pixels. A colour counted over SCREEN / 2 (30000) means
     * that scene covers most of the frame.
     */
    private static final int W = 200, H = 300, SCREEN = W * H;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
    private Host host;

    private void show() throws Exception {
        host = new Host(W, H);
        // The 100 ms idle lets the first frames draw before any assertion reads the bitmap.
        idle(100);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The cast to T is unchecked, so a field of the wrong type fails only at the caller's cast or
     * unboxing.
     */
    private <T> T state(String name) {
        return ReflectionHelpers.getField(host.engine, name);
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both 0 for every event. The long press below is made by
        // idling the looper between down and up, not by event times.
        host.engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Calls the engine's listener method directly with timestamp 0, bypassing SensorManager; the
     * cast fails unless the engine implements SensorEventListener. Values are in m/s², so (0,
     * 9.81, 0) is gravity along y and (-9.81, 9.81, 0) is tilted.
     */
    private void accel(float x, float y, float z) {
        ((SensorEventListener) host.engine).onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).setTimestamp(0).build());
    }

    private void battery(int level, int scale) {
        // A sticky broadcast stays available to receivers registered later, so a call made before
        // show still reaches the engine. The 50 ms idle delivers it. The charge fraction is level
        // over scale, for example 45 / 60 = 0.75.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        idle(50);
    }

    @Test
    public void pickerSeesSettingsThumbnailAndDescription() throws Exception {
        PackageManager pm = app.getPackageManager();
        // WallpaperInfo parses the service's wallpaper meta-data and throws if it is missing or
        // malformed.
        WallpaperInfo info = new WallpaperInfo(app, Host.wallpaperService());
        assertEquals(LuluWallpaperService.class.getName(), info.getServiceName());
        assertEquals(SettingsActivity.class.getName(), info.getSettingsActivity());
        assertEquals(app.getString(R.string.wallpaper_desc), info.loadDescription(pm).toString());
        assertNotNull(info.loadThumbnail(pm));
    }

    @Test
    public void frameShowsSceneLuluAndSignAndLoopsOnlyWhileVisible() throws Exception {
        show();
        assertTrue(host.count(S0) > SCREEN / 2);
        assertTrue(host.count(NORMAL) > 1000);
        assertTrue(host.count(POST) > 100);
        assertTrue(host.count(CREAM) > 50);

        host.engine.onVisibilityChanged(false);
        // The frame is cleared to 0 after hiding. If nothing repaints during the 200 ms idle, all
        // 60000 pixels stay 0, which shows the draw loop stopped.
        host.frame.eraseColor(0);
        idle(200);
        assertEquals(SCREEN, host.count(0));
        host.engine.onVisibilityChanged(true);
        idle(100);
        assertTrue(host.count(S0) > SCREEN / 2);
        // onDestroy must also stop drawing, checked the same way.
        host.engine.onDestroy();
        host.frame.eraseColor(0);
        idle(200);
        assertEquals(SCREEN, host.count(0));
    }

    @Test
    public void tapMovesToNextSceneOnceAndWrapsButDragAndLongPressDoNot() throws Exception {
        show();
        host.engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 100, 0, null, false);
        idle(500);
        assertTrue(host.count(S1) > SCREEN / 2);
        // On a home screen one tap reaches the engine both as touches and as the launcher's command.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // This down/up pair plus the command must move exactly one scene, from S1 to S2.
        host.engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 100, 0, null, false);
        idle(500);
        assertTrue(host.count(S2) > SCREEN / 2);
        // These taps are touches alone, with no launcher command. The run still changes scenes and
        // ends back on S0.
        for (int i = 2; i < 11; i++) {
            touch(MotionEvent.ACTION_DOWN, 100, 100);
            touch(MotionEvent.ACTION_UP, 100, 100);
        }
        idle(500);
        assertTrue(host.count(S0) > SCREEN / 2);

        // A 100-pixel drag, and a 500 ms hold before release, must both leave the scene on S0.
        touch(MotionEvent.ACTION_DOWN, 100, 50);
        touch(MotionEvent.ACTION_MOVE, 100, 150);
        touch(MotionEvent.ACTION_UP, 100, 150);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        idle(500);
        touch(MotionEvent.ACTION_UP, 100, 100);
        idle(500);
        assertTrue(host.count(S0) > SCREEN / 2);
    }

    @Test
    public void dragAlongLowerPartLeavesRipples() throws Exception {
        show();
        // This is the engine's own list object, so its size() reflects later touches without
        // reading the field again.
        List<?> ripples = state("ripples");
        int before = ripples.size();
        touch(MotionEvent.ACTION_DOWN, 20, 100);
        // The move at y 100, in the upper part of the 300-pixel height, adds nothing. The move at
        // y 250 adds exactly one ripple, at that y.
        touch(MotionEvent.ACTION_MOVE, 80, 100);
        assertEquals(before, ripples.size());
        touch(MotionEvent.ACTION_MOVE, 80, 250);
        assertEquals(before + 1, ripples.size());
        assertEquals(250f, (float) ReflectionHelpers.getField(ripples.get(before), "y"), 0f);
    }

    @Test
    public void tiltPansAndStrongTiltHeldBringsReaction() throws Exception {
        show();
        // Six identical tilted readings are fed in. After 300 ms the view has panned while the
        // face is still NORMAL. After 400 ms more, the held tilt shows a reaction face, starts a
        // gust and adds a particle of kind 1.
        for (int i = 0; i < 6; i++) accel(-9.81f, 9.81f, 0);
        idle(300);
        assertTrue((float) state("viewX") > 10f);
        assertTrue(host.count(NORMAL) > 1000);
        idle(400);
        assertTrue(host.count(SURPRISED) + host.count(SMILE) > 1000);
        assertTrue((long) state("gustUntil") > ShadowSystem.currentTimeMillis());
        assertTrue(((List<?>) state("particles")).stream()
                .anyMatch(p -> (int) ReflectionHelpers.getField(p, "kind") == 1));
    }

    @Test
    public void shakeSpinsLuluWithShowerAndSurprisedFace() throws Exception {
        show();
        accel(0, 9.81f, 0);
        idle(100);
        // Compared with the upright reading 100 ms earlier, x and z jump by 15. spinStart and
        // showerUntil must be set at once, before any idle.
        accel(15f, 9.81f, 15f);
        assertTrue((long) state("spinStart") > 0);
        assertTrue((long) state("showerUntil") > ShadowSystem.currentTimeMillis());
        idle(100);
        assertTrue(host.count(SURPRISED) > 500);
    }

    @Test
    public void batteryLevelPicksFaceBandAndSignLevel() throws Exception {
        show();
        assertEquals(0, host.count(LOW) + host.count(HIGH));
        assertTrue(host.count(NORMAL) > 1000);
        // Each row holds level, scale, face colour and sign fill. 49/100 gives TIRED with LOW,
        // 50/100 gives NORMAL with HIGH, 45/60 (75 %) gives SMILE, and 100/100 gives FULL. Before
        // any broadcast, neither fill is drawn.
        int[][] cases = {{49, 100, TIRED, LOW}, {50, 100, NORMAL, HIGH}, {45, 60, SMILE, HIGH}, {100, 100, FULL, HIGH}};
        for (int[] c : cases) {
            battery(c[0], c[1]);
            assertTrue(host.count(c[2]) > 1000);
            assertTrue(host.count(c[3]) > 10);
        }
    }

    @Test
    public void eachSettingReachesRunningWallpaperAfterGc() throws Exception {
        // The broadcast is sent before show and reaches the engine because it is sticky.
        battery(30, 100);
        show();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        assertTrue(host.count(TIRED) > 1000);
        assertTrue(shadowOf(sensors).hasListener((SensorEventListener) host.engine));
        // SharedPreferences holds change listeners weakly. Collecting garbage before the edits
        // checks that the engine's listener stays reachable, or the edits below would not reach
        // it.
        System.gc();
        System.gc();

        prefs.edit().putBoolean(Prefs.KEY_BATTERY, false).putBoolean(Prefs.KEY_SIGN, false).apply();
        idle(50);
        assertTrue(host.count(NORMAL) > 1000);
        assertEquals(0, host.count(POST));
        prefs.edit().putInt(Prefs.KEY_RAIN, 2).putBoolean(Prefs.KEY_AUTO, false).apply();
        // No idle comes between the apply and these reads, so the engine must take the change as
        // soon as it is applied.
        assertEquals(2, (int) state("rainLevel"));
        assertFalse(state("autoActions"));

        // A tilt is fed first so that tiltX is non-zero. Turning gyro off must unregister the
        // engine and reset tiltX to 0, and a reading sent directly afterwards must leave it at 0.
        accel(-9.81f, 9.81f, 0);
        prefs.edit().putBoolean(Prefs.KEY_GYRO, false).apply();
        assertFalse(shadowOf(sensors).hasListener((SensorEventListener) host.engine));
        assertEquals(0f, (float) state("tiltX"), 0f);
        accel(-9.81f, 9.81f, 0);
        assertEquals(0f, (float) state("tiltX"), 0f);
    }

    @Test
    public void homePageOffsetsPanBackground() throws Exception {
        show();
        // With a page step of 1, offset 0 keeps the view at 0 and offset 0.25 pans it past 10
        // pixels.
        host.engine.onOffsetsChanged(1f, 0f, 0f, 0f, 0, 0);
        idle(300);
        assertEquals(0f, (float) state("viewX"), 0f);
        host.engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        idle(300);
        assertTrue((float) state("viewX") > 10f);
    }

    /** Runs the wallpaper for ms and names the auto actions seen. */
    private Set<String> watch(long ms) {
        // Samples the engine every 33 ms of looper time. herDir is compared with the previous
        // sample's value, so a turn is counted only while moveMode is non-zero.
        Set<String> seen = new HashSet<>();
        float dir = state("herDir");
        for (long t = 0; t < ms; t += 33) {
            idle(33);
            String face = state("face").toString();
            if (face.equals("BLINK")) seen.add("blink");
            if ((long) state("gustUntil") > ShadowSystem.currentTimeMillis()) seen.add("gust");
            if ((int) state("moveMode") != 0) {
                seen.add("walk");
                if ((float) state("herDir") != dir) seen.add("turn");
            }
            dir = state("herDir");
        }
        return seen;
    }

    @Test
    public void autoActionsRunWhenOn() throws Exception {
        // commit writes at once, so the engine starts with the battery face off. By 9300 ms a
        // reaction face must be showing, and 40 s of watching must see all four actions.
        prefs.edit().putBoolean(Prefs.KEY_BATTERY, false).commit();
        show();
        idle(9300);
        assertTrue(host.count(SMILE) + host.count(SHY) + host.count(SURPRISED) > 1000);
        assertEquals(Set.of("blink", "gust", "walk", "turn"), watch(40000));
    }

    @Test
    public void autoActionsStayOffWhenOff() throws Exception {
        prefs.edit().putBoolean(Prefs.KEY_BATTERY, false).putBoolean(Prefs.KEY_AUTO, false).commit();
        show();
        idle(9300);
        assertEquals(0, host.count(SMILE) + host.count(SHY) + host.count(SURPRISED));
        // With auto actions off, only blinking appears: no reaction face, gust, walk or turn.
        assertEquals(Set.of("blink"), watch(40000));
    }
}
