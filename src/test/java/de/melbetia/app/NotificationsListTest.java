/*
 * Walks from the launcher through the league selection to the main screen's notifications tab. The
 * last fetch time sits in shared preferences under lastNotificationFetch, and the test moves it so
 * that a pull does or does not fetch. The fetched notifications reach the tab's ListView from
 * NotificationsManager's sorted list. The test then checks the rows and the settings button, and
 * that a tap marks one read and clears the count from the tab's title.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.model.Notification;
import de.melbetia.app.start.Host;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The notifications tab: pull-to-refresh fetches through the main screen (at most every 30 s),
 * the list shows them newest first with their icons and the count in the tab's title, a tap marks
 * one read and opens its target, the settings button opens the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsListTest {

    /**
     * Unlike OnScreen.pull, this calls the layout's private listener without showing the spinner,
     * then settles.
     */
    private static void pull(Activity main) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swiperefreshNoticationsList))).onRefresh();
        Host.settle();
    }

    @Test
    public void pullFetchesTheNotificationsAndATapOpensOne() throws Exception {
        Host host = new Host();
        host.start(Host.launcherIntent()).findViewById(R.id.select_elbkick).performClick();
        Activity leagues = host.follow();
        SharedPreferences prefs = leagues.getSharedPreferences("SharedPreferences", Activity.MODE_PRIVATE);
        // fetched just now: the main screen's start asks for none
        long fetched = System.currentTimeMillis();
        // This is written before the league screen finishes, so the main screen starts seeing a
        // fetch made just now.
        prefs.edit().putLong("lastNotificationFetch", fetched).commit();
        leagues.findViewById(R.id.leagueListFinishedButton).performClick();
        DSPMainActivity main = (DSPMainActivity) host.follow();
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(3).select();
        Host.settle();
        // the list's view made anew, when another tab was shown meanwhile, listens once, as the main screen does
        Screens.tab(main, 0);
        Screens.tab(main, 3);
        // LocalBroadcastManager's private mActions maps an action to its receivers. Two receivers,
        // one for the main screen and one for the list, mean the recreated view did not register a
        // second time.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertEquals(2, ((Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(main))).get("new_notifications_recieved").size());
        NotificationsManager notifications = NotificationsManager.getInstance(main);
        // Under 30 s since the stored time, so nothing is fetched and the time is unchanged.
        pull(main);
        assertEquals(fetched, prefs.getLong("lastNotificationFetch", 0));

        // 31 s back is over the limit: the pull fetches, stores a newer time, and the tab title
        // gains the count.
        prefs.edit().putLong("lastNotificationFetch", fetched - 31000).commit();
        pull(main);
        assertTrue(prefs.getLong("lastNotificationFetch", 0) > fetched);
        assertEquals(7, notifications.getSortedList().size());
        assertEquals("Mitteilungen (7)", tabs.getTabAt(3).getText().toString());

        // Each title is removed when its row is met, so an empty map at the end shows all four
        // were listed.
        Map<String, Integer> icons = new HashMap<>();
        icons.put("Tor für SC Ostwind: 1:0 durch Emre Yilmaz", R.drawable.tor);
        icons.put("Anpfiff: SC Ostwind - FC Nordhafen", R.drawable.an_abpfiff);
        icons.put("Endstand: SV Deichblick - VfL Heidekamp 2:1", R.drawable.endstand);
        icons.put("Ostwind fordert den Spitzenreiter", R.drawable.news);
        ListView list = main.findViewById(R.id.dspNotificationsListView);
        ListAdapter rows = list.getAdapter();
        // Starts at Long.MAX_VALUE so the first row passes; each later date may equal but not
        // exceed the one before.
        long newer = Long.MAX_VALUE;
        int article = -1;
        for (int i = 0; i < 7; i++) {
            Notification n = (Notification) ((DSPBaseAdapterEntryItem) rows.getItem(i)).getData();
            assertTrue(n.getDate().getTime() <= newer);
            newer = n.getDate().getTime();
            // A null convertView makes the adapter build a fresh row.
            View row = rows.getView(i, null, list);
            assertEquals(n.getTitle(), ((TextView) row.findViewById(R.id.firstLine)).getText().toString());
            Integer icon = icons.remove(n.getTitle());
            if (icon != null) {
                assertEquals((int) icon, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
                // article keeps the news row's position for the tap below.
                article = icon == R.drawable.news ? i : article;
            }
        }
        assertTrue(icons.toString(), icons.isEmpty());

        main.findViewById(R.id.notificationsSettingsButton).performClick();
        assertEquals(main, host.follow());
        // The settings button stays on the main screen and moves its pager to page 4, so tab 3 is
        // reselected before the tap.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.main_fragment_pager)).getCurrentItem());
        tabs.getTabAt(3).select();
        Host.settle();

        list.performItemClick(rows.getView(article, null, list), article, rows.getItemId(article));
        Notification read = (Notification) ((DSPBaseAdapterEntryItem) rows.getItem(article)).getData();
        // Tapping the news row marks it read and opens the article screen. No unseen notifications
        // remain, so the title drops its count.
        assertTrue(read.getMarkRead());
        assertEquals(DSPArticleActivity.class, host.follow().getClass());
        assertEquals("Mitteilungen", tabs.getTabAt(3).getText().toString());
        assertEquals(0, notifications.getUnseenCount());
    }
}
