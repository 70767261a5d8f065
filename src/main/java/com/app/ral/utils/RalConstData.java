/*
 * Fixed lookup tables for the UI: modes and fan speeds as parallel lists matched by index, plus
 * the bottom tab bar's colours and icons.
 */
package com.app.ral.utils;

import com.app.ral.R;

import java.util.Arrays;
import java.util.List;

public class RalConstData {
    /**
     * System modes; MODE_KEYS, MODE_TITLES and MODE_ICONS share the index.
     */
    public static final List<String> MODE_KEYS = Arrays.asList("refrigeration", "heating", "dehumidity", "ventilate");
    public static final List<String> MODE_TITLES = Arrays.asList("制冷", "制热", "除湿", "通风");
    public static final int[] MODE_ICONS = {R.mipmap.icon_mode_cool, R.mipmap.icon_mode_heat, R.mipmap.icon_mode_dehumidity, R.mipmap.icon_mode_ventilate};

    /**
     * Fan speed seekbar steps 0..2.
     */
    public static final List<String> WIND_SPEED_VALUE = Arrays.asList("lowWind", "mediWind", "highWind");
    /**
     * Same index as WIND_SPEED_VALUE, so a fanSpeed of "highWind" (index 2) shows as "高速".
     */
    public static final List<String> WIND_SPEED_TEXT = Arrays.asList("低速", "中速", "高速");

    public static final int MENU_ON_COLOR = 0xFF007AFF;
    public static final int MENU_OFF_COLOR = 0xFF949494;
    /**
     * Both icon arrays run home, room, me; the selected tab takes its ON entry and ON colour, the
     * others their OFF ones.
     */
    public static final int[] MENU_ON_ICONS = {R.mipmap.icon_home_on, R.mipmap.icon_room_on, R.mipmap.icon_me_on};
    public static final int[] MENU_OFF_ICONS = {R.mipmap.icon_home_off, R.mipmap.icon_room_off, R.mipmap.icon_me_off};
}
