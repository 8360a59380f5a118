/*
 * Seeds preferences, opens the settings screen and walks its column. Child 2 is the rain
 * RadioGroup and children 3 to 6 are check boxes for gyro, auto actions, battery and sign. Each
 * control must show the saved value and write the new one when clicked.
 */
package jp.obdaren.luluwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void showsSavedSettingsAndSavesEachChange() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(Prefs.KEY_RAIN, 2).putBoolean(Prefs.KEY_GYRO, false).commit();
        ViewGroup content = Robolectric.setupActivity(SettingsActivity.class).findViewById(android.R.id.content);
        // The content's first child wraps the column, so getChildAt(0) is applied twice to reach
        // it.
        ViewGroup column = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);

        RadioGroup rain = (RadioGroup) column.getChildAt(2);
        assertEquals(102, rain.getCheckedRadioButtonId());
        rain.getChildAt(0).performClick();
        assertEquals(0, prefs.getInt(Prefs.KEY_RAIN, -1));

        String[] keys = {Prefs.KEY_GYRO, Prefs.KEY_AUTO, Prefs.KEY_BATTERY, Prefs.KEY_SIGN};
        for (int i = 0; i < keys.length; i++) {
            CheckBox box = (CheckBox) column.getChildAt(3 + i);
            // Only gyro was seeded false; the other three are expected checked by default. The
            // lookup default equals saved, so a click that writes nothing fails the assertion.
            boolean saved = i != 0;
            assertEquals(saved, box.isChecked());
            box.performClick();
            assertEquals(!saved, prefs.getBoolean(keys[i], saved));
        }
    }
}
