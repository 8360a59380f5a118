/*
 * Builds the launch screen in code, without a layout file, as a vertical column holding a title, a
 * description and two buttons. The first button calls openWallpaperPicker, which tries the live
 * wallpaper preview for LuluWallpaperService first, then the system live wallpaper list, and
 * finally a toast. The second button opens SettingsActivity.
 */
package jp.obdaren.luluwallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 起動画面。壁紙の設定を案内する。 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Converts 24 dp to pixels for the padding. At density 2.0 this gives 48 px, and the cast
        // drops any fraction.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("ルル壁紙");
        title.setTextSize(24);
        root.addView(title);

        TextView desc = new TextView(this);
        desc.setText("\n黄色いレインコートのルルが、雨の風景いっぱいに広がるライブ壁紙です。\n"
                + "タップでシーンが変わり、端末を傾けると視点が動き、表情もコロコロ変わります。\n");
        desc.setTextSize(15);
        root.addView(desc);

        Button setWall = new Button(this);
        setWall.setText("この壁紙を設定する");
        setWall.setOnClickListener(v -> openWallpaperPicker());
        root.addView(setWall);

        Button settings = new Button(this);
        settings.setText("設定を開く（雨の量など）");
        settings.setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        root.addView(settings);

        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** ライブ壁紙の選択画面を開く。開けなければ一覧、それもなければ案内を出す。 */
    private void openWallpaperPicker() {
        try {
            Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            // Names this package's LuluWallpaperService as the component, so the picker can open
            // directly on this wallpaper.
            i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(getPackageName(),
                            LuluWallpaperService.class.getName()));
            startActivity(i);
            // Returning here stops the chooser fallback below from also opening once the preview
            // has started.
            return;
        } catch (ActivityNotFoundException ignored) {
        }
        // This is reached only when no activity handles the preview intent, and it falls back to
        // the general live wallpaper list.
        try {
            startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        } catch (ActivityNotFoundException e) {
            // When neither screen exists, the toast tells the user to pick the wallpaper by hand
            // from the home screen.
            Toast.makeText(this, "ホーム画面を長押しして「壁紙」から選んでください",
                    Toast.LENGTH_LONG).show();
        }
    }
}
