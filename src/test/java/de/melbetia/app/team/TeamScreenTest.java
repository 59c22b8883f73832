/*
 * Robolectric tests of the team screen, which is reached either by tapping through the main
 * screen, a league and its teams list, or by starting it directly with an intent that carries
 * "team_id" and an optional "jump_to_subview" tab name. Each test works through a Host: start()
 * opens a screen from an intent, and follow() returns the screen that the last action opened, cast
 * to the expected type. The assertions read the visible texts, the tab titles and the pages found
 * through the Pages helpers. Screens started from a tap or a row are checked through
 * Pages.started() in assertStarted. Result colours are checked through assertResult.
 */
package de.melbetia.app.team;

import static de.melbetia.app.Pages.openOverASlowNetwork;
import static de.melbetia.app.Pages.page;
import static de.melbetia.app.Pages.started;
import static de.melbetia.app.Pages.tap;
import static de.melbetia.app.Pages.tapRow;
import static de.melbetia.app.Pages.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.melbetia.app.AppFlow;
import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.Pages;
import de.melbetia.app.R;
import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.league.DSPLeagueActivity;
import de.melbetia.app.league.DSPLeagueTeamsFragment;
import de.melbetia.app.start.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The team screen: from a league's teams, or a link. */
@RunWith(RobolectricTestRunner.class)
public class TeamScreenTest {

    /**
     * Walks the full route: main screen, then the league header button, then the TEAMS tab, then
     * the first team in the league's list.
     */
    @Test
    public void aTeamFromTheLeaguesTeamsShowsItsTabs() {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        Pages.tapLeagueHeader(main, R.id.sectionHeaderNewsButton);
        DSPLeagueActivity league = (DSPLeagueActivity) host.follow();
        tap(league, "TEAMS");
        tapRow(page(league, DSPLeagueTeamsFragment.class), R.id.league_teams, 0);
        DSPTeamActivity team = (DSPTeamActivity) host.follow();

        assertEquals(Arrays.asList("FC Nordhafen", "Kreisliga A"), Host.visibleTexts(team).subList(0, 2));
        // A team that plays in a cup gets a fifth tab, POKAL; the handball test below expects only
        // four.
        assertEquals(Arrays.asList("NEWS", "KADER", "SPIELPLAN", "TOPSCORER", "POKAL"), Pages.tabs(team));
        assertTrue(texts(page(team, DSPTeamNewsFragment.class)).contains("Vorbericht zum Topspiel"));

        tap(team, "KADER");
        View squad = page(team, DSPTeamSquadFragment.class);
        // grouped by position, a heading over each group
        assertEquals(Arrays.asList("Torwart", "Petersen", "Abwehr", "Hansen", "Mittelfeld", "Jensen", "Nielsen", "Sturm", "Carstensen", "Kruse"),
                only(texts(squad), "Torwart", "Abwehr", "Mittelfeld", "Sturm", "Petersen", "Hansen", "Jensen", "Nielsen", "Carstensen", "Kruse"));
        // Row 0 is tapped after the grouping check; the screen that opens must be the main screen,
        // with the player's page link in "url_to_open".
        tapRow(squad, R.id.team_squad_list, 0);
        assertStarted(DSPMainActivity.class, "url_to_open", "https://www.portal-nord.example/mobile/spieler.page?id=1011&teamId=101");

        tap(team, "SPIELPLAN");
        View schedule = page(team, DSPTeamScheduleFragment.class);
        // Counts laid-out children of the RecyclerView, so this is the number of rows shown, not a
        // size read from the adapter.
        assertEquals(6, ((RecyclerView) schedule.findViewById(R.id.team_schedule_list)).getChildCount());
        // Row 1 shows "1 : 3" in green, so the colour is not decided by the home score being
        // higher.
        assertResult(schedule, 1, "1 : 3", R.color.green);
        tapRow(schedule, R.id.team_schedule_list, 1);
        // The schedule row opens the article screen for the match (id 406), jumping to its
        // "Spielinfo" view; assertStarted returns the intent so that this second extra can be
        // read.
        assertEquals("Spielinfo", assertStarted(DSPArticleActivity.class, "match_id", "406").getStringExtra("jump_to_subview"));
        team.findViewById(R.id.team_league).performClick();
        assertStarted(DSPLeagueActivity.class, "league_id", "2");

        tap(team, "TOPSCORER");
        assertEquals(Arrays.asList("Tobias", "Kruse", "6 Tore"), texts(page(team, DSPTeamTopscorersFragment.class)).subList(0, 3));

        tap(team, "POKAL");
        assertEquals(Arrays.asList("1. Runde", "Eintracht Kleihof", "1 : 2", "FC Nordhafen"),
                texts(page(team, DSPTeamCupFragment.class)).subList(1, 5));
        // Once the cup tab is shown, the league label switches to the cup, and its click opens
        // league 187 instead of league 2.
        assertEquals("Kreispokal", ((TextView) team.findViewById(R.id.team_league)).getText().toString());
        team.findViewById(R.id.team_league).performClick();
        assertStarted(DSPLeagueActivity.class, "league_id", "187");
    }

    @Test
    public void aHandballTeamHasItsOwnGroupsAndNoCupAndResultsAreColouredFromTheTeamsSide() {
        Host host = new Host();
        // Started directly with no tab, so the screen opens on its default page.
        DSPTeamActivity handball = (DSPTeamActivity) host.start(team(Pages.portalNord(), "201", null));
        // no cup, no cup tab
        assertEquals(Arrays.asList("NEWS", "KADER", "SPIELPLAN", "TOPSCORER"), Pages.tabs(handball));
        tap(handball, "KADER");
        assertEquals(Arrays.asList("Tor", "Feld"), only(texts(page(handball, DSPTeamSquadFragment.class)), "Tor", "Feld"));

        // A team page link given to processURL opens another team screen, which follow() returns.
        handball.processURL("https://www.portal-nord.example/mannschaft.page?id=102");
        DSPTeamActivity team = (DSPTeamActivity) host.follow();
        tap(team, "SPIELPLAN");
        View schedule = page(team, DSPTeamScheduleFragment.class);
        // The same "2 : 1" appears in red in row 0 and in green in row 4, and a draw is black: the
        // colour depends on which side team 102 played, not on the digits alone.
        assertResult(schedule, 0, "2 : 1", R.color.red);
        assertResult(schedule, 1, "1 : 1", R.color.black);
        assertResult(schedule, 2, "1 : 2", R.color.red);
        assertResult(schedule, 4, "2 : 1", R.color.green);
    }

    @Test
    public void tabsShownBeforeTheirDataArrivesShowItWhenItComes() throws InterruptedException {
        DSPApplication app = Pages.portalNord();
        new Host().start(team(app, "101", null));
        // the team is known from that visit; its squad and schedules are not loaded yet
        app.teamSquads.clear();
        app.leagueSchedules.clear();
        // Opens on the POKAL tab over the slow network, so the topscorer and cup pages exist
        // before their data does; the assertions after this line require them to be filled in
        // afterwards.
        DSPTeamActivity team = openOverASlowNetwork(DSPTeamActivity.class, team(app, "101", "POKAL"));
        assertEquals("Tobias", texts(page(team, DSPTeamTopscorersFragment.class)).get(0));
        assertEquals(Arrays.asList("Eintracht Kleihof", "1 : 2", "FC Nordhafen"), texts(page(team, DSPTeamCupFragment.class)).subList(2, 5));
    }

    @Test
    public void aTeamNotYetLoadedOpensOnTheTabOfItsLinkAndARowBoundAgainShowsNoOldAssists() {
        Host host = new Host();
        DSPApplication app = Pages.portalNord();
        DSPTeamActivity team = (DSPTeamActivity) host.start(team(app, "101", "TOPSCORER"));
        // Index 3 is TOPSCORER, the fourth tab, picked from the "jump_to_subview" extra.
        assertEquals(3, ((ViewPager) team.findViewById(R.id.team_fragment_pager)).getCurrentItem());
        RecyclerView scorers = page(team, DSPTeamTopscorersFragment.class).findViewById(R.id.team_topscorers_list);
        TeamTopscorersAdaper.MyViewHolder row = (TeamTopscorersAdaper.MyViewHolder) scorers.getChildViewHolder(scorers.getChildAt(0));
        assertTrue(row.playerAssists.getText().toString().startsWith("Vorlagen"));

        // the row bound again to a handball player (group 5 or 6), who has no assists line
        host.start(team(app, "201", null));
        // Starting team 201 first loads its squad into app.teamSquads. The holder of a football
        // scorer is then bound again to the first handball player, and the assertion after this
        // line requires the assists text to be cleared, not left over.
        new TeamTopscorersAdaper(team, new ArrayList<>(app.teamSquads.get("201")), scorers, team).onBindViewHolder(row, 0);
        assertEquals("", row.playerAssists.getText().toString());
    }

    /**
     * A null tab puts a null "jump_to_subview" extra, which the tests treat as opening on the
     * default tab.
     */
    private static Intent team(Context context, String id, String tab) {
        return new Intent(context, DSPTeamActivity.class).putExtra("team_id", id).putExtra("jump_to_subview", tab);
    }

    /**
     * Keeps only the wanted strings in their screen order, duplicates included, so that an
     * assertion can check the order of headings and names while ignoring every other text.
     */
    private static List<String> only(List<String> texts, String... wanted) {
        List<String> kept = new ArrayList<>(texts);
        kept.retainAll(Arrays.asList(wanted));
        return kept;
    }

    /**
     * The row index is a child of the RecyclerView, so it must already be laid out. The colour
     * resource is resolved through ContextCompat so that it can be compared with the int colour of
     * the TextView.
     */
    private static void assertResult(View schedule, int row, String result, int colour) {
        TextView shown = ((RecyclerView) schedule.findViewById(R.id.team_schedule_list)).getChildAt(row).findViewById(R.id.result);
        assertEquals(result, shown.getText().toString());
        assertEquals(ContextCompat.getColor(schedule.getContext(), colour), shown.getCurrentTextColor());
    }

    /**
     * Checks the most recently started intent from Pages.started(): its target class and one
     * string extra.
     */
    private static Intent assertStarted(Class<?> screen, String extra, String value) {
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(extra));
        return intent;
    }
}
