/*
 * Compares ringtones by the titles their toString returns, ignoring case, so "alarm" sorts before
 * "Bell".
 */
package cz.dorvezo.module.settings.preferences.data;

import java.util.Comparator;

/**
 * Orders ringtones by title, ignoring case.
 */
public class RingtoneComparator implements Comparator<RingtoneItem> {

    public int compare(RingtoneItem first, RingtoneItem second) {
        return String.CASE_INSENSITIVE_ORDER.compare(first.toString(), second.toString());
    }
}
