/*
 * Drives the main screen's liveticker tab and match calendar, and checks when each asks the
 * backend again. The fetch times live in maps the test edits directly:
 * DSPApplication.lastLivetickerFetches, and the static lastFetches of DSPMatchCalendarFragment
 * read by reflection. An entry is backdated to just under or just over a threshold, then a pull or
 * a day pick shows whether a new fetch happened. For the calendar, a new fetch shows as a new
 * object from getMatchCalendarRequestValue.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.start.Host;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The liveticker overview from the main screen's tab, and how often it and the match calendar ask
 * the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LivetickerOverviewTest {

    @Test
    public void overviewShowsTheDaysTickersAndATapOpensTheMatchOnItsTicker() {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        Screens.tab(main, 1);

        // today's: the running one first, then by kick-off; none in the next days; last week's
        ListView list = main.findViewById(R.id.livetickerTableView);
        // The sections come in order. Today's running ticker 413 comes ahead of 414 and 415. The
        // next-days section is empty except its placeholder row. Last week's section holds 412,
        // and an ad row closes the list.
        assertEquals(Arrays.asList("Aktuelle LIVE-Ticker", "413", "414", "415", "LIVE-Ticker der nächsten Tage",
                "Keine LIVE-Ticker in den nächsten Tagen", "LIVE-Ticker der letzten Woche", "412", "ad"), Screens.rows(list));
        // Row 1 is the running 413, whose score shows in red.
        TextView live = Screens.row(list, 1).findViewById(R.id.result);
        assertEquals("1 : 1", live.getText().toString());
        assertEquals(Color.RED, live.getCurrentTextColor());
        View coming = Screens.row(list, 3);
        assertEquals("- : -", Screens.text(coming, R.id.result));
        // Row 3, the coming 415, has no score yet and shows today's date with a kick-off time.
        assertTrue(Screens.text(coming, R.id.row_1_left).matches(Screens.day(0, "dd\\.MM\\.") + " \\d\\d:\\d\\d Uhr"));

        // the day picker on the header: a week back, today's tickers are the next days'
        Screens.pickDay(((View) list.getParent().getParent()).findViewById(R.id.selected_date), -7);
        assertEquals(Arrays.asList("Aktuelle LIVE-Ticker", "412", "LIVE-Ticker der nächsten Tage", "414", "413", "415",
                "LIVE-Ticker der letzten Woche", "601", "ad"), Screens.rows(list));

        Screens.tap(list, 1);
        Activity screen = host.follow();
        // The idle lets the match screen's pager settle before it is read; page 3 is where the
        // ticker tap lands.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(DSPArticleActivity.class, screen.getClass());
        assertEquals("412", screen.getIntent().getStringExtra("match_id"));
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.matcch_fragment_pager)).getCurrentItem());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void overviewAndCalendarAskAgainOnlyOnceTheirTimeHasPassed() throws Exception {
        DSPMainActivity main = AppFlow.startOnMainScreen(new Host());
        DSPApplication app = (DSPApplication) main.getApplication();
        String today = Screens.day(0, "yyyy-MM-dd");
        main.showLivetickerOverview();
        Host.settle();
        // The map is the application's own, so the puts below backdate the last fetch the screen
        // checks.
        Map<String, Long> tickerFetches = app.lastLivetickerFetches;

        // a pull asks again after 30 s, today's list after 2 min
        SwipeRefreshLayout pull = main.findViewById(R.id.swiperefreshLiveticker);
        // 29 s ago is under the 30 s pull threshold, so no fetch happens and the stored time
        // stays. At 31 s ago, the next pull fetches and stores the current time.
        long before = System.currentTimeMillis() - 29000;
        tickerFetches.put(today, before);
        Screens.pull(pull);
        assertEquals(before, (long) tickerFetches.get(today));
        tickerFetches.put(today, before - 2000);
        Screens.pull(pull);
        assertTrue(tickerFetches.get(today) > before);
        View header = ((View) pull.getParent()).findViewById(R.id.selected_date);
        // Picking the day uses a 2 min threshold: 119 s ago keeps the entry, 121 s ago refetches.
        before = System.currentTimeMillis() - 119000;
        tickerFetches.put(today, before);
        Screens.pickDay(header, 0);
        assertEquals(before, (long) tickerFetches.get(today));
        tickerFetches.put(today, before - 2000);
        Screens.pickDay(header, 0);
        assertTrue(tickerFetches.get(today) > before);

        // the calendar: a pull after 1 min, today's after 5 min (a new answer is a new list)
        main.showMatchCalender();
        Host.settle();
        // lastFetches is a private static map, hence get(null).
        Field field = DSPMatchCalendarFragment.class.getDeclaredField("lastFetches");
        field.setAccessible(true);
        Map<String, Long> dayFetches = (Map<String, Long>) field.get(null);
        SwipeRefreshLayout calendarPull = main.findViewById(R.id.swiperefreshMatchcalendar);
        // The same object afterwards means no fetch happened. 59 s is under the 1 min pull
        // threshold, 61 s is over it.
        Object shown = app.getMatchCalendarRequestValue(today);
        dayFetches.put(today, System.currentTimeMillis() - 59000);
        Screens.pull(calendarPull);
        assertSame(shown, app.getMatchCalendarRequestValue(today));
        dayFetches.put(today, dayFetches.get(today) - 2000);
        Screens.pull(calendarPull);
        assertNotSame(shown, app.getMatchCalendarRequestValue(today));
        shown = app.getMatchCalendarRequestValue(today);
        // Left then right returns to today and applies the 5 min day threshold: 299 s keeps the
        // answer and 301 s replaces it. shown is not refreshed in the loop; that works because the
        // 299 s round leaves it unchanged.
        for (long ago : new long[] {299000, 301000}) {
            dayFetches.put(today, System.currentTimeMillis() - ago);
            main.findViewById(R.id.matchcalLeftButton).performClick();
            main.findViewById(R.id.matchcalRightButton).performClick();
            Host.settle();
            assertEquals(ago > 300000, shown != app.getMatchCalendarRequestValue(today));
        }
    }

    @Test
    public void aTickerWithoutLeagueNameIsListedWithTodays() throws Exception {
        DSPMainActivity main = AppFlow.startOnMainScreen(new Host());
        Screens.tab(main, 1);
        // Today's cached answer is edited in place so match 414 loses its league name. With today
        // just fetched, picking it again is expected to redraw from this answer, and 414 must
        // still land in today's section between 413 and 415.
        JSONArray tickers = (JSONArray) ((DSPApplication) main.getApplication()).getLivetickerRequestValue(Screens.day(0, "yyyy-MM-dd"));
        for (int i = 0; i < tickers.length(); i++) {
            if (tickers.getJSONObject(i).getInt("fkMatch") == 414) {
                tickers.getJSONObject(i).getJSONObject("league").remove("name");
            }
        }
        ListView list = main.findViewById(R.id.livetickerTableView);
        Screens.pickDay(((View) list.getParent().getParent()).findViewById(R.id.selected_date), 0);
        // Only today's section is compared.
        assertEquals(Arrays.asList("Aktuelle LIVE-Ticker", "413", "414", "415"), Screens.rows(list).subList(0, 4));
    }
}
