/*
 * Exercises the league screen, `DSPLeagueActivity`, opened from the start page's league header,
 * from an intent with `league_id` and `jump_to_subview`, or from a portal URL passed to
 * `processURL`. Each test reads the tab titles and the texts of the pages that `Pages.page` finds,
 * then taps rows or buttons and checks which activity and extras were started next. The data comes
 * from the app state that `Pages.portalNord` provides, with league 2 as a football league, 187 as
 * a cup and 182 as a handball league. The last test empties the cached leagues first, so the
 * screen must build its pages again once the league arrives.
 */
package de.melbetia.app.league;

import static de.melbetia.app.Pages.openOverASlowNetwork;
import static de.melbetia.app.Pages.page;
import static de.melbetia.app.Pages.started;
import static de.melbetia.app.Pages.tap;
import static de.melbetia.app.Pages.tapRow;
import static de.melbetia.app.Pages.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.melbetia.app.AppFlow;
import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.Pages;
import de.melbetia.app.R;
import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.start.Host;
import de.melbetia.app.team.DSPTeamActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The league screen: from the start page's league header, a link, or a team screen. */
@RunWith(RobolectricTestRunner.class)
public class LeagueScreenTest {

    @Test
    public void theStartPagesLeagueHeaderOpensTheLeagueWithItsTabs() {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        Pages.tapLeagueHeader(main, R.id.sectionHeaderTableButton);
        DSPLeagueActivity league = (DSPLeagueActivity) host.follow();

        assertEquals("Kreisliga A", ((TextView) league.findViewById(R.id.league_name)).getText().toString());
        assertEquals("Nord - Herren", ((TextView) league.findViewById(R.id.league_info)).getText().toString());
        // A league has five tabs in this order; the cup test below shows that a cup drops the
        // table tab.
        assertEquals(Arrays.asList("NEWS", "TABELLE", "SPIELPLAN", "TOPSCORER", "TEAMS"), Pages.tabs(league));
        View table = page(league, DSPLeagueTableFragment.class);
        // Skips the first five texts of the table page and reads the first team's row.
        assertEquals(Arrays.asList("1", "FC Nordhafen", "4", "5", "10"), texts(table).subList(5, 10));
        tapRow(table, R.id.league_table, 0);
        assertStarted(DSPTeamActivity.class, "team_id", "101");

        tap(league, "SPIELPLAN");
        View schedule = page(league, DSPLeagueScheduleFragment.class);
        // today's match day, the one nearest in time
        assertEquals("5. Spieltag", texts(schedule).get(0));
        tapRow(schedule, R.id.league_schedule, 0);
        // A schedule row opens the match screen directly on its info tab.
        assertEquals("Spielinfo", assertStarted(DSPArticleActivity.class, "match_id", "414").getStringExtra("jump_to_subview"));

        tap(league, "TOPSCORER");
        View scorers = page(league, DSPLeagueTopscorersFragment.class);
        assertEquals(Arrays.asList("Tobias", "Kruse", "FC Nordhafen", "5 Tore"), texts(scorers).subList(0, 4));
        tapRow(scorers, R.id.league_topscorers_list, 0);
        // A top scorer row opens the player's page as a URL in the main activity, with the team id
        // added.
        assertStarted(DSPMainActivity.class, "url_to_open", "https://www.portal-nord.example/mobile/spieler.page?id=1015&teamId=101");

        tap(league, "TEAMS");
        View teams = page(league, DSPLeagueTeamsFragment.class);
        // The teams page holds six texts, and its second row opens team 105.
        assertEquals(6, texts(teams).size());
        tapRow(teams, R.id.league_teams, 1);
        assertStarted(DSPTeamActivity.class, "team_id", "105");

        tap(league, "NEWS");
        assertTrue(texts(page(league, DSPLeagueNewsFragment.class)).contains("Vorbericht zum Topspiel"));
    }

    @Test
    public void theTableKeepsTheServersOrderInAlternatingRowsAndReadsHandballPoints() {
        Host host = new Host();
        DSPLeagueActivity league = (DSPLeagueActivity) host.start(league(Pages.portalNord(), "2", "TABELLE"));
        RecyclerView rows = page(league, DSPLeagueTableFragment.class).findViewById(R.id.league_table);
        List<String> names = Arrays.asList("FC Nordhafen", "SC Ostwind", "TuS Möwenfeld", "SV Deichblick", "VfL Heidekamp", "Eintracht Kleihof");
        // Rows keep the server's order, so row i shows position i + 1 and the i-th name of the
        // list.
        for (int i = 0; i < names.size(); i++) {
            View row = rows.getChildAt(i);
            assertEquals(Arrays.asList("" + (i + 1), names.get(i)), texts(row).subList(0, 2));
            // Even rows (0, 2, 4) get a light gray color background, and odd rows get the
            // `border_bottom` drawable.
            if (i % 2 == 0) {
                assertEquals(Color.LTGRAY, ((ColorDrawable) row.getBackground()).getColor());
            } else {
                assertEquals(R.drawable.border_bottom, shadowOf(row.getBackground()).getCreatedFromResId());
            }
        }

        // A table URL for league 182 starts a new league screen, whose first row ends with the
        // handball points "5:1" instead of a number.
        league.processURL("https://www.portal-nord.example/liga/tabelle.page?id=182");
        DSPLeagueActivity handball = (DSPLeagueActivity) host.follow();
        assertEquals(Arrays.asList("1", "HSG Nordhafen", "3", "12", "5:1"),
                texts(page(handball, DSPLeagueTableFragment.class)).subList(5, 10));
    }

    @Test
    public void theScheduleShowsOneMatchDayAtATimeAndACupCountsRounds() {
        Host host = new Host();
        DSPLeagueActivity cup = (DSPLeagueActivity) host.start(league(Pages.portalNord(), "187", "SPIELPLAN"));
        // The cup has no table tab, so the schedule is tab 1 here rather than tab 2.
        assertEquals(Arrays.asList("NEWS", "SPIELPLAN", "TOPSCORER", "TEAMS"), Pages.tabs(cup));
        List<String> round = texts(page(cup, DSPLeagueScheduleFragment.class));
        assertEquals("1. Runde", round.get(0));
        assertEquals(Arrays.asList("Sportpark Kleihof", "Eintracht Kleihof", "1 : 2"), round.subList(2, 5));

        // A results URL with `spieltag=2` opens league 2 on its schedule, pager page 2, showing
        // match day 2.
        cup.processURL("https://www.portal-nord.example/liga/ergebnisse.page?id=2&spieltag=2");
        DSPLeagueActivity league = (DSPLeagueActivity) host.follow();
        assertEquals(2, ((ViewPager) league.findViewById(R.id.league_fragment_pager)).getCurrentItem());
        View schedule = page(league, DSPLeagueScheduleFragment.class);
        assertEquals("2. Spieltag", texts(schedule).get(0));
        assertEquals(Arrays.asList("Sportplatz am Deich", "SV Deichblick", "1 : 1"), texts(schedule).subList(2, 5));
        // Left goes back one match day; from day 1 it wraps to the last day, 6, and right from day
        // 6 wraps forward to day 1.
        schedule.findViewById(R.id.leagueScheduleLeftButton).performClick();
        assertEquals("1. Spieltag", texts(schedule).get(0));
        schedule.findViewById(R.id.leagueScheduleLeftButton).performClick();
        assertEquals("6. Spieltag", texts(schedule).get(0));
        schedule.findViewById(R.id.leagueScheduleRightButton).performClick();
        assertEquals("1. Spieltag", texts(schedule).get(0));
    }

    @Test
    public void pagesBuiltBeforeTheLeagueArrivesAreBuiltAgainWithIt() throws InterruptedException {
        DSPApplication app = Pages.portalNord();
        // Clearing the cached leagues makes the screen build its pages before the league data is
        // there.
        app.leagues.clear();
        DSPLeagueActivity league = openOverASlowNetwork(DSPLeagueActivity.class, league(app, "2", "TABELLE"));
        RecyclerView table = page(league, DSPLeagueTableFragment.class).findViewById(R.id.league_table);
        // All six table rows appear once the league arrives.
        assertEquals(6, table.getChildCount());

        app.leagues.clear();
        DSPLeagueActivity cup = openOverASlowNetwork(DSPLeagueActivity.class, league(app, "187", "SPIELPLAN"));
        // The cup case checks that the tab set is rebuilt as well, dropping the table tab and
        // opening on round 1.
        assertEquals(Arrays.asList("NEWS", "SPIELPLAN", "TOPSCORER", "TEAMS"), Pages.tabs(cup));
        assertEquals("1. Runde", texts(page(cup, DSPLeagueScheduleFragment.class)).get(0));
    }

    private static Intent league(Context context, String id, String tab) {
        return new Intent(context, DSPLeagueActivity.class).putExtra("league_id", id).putExtra("jump_to_subview", tab);
    }

    /**
     * Checks the next started activity's full class name and one string extra, and returns the
     * intent for further checks on other extras.
     */
    private static Intent assertStarted(Class<?> screen, String extra, String value) {
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(extra));
        return intent;
    }
}
