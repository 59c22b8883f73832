/*
 * Orders goals newest first: higher minute first, equal minutes by higher id; when either minute,
 * or on a tie either id, is missing, the goals compare equal.
 */
package de.melbetia.app.misc;

import de.melbetia.app.model.DSPGoal;

import java.util.Comparator;

public class DSPGoalComparator implements Comparator<DSPGoal> {

    @Override
    public int compare(DSPGoal g1, DSPGoal g2) {
        Integer m1 = g1.getMinute(); Integer m2 = g2.getMinute();
        Long i1 = g1.getId(); Long i2 = g2.getId();

        if (m1 != null && m2 != null && !m1.equals(m2)) {
            return m2.compareTo(m1);
        }
        else if (m1 != null && m2 != null && i1 != null && i2 != null) {
            return i2.compareTo(i1);
        }

        return 0;
    }
}
