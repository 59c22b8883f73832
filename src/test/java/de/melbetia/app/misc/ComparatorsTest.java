/*
 * Checks the app's comparators for ticker entries, goals and a team's earlier matches by parsing
 * each JSON array with Gson and the app's `DateDeserializer`, sorting it and comparing the
 * resulting order of ids.
 */
package de.melbetia.app.misc;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.model.DSPGoal;
import de.melbetia.app.model.DSPLivetickerData;
import de.melbetia.app.model.DSPMatchScheduleInfo;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The orders of the match screen's lists: ticker entries (Liveticker tab), goals and a team's
 * earlier matches (Vorschau), each as the app parses them from the backend's JSON.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComparatorsTest {

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

    private <T> List<T> sorted(String json, Class<T[]> type, Comparator<? super T> order) {
        // Copies the parsed array into an `ArrayList` before sorting it in place.
        List<T> list = new ArrayList<>(Arrays.asList(gson.fromJson(json, type)));
        list.sort(order);
        return list;
    }

    @Test
    public void tickerEntriesShowTheFinalWhistleFirstThenTheNewest() {
        List<DSPLivetickerData> entries = sorted("[{id:1,state:1,minute:10,second:0},{id:2,state:3,minute:50,second:0},"
                + "{id:3,state:4,minute:90},{id:4,state:3,minute:50,second:30},{id:5,state:3,minute:50,second:30},"
                + "{id:6,text:'Vorbericht'},{id:7,state:3,minute:88,second:5}]",
                DSPLivetickerData[].class, new DSPLivetickerDataComparator());
        StringBuilder ids = new StringBuilder();
        for (DSPLivetickerData entry : entries) {
            ids.append(entry.getId());
        }
        // Trace: id 3 (state 4) comes first; the state 3 entries follow newest first, 7 at 88:05,
        // then 5 and 4, both at 50:30, with 5 before 4, then 2 at 50:00; then 1 with state 1; and
        // 6, with only text, comes last.
        assertEquals("3754216", ids.toString());
    }

    @Test
    public void goalsShowTheLatestFirst() {
        List<DSPGoal> goals = sorted("[{id:1,minute:12},{id:3,minute:77},{id:2,minute:77}]",
                DSPGoal[].class, new DSPGoalComparator());
        StringBuilder ids = new StringBuilder();
        for (DSPGoal goal : goals) {
            ids.append(goal.getId());
        }
        // Minute 77 comes before minute 12, and ids 3 and 2, both at minute 77, stay in the order
        // 3 then 2.
        assertEquals("321", ids.toString());
    }

    @Test
    public void earlierMatchesShowTheLatestFirstAndUndatedLast() {
        List<DSPMatchScheduleInfo> matches = sorted("[{id:1,matchDate:'2026-03-01T15:00:00'},{id:2},"
                + "{id:3,matchDate:'2026-05-10T15:00:00'},{id:4,matchDate:'2025-11-20T19:30:00'}]",
                DSPMatchScheduleInfo[].class, new DSPMatchScheduleInfoComparator());
        StringBuilder ids = new StringBuilder();
        for (DSPMatchScheduleInfo match : matches) {
            ids.append(match.getId());
        }
        // Dated matches are ordered newest first (3, 1, 4), and match 2 without a date comes last.
        assertEquals("3142", ids.toString());
    }
}
