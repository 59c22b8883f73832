package de.melbetia.app.misc;

import de.melbetia.app.model.DSPMatchScheduleInfo;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts by match date, latest first, and entries without a date go last. A null entry counts as
 * having no date.
 */
public class DSPMatchScheduleInfoComparator implements Comparator<DSPMatchScheduleInfo> {

    @Override
    public int compare(DSPMatchScheduleInfo o1, DSPMatchScheduleInfo o2) {

        // Current Match Date could be null
        Date currentMatchValidDate = null;
        // Compare Date could be null too; entries without a date go to the end of the list,
        // dates are sorted descending
        Date lastMatchDate = null;

        if (o2 != null && o2.getMatchDate() != null) {
            lastMatchDate = o2.getMatchDate();
        }

        if (o1 != null && o1.getMatchDate() != null) {
            currentMatchValidDate = o1.getMatchDate();
        }

        if (lastMatchDate == null && currentMatchValidDate == null) {
            return 0; 
        }
        else if (lastMatchDate != null && currentMatchValidDate == null) {
            // o1 has no date, so it goes after o2.
            return 1;
        }
        else if (lastMatchDate == null && currentMatchValidDate != null) {
            return -1;
        }
        else {
            // The arguments are swapped to get descending order, so a later date sorts earlier.
            return lastMatchDate.compareTo(currentMatchValidDate);
        }
    }
}
