/*
 * Holds the preference keys, read through PrefsUtils, and the default colors that ChabilityService
 * and ChabilityView share. The string values are what gets stored, so changing one loses the
 * setting saved under the old key, while renaming a constant does not.
 */
package cn.tallarel.chability;

public class Constants {
    public static final String KEY_CHARGE_SOURCE_USB = "is_charge_souce_usb";
    public static final String KEY_CHARGE_SOURCE_BMS = "is_charge_souce_bms";
    public static final String KEY_CHARGE_SOURCE_BATTERY = "is_charge_souce_battery";
    public static final String KEY_BACK_COLOR = "background_color";
    public static final String KEY_FONT_COLOR = "font_color";
    /**
     * ARGB values: an opaque black background and opaque white text by default.
     */
    public static final int DEFAULT_BACK_COLOR = 0xff000000;
    public static final int DEFAULT_FONT_COLOR = 0xffffffff;
    public static final String KEY_LAST_X = "window_x";
    public static final String KEY_LAST_Y = "window_y";
    public static final String KEY_ALPHA = "window_alpha";
    public static final String KEY_FONT_SIZE = "font_size";
    /**
     * showFloating checks the window keys in the order top, bottom, fixed, and the first one that
     * is true decides the placement.
     */
    public static final String KEY_WINDOW_FIXED = "is_window_fixed";
    public static final String KEY_WINDOW_IS_BOTTOM = "is_window_bottom";
    public static final String KEY_WINDOW_IS_TOP = "is_window_top";
    public static final String KEY_TEXT_IS_HORIZONTAL = "is_text_horizontal";
    /**
     * Each show flag adds one field to the text built by ChabilityView.display.
     */
    public static final String KEY_SHOW_VOLTAGE = "show_voltage";
    public static final String KEY_SHOW_CURRENT = "show_current";
    public static final String KEY_SHOW_POWER = "show_power";
    public static final String KEY_SHOW_TYPE = "show_type";
    public static final String KEY_SHOW_TEMP = "show_temp";
}
