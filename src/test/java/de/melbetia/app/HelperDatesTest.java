/*
 * Checks the date formats Helper.parseDateString accepts, by way of Gson with DateDeserializer on
 * a DSPMatchScheduleInfo and through an ArticlesManager save and reload. Expected values are built
 * in the JVM's default time zone, except for the string with an explicit offset, which is compared
 * as an instant.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.GsonBuilder;

import de.melbetia.app.model.Article;
import de.melbetia.app.model.DSPMatchScheduleInfo;
import de.melbetia.app.model.DateDeserializer;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every date the app reads goes through Helper.parseDateString: backend JSON through
 * DateDeserializer, and the articles file ArticlesManager writes.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperDatesTest {

    /**
     * Calendar months are zero-based, hence mo - 1, and clear() zeroes the milliseconds so that
     * equality with parsed dates holds.
     */
    private static Date local(int y, int mo, int d, int h, int mi, int s) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(y, mo - 1, d, h, mi, s);
        return cal.getTime();
    }

    private static Date viaGson(String date) {
        // Wraps the string in a matchDate field so that the deserializer receives it as part of a
        // backend object.
        return new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create()
                .fromJson("{\"matchDate\":\"" + date + "\"}", DSPMatchScheduleInfo.class).getMatchDate();
    }

    @Test
    public void backendFormatsParseWholeThroughDateDeserializer() {
        assertEquals(local(2024, 5, 24, 15, 30, 5), viaGson("May 24, 2024 15:30:05"));
        assertEquals(local(2024, 5, 24, 0, 0, 0), viaGson("May 24, 2024"));
        // The +0200 offset fixes the instant: 15:30:05 at +02:00 is 13:30:05 UTC, which is
        // 1716557405000 ms since the epoch.
        assertEquals(new Date(1716557405000L), viaGson("24.05.2024 15:30:05 +0200"));
        assertEquals(local(2024, 5, 24, 15, 30, 5), viaGson("24.05.2024 15:30:05"));
        assertEquals(local(2024, 5, 24, 0, 0, 0), viaGson("2024-05-24"));
        // The time must not be lost to the shorter "yyyy-MM-dd" format.
        assertEquals(local(2024, 5, 24, 15, 30, 5), viaGson("2024-05-24T15:30:05"));
    }

    @Test
    public void unreadableDatesGiveNull() {
        assertNull(Helper.parseDateString(null));
        assertNull(Helper.parseDateString("gestern"));
        // An impossible day and month must give null rather than rolling over into a later date.
        assertNull(Helper.parseDateString("32.13.2024 10:00:00"));
    }

    @Test
    public void articleDatesSurviveArticlesManagerSaveAndLoad() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        JSONObject json = new JSONObject().put("id", "42").put("headline", "Derby")
                .put("dateOfIssue", "2024-05-24T15:30:05").put("lastEdited", "24.05.2024 16:00:00");
        ArticlesManager manager = ArticlesManager.getNewInstance(context);
        manager.addArticle(json);
        // Saving and then reading through a new instance sends both dates through the written
        // file, and the two fields use different formats.
        manager.save(context);

        Article loaded = ArticlesManager.getNewInstance(context).getArticle("42");
        assertEquals(local(2024, 5, 24, 15, 30, 5), loaded.getDateOfIssue());
        assertEquals(local(2024, 5, 24, 16, 0, 0), loaded.getLastEdited());
    }
}
