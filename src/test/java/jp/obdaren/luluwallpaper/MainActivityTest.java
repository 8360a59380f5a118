/*
 * Starts the activity named by the package's launch intent and checks its single column: a title,
 * a description and two buttons. Each click is observed through the shadow activity's next started
 * intent. handle registers picker activities in the shadow package manager, so the set button's
 * choice between preview, chooser and toast depends on which actions resolve.
 */
package jp.obdaren.luluwallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    /** Starts the activity that the manifest's launcher filter names and returns its column. */
    private LinearLayout launch() throws Exception {
        Intent i = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity a = Robolectric.buildActivity(
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        // The first child of the content view is taken to be the column. The tests use its
        // children 0 to 3.
        return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent click(LinearLayout column, int index) {
        column.getChildAt(index).performClick();
        // Returns null when the click started nothing, as in the toast case.
        return shadowOf((Activity) column.getContext()).getNextStartedActivity();
    }

    @Test
    public void launchScreenShowsTitleDescriptionAndTwoButtons() throws Exception {
        LinearLayout column = launch();
        assertEquals(4, column.getChildCount());
        assertEquals("ルル壁紙", ((TextView) column.getChildAt(0)).getText().toString());
        assertTrue(((TextView) column.getChildAt(1)).getText().toString().contains("ライブ壁紙です"));
        assertEquals("この壁紙を設定する", ((Button) column.getChildAt(2)).getText().toString());
        assertEquals("設定を開く（雨の量など）", ((Button) column.getChildAt(3)).getText().toString());
    }

    @Test
    public void setWallpaperOpensPreviewElseChooserElseToast() throws Exception {
        // With checkActivities(true), startActivity throws for intents that match no activity.
        // With no pickers registered, the set button must fall back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LinearLayout column = launch();
        assertNull(click(column, 2));
        assertEquals("ホーム画面を長押しして「壁紙」から選んでください", ShadowToast.getTextOfLatestToast());

        // The chooser is registered before the preview action. Once both resolve, the click must
        // pick the preview.
        handle(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, click(column, 2).getAction());

        handle(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        Intent preview = click(column, 2);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), LuluWallpaperService.class),
                preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The preview click must start exactly one activity.
        assertNull(shadowOf((Activity) column.getContext()).getNextStartedActivity());
    }

    private void handle(String action) {
        // The package name only labels the shadow entry. The filter needs CATEGORY_DEFAULT because
        // implicit activity starts add that category. addActivityIfNotPresent keeps repeated calls
        // from adding a duplicate.
        ComponentName picker = new ComponentName("android.wallpaper", action);
        shadowOf(pm).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(picker, filter);
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        assertEquals(SettingsActivity.class.getName(), click(launch(), 3).getComponent().getClassName());
    }
}
