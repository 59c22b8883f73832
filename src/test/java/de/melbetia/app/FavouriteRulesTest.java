/*
 * Exercises the favourite checkboxes on the league and team screens, and what SettingsManager
 * stores, keeps per portal and syncs to the backend. A @Before step sets portal 261 and its domain
 * in the app's SharedPreferences. Tests change the selected paper there and then create new
 * SettingsManager or LeagueTeamsDataManager instances so that the data of that portal is loaded.
 * The flags helper reads a stored entry as four digits (all, news, results, ticker), which is how
 * the box rules are asserted, and SP_KEY_settingsChanged shows whether changes still wait to be
 * sent.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import de.melbetia.app.start.Host;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the favourites: the boxes of a league and a team, what SettingsManager keeps,
 * stores per portal and sends, and the portal's leagues and teams.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preference file the app reads, fetched again before each test.
     */
    private SharedPreferences prefs;

    @Before
    public void portal() {
        prefs = app.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        prefs.edit().putString("SP_KEY_SELECTED_PAPER", "261").putString("SP_KEY_PAPER_DOMAIN", "www.portal-nord.example").commit();
    }

    /**
     * Builds the row fresh from the adapter with no recycled view, so its boxes reflect the stored
     * settings at that moment.
     */
    private static View row(Activity screen, int list, int position) {
        ListView view = screen.findViewById(list);
        return view.getAdapter().getView(position, null, view);
    }

    private static boolean on(View row, int box) {
        return ((CheckBox) row.findViewById(box)).isChecked();
    }

    /**
     * Concatenates the four flag strings: all on gives "1111", and news plus ticker only gives
     * "0101".
     */
    private String flags(String key) throws Exception {
        JSONObject s = SettingsManager.getInstance(app).getSettings(key);
        return s.getString("all") + s.getString("news") + s.getString("results") + s.getString("ticker");
    }

    @Test
    public void theAllBoxSetsAndClearsTheOthersAndTheClubBoxStandsForTheTeam() throws Exception {
        SettingsManager settings = SettingsManager.getNewInstance(app);
        // Sets one league with id 2 and, under key '2', its single team 101 of club 501, and the
        // screens read this data directly.
        LeagueTeamsDataManager.getNewInstance(app).setData(new JSONObject("{leagues: {'0': {leagueId: 2, league: 'Kreisliga A'}},"
                + " '2': {'0': {teamId: 101, team: 'FC Nordhafen', clubId: 501}}}"));
        Activity leagues = new Host().start(new Intent(app, LeagueListActivity.class));
        View league = row(leagues, R.id.leaguesListView, 1);
        league.findViewById(R.id.league_all).performClick();
        assertTrue(on(league, R.id.league_news) && on(league, R.id.league_results) && on(league, R.id.league_liveticker));
        assertEquals("1111", flags("LEAGUES2"));
        // Clearing one box also clears all, going from "1111" to "0101".
        league.findViewById(R.id.league_results).performClick();
        assertFalse(on(league, R.id.league_all));
        assertEquals("0101", flags("LEAGUES2"));
        league.findViewById(R.id.league_results).performClick();
        // Turning results back on gives "0111": all is not set again just because the other three
        // are on.
        assertEquals("0111", flags("LEAGUES2"));
        league.findViewById(R.id.league_all).performClick();
        // The first click sets all and every box, and the second clears them; an entry with every
        // flag off is then not kept.
        league.findViewById(R.id.league_all).performClick();
        assertFalse(on(league, R.id.league_news) || on(league, R.id.league_results) || on(league, R.id.league_liveticker));
        assertFalse(settings.hasSettings("LEAGUES2"));
        // Every change marks the settings as not yet sent.
        assertTrue(prefs.getBoolean("SP_KEY_settingsChanged", false));

        Activity teams = new Host().start(new Intent(app, TeamListActivity.class).putExtra("leagueId", "2"));
        View team = row(teams, R.id.teamsListView, 0);
        // The club box with no flag set stores nothing for the team.
        team.findViewById(R.id.club_teams).performClick();
        assertFalse(settings.hasSettings("TEAMS101"));
        team.findViewById(R.id.team_all).performClick();
        team.findViewById(R.id.team_liveticker).performClick();
        assertFalse(on(team, R.id.team_all));
        // Setting all and then turning liveticker off leaves news and results, giving "0110".
        assertEquals("0110", flags("TEAMS101"));
        // A row built again from the adapter shows the stored state: all and club off, news on.
        team = row(teams, R.id.teamsListView, 0);
        assertFalse(on(team, R.id.team_all) || on(team, R.id.club_teams) || !on(team, R.id.team_news));
        // Each click on the club box swaps between a clubID entry (501) and a teamID entry (101),
        // with the other key removed.
        team.findViewById(R.id.club_teams).performClick();
        assertEquals("501", settings.getSettings("TEAMS101").getString("clubID"));
        assertFalse(settings.getSettings("TEAMS101").has("teamID"));
        team.findViewById(R.id.club_teams).performClick();
        assertEquals("101", settings.getSettings("TEAMS101").getString("teamID"));
        assertFalse(settings.getSettings("TEAMS101").has("clubID"));
    }

    /**
     * Covers the defaults taken from the portal prefs, storage per portal, and when a sync clears
     * the changed flag.
     */
    @Test
    public void settingsStartFromThePortalsDefaultsAreKeptPerPortalAndSentOnceRegistered() throws Exception {
        prefs.edit().putString("SP_KEY_SELECTED_PAPER", "271").putString("SP_KEY_DEFAULT_PUSH_LEAGUE", "5,17")
                .putString("SP_KEY_DEFAULT_PUSH_MODE", SettingsManager.RESULTS).putString("SP_KEY_DEFAULT_PUSH_CATEGORY", "0").commit();
        SettingsManager settings = SettingsManager.getNewInstance(app);
        // The default mode RESULTS on league 17 gives "0010", while category 0 from the defaults
        // is not stored.
        settings.storeInitialPushSettings(app);
        assertEquals("0010", flags("LEAGUES17"));
        assertFalse(settings.hasSettings("CATEGORIES0"));
        settings.setSettings("LEAGUES5", new JSONObject("{leagueID: '5', all: '0', news: '0', results: '0', ticker: '0'}"));
        settings.setSettings("TEAMS7", new JSONObject("{all: '1', news: '1', results: '1', ticker: '1'}"));
        settings.setSettings("CATEGORIES9", new JSONObject("{categoryID: '9', all: '0'}"));
        // None of the three entries is kept, including TEAMS7 with all four flags on.
        assertFalse(settings.hasSettings("LEAGUES5") || settings.hasSettings("TEAMS7") || settings.hasSettings("CATEGORIES9"));
        assertTrue(prefs.getBoolean("SP_KEY_settingsChanged", false));

        // a portal the backend doesn't know doesn't confirm them: they are sent again later
        String token = "rules-" + System.nanoTime();
        // The token is unique per run, so the backend sees a fresh device.
        prefs.edit().putString("token", token).commit();
        settings.synchSettings(app);
        // Host.settle lets the sync finish before the flag is read.
        Host.settle();
        assertTrue(prefs.getBoolean("SP_KEY_settingsChanged", false));

        prefs.edit().putString("SP_KEY_SELECTED_PAPER", "261").putString("SP_KEY_DEFAULT_PUSH_LEAGUE", "182").putString("token", "")
                .putString("SP_KEY_DEFAULT_PUSH_MODE", SettingsManager.ALL).putString("SP_KEY_DEFAULT_PUSH_CATEGORY", "").commit();
        settings = SettingsManager.getNewInstance(app);
        // A new instance for portal 261 does not see portal 271's LEAGUES17.
        assertFalse(settings.hasSettings("LEAGUES17"));
        settings.storeInitialPushSettings(app);
        // without a push registration nothing is sent
        settings.synchSettings(app);
        Host.settle();
        assertTrue(prefs.getBoolean("SP_KEY_settingsChanged", false));
        // With the token restored, the sync succeeds and the changed flag is cleared.
        prefs.edit().putString("token", token).commit();
        settings.synchSettings(app);
        Host.settle();
        assertFalse(prefs.getBoolean("SP_KEY_settingsChanged", true));
        // the backend now sends this device the handball league's notifications and the general ones
        JSONObject sent = new JSONObject(HttpHelper.GET(Helper.getBackendURL(app)
                + "?action=getnotifications&paperID=261&device=" + token, null));
        // Exactly two notifications come back for this device and portal.
        assertEquals(2, sent.length());
        assertTrue(sent.has("9005") && sent.has("9007"));
    }

    /**
     * Checks that leagues, teams and categories are stored per portal, and that an already open
     * category screen shows them once the download arrives.
     */
    @Test
    public void leaguesAndTeamsAreKeptPerPortalAndShownWhenTheyArrive() throws Exception {
        LeagueTeamsDataManager data = LeagueTeamsDataManager.getNewInstance(app);
        // Nothing is stored yet for portal 261 before the first download.
        assertTrue(data.getLeagues() == null && data.getCategories() == null && data.getLeagueTeams("2") == null);
        Activity categories = new Host().start(new Intent(app, CategoryListActivity.class));
        download("261");
        // The category screen was opened before the download and shows the categories afterwards.
        assertTrue(Host.visibleTexts(categories).containsAll(Arrays.asList("Lokalsport", "Handball", "Vereinsleben")));
        // A new manager reads the saved data: three leagues, and team key '0' of league 2 is FC
        // Nordhafen.
        data = LeagueTeamsDataManager.getNewInstance(app);
        assertEquals(3, data.getLeagues().length());
        assertEquals("FC Nordhafen", data.getLeagueTeams("2").getJSONObject("0").getString("team"));

        // another portal has its own file; a download that fails is asked for again on the next start
        prefs.edit().putString("SP_KEY_SELECTED_PAPER", "271").putBoolean("leaguesTeamsLoaded", false).commit();
        // Portal 271 has no data of its own, even though the data of 261 is saved.
        assertNull(LeagueTeamsDataManager.getNewInstance(app).getLeagues());
        download("271");
        // The 271 download fails, so leaguesTeamsLoaded stays false.
        assertFalse(prefs.getBoolean("leaguesTeamsLoaded", true));
    }

    /**
     * Runs GET_LEAGUES_TEAMS for one portal against the app's backend URL and settles it before
     * the caller's assertions.
     */
    private void download(String paper) {
        new HttpAsyncTask(app, HttpAsyncTask.GET_LEAGUES_TEAMS)
                .execute(Helper.getBackendURL(app) + "?action=getpaperleaguesandteams&paperID=" + paper);
        Host.settle();
    }
}
