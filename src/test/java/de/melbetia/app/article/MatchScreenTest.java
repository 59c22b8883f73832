/*
 * Drives the match screen end to end under Robolectric by starting `DSPArticleActivity` through a
 * `Host` with `match_id` and `jump_to_subview` extras, then reading the header, the tab pager and
 * the lists of each tab. The tests change the match cached in `DSPApplication` (its goals, cards,
 * lineups, ticker entries and the `lastMatchRefresh` stamp) before opening or returning to the
 * screen, to check how the screen loads and refreshes. The helpers count list rows, read header
 * texts, inspect the next started activity and count local broadcast receivers through reflection.
 * Each test opens a match once and finishes it so its data is cached before the case under test.
 */
package de.melbetia.app.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import de.melbetia.app.AppFlow;
import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.R;
import de.melbetia.app.Screens;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPLineup;
import de.melbetia.app.model.DSPLiveticker;
import de.melbetia.app.model.DSPLivetickerData;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.start.Host;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The match screen: a played match from the calendar on its six tabs, a running match that loads
 * itself again and shows goals as they come, and the header of matches in other states.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchScreenTest {

    /**
     * Starts the match screen for one match and optional tab, then lets posted main-thread work
     * run so the pager, tabs and lists are bound before the caller asserts.
     */
    private static Activity open(Host host, Activity from, String matchId, String tab) {
        Activity screen = host.start(new Intent(from, DSPArticleActivity.class).putExtra("match_id", matchId)
                .putExtra("jump_to_subview", tab));
        // Runs the main looper 100 ms ahead, so delayed posts inside that window also run, not
        // only the ones already due.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Host.settle();
        return screen;
    }

    /**
     * Counts only the child views the RecyclerView has laid out, so it equals the item count only
     * while all items fit on screen.
     */
    private static int rows(Activity screen, int list) {
        return ((RecyclerView) screen.findViewById(list)).getChildCount();
    }

    /**
     * Returns 0 when the list or any of its parents is hidden, so an empty section that the layout
     * hides counts as no rows even if the adapter kept old children.
     */
    private static int shown(Activity screen, int list) {
        RecyclerView view = screen.findViewById(list);
        return view.isShown() ? view.getChildCount() : 0;
    }

    @SuppressWarnings("unchecked")
    private static int listeners(Activity screen, String action) throws Exception {
        // `LocalBroadcastManager` exposes no count of receivers, so its private
        // action-to-receivers map is read directly; the cast assumes that map's shape.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(screen))).get(action);
        // An action that nobody ever registered has no entry in the map, which counts as zero
        // listeners.
        return records == null ? 0 : records.size();
    }

    private static String header(Activity screen, int id) {
        return Screens.text(screen.getWindow().getDecorView(), id);
    }

    private static String opened(Activity screen, String extra) {
        // Takes the next activity the application was asked to start, which also removes it from
        // the queue, so each call checks a different start; a null here means no start happened
        // since the last check.
        Intent intent = shadowOf(screen.getApplication()).getNextStartedActivity();
        return intent.getComponent().getShortClassName() + " " + intent.getStringExtra(extra);
    }

    /**
     * Depth-first search that returns the first `ImageView` with a click listener, in child order,
     * or null when none is in the tree.
     */
    private static View clickable(View view) {
        if (view instanceof ImageView && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void playedMatchFromTheCalendarShowsItsSixTabs() throws Exception {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        DSPApplication app = (DSPApplication) main.getApplication();
        // Selects the third bottom tab of the main screen and taps the second calendar entry,
        // which starts the match screen that `host.follow()` returns.
        Screens.tab(main, 2);
        Screens.tap(main.findViewById(R.id.dspMatchCalendarView), 1);
        Activity screen = host.follow();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Host.settle();
        ViewPager pager = screen.findViewById(R.id.matcch_fragment_pager);
        // Opened from the calendar with no tab given, the played match lands on pager page 1, not
        // page 0.
        assertEquals(1, pager.getCurrentItem());

        assertEquals("Kreisliga A, 5. Spieltag", header(screen, R.id.league_matchday));
        assertEquals("SV Deichblick 2 : 1 VfL Heidekamp", header(screen, R.id.teamHomeName) + " "
                + header(screen, R.id.result) + " " + header(screen, R.id.teamGuestName));
        screen.findViewById(R.id.league_matchday).performClick();
        // Tapping the league line starts the league screen for league 2, and tapping the guest
        // crest starts the team screen for team 104.
        assertEquals(".league.DSPLeagueActivity 2", opened(screen, "league_id"));
        screen.findViewById(R.id.teamGuestIcon).performClick();
        assertEquals(".team.DSPTeamActivity 104", opened(screen, "team_id"));

        // Spielinfo: where, who came, the goals (a goal opens its scorer's page) and the card
        assertEquals("Sportplatz am Deich 120", header(screen, R.id.match_location) + " " + header(screen, R.id.match_visitors));
        // Three goals and one card are bound for the played match; tapping the first goal row
        // starts the main activity with the scorer's player page URL, including the team id.
        assertEquals(3, rows(screen, R.id.match_info_goals_list));
        assertEquals(1, rows(screen, R.id.match_info_cards_list));
        ((RecyclerView) screen.findViewById(R.id.match_info_goals_list)).getChildAt(0).performClick();
        assertEquals(".DSPMainActivity https://www.portal-nord.example/mobile/spieler.page?id=1024&teamId=102",
                opened(screen, "url_to_open"));

        // Vorschau: the one earlier meeting, the table rows, each team's last four matches
        pager.setCurrentItem(2, false);
        Host.settle();
        // Page 2 holds the preview: one earlier meeting, eight table rows and four recent matches
        // per team.
        assertEquals(1, rows(screen, R.id.match_preview_previous_matches));
        assertEquals(8, rows(screen, R.id.match_preview_statistics));
        assertEquals("Form vorherige Spiele SV Deichblick", header(screen, R.id.match_preview_last_matches_team_home_label));
        assertEquals(4, rows(screen, R.id.match_preview_last_matches_team_home));
        assertEquals(4, rows(screen, R.id.match_preview_last_matches_team_away));

        // Liveticker, Aufstellungen, Bilder (the pictures of its report, twice the same; a tap opens the viewer)
        pager.setCurrentItem(4, false);
        Host.settle();
        assertEquals("Getickert von: Lena Brandt", header(screen, R.id.match_liveticker_user));
        assertEquals(3, rows(screen, R.id.match_liveticker_goals));
        assertEquals(10, rows(screen, R.id.match_liveticker_events));
        RecyclerView events = screen.findViewById(R.id.match_liveticker_events);
        // Counts the ad views summed over every visible ticker row after each row is bound once
        // more by hand, as recycling does.
        int ads = 0;
        for (int i = 0; i < events.getChildCount(); i++) { // each row bound again, as after a scroll, keeps one ad at most
            RecyclerView.ViewHolder row = events.getChildViewHolder(events.getChildAt(i));
            events.getAdapter().bindViewHolder(row, row.getAdapterPosition());
            ads += ((ViewGroup) row.itemView.findViewById(R.id.liveticker_event_ad_container)).getChildCount();
        }
        // Exactly one ad across all rows means binding a row again does not add a second ad to it
        // or to another row.
        assertEquals(1, ads);
        assertEquals("Startaufstellung SV Deichblick", header(screen, R.id.lineup_teamhome_title));
        assertEquals(3, rows(screen, R.id.match_lineup_away));
        // Visits the pictures page twice, leaving for page 0 in between, so a second visit must
        // not duplicate the three picture rows or break the viewer.
        for (int visit = 0; visit < 2; visit++) {
            pager.setCurrentItem(5, false);
            Host.settle();
            assertEquals(3, rows(screen, R.id.match_pictures_recyclerview));
            ((RecyclerView) screen.findViewById(R.id.match_pictures_recyclerview)).getChildAt(1)
                    .findViewById(R.id.match_picture).performClick();
            // Tapping the picture at index 1 opens the image dialog counting from 1, so "2/3" for
            // the second of three pictures.
            assertEquals("2/3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.imageCounter)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            pager.setCurrentItem(0, false);
            Host.settle();
        }

        // Spielbericht: the report; its picture opens the viewer with the gallery's own keys
        assertTrue(Host.visibleTexts(screen).contains("SV Deichblick - VfL Heidekamp 2:1"));
        // Back on page 0, the first clickable image found in the pager's views is the report's
        // picture, and tapping it must show the image dialog.
        clickable(pager).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The cached report for match 414 must carry its first gallery's image key unchanged.
        DSPArticle report = app.articlesByMatch.get("414").iterator().next();
        assertEquals("g3002-1.jpg", report.getGalleries().get(0).getImageKey());
        SwipeRefreshLayout reportLayout = screen.findViewById(R.id.match_report_swipe_refresh_layout);
        reportLayout.setRefreshing(true); // as the pull itself does
        Screens.pull(reportLayout);
        // The pull reloads the report and the spinner is turned off, and the report title is still
        // shown once, not twice.
        assertEquals(false, reportLayout.isRefreshing());
        assertEquals(1, Collections.frequency(Host.visibleTexts(screen), "SV Deichblick - VfL Heidekamp 2:1"));

        // back on the Vorschau: each tab's view listens once for the match, none of its earlier views
        pager.setCurrentItem(2, false);
        Host.settle();
        // After tabs were created, destroyed and created again, only the current tab views remain
        // registered: four for the match data broadcast and one for the preview broadcast.
        assertEquals(4, listeners(screen, "match_data_loaded_414"));
        assertEquals(1, listeners(screen, "match_peview_loaded_414"));
    }

    @Test
    public void runningMatchShowsGoalsAsTheyComeOnAPullOrWhenItLoadsAgain() throws Exception {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        DSPApplication app = (DSPApplication) main.getApplication();
        // A first visit loads match 413 into the app's cache, so the loop can change that cached
        // copy before each opening.
        open(host, main, "413", null).finish();
        for (boolean pull : new boolean[] {true, false}) {
            // just loaded before its first goal, the running match opens on its ticker
            host.follow();
            DSPMatch beforeGoals = app.getCurrentMatch("413");
            // Removes both the goal list and the ticker's goal entries, so nothing on the screen
            // can show a goal before the reload.
            beforeGoals.getGoals().clear();
            beforeGoals.getLiveticker().getLiveTickerData().removeIf(e -> DSPLivetickerData.GOAL.equals(e.getEvent()));
            // Stamping the last refresh as now makes the opening use the cached match instead of
            // loading it again.
            app.lastMatchRefresh.put("413", System.currentTimeMillis());
            Activity screen = open(host, main, "413", null);
            long opened = System.currentTimeMillis();
            // With no tab requested, the running match opens on page 3, the ticker.
            assertEquals(3, ((ViewPager) screen.findViewById(R.id.matcch_fragment_pager)).getCurrentItem());
            RecyclerView goals = screen.findViewById(R.id.match_liveticker_goals);
            SwipeRefreshLayout layout = screen.findViewById(R.id.liveticker_swipe_refresh_layout);
            Screens.pull(layout); // within 10 s of opening: let go
            // The early pull did not reload, so the goal list still has no goals and stays gone.
            assertEquals(View.GONE, goals.getVisibility());
            if (pull) {
                // Sleeps until 10 s have passed since opening, so the second pull is past the
                // early window and does reload.
                Thread.sleep(Math.max(0, opened + 10000 - System.currentTimeMillis()));
                Screens.pull(layout);
            } else {
                // back from a player's page a minute after its last load, the screen loads it again
                app.lastMatchRefresh.put("413", System.currentTimeMillis() - 61000);
                // Back-dating the last refresh by 61 s and going to a player's page and back makes
                // the resumed screen load the match again.
                host.start(new Intent(screen, DSPMainActivity.class)
                        .putExtra("url_to_open", "https://www.portal-nord.example/mobile/spieler.page?id=1054")).finish();
                host.follow();
                Host.settle();
            }
            // Either path must end with the reloaded two goals shown on the ticker.
            assertEquals("after a pull: " + pull, 2, goals.isShown() ? goals.getChildCount() : 0);
            TextView result = screen.findViewById(R.id.result);
            // The header's result shows the reloaded "1 : 1" with its text colored `Color.RED`.
            assertEquals("1 : 1 " + Color.RED, result.getText() + " " + result.getCurrentTextColor());
            screen.finish();
        }
    }

    @Test
    public void goalsCardsAndLineupsShowWhenTheyCome() {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        DSPApplication app = (DSPApplication) main.getApplication();
        open(host, main, "413", null).finish();
        // goals the reporter left out of the ticker are listed all the same
        host.follow();
        // Only the ticker's goal entries are removed; the match's own goal list stays, and the
        // screen still shows its two goals.
        app.getCurrentMatch("413").getLiveticker().getLiveTickerData().removeIf(e -> DSPLivetickerData.GOAL.equals(e.getEvent()));
        app.lastMatchRefresh.put("413", System.currentTimeMillis());
        Activity screen = open(host, main, "413", null);
        assertEquals(2, shown(screen, R.id.match_liveticker_goals));
        screen.finish();
        host.follow();
        for (String tab : new String[] {"Spielinfo", "Aufstellungen"}) {
            // loaded before its goals, cards and lineups, it loads again when the screen comes back a minute later
            DSPMatch before = app.getCurrentMatch("413");
            before.getGoals().clear();
            before.getCards().clear();
            before.getLineups().clear();
            app.lastMatchRefresh.put("413", System.currentTimeMillis());
            screen = open(host, main, "413", tab);
            app.lastMatchRefresh.put("413", System.currentTimeMillis() - 61000);
            host.start(new Intent(screen, DSPMainActivity.class)
                    .putExtra("url_to_open", "https://www.portal-nord.example/mobile/spieler.page?id=1054")).finish();
            host.follow();
            Host.settle();
            if (tab.equals("Spielinfo")) {
                // After the reload, the info tab shows two goals and one card again.
                assertEquals(2, shown(screen, R.id.match_info_goals_list));
                assertEquals(1, shown(screen, R.id.match_info_cards_list));
            } else {
                assertEquals(3, shown(screen, R.id.match_lineup_away));
                // a starter given by name only, no player of the match, is left out
                DSPLineup byName = new DSPLineup();
                byName.setFkTeam(app.getCurrentMatch("413").getFkTeam_home());
                // A starting entry for the home team with only free text and no player.
                byName.setStartingLineup(1);
                byName.setPlayerFreetext("Jan Ohlsen");
                app.getCurrentMatch("413").getLineups().add(byName);
                host.start(new Intent(screen, DSPMainActivity.class)
                        .putExtra("url_to_open", "https://www.portal-nord.example/mobile/spieler.page?id=1054")).finish();
                host.follow();
                Host.settle();
                // The home lineup still has three rows, so the name-only entry adds none.
                assertEquals(3, shown(screen, R.id.match_lineup_home));
            }
            screen.finish();
            host.follow();
        }
    }

    @Test
    public void headerShowsTheStatusResultOrKickOffAndTheRoundOfACup() {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        // Each pair is a match id and the expected header text followed by the result or kick-off:
        // a postponed match, a handball score, a cup round with its result, and an upcoming match.
        String[][] matches = {{"410", "Kreisliga A, 4. Spieltag verlegt"}, {"501", "Landesliga, 1. Spieltag 27:24"},
                {"601", "Kreispokal, 1. Runde 1 : 2"}, {"416", "Kreisliga A, 6. Spieltag 15:00"}};
        for (String[] match : matches) {
            Activity screen = open(host, main, match[0], "Aufstellungen");
            assertEquals(match[1], header(screen, R.id.league_matchday) + " " + header(screen, R.id.result));
            // The cup match also lists one substitution for the away team on the lineups tab.
            if (match[0].equals("601")) {
                assertEquals(1, rows(screen, R.id.substitutions_team_away));
            }
            if (match[0].equals("416")) { // no report, no pictures
                ((ViewPager) screen.findViewById(R.id.matcch_fragment_pager)).setCurrentItem(5, false);
                Host.settle();
                // Match 416 has neither report nor pictures, so the pictures page shows its empty
                // view.
                assertTrue(screen.findViewById(R.id.no_matchpictures_view).isShown());
            }
            screen.finish();
            host.follow();
        }
    }

    @Test
    public void matchWhoseTickerIsNotSetUpYetShowsItsKickOff() {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        DSPApplication app = (DSPApplication) main.getApplication();
        // A first visit caches match 416 so its ticker can then be replaced.
        open(host, main, "416", null).finish();
        host.follow();
        // the match has a ticker wrapper, but no ticker in it yet: the header and a live update keep the kick-off
        app.getCurrentMatch("416").setLiveticker(new DSPLiveticker());
        Activity screen = open(host, main, "416", null);
        assertEquals("15:00", header(screen, R.id.result));
        // The empty ticker wrapper is set again just before the broadcast, so the live update
        // handler meets a wrapper with no ticker in it.
        app.getCurrentMatch("416").setLiveticker(new DSPLiveticker());
        // Sends the live result update the screen listens for, named after the match id, with the
        // id as an extra too.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("match_live_result_updated_416").putExtra("match_id", "416"));
        Host.settle();
        // With no ticker to read a result from, the header must still show the kick-off time after
        // the update.
        assertEquals("15:00", header(screen, R.id.result));
    }
}
