/*
 * Plays a first start from the portal choice through the league and team screens to the main
 * screen, then adds a category from the settings. SP_KEY_settingsChanged tracks unsent choices: it
 * is cleared after the token registration, set by each change, and cleared again when a finish
 * button syncs. The notifications present afterwards show which choices took effect.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import de.melbetia.app.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The push favourites of a first start: leagues, a league's teams and, from the settings, the
 * categories; the finish buttons send them to the backend, which then sends the notifications they
 * ask for.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void theChosenFavouritesAreSentAndDecideTheNotifications() throws Exception {
        Host host = new Host();
        // Choosing the portal on first start opens the league list.
        host.start(Host.launcherIntent()).findViewById(R.id.select_elbkick).performClick();
        Activity leagues = host.follow();
        // the push service hands over the device's token: the device and the default favourites are registered
        Robolectric.setupService(DSPMessagingService.class).onNewToken("favourites-" + System.nanoTime());
        // settle lets the registration finish, after which nothing is pending.
        Host.settle();
        SharedPreferences prefs = leagues.getSharedPreferences("SharedPreferences", Activity.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("SP_KEY_settingsChanged", true));

        ListView list = leagues.findViewById(R.id.leaguesListView);
        // getChildAt uses the laid-out rows, so clicks change the views the screen actually shows.
        View kreisliga = list.getChildAt(1);
        View pokal = list.getChildAt(3);
        // The cup row starts with news checked and its teams button disabled.
        assertTrue(((CheckBox) pokal.findViewById(R.id.league_news)).isChecked());
        assertFalse(pokal.findViewById(R.id.teamsButton).isEnabled());
        // Setting all turns liveticker on too, and the cup's news is then switched off.
        kreisliga.findViewById(R.id.league_all).performClick();
        assertTrue(((CheckBox) kreisliga.findViewById(R.id.league_liveticker)).isChecked());
        pokal.findViewById(R.id.league_news).performClick();

        kreisliga.findViewById(R.id.teamsButton).performClick();
        Activity teams = host.follow();
        assertTrue(Host.visibleTexts(teams).contains("FC Nordhafen"));
        View nordhafen = ((ListView) teams.findViewById(R.id.teamsListView)).getChildAt(0);
        nordhafen.findViewById(R.id.team_results).performClick();
        // The club box stores the club id 501 in the team's entry.
        nordhafen.findViewById(R.id.club_teams).performClick();
        assertEquals("501", SettingsManager.getInstance(teams).getSettings("TEAMS101").getString("clubID"));
        teams.findViewById(R.id.teamListFinishedButton).performClick();
        assertEquals(leagues, host.follow());
        // Finishing the team list returns without syncing, so changes are still pending.
        assertTrue(prefs.getBoolean("SP_KEY_settingsChanged", false));

        leagues.findViewById(R.id.leagueListFinishedButton).performClick();
        DSPMainActivity main = (DSPMainActivity) host.follow();
        // The league finish button syncs, so the flag is cleared once the main screen is reached.
        assertFalse(prefs.getBoolean("SP_KEY_settingsChanged", true));
        // Kreisliga A's liveticker now comes, the cup's news no longer
        NotificationsManager notifications = NotificationsManager.getInstance(main);
        assertTrue(notifications.containsNotification("9001"));
        assertFalse(notifications.containsNotification("9006"));

        // The open_settings extra is sent, and the categories button is then looked up on the same
        // main instance.
        host.start(new Intent(main, DSPMainActivity.class).putExtra("open_settings", "open_settings"));
        main.findViewById(R.id.settingsCategoriesButton).performClick();
        Activity categories = host.follow();
        View vereinsleben = ((ListView) categories.findViewById(R.id.categoryListView)).getChildAt(3);
        assertFalse(((CheckBox) vereinsleben.findViewById(R.id.category_all)).isChecked());
        // Clicking the row itself, not its box, toggles all for that category.
        vereinsleben.performClick();
        assertTrue(((CheckBox) vereinsleben.findViewById(R.id.category_all)).isChecked());
        assertTrue(prefs.getBoolean("SP_KEY_settingsChanged", false));
        categories.findViewById(R.id.categoryListFinishedButton).performClick();
        assertEquals(main, host.follow());
        // After finishing, category 3611 is stored and sent.
        assertTrue(SettingsManager.getInstance(main).hasSettings("CATEGORIES3611"));
        assertFalse(prefs.getBoolean("SP_KEY_settingsChanged", true));
    }
}
