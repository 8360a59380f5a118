/*
 * Animates an Android live wallpaper with eleven tap-switched backgrounds, a seven-face character
 * sprite, rain, ripples, splashes and a sign showing time, date and battery. Each engine decodes
 * its bitmaps in onCreate. While the wallpaper is visible, a main-looper handler runs drawFrame
 * about every 33 ms: it advances the timers, face, wind and pan state, then hands the locked
 * canvas to drawScene. Touch, tap commands, accelerometer and gyroscope events, page offsets,
 * preference changes and battery broadcasts only write engine fields, and the next frame reads
 * them.
 */
package jp.obdaren.luluwallpaper;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

/**
 * ライブ壁紙サービス。
 * 11シーンの背景をタップで切り替え、7表情のスプライトでルルを描く。
 * 雨・波紋・しぶき、時刻と日付とバッテリーを出す看板付き。
 */
public class LuluWallpaperService extends WallpaperService {

    // ====== ルルの配置 ======
    private static final float CHAR_CX_FRAC = 0.68f;   // 画面幅に対する中心
    /**
     * Shared with drawSign, which also puts its ground line at 93% of the height, so the sign
     * posts and the character's feet stand on the same line.
     */
    private static final float CHAR_FEET_FRAC = 0.93f; // 足元（固定）
    /**
     * On a 2400 px tall surface the sprite is 804 px tall, and drawChar derives its width as about
     * 378 px from the fixed aspect ratio.
     */
    private static final float CHAR_H_FRAC = 0.335f;   // 画面高さに対する図の高さ

    /** 顔の位置（スプライトの幅・高さに対する比率） */
    private static final float CHAR_FACE_FX = 0.4826f;
    /**
     * faceScreenX/Y turn these fractions into screen points, and onTiltAction uses that point as
     * the origin of its sparkles.
     */
    private static final float CHAR_FACE_FY = 0.2923f;
    /** 足元のスプライト座標（幅に対する比率） */
    private static final float CHAR_FEET_FX = 0.4988f;

    /** 表情枚数 */
    private static final int FACES = 7;
    /** シーン数 */
    private static final int SCENES = 11;

    // ====== 表情 ======
    private enum Face { NORMAL, BLINK, SMILE, SURPRISED, SHY, TIRED, FULL }
    /** 表情をスプライト列のどこから読むか */
    private static int faceIndex(Face f) {
        // Each constant maps to its own index into CHAR_RES and charBmps. The index does not
        // depend on the enum's declaration order.
        switch (f) {
            case BLINK: return 1;
            case SMILE: return 2;
            case SURPRISED: return 3;
            case SHY: return 4;
            case TIRED: return 5;
            case FULL: return 6;
            case NORMAL:
            default: return 0;
        }
    }

    /** シーン背景 */
    private static final int[] BG_RES = {
            R.drawable.s0_bg, R.drawable.s1_bg, R.drawable.s2_bg, R.drawable.s3_bg,
            R.drawable.s4_bg, R.drawable.s5_bg, R.drawable.s6_bg, R.drawable.s7_bg,
            R.drawable.s8_bg, R.drawable.s9_bg, R.drawable.s10_bg
    };
    /**
     * The order here must match faceIndex, and the array length must equal FACES, because onCreate
     * decodes index i into charBmps[i].
     */
    private static final int[] CHAR_RES = {
            R.drawable.char_f0, R.drawable.char_f1, R.drawable.char_f2, R.drawable.char_f3,
            R.drawable.char_f4, R.drawable.char_f5, R.drawable.char_f6
    };

    /**
     * Each call builds a separate engine with its own bitmaps, sensors, receiver and timers.
     */
    @Override
    public Engine onCreateEngine() { return new LuluEngine(); }

    /**
     * The engine registers itself as the sensor listener, so registerSensors and unregisterSensors
     * pass "this".
     */
    private class LuluEngine extends Engine implements SensorEventListener {
        /**
         * Sizes the rain arrays. drawRain uses at most the first RAIN_MAX drops: at level 2 a
         * shower asks for 399 (190 × 2.1), which is cut to 300.
         */
        private static final int RAIN_MAX = 300;
        /** 背景を端まで動かしたときに隙間が出ないようにする余裕 */
        private static final float PAN_BOUND_RATIO = 0.94f;

        /**
         * All frame callbacks are posted on the main looper through this handler.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Random random = new Random();

        // 表示リソース
        private final Bitmap[] bg = new Bitmap[SCENES];
        /**
         * Indexed by faceIndex. A null entry makes drawChar fall back to index 0.
         */
        private final Bitmap[] charBmps = new Bitmap[FACES];
        /**
         * drawChar recomputes these every frame, and the face and feet helpers read them. Until
         * the first frame they stay 0, so a shake before then splashes at the top-left corner.
         */
        private float charLeft = 0f, charTop = 0f, charW = 0f, charH = 0f;
        private final RectF charRect = new RectF();
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint reflPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private float density = 1f;
        /**
         * Both stay 0 until onSurfaceChanged, and drawFrame draws nothing while either is 0.
         */
        private int width = 0, height = 0;
        private boolean visible = false, destroyed = false;
        /** 表示中のシーン（0〜10を巡回） */
        private int scene = 0;
        /** クロスフェード元のシーン（-1=なし） */
        private int prevScene = -1;
        /**
         * Holds the outgoing bitmap during a crossfade. It stays in bg until drawScene ends the
         * fade and calls recycleBgExcept.
         */
        private Bitmap fadeFromBmp = null;
        private long fadeStart = 0;

        // 設定（SharedPreferences から読む）
        private SharedPreferences prefs;
        /** SharedPreferences holds its listeners weakly, so the engine keeps this one. */
        private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (p, k) -> loadPrefs();
        /**
         * 0, 1 or 2. Any other value falls into the same branch as 1 in the rain count and the hit
         * interval.
         */
        private int rainLevel = 1;
        private boolean gyroEnabled = true, autoActions = true, batteryLink = true;
        // バッテリー残量 0〜100（不明=-1）
        private int batteryLevel = -1;
        private BroadcastReceiver batteryReceiver;

        // 状態
        private Face face = Face.NORMAL; private boolean faceIsTemp = false;
        /**
         * Wall-clock time when the temporary face ends. It is read only while faceIsTemp is true.
         */
        private long faceUntil = 0;
        /**
         * All are System.currentTimeMillis values. A zero "next" time is due on the first frame.
         * spinStart uses -1 to mean no spin is running.
         */
        private long nextBlinkAt = 0, nextIdleAt = 0, nextRippleAt = 0,
                nextRainHitAt = 0, nextFeetSplashAt = 0,
                spinStart = -1, showerUntil = 0, nextGustAt = 0, gustUntil = 0;
        /**
         * gustDir is ±1. gustStrength is in pixels per second of sideways rain drift, and
         * totalWind adds it while now is before gustUntil.
         */
        private float gustDir = 1f, gustStrength = 600f;

        // ルルの移動（0=停止、1=ゆっくり、2=速く）
        private int moveMode = 0;
        private long moveUntil = 0, nextMoveAt = 0;
        /**
         * travelX moves opposite to herDir, so the background scrolls against the way she walks.
         * The bounce logic in drawFrame sets the sign directly.
         */
        private float herDir = 1f;
        /**
         * A pixel offset kept within ±vrW while moving. It keeps its last value when movement
         * stops.
         */
        private float travelX = 0f;
        /**
         * Set only by onOffsetsChanged, and it spans ±30 dp.
         */
        private float pageTarget = 0f;

        // ====== ジャイロ（端末の傾き→背景のパン） ======
        private float tiltX = 0f, tiltY = 0f;
        /**
         * gyroImpulse decays by 6% each frame. viewX and viewY ease toward the combined pan target
         * and are clamped again in drawScene.
         */
        private float gyroImpulse = 0f, viewX = 0f, viewY = 0f;
        /**
         * tiltStrongSince is 0 while the tilt is below the threshold. Otherwise it holds when the
         * strong tilt began.
         */
        private long tiltStrongSince = 0, tiltActionCooldownUntil = 0;

        // ====== 看板 ======
        private boolean signEnabled = true;    // 看板を見せるか
        /**
         * Colors and styles are set once in onCreate. Text sizes and stroke widths depend on the
         * sign width, so drawSign sets them every frame.
         */
        private final Paint signFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG), signPostPaint = new Paint(Paint.ANTI_ALIAS_FLAG), signBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint signTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG), signSubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint signBattPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Fixed locales keep a 24-hour HH:mm clock, and give the date a Japanese weekday name in
         * the parentheses.
         */
        private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.US);
        private final SimpleDateFormat dateFmt = new SimpleDateFormat("M/d(E)", Locale.JAPANESE);

        // ====== センサー ======
        private SensorManager sensorManager;
        /**
         * Guards against registering twice when both loadPrefs and onVisibilityChanged call
         * registerSensors.
         */
        private boolean sensorsOn = false;
        private float lastAccelSum = 0f;
        /**
         * The shake check compares readings at least 90 ms apart, and it waits at least 1600 ms
         * after one shake before firing again.
         */
        private long lastShakeCheck = 0, lastShakeAt = 0;

        // ====== ジェスチャー ======
        private float downX, downY; private long downTime = 0; private boolean movedFar = false;
        /**
         * Limits finger-trail ripples to one per 70 ms.
         */
        private long lastTrailAt = 0;

        // ====== パーティクル ======
        private final float[] rainX = new float[RAIN_MAX], rainY = new float[RAIN_MAX], rainSpd = new float[RAIN_MAX], rainLen = new float[RAIN_MAX];
        /**
         * Ordered oldest first because spawnRipple appends to the end, and the cap removes index
         * 0.
         */
        private final ArrayList<Ripple> ripples = new ArrayList<>();
        /**
         * Has no size cap. Entries leave only when drawParticles finds them older than their life.
         */
        private final ArrayList<Particle> particles = new ArrayList<>();

        // ====== ペイント ======
        private final Paint scenePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint rainPaint = new Paint(Paint.ANTI_ALIAS_FLAG), ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG), dropPaint = new Paint(Paint.ANTI_ALIAS_FLAG), sparkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * 0 makes the next drawFrame use a default step of 33 ms instead of the real gap.
         */
        private long lastFrameAt = 0;

        /**
         * Reposts itself 33 ms after each frame, about 30 fps, only while the engine is visible
         * and not destroyed. onVisibilityChanged removes pending posts before starting a new
         * chain, so two chains never overlap.
         */
        private final Runnable drawRunnable = new Runnable() { @Override public void run() { drawFrame(); if (!destroyed && visible) handler.postDelayed(this, 33); } };

        @Override public void onCreate(SurfaceHolder h) {
            super.onCreate(h);
            setTouchEventsEnabled(true);
            // Multiplies every dp-based size below, such as stroke widths, speeds and pan limits.
            density = getResources().getDisplayMetrics().density;
            // All seven faces are decoded up front. Backgrounds are loaded on demand by ensureBg.
            for (int i = 0; i < FACES; i++) charBmps[i] = BitmapFactory.decodeResource(getResources(), CHAR_RES[i]);
            // 起動時は最初のシーンだけ読み込む
            ensureBg(0);

            shadowPaint.setColor(Color.argb(90, 15, 25, 35)); shadowPaint.setStyle(Paint.Style.FILL);
            reflPaint.setAlpha(42);
            rainPaint.setColor(Color.argb(140, 205, 232, 245)); rainPaint.setStrokeWidth(1.6f * density); rainPaint.setStrokeCap(Paint.Cap.ROUND);
            ripplePaint.setStyle(Paint.Style.STROKE); ripplePaint.setColor(Color.argb(170, 200, 235, 245));
            dropPaint.setColor(Color.argb(200, 190, 228, 245));
            sparkPaint.setColor(Color.argb(220, 255, 214, 120)); sparkPaint.setStrokeWidth(2f * density); sparkPaint.setStrokeCap(Paint.Cap.ROUND);

            // 看板
            signFillPaint.setColor(Color.argb(246, 122, 79, 44)); signFillPaint.setStyle(Paint.Style.FILL);
            signPostPaint.setColor(Color.rgb(96, 62, 32)); signPostPaint.setStyle(Paint.Style.FILL);
            signBorderPaint.setColor(Color.rgb(84, 54, 28)); signBorderPaint.setStyle(Paint.Style.STROKE);
            signTimePaint.setColor(Color.rgb(255,244,214)); signTimePaint.setTextAlign(Paint.Align.CENTER); signTimePaint.setFakeBoldText(true);
            signSubPaint.setColor(Color.rgb(255, 232, 190)); signSubPaint.setTextAlign(Paint.Align.CENTER);
            signBattPaint.setTextAlign(Paint.Align.LEFT); signBattPaint.setFakeBoldText(true); signBattPaint.setColor(Color.rgb(255,244,214));

            // Drop positions are fractions of the screen (0..1). Speeds of 0.55–1.3 screen heights
            // per second and lengths of 10–26 dp make the rain uneven.
            for (int i = 0; i < RAIN_MAX; i++) {
                rainX[i] = random.nextFloat(); rainY[i] = random.nextFloat();
                rainSpd[i] = random.nextFloat()*0.75f + 0.55f; rainLen[i] = random.nextFloat()*16f + 10f;
            }

            // ====== プレフ／バッテリー／自動アクション ======
            prefs = getSharedPreferences(Prefs.NAME, MODE_PRIVATE);
            // Runs before registration so the fields hold real values at once. visible is still
            // false here, so no sensors are registered yet.
            loadPrefs();
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
            // バッテリー残量
            batteryReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) { readBattery(intent); }
            };
            // ACTION_BATTERY_CHANGED is sticky, so registering returns the last broadcast and the
            // level is known before any change arrives.
            Intent sticky = registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (sticky != null) readBattery(sticky);
            // センサー
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            // Blink is first due at 2.5 s, idle faces at 9 s, a gust at 10–18 s and movement at
            // 16–28 s. Ripple, rain-hit and feet-splash timers stay 0, so all three fire on the
            // first frame.
            long now = System.currentTimeMillis();
            nextBlinkAt = now + 2500; nextIdleAt = now + 9000;
            nextGustAt = now + 10000 + random.nextInt(8000);
            nextMoveAt = now + 16000 + random.nextInt(12000);
        }

        /**
         * Decodes a background only when its slot is empty, so repeated calls every frame cost
         * nothing once it is loaded.
         */
        private void ensureBg(int i) {
            if (bg[i] == null) bg[i] = BitmapFactory.decodeResource(getResources(), BG_RES[i]);
        }

        /** 表示中以外の背景を解放する */
        private void recycleBgExcept(int keep) {
            // Frees every decoded background except the one shown, so after a crossfade only one
            // background stays in memory.
            for (int i = 0; i < SCENES; i++) {
                if (i != keep && bg[i] != null) { bg[i].recycle(); bg[i] = null; }
            }
        }

        /**
         * Converts level/scale to a percent, capped at 100. Level 37 at scale 50 gives 74. A
         * missing level (-1) or a zero scale leaves the previous value.
         */
        private void readBattery(Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) batteryLevel = Math.min(100, Math.round(level * 100f / scale));
        }

        // ====== 表情（バッテリー連動） ======
        private Face bandFace() {
            // Below 50 gives TIRED, 50–74 NORMAL, 75–99 SMILE, and exactly 100 FULL. For example,
            // 74% shows NORMAL and 75% shows SMILE.
            if (batteryLevel < 50) return Face.TIRED;
            if (batteryLevel < 75) return Face.NORMAL;
            if (batteryLevel < 100) return Face.SMILE;
            return Face.FULL;
        }

        /**
         * An unknown level (-1) or battery linking turned off gives NORMAL.
         */
        private Face baseFace() {
            return batteryLink && batteryLevel >= 0 ? bandFace() : Face.NORMAL;
        }

        /** 設定画面で変えた値を読む（変更時も呼ばれるのでこれだけで反映できる）。 */
        private void loadPrefs() {
            // Also runs as the change listener, so each preference edit re-reads all five values.
            rainLevel = prefs.getInt(Prefs.KEY_RAIN, 1);
            gyroEnabled = prefs.getBoolean(Prefs.KEY_GYRO, true);
            autoActions = prefs.getBoolean(Prefs.KEY_AUTO, true);
            batteryLink = prefs.getBoolean(Prefs.KEY_BATTERY, true);
            signEnabled = prefs.getBoolean(Prefs.KEY_SIGN, true);

            // Turning the gyro off zeroes the tilt inputs, so the pan eases back toward the page
            // and travel offsets. Turning it on registers sensors only while the wallpaper is
            // visible.
            if (!gyroEnabled) { tiltX = tiltY = gyroImpulse = 0; unregisterSensors(); } else if (visible) registerSensors();
        }

        @Override public void onSurfaceChanged(SurfaceHolder h, int format, int w, int hh) {
            super.onSurfaceChanged(h, format, w, hh);
            // Stores the new size. drawScene and drawChar derive every layout value from it each
            // frame.
            width = w; height = hh;
        }
        /**
         * Stops the frame chain and the sensors, because there is no surface to draw on.
         */
        @Override public void onSurfaceDestroyed(SurfaceHolder h) { super.onSurfaceDestroyed(h); visible = false; handler.removeCallbacks(drawRunnable); unregisterSensors(); }
        /**
         * Sets destroyed first so a runnable already running does not repost. Any exception from
         * unregistering the receiver is ignored, and super.onDestroy runs last.
         */
        @Override public void onDestroy() { destroyed = true; handler.removeCallbacks(drawRunnable); unregisterSensors(); if (batteryReceiver != null) { try { unregisterReceiver(batteryReceiver); } catch (Exception ignored) {} batteryReceiver = null; } super.onDestroy(); }
        /**
         * Any pending frame is removed before a new chain may start. Resetting lastFrameAt gives
         * the first frame after being shown the default time step.
         */
        @Override public void onVisibilityChanged(boolean v) {
            super.onVisibilityChanged(v); visible = v; handler.removeCallbacks(drawRunnable);
            if (v) { lastFrameAt = 0; registerSensors(); handler.post(drawRunnable); } else unregisterSensors();
        }
        /**
         * Registers whichever of the accelerometer and gyroscope exist. The flag is set even if
         * neither exists, so later calls return early.
         */
        private void registerSensors() { if (sensorsOn || sensorManager == null || !gyroEnabled) return; Sensor a = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), g = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE); if (a != null) sensorManager.registerListener(this, a, SensorManager.SENSOR_DELAY_GAME); if (g != null) sensorManager.registerListener(this, g, SensorManager.SENSOR_DELAY_GAME); sensorsOn = true; }
        /**
         * One unregisterListener call removes this listener from both sensors.
         */
        private void unregisterSensors() { if (!sensorsOn || sensorManager == null) return; sensorManager.unregisterListener(this); sensorsOn = false; }

        // ====== ジャイロ ======
        @Override public void onSensorChanged(SensorEvent e) {
            // Drops events that are still queued after the gyro was turned off.
            if (!gyroEnabled) return;
            long now = System.currentTimeMillis();
            // Roll is -ax/g. Pitch is (ay - g)/g, so an upright phone (ay ≈ 9.81) gives 0 and a
            // phone lying flat (ay ≈ 0) gives -1. Both are clamped to ±1.
            if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float ax = e.values[0], ay = e.values[1], az = e.values[2];
                float roll = clamp(-ax / 9.81f, -1f, 1f);
                float pitch = clamp((ay - 9.81f) / 9.81f, -1f, 1f);
                // ローパスで傾きをなめらかに
                tiltX = tiltX * 0.82f + roll * 0.18f;
                tiltY = tiltY * 0.82f + pitch * 0.18f;

                // 振った判定（加速度合計の変化率）
                float mag = Math.abs(ax) + Math.abs(ay) + Math.abs(az);
                // The first reading only sets the baseline. Later readings closer than 90 ms are
                // skipped without moving the baseline.
                if (lastShakeCheck > 0) {
                    long dt = now - lastShakeCheck;
                    if (dt > 90) {
                        float accelChange = Math.abs(mag - lastAccelSum) / dt * 10000f;
                        if (accelChange > 1150f && now - lastShakeAt > 1600) { lastShakeAt = now; onShake(); }
                        lastAccelSum = mag; lastShakeCheck = now;
                    }
                } else { lastAccelSum = mag; lastShakeCheck = now; }
            } else if (e.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // 回転の勢い
                gyroImpulse = clamp(gyroImpulse + e.values[1] * 18f * density, -130f * density, 130f * density);
            }
        }
        /**
         * Accuracy changes are not used.
         */
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        /**
         * Offset x runs 0..1 across home pages, so pageTarget goes from -30 dp to +30 dp. A zero
         * step means the launcher reports no pages, and the last target is kept.
         */
        @Override public void onOffsetsChanged(float x, float y, float xs, float ys, int px, int py) {
            super.onOffsetsChanged(x, y, xs, ys, px, py);
            // ホーム画面のページ位置で背景を少し動かす
            if (xs > 0f) pageTarget = (x - 0.5f) * 60f * density;
        }

        /**
         * downTime is never reset to 0, so after the first touch reaches this engine, tap commands
         * no longer change the scene.
         */
        @Override public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            // A tap also reaches onTouchEvent, so the command counts only where no touches arrive.
            if (WallpaperManager.COMMAND_TAP.equals(action) && downTime == 0) { nextScene(); }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        // ====== ジェスチャー ======
        @Override public void onTouchEvent(MotionEvent e) {
            super.onTouchEvent(e);
            long now = System.currentTimeMillis();
            // The raw action is compared, so extra pointer events land in default and are ignored.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX(); downY = e.getY(); downTime = now; movedFar = false; break;
                // A tap is a touch that moved no more than 24dp and was lifted within 400 ms.
                case MotionEvent.ACTION_UP: if (!movedFar && now - downTime < 400) nextScene(); break;
                // movedFar stays true until the next ACTION_DOWN. Moves below 60% of the height
                // also leave half-size ripples along the finger path.
                case MotionEvent.ACTION_MOVE:
                    if (Math.hypot(e.getX()-downX, e.getY()-downY) > 24f*density) movedFar = true;
                    // 画面下部をなぞると波紋
                    if (e.getY() > height * 0.6f && now - lastTrailAt > 70) { lastTrailAt = now; spawnRipple(e.getX(), e.getY(), 0.5f); }
                    break;
                default:
                    break;
            }
        }

        /** 次のシーンへ。今のシーンからクロスフェードする */
        private void nextScene() {
            // The outgoing bitmap is loaded so the fade has a source. Tapping again mid-fade
            // restarts the fade from the scene shown at that moment. Scene 10 wraps to 0.
            ensureBg(scene);
            fadeFromBmp = bg[scene];
            prevScene = scene;
            fadeStart = System.currentTimeMillis();
            scene = (scene + 1) % SCENES;
            ensureBg(scene);
        }

        // ====== アクション ======
        private void onShake() {
            // Starts a 720 ms spin and a 2.5 s shower that doubles the rain. It also shows a
            // surprised face for 1.3 s and throws 18 drops from her feet.
            spinStart = System.currentTimeMillis(); showerUntil = System.currentTimeMillis() + 2500;
            setFace(Face.SURPRISED, 1300); spawnSplash(feetScreenX(), feetScreenY(), 18);
        }

        /**
         * The gust blows toward the side the phone is tilted to. Sparkles rise around her face.
         */
        private void onTiltAction() {
            setFace(random.nextBoolean() ? Face.SURPRISED : Face.SMILE, 1100);
            gustDir = tiltX >= 0f ? 1f : -1f; gustStrength = 700f; gustUntil = System.currentTimeMillis() + 1600;
            spawnSparkles(faceScreenX(), faceScreenY(), 6);
        }

        /** 一時的な表情を ms ミリ秒だけ出す */
        private void setFace(Face f, long ms) {
            // Marks the face as temporary. drawFrame switches back to the base face once now
            // passes faceUntil.
            face = f; faceIsTemp = true; faceUntil = System.currentTimeMillis() + ms;
        }

        private float faceScreenX() { return charLeft + charW * CHAR_FACE_FX; }
        private float faceScreenY() { return charTop + charH * CHAR_FACE_FY; }
        private float feetScreenX() { return charLeft + charW * CHAR_FEET_FX; }
        private float feetScreenY() { return charTop + charH; }

        // ====== スポーン ======
        private void spawnRipple(float x, float y, float s) {
            // Removes the oldest entry once the size exceeds 70, so the list holds at most 71
            // ripples.
            if (ripples.size() > 70) ripples.remove(0);
            ripples.add(new Ripple(x, y, System.currentTimeMillis(), s));
        }
        private void spawnSplash(float x, float y, int n) { spawnSplash(x, y, n, 1f); }
        /**
         * Angles between 0.15π and 0.85π all point upward (vy is negative). Horizontal speed is
         * cut to 60% with a random side. Speed is 260–580 dp/s times s, and life is 480–699 ms.
         */
        private void spawnSplash(float x, float y, int n, float s) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < n; i++) {
                float ang = (float)((0.15 + 0.7*random.nextFloat()) * Math.PI);
                float spd = (260f + random.nextFloat()*320f) * density * s;
                particles.add(new Particle(x, y, (float) Math.cos(ang) * spd * (random.nextBoolean()?1:-1) * 0.6f, -(float) Math.sin(ang) * spd, now, 480 + random.nextInt(220), 0));
            }
        }
        /**
         * Scatters crosses up to ±65 dp horizontally and ±45 dp vertically. They drift up at 14–36
         * dp/s and live 650–999 ms.
         */
        private void spawnSparkles(float x, float y, int n) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < n; i++) particles.add(new Particle(x + (random.nextFloat()-0.5f)*130f*density, y + (random.nextFloat()-0.5f)*90f*density, 0f, -(14f + random.nextFloat()*22f)*density, now, 650 + random.nextInt(350), 1));
        }

        // ====== メイン描画 ======
        private void drawFrame() {
            // Skips the whole update, timers included, until the surface size is known.
            if (width==0 || height==0) return;
            SurfaceHolder holder = getSurfaceHolder();

            long now = System.currentTimeMillis();
            // dt is in seconds and capped at 0.05. A 200 ms stall moves rain and particles as if
            // only 50 ms had passed.
            float dt = (lastFrameAt == 0) ? 0.033f : Math.min(0.05f, (now - lastFrameAt)/1000f);
            lastFrameAt = now;

            // 表情：一時表情が切れたら基本表情（バッテリー連動）に戻す
            Face base = baseFace();
            // A temporary face stays until it expires. Otherwise the face follows baseFace every
            // frame, so a battery change shows on the next frame.
            if (faceIsTemp) { if (now > faceUntil) { face = base; faceIsTemp = false; } }
            else if (face != base) { face = base; }
            // A blink is itself a 160 ms temporary face and comes every 2.4–5.8 s when no other
            // temporary face is showing.
            if (!faceIsTemp && now >= nextBlinkAt) { setFace(Face.BLINK, 160); nextBlinkAt = now + 2400 + random.nextInt(3400); }
            // 自動の表情変化（バッテリー連動がオフのときだけ）
            if (autoActions && !batteryLink && !faceIsTemp && now >= nextIdleAt) {
                // Out of 100, p of 0–27 gives SMILE for 1.8 s, 28–63 SHY, 64–77 SURPRISED, and
                // 78–99 SMILE for 1.2 s.
                nextIdleAt = now + 7000 + random.nextInt(8000);
                int p = random.nextInt(100);
                if (p<28) setFace(Face.SMILE,1800); else if (p<64) setFace(Face.SHY,1900); else if (p<78) setFace(Face.SURPRISED,1200); else setFace(Face.SMILE,1200);
            }
            // 突風
            if (autoActions && now >= nextGustAt) {
                // Gusts come every 12–26 s, last 2.6 s and have a strength of 480–800. A reaction
                // face is shown only if no temporary face is active.
                nextGustAt = 12000 + now + random.nextInt(14000);
                gustUntil = 2600 + now; gustDir = random.nextBoolean()?1f:-1f; gustStrength = 480f + random.nextFloat()*320f;
                if (!faceIsTemp) { int p = random.nextInt(100); if (p<40) setFace(Face.SURPRISED,1300); else if (p<75) setFace(Face.SHY,1400); else setFace(Face.SMILE,1300); }
            }
            // Background ripples come every 0.7–1.7 s, between 12% and 88% of the width and 86%
            // and 96% of the height.
            if (now >= nextRippleAt) { nextRippleAt = 700 + now + random.nextInt(1000);
                spawnRipple(width*(random.nextFloat()*0.76f+0.12f), height*(random.nextFloat()*0.10f+0.86f), 1f); }
            // 雨粒が水面に当たる波紋としぶき
            if (now >= nextRainHitAt) {
                // The base interval is 210 ms for level 0, 90 ms for level 2 and 140 ms otherwise.
                // A shower multiplies it by 0.55 and a random factor of 0.6–1.4 applies. At level
                // 1 in a shower, hits come every 46–108 ms.
                float baseInterval=(rainLevel==0)?210f:(rainLevel==2)?90f:140f;
                nextRainHitAt = (long)((now<showerUntil? baseInterval*0.55f: baseInterval) * (random.nextFloat()*0.8f+0.6f)) + now;
                // Raising to the power 1.6 skews depth toward 0, meaning small hits high on the
                // water. A draw of 0.5 gives depth 0.33, y at 67% of the height and size 0.53.
                float depth = (float) Math.pow(random.nextFloat(), 1.6f); // 手前ほど少なめ
                float rx = width*(random.nextFloat()*0.92f+0.04f); float ry = height*(0.46f*depth+0.52f);
                spawnRipple(rx, ry, 0.75f*depth+0.28f);
                // 55% of hits also throw three small drops, and deeper hits throw them faster.
                if (random.nextFloat() < 0.55f) spawnSplash(rx, ry, 3, depth*0.35f + 0.4f);
            }
            // 足元のしぶき
            if (now >= nextFeetSplashAt) {
                // A splash and a ripple at her feet every 1.4–2.9 s, with the splash spread ±22 dp
                // around the feet.
                nextFeetSplashAt = now + 1400 + random.nextInt(1500);
                spawnSplash(feetScreenX() + (random.nextFloat()-0.5f)*44f*density, feetScreenY(), 4, 0.5f);
                spawnRipple(feetScreenX(), feetScreenY() + 4*density, 0.7f);
            }
            // 強く傾け続けたらリアクション
            float tiltMag = Math.max(Math.abs(tiltX), Math.abs(tiltY));
            // A tilt beyond 0.5 held longer than 450 ms fires onTiltAction, followed by a 3.5 s
            // cooldown. Dropping below 0.5 restarts the hold.
            if (gyroEnabled && tiltMag > 0.50f) {
                if (tiltStrongSince == 0) tiltStrongSince = now;
                if (now - tiltStrongSince > 450 && now > tiltActionCooldownUntil) {
                    tiltActionCooldownUntil = now + 3500; onTiltAction();
                }
            } else tiltStrongSince = 0;
            // ルルの移動開始・終了
            if (autoActions && moveMode == 0 && now >= nextMoveAt) {
                // 68% of moves are slow and last 6–10 s. The rest are fast and last 3.5–5.5 s. A
                // face is set only when battery linking is off.
                moveMode = (random.nextFloat() < 0.68f) ? 1 : 2;
                moveUntil = now + (moveMode==1 ? (random.nextInt(4000)+6000) : (random.nextInt(2000)+3500));
                herDir = random.nextBoolean()?1f:-1f;
                if (!batteryLink) {
                    if (moveMode==1) setFace(random.nextBoolean()? Face.SMILE: Face.SHY, 2000);
                    else setFace(Face.SURPRISED, 1500);
                }
            }
            // A 20–42 s rest follows each move. travelX keeps its value.
            if (moveMode != 0 && now >= moveUntil) { moveMode = 0; nextMoveAt = now + 20000 + random.nextInt(22000); }

            // 移動中は背景を流し、端で向きを反転する
            if (moveMode != 0) {
                // Speed is in dp per second. vrW uses the same formula as drawScene. A 1080×2400
                // surface with a 1440×2560 background gives s = 1.05 and vrW ≈ 203 px. At either
                // edge herDir flips so travel heads back.
                float speed = (moveMode == 2) ? 80f : 26f;
                travelX += -herDir * speed * density * dt;
                ensureBg(scene);
                Bitmap b = bg[scene];
                float s = Math.max(width/(float)b.getWidth(), height/(float)b.getHeight()) * 1.12f;
                float vrW = Math.max(0, (b.getWidth()*s - width)/2f * PAN_BOUND_RATIO);
                if (travelX > vrW) { travelX = vrW; herDir = Math.abs(herDir); }
                if (travelX < -vrW) { travelX = -vrW; herDir = -Math.abs(herDir); }
            }

            // The page offset, tilt, gyro impulse and travel add into one target, clamped to ±190
            // dp across and ±150 dp down. The view closes 6% of the gap each frame.
            float target = pageTarget + tiltX * 120f * density + gyroImpulse + travelX;
            float targetY = tiltY * 80f * density;
            target = clamp(target, -190f * density, 190f * density);
            targetY = clamp(targetY, -150f * density, 150f * density);
            viewX += (target - viewX) * 0.06f;
            viewY += (targetY - viewY) * 0.06f;
            // At 30 fps the impulse halves in about 11 frames (0.94^11 ≈ 0.51).
            gyroImpulse *= 0.94f;

            Canvas c = null;
            // The finally block posts the canvas even if drawScene throws. A null canvas means the
            // surface is not ready, and the frame is skipped.
            try {
                c = holder.lockCanvas();
                if (c == null) return;
                drawScene(c, now, dt);
            } finally {
                if (c != null) holder.unlockCanvasAndPost(c);
            }
        }

        private void drawScene(Canvas c, long now, float dt) {
            ensureBg(scene);
            Bitmap b = bg[scene];
            if (b == null) return;
            // The scale covers the screen with 12% to spare. vrW and vrH are 94% of the overflow
            // on each side, and the view pan is clamped to them.
            float s = Math.max(width/(float)b.getWidth(), height/(float)b.getHeight()) * 1.12f;
            float vrW = Math.max(0, (b.getWidth()*s - width)/2f * PAN_BOUND_RATIO);
            float vrH = Math.max(0, (b.getHeight()*s - height)/2f * PAN_BOUND_RATIO);

            // The background centre sits at 52% of the height, shifted by the clamped pan.
            float baseX = width/2f + clamp(viewX, -vrW, vrW);
            float baseY = height*0.52f + clamp(viewY, -vrH, vrH);

            // Centres the bitmap at the origin, scales it, then moves it to the pan point. The
            // fade source reuses this matrix, so it pans with the current scene.
            Matrix m = new Matrix();
            m.postTranslate(-b.getWidth()/2f, -b.getHeight()/2f);
            m.postScale(s, s);
            m.postTranslate(baseX, baseY);
            scenePaint.setAlpha(255);
            c.drawBitmap(b, m, scenePaint);

            // 前シーンを 400ms でクロスフェード。終わったら他の背景を解放
            if (prevScene >= 0 && fadeFromBmp != null) {
                // Alpha falls from 255 over 400 ms. At 100 ms t is 0.25 and alpha is 191. At the
                // end every other background is recycled.
                float t = (now - fadeStart) / 400f;
                if (t >= 1f) { prevScene = -1; fadeFromBmp = null; recycleBgExcept(scene); }
                else { scenePaint.setAlpha((int)((1f - t)*255f)); c.drawBitmap(fadeFromBmp, m, scenePaint); scenePaint.setAlpha(255); }
            }

            // Draw order sets the layering: the sign behind the character, and rain, ripples and
            // particles over everything.
            if (signEnabled) drawSign(c);
            drawChar(c, now);
            drawRain(c, now, dt);
            drawRipples(c, now);
            drawParticles(c, now, dt);
        }

        private void drawChar(Canvas c, long now) {
            // The rectangle stands with its feet at 93% of the height and its centre at 68% of the
            // width.
            charH = height * CHAR_H_FRAC;
            charW = 0.46994534f * charH; // スプライトの縦横比
            float cx = width * CHAR_CX_FRAC;
            float feetY = height * CHAR_FEET_FRAC;
            charLeft = cx - charW/2f;
            charTop = feetY - charH;
            charRect.set(charLeft, charTop, charW + charLeft, feetY);
            // Falls back to the NORMAL sprite if a face failed to decode.
            Bitmap b = charBmps[faceIndex(face)];
            if (b == null) b = charBmps[0];

            // 振ったときの一回転
            float angle = 0f; boolean spinning = false;
            // The spin lasts 720 ms, eased, and pivots at 45% of her height. When it ends,
            // spinStart goes back to -1.
            if (spinStart > 0) {
                float t = (now - spinStart) / 720f;
                if (t < 1f) { angle = easeInOut(t) * 360f; spinning = true; }
                else spinStart = -1;
            }

            // 足元の影
            c.drawOval(charLeft + 0.08f*charW, feetY - 0.02f*charH, charLeft + charW*0.92f, feetY + charH*0.025f, shadowPaint);
            // The shadow is drawn even when no sprite is available.
            if (b == null) return;
            if (!spinning) {
                // 水面への映り込み（上下反転して縮める）
                Matrix m = new Matrix();
                // A negative y scale flips the sprite and shrinks it to 32% height. The
                // translation puts her feet at feetY and her head below them, drawn with alpha 42.
                // No reflection is drawn during a spin.
                m.setScale(charW / b.getWidth(), charH * -0.32f / b.getHeight());
                m.postTranslate(charLeft, feetY + charH * 0.32f);
                c.drawBitmap(b, m, reflPaint);
                c.drawBitmap(b, null, charRect, null);
            } else {
                c.save();
                c.rotate(angle, cx, charTop + charH * 0.45f);
                c.drawBitmap(b, null, charRect, null);
                c.restore();
            }
        }

        /**
         * All sizes are multiples of f, based on a design 304 units wide. On a 1080 px surface
         * signW is 421 px and f ≈ 1.39. The board's height is 0.842 times its width.
         */
        private void drawSign(Canvas c) {
            float ground = height * 0.93f;
            float signW = width * 0.39f;
            float left = width * 0.045f;
            float right = left + signW;
            float bottom = ground - height * 0.115f;
            float top = bottom - 0.84210527f * signW;
            float cx = (left + right)/2f;
            float f = signW / 304f; // 幅 304 を基準にした倍率
            float postIn = f * 40f, r6 = f * 6f, postOut = f * 62f;

            // 支柱
            c.drawRect(left + postIn, bottom - r6, left + postOut, ground + height * 0.008f, signPostPaint);
            c.drawRect(right - postOut, bottom - r6, right - postIn, ground + height * 0.008f, signPostPaint);

            // 板
            signBorderPaint.setStrokeWidth(7 * f);
            float rr = f * 26f;
            c.drawRoundRect(left, top, right, bottom, rr, rr, signFillPaint);
            c.drawRoundRect(left, top, right, bottom, rr, rr, signBorderPaint);

            // 時刻・日付
            float timeSize = 92f * f;
            signTimePaint.setTextSize(timeSize);
            // The date reuses postIn (40 units) as its text size.
            signSubPaint.setTextSize(postIn);
            signBattPaint.setTextSize(44f * f);
            Date now = new Date();
            c.drawText(timeFmt.format(now), cx, 116f * f + top, signTimePaint);
            c.drawText(dateFmt.format(now), cx, 172f * f + top, signSubPaint);

            // バッテリー表示
            float baseline = top + 230f * f;
            float battLeft = cx - timeSize;
            float stroke = f * 4f;
            float battRight = cx + stroke;
            signBattPaint.setColor(Color.rgb(255,244,214));
            signBattPaint.setStyle(Paint.Style.FILL);
            c.drawRect(battRight + 1f, baseline - rr, battRight + 9f * f, baseline - 10f * f, signBattPaint);
            signBattPaint.setStyle(Paint.Style.STROKE);
            signBattPaint.setStrokeWidth(stroke);
            c.drawRoundRect(battLeft, baseline - 34f * f, battRight, baseline - f * 2f, r6, r6, signBattPaint);
            if (batteryLevel >= 0) {
                signBattPaint.setStyle(Paint.Style.FILL);
                signBattPaint.setColor(batteryLevel < 50 ? Color.rgb(255, 122, 92) : Color.rgb(150, 230, 140));
                // The fill scales with the level inside an 8-unit inset. 60% of a 100 px inner
                // width is 60 px, drawn green. Below 50% it turns red, and a fill of 2 px or less
                // is skipped.
                float fillW = (battRight - battLeft - 8f * f) * batteryLevel / 100f;
                if (fillW > 2f) {
                    float fx = battLeft + stroke;
                    c.drawRect(fx, baseline - 30f * f, fx + fillW, baseline - r6, signBattPaint);
                }
                signBattPaint.setColor(Color.rgb(255,244,214));
                // The colour is reset before the text so the percent is not drawn in the fill
                // colour.
                c.drawText(batteryLevel + "%", battRight + f * 18f, baseline, signBattPaint);
            } else {
                signBattPaint.setStyle(Paint.Style.FILL);
                signBattPaint.setColor(Color.rgb(255,244,214));
                // An unknown level shows "--%" and no fill.
                c.drawText("--%", battRight + f * 18f, baseline, signBattPaint);
            }
        }

        /** 傾き・回転・突風を合わせた横風 */
        private float totalWind(long now) {
            float w = tiltX * 260f + gyroImpulse * 1.4f;
            return now < gustUntil ? w + gustDir * gustStrength : w;
        }

        private void drawRain(Canvas c, long now, float dt) {
            // 55, 115 or 190 drops by level, doubled in a shower and capped at RAIN_MAX. Only the
            // first n drops move, and the rest wait until the count rises.
            int n = (rainLevel == 0) ? 55 : (rainLevel == 2) ? 190 : 115;
            if (now < showerUntil) n = Math.min(RAIN_MAX, (int)(n * 2.1f));
            float wind = totalWind(now);
            for (int i = 0; i < n; i++) {
                // Gusts make drops fall 25% faster.
                rainY[i] += rainSpd[i] * dt * (now < gustUntil ? 1.25f : 1f);
                rainX[i] += wind * dt / Math.max(1, width);
                // A drop past 1.05 heights restarts just above the top at a new x. With 45% chance
                // it leaves a ripple between 70% and 97% of the height, with size 0.3 at 70%
                // rising to 0.9 at 97%.
                if (rainY[i] > 1.05f) {
                    rainY[i] = -0.05f;
                    // 落ちきった雨粒は水面に波紋を残す
                    if (random.nextFloat() < 0.45f) {
                        float y = height * (random.nextFloat()*0.27f + 0.7f);
                        float size = (y / height - 0.7f) * 0.6f / 0.27f + 0.3f;
                        spawnRipple(rainX[i]*width, y, size);
                        if (random.nextFloat() < 0.4f) spawnSplash(rainX[i]*width, y, 2, 0.4f);
                    }
                    rainX[i] = random.nextFloat();
                }
                // Wraps by 1.1 so x stays within -0.05..1.05 and drops slide off one side and back
                // in at the other.
                if (rainX[i] > 1.05f) rainX[i] -= 1.1f;
                if (rainX[i] < -0.05f) rainX[i] += 1.1f;
                float x = rainX[i] * width, y = rainY[i] * height, len = rainLen[i] * density;
                // Alpha steps through 70, 86, 102, 118 and 134 by index, giving the rain uneven
                // brightness.
                rainPaint.setAlpha(i % 5 * 16 + 70);
                c.drawLine(x, y, x + 0.028f * wind, y + len, rainPaint);
            }
        }

        /**
         * Each ripple lives 950 ms. A second ring starts 0.22 later (209 ms). Rings grow to 64 dp
         * times size, flattened to 30% height, and fade as they grow.
         */
        private void drawRipples(Canvas c, long now) {
            Iterator<Ripple> it = ripples.iterator();
            while (it.hasNext()) {
                Ripple r = it.next();
                float t = (now - r.start) / 950f;
                if (t >= 1f) { it.remove(); continue; }
                // 少し遅れて二重の輪
                for (int k = 0; k < 2; k++) {
                    float tk = t - k * 0.22f;
                    if (tk <= 0f) continue;
                    float rx = 64f * tk * density * r.size, ry = 0.3f * rx;
                    ripplePaint.setAlpha((int)((1f - tk) * 150f * (Math.min(1f, r.size) * 0.5f + 0.5f)));
                    ripplePaint.setStrokeWidth(density * 1.8f);
                    c.drawOval(r.x - rx, r.y - ry, r.x + rx, r.y + ry, ripplePaint);
                }
            }
        }

        /**
         * t is in ms. Drops fall under 2300 dp/s² of gravity and fade from alpha 200. Sparkles
         * rise as crosses whose arms shrink from 9 dp plus 2 px.
         */
        private void drawParticles(Canvas c, long now, float dt) {
            Iterator<Particle> it = particles.iterator();
            while (it.hasNext()) {
                Particle p = it.next();
                float t = now - p.start;
                if (t > p.life) { it.remove(); continue; }
                float k = t/p.life;
                if (p.kind == 0) {
                    // しぶき：重力で落ちる
                    p.vy += density*2300f*dt; p.x += p.vx*dt; p.y += p.vy*dt;
                    dropPaint.setAlpha((int)((1-k)*200f)); c.drawCircle(p.x, p.y, density*2.6f, dropPaint);
                    continue;
                }
                // きらめき：十字を描いて上へ
                p.y += p.vy*dt; float a = 9f*(1-k)*density+2f; sparkPaint.setAlpha((int)((1-k)*220f));
                c.drawLine(p.x-a, p.y, p.x+a, p.y, sparkPaint); c.drawLine(p.x, p.y-a, p.x, p.y+a, sparkPaint);
            }
        }

        // ====== ユーティリティ ======
        private float clamp(float v, float a, float b) { return Math.max(a, Math.min(b, v)); }
        /**
         * Quadratic ease: t = 0.25 gives 0.125 and t = 0.75 gives 0.875, so the spin starts and
         * ends slowly.
         */
        private float easeInOut(float t) { return t<0.5f?(2*t*t): (1-(float)Math.pow(-2*t+2,2)/2); }
    }

    /**
     * Position and velocity change in place each frame. kind 0 falls under gravity, and kind 1
     * only rises.
     */
    private static class Particle {
        float x, y, vx, vy; long start, life; int kind; // 0=しぶき, 1=きらめき
        Particle(float x,float y,float vx,float vy,long start,long life,int kind){this.x=x;this.y=y;this.vx=vx;this.vy=vy;this.start=start;this.life=life;this.kind=kind;}
    }

    /**
     * Fixed at spawn. drawRipples derives the radius and alpha from start and size.
     */
    private static class Ripple { float x, y; long start; float size; Ripple(float x, float y, long start, float size){this.x=x;this.y=y;this.start=start;this.size=size;} }
}
