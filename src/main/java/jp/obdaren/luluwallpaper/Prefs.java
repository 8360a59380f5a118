/*
 * Gathers the shared preferences file name and the keys that SettingsActivity writes. The private
 * constructor means the class is used only through its constants.
 */
package jp.obdaren.luluwallpaper;

/** 設定の保存場所とキー。 */
public final class Prefs {
    public static final String NAME = "lulu_prefs";
    public static final String KEY_RAIN = "rain_level";       // 0=少ない 1=ふつう 2=多い
    public static final String KEY_GYRO = "gyro_enabled";
    public static final String KEY_AUTO = "auto_actions";
    public static final String KEY_SIGN = "sign_enabled";          // 立て看板
    public static final String KEY_BATTERY = "battery_link";      // 電池残量→表情

    private Prefs() {}
}
