/*
 * Orders liveticker entries newest first. State leads, descending, with a missing state counted as
 * 0 and state 4 raised to Integer.MAX_VALUE so it sorts ahead of all others; then minute, second
 * and id, each descending. Second and id count only when both minutes exist, so an entry without a
 * minute ties with any entry of equal state.
 */
package de.melbetia.app.misc;

import de.melbetia.app.model.DSPLivetickerData;

import java.util.Comparator;

public class DSPLivetickerDataComparator implements Comparator<DSPLivetickerData> {

    @Override
    public int compare(DSPLivetickerData p1, DSPLivetickerData p2) {
        Integer s1 = p1.getState() != null ? p1.getState() : 0;
        Integer s2 = p2.getState() != null ? p2.getState() : 0;

        // state 4 gets the highest value
        if (s1 != null && s1 == 4) { s1 = Integer.MAX_VALUE; }
        if (s2 != null && s2 == 4) { s2 = Integer.MAX_VALUE; }

        Integer m1 = p1.getMinute(); Integer m2 = p2.getMinute();
        Integer sec1 = p1.getSecond(); Integer sec2 = p2.getSecond();
        Long i1 = p1.getId(); Long i2 = p2.getId();

        if (!s1.equals(s2)) {
            return s2.compareTo(s1);
        }
        else if (m1 != null && m2 != null && !m1.equals(m2)) {
            return m2.compareTo(m1);
        }
        else if (m1 != null && m2 != null && sec1 != null && sec2 != null && !sec1.equals(sec2)) {
            return sec2.compareTo(sec1);
        }
        else if (m1 != null && m2 != null && i1 != null && i2 != null) {
            return i2.compareTo(i1);
        }

        return 0;
    }
}
