/*
 * Builds the settings screen in code and binds each control directly to the preferences file named
 * by Prefs. Each control is first set from its stored value, or from a default when nothing is
 * stored. Every change is written back at once with apply, so the screen has no save step. The
 * column sits inside a ScrollView so the long help text can scroll.
 */
package jp.obdaren.luluwallpaper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/** 設定画面：雨の量・端末の傾き・自動アクション。 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // MODE_PRIVATE keeps the file private to this app. Code that reads these values has to use
        // the same file name.
        final SharedPreferences prefs = getSharedPreferences(Prefs.NAME, MODE_PRIVATE);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("ルル壁紙の設定");
        title.setTextSize(20);
        root.addView(title);

        // 雨の量
        TextView rainLabel = new TextView(this);
        rainLabel.setText("\n雨の量");
        rainLabel.setTextSize(16);
        root.addView(rainLabel);

        RadioGroup rain = new RadioGroup(this);
        String[] opts = {"少ない", "ふつう", "多い"};
        for (int i = 0; i < opts.length; i++) {
            RadioButton r = new RadioButton(this);
            r.setText(opts[i]);
            // Radio IDs are 100 plus the option index. The listener subtracts the same offset, so
            // the two numbers must stay in step.
            r.setId(100 + i);
            rain.addView(r);
        }
        // Rain level 1 is used when nothing has been stored yet.
        int cur = prefs.getInt(Prefs.KEY_RAIN, 1);
        // Checking the button before the listener is attached keeps the initial selection from
        // being written back as a change.
        rain.check(100 + cur);
        rain.setOnCheckedChangeListener((g, id) ->
                prefs.edit().putInt(Prefs.KEY_RAIN, id - 100).apply());
        root.addView(rain);

        // 端末の傾き
        CheckBox gyro = new CheckBox(this);
        gyro.setText("端末の傾き・ジャイロに反応する");
        // The gyro, auto action, battery and sign options all default to on when unset. Each is
        // set before its listener is attached, so loading the screen writes nothing.
        gyro.setChecked(prefs.getBoolean(Prefs.KEY_GYRO, true));
        gyro.setOnCheckedChangeListener((b, on) ->
                prefs.edit().putBoolean(Prefs.KEY_GYRO, on).apply());
        root.addView(gyro);

        // 自動アクション
        CheckBox auto = new CheckBox(this);
        auto.setText("ときどき自動でアクションする");
        auto.setChecked(prefs.getBoolean(Prefs.KEY_AUTO, true));
        auto.setOnCheckedChangeListener((b, on) ->
                prefs.edit().putBoolean(Prefs.KEY_AUTO, on).apply());
        root.addView(auto);

        // 電池残量→表情
        CheckBox batt = new CheckBox(this);
        batt.setText("バッテリー残量で表情が変わる");
        batt.setChecked(prefs.getBoolean(Prefs.KEY_BATTERY, true));
        batt.setOnCheckedChangeListener((b, on) ->
                prefs.edit().putBoolean(Prefs.KEY_BATTERY, on).apply());
        root.addView(batt);

        // 立て看板
        CheckBox sign = new CheckBox(this);
        sign.setText("立て看板（時刻と電池残量）を表示する");
        sign.setChecked(prefs.getBoolean(Prefs.KEY_SIGN, true));
        sign.setOnCheckedChangeListener((b, on) ->
                prefs.edit().putBoolean(Prefs.KEY_SIGN, on).apply());
        root.addView(sign);

        // 遊び方メモ
        TextView help = new TextView(this);
        help.setText("\n遊び方\n"
                + "・画面をタップ：背景シーンが切り替わります（全11シーン：雨の公園／夜の商店街／"
                + "バス停のある住宅街／神社の参道／川辺の橋／港の桟橋／田園のあぜ道／温泉街／"
                + "竹林の小径／高台の展望台／屋台の市場）\n"
                + "・ルルは右側に固定表示です。端末を傾けると背景だけが動きます\n"
                + "・ときどき景色が左右に流れて、歩いて移動しているように見えます\n"
                + "・下の方をなぞる：指の跡に波紋\n"
                + "・端末を傾ける：風景の視点が動きます（見回すような動き）\n"
                + "・大きく傾け続けると、ルルが反応して風が吹きます\n"
                + "・端末を振る：回転＋雨が強くなります\n"
                + "・ときどき風が吹いて、表情が笑顔・驚き・照れ顔に変わります\n"
                + "・雨粒が地面で跳ねて波紋が広がり、足元でも水しぶきが上がります\n"
                + "・バッテリー連動（初期設定ON）：残量50%未満で元気のない顔、50\u301c74%で普通の顔、"
                + "75\u301c99%で笑顔、100%でお腹いっぱいの幸せ顔になります\n"
                + "・左側の立て看板に、現在時刻と電池残量が常時表示されます（看板も画面に固定です）");
        help.setTextSize(14);
        root.addView(help);

        ScrollView scroll = new ScrollView(this);
        // WRAP_CONTENT height lets the column grow taller than the screen, so the ScrollView has
        // something to scroll on short displays.
        scroll.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
    }
}
