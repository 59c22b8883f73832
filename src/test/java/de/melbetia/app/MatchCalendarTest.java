package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.melbetia.app.league.DSPLeagueActivity;
import de.melbetia.app.start.Host;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The match calendar from the main screen's tab: one day's matches by league, the other days,
 * the taps on a match and on a league, and a day already loaded after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchCalendarTest {

    @Test
    public void calendarShowsADaysMatchesByLeagueAndOpensMatchesAndLeagues() {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        Screens.tab(main, 2);

        ListView list = main.findViewById(R.id.dspMatchCalendarView);
        View date = ((View) list.getParent().getParent()).findViewById(R.id.selected_date);
        assertEquals("Alle Spiele vom " + Screens.day(0, "dd.MM.yyyy"), ((TextView) date).getText().toString());
        assertEquals(Arrays.asList("Kreisliga A (Herren)", "414", "413", "415", "Landesliga (Herren)", "507", "ad"),
                Screens.rows(list));
        assertEquals("2 : 1", Screens.text(Screens.row(list, 1), R.id.result));
        assertEquals("- : -", Screens.text(Screens.row(list, 3), R.id.result));
        assertTrue(Screens.text(Screens.row(list, 3), R.id.row_1_left).matches("\\d\\d:\\d\\d Uhr"));

        // the day before has none; a week back (date picker) has the postponed match
        main.findViewById(R.id.matchcalLeftButton).performClick();
        Host.settle();
        assertEquals(Arrays.asList("Keine Spiele am " + Screens.day(-1, "dd.MM.yyyy"), "ad"), Screens.rows(list));
        Screens.pickDay(date, -7);
        assertEquals(Arrays.asList("Kreisliga A (Herren)", "410", "411", "412", "ad"), Screens.rows(list));
        assertEquals("verlegt", Screens.text(Screens.row(list, 1), R.id.result));

        // a played match opens on Spielinfo, a coming one on Vorschau
        Screens.tap(list, 3);
        Activity screen = host.follow();
        assertEquals("412", screen.getIntent().getStringExtra("match_id"));
        assertEquals("Spielinfo", screen.getIntent().getStringExtra("jump_to_subview"));
        screen.finish();
        host.follow();
        Screens.pickDay(date, 7);
        assertEquals(Arrays.asList("Kreisliga A (Herren)", "416", "417", "418", "ad"), Screens.rows(list));
        Screens.tap(list, 1);
        screen = host.follow();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("416", screen.getIntent().getStringExtra("match_id"));
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.matcch_fragment_pager)).getCurrentItem());
        screen.finish();
        host.follow();

        // a league header opens the league
        Screens.tap(list, 0);
        Intent league = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DSPLeagueActivity.class.getName(), league.getComponent().getClassName());
        assertEquals("2", league.getStringExtra("league_id"));

        // after a restart (memory gone) the day shows from its file before any answer comes
        ((DSPApplication) main.getApplication()).clearData();
        DSPMainActivity again = (DSPMainActivity) new Host().start(Host.launcherIntent());
        ((TabLayout) again.findViewById(R.id.tabs)).getTabAt(2).select();
        assertEquals(Arrays.asList("Kreisliga A (Herren)", "416", "417", "418", "ad"),
                Screens.rows(again.findViewById(R.id.dspMatchCalendarView)));
    }

    @Test
    public void aDayLeftBeforeItsAnswerCameLeavesTheShownDayAsItIs() {
        DSPMainActivity main = AppFlow.startOnMainScreen(new Host());
        Screens.tab(main, 2);
        ListView list = main.findViewById(R.id.dspMatchCalendarView);

        // a day back and at once forward again: the day before's late answer stays off today's list
        main.findViewById(R.id.matchcalLeftButton).performClick();
        main.findViewById(R.id.matchcalRightButton).performClick();
        Host.settle();
        assertEquals(Arrays.asList("Kreisliga A (Herren)", "414", "413", "415", "Landesliga (Herren)", "507", "ad"),
                Screens.rows(list));
    }
}
