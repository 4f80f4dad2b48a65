/*
 * Converts booleans to and from the option strings "on", "off" and "1", and reads named options
 * from Instance.Settings as booleans or ints.
 */
package cz.dorvezo.preferences;

import cz.dorvezo.libsoftphone.Instance;

public class PreferencesUtil {

    public static String boolean2String(boolean value) {
        return value ? "on" : "off";
    }

    public static boolean string2Boolean(String value) {
        // A null, "off", "0" or any other string reads as false.
        return (value != null) && (value.equals("on") || value.equals("1"));
    }

    public static boolean string2Boolean01(String value) {
        return (value != null) && (value.equals("1"));
    }

    public static boolean getBooleanPreference(String name) {
        final String optionValue = Instance.Settings.getOptionValue(name);
        return string2Boolean(optionValue);
    }

    public static int getIntPreference(String name) {
        final String optionValue = Instance.Settings.getOptionValue(name);
        int value = 0;
        try {
            // A missing or non-numeric value leaves the result at 0.
            value = Integer.parseInt(optionValue);
        } catch (Exception ignored) {
            // missing or not a number; 0 is returned
        }
        return value;
    }
}
