package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import de.melbetia.app.start.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The first start: the portal choice stores the portal and its default favourites and goes on to
 * the league favourites, which show the portal's leagues even when they arrive after the list
 * opened (as on a slow network).
 */
@RunWith(RobolectricTestRunner.class)
public class PortalChoiceTest {

    @Test
    public void theChosenPortalsLeaguesShowWhenTheyArriveAfterTheListOpened() {
        Host host = new Host();
        Activity choice = host.start(Host.launcherIntent());
        assertEquals(SelectPaperActivity.class, choice.getClass());
        assertEquals(View.GONE, choice.findViewById(R.id.hideFavoritesResetWarningText).getVisibility());

        // the portal's download is held back until the league list has opened
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Activity leagues;
        try {
            choice.findViewById(R.id.select_elbkick).performClick();
            leagues = host.follow();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertEquals(LeagueListActivity.class, leagues.getClass());
        assertNull(((ListView) leagues.findViewById(R.id.leaguesListView)).getAdapter());
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        Host.settle();

        List<String> texts = Host.visibleTexts(leagues);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Kreisliga A - Nord - Herren",
                "Landesliga - Nord - Herren", "Kreispokal - Nord - Herren")));
        SharedPreferences prefs = leagues.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        assertEquals("261", prefs.getString("SP_KEY_SELECTED_PAPER", ""));
        assertEquals("www.portal-nord.example", prefs.getString("SP_KEY_PAPER_DOMAIN", ""));
        assertEquals("PORTAL NORD", prefs.getString("SP_KEY_PAPER_NAME", ""));
        // the portal's default favourites: its leagues' news and its categories
        SettingsManager settings = SettingsManager.getInstance(leagues);
        for (String key : new String[] {"LEAGUES2", "LEAGUES182", "LEAGUES187", "CATEGORIES3321", "CATEGORIES4091"}) {
            assertTrue(key, settings.hasSettings(key));
        }
        assertEquals("1", settings.getSettings("LEAGUES2").optString("news"));
    }
}
