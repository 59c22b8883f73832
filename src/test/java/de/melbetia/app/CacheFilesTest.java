/*
 * Round-trips cached backend responses through their files. Each test runs a Save*Task and waits
 * on get(), clears DSPApplication's memory with clearData(), and reads the value back through the
 * app's getters. The cleanup test backdates one file and runs DeleteCacheFilesTask over
 * DSPApplication.FOLDERS to check that only that file disappears.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.listViews.DSPBaseAdapterItem;
import de.melbetia.app.listViews.DSPBaseAdapterSectionHeaderItem;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.Match;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a Save*Task writes, DSPApplication reads back once its memory is cleared, and
 * DeleteCacheFilesTask finds in the folders DSPApplication.FOLDERS names.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    /**
     * The Robolectric application, passed to the tasks and used for the getters so that both work
     * on one app instance.
     */
    private final DSPApplication app = (DSPApplication) RuntimeEnvironment.getApplication();

    /**
     * Builds the minimal match JSON the calendar test needs: an id, a date, a league with id and
     * name, and both team names.
     */
    private static JSONObject match(long id, String home) throws Exception {
        return new JSONObject().put("id", id).put("matchDate", "2024-05-24T15:30:00")
                .put("league", new JSONObject().put("id", 7).put("name", "Kreisliga"))
                .put("team_home", new JSONObject().put("name", home))
                .put("team_away", new JSONObject().put("name", "Gast"));
    }

    @Test
    public void livetickerRequestIsReadBackFromItsFile() throws Exception {
        JSONArray response = new JSONArray().put(new JSONObject().put("id", "1").put("fkMatch", 77));
        // get() blocks until the background save finishes, so the file exists before the memory is
        // cleared.
        new SaveLivetickerRequestTask(app, "2024-05-24").execute(response).get();
        app.clearData();

        Object value = app.getLivetickerRequestValue("2024-05-24");
        assertEquals(response.toString(), value.toString());
        // A date with no saved file gives null.
        assertNull(app.getLivetickerRequestValue("2024-05-25"));
    }

    @Test
    public void matchCalendarIsRebuiltFromItsFile() throws Exception {
        JSONArray response = new JSONArray().put(match(1, "Heim A")).put(match(2, "Heim B"));
        new SaveMatchCalendarRequestTask(app, "2024-05-24").execute(response).get();
        app.clearData();

        @SuppressWarnings("unchecked")
        List<DSPBaseAdapterItem> items = (List<DSPBaseAdapterItem>) app.getMatchCalendarRequestValue("2024-05-24");
        // Two matches of the same league give three items: one section header with the league
        // name, then one entry per match.
        assertEquals(3, items.size());
        assertEquals("Kreisliga", ((DSPBaseAdapterSectionHeaderItem) items.get(0)).getTitle());
        Match first = (Match) ((DSPBaseAdapterEntryItem<?>) items.get(1)).getData();
        // The matchDate string survives the file round trip as a parsed date.
        assertNotNull(first.getDate());
    }

    @Test
    public void matchIsReadBackFromItsFile() throws Exception {
        JSONObject json = new JSONObject().put("id", 77).put("teamHome", "Heim").put("teamAway", "Gast");
        // There is no clearData here; the test checks that getCurrentMatch returns the saved match
        // and that a refresh time was noted under its id.
        new SaveMatchTask(app, "77").execute(json).get();

        DSPMatch match = app.getCurrentMatch("77");
        assertEquals("Heim", match.getTeamHome());
        assertTrue(app.lastMatchRefresh.containsKey("77"));
    }

    @Test
    public void cleanupDeletesOnlyOldCacheFiles() throws Exception {
        new SaveLivetickerRequestTask(app, "2024-01-01").execute(new JSONArray().put(1)).get();
        new SaveMatchCalendarRequestTask(app, "2024-05-24").execute(new JSONArray().put(match(1, "Heim"))).get();
        File old = Helper.getLivetickerRequestCacheFile(app, "2024-01-01");
        // 40 days in milliseconds is 40 × 86,400,000 = 3,456,000,000, past the int range, hence
        // the 40L. Only this file is backdated, so the calendar file keeps its fresh timestamp.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000));

        new DeleteCacheFilesTask(app).execute(DSPApplication.FOLDERS).get();
        app.clearData();

        assertNull(app.getLivetickerRequestValue("2024-01-01"));
        // The fresh calendar file survives the cleanup and is still read back after clearData().
        assertNotNull(app.getMatchCalendarRequestValue("2024-05-24"));
    }
}
