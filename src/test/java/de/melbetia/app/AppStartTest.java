package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.melbetia.app.model.Article;
import de.melbetia.app.start.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the portal choice on a first start, the main screen with the stand-in's
 * articles on a later one, and the main screen's tabs and extras.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartAsksForThePortalAndALaterStartShowsTheNewestArticle() {
        // Robolectric makes a new app for each test, so Host treats this as a new process and
        // nothing is stored yet.
        Activity first = new Host().start(Host.launcherIntent());
        assertEquals(SelectPaperActivity.class, first.getClass());

        // This launcher start first ends the SelectPaperActivity left open by the start above.
        AppFlow.startOnMainScreen(new Host());
        Activity later = new Host().start(Host.launcherIntent());
        assertEquals(DSPMainActivity.class, later.getClass());

        List<Article> articles = ArticlesManager.getInstance(later).getSortedList();
        assertTrue(articles.size() > 1);
        ListView startPage = later.findViewById(R.id.dspTeaserListView);
        boolean shown = false;
        for (int i = 0; i < startPage.getAdapter().getCount(); i++) {
            // Teaser rows use their object's id as item id, so a match with the first sorted
            // article's id means it is listed on the start page.
            shown |= startPage.getAdapter().getItemId(i) == articles.get(0).getId();
        }
        assertTrue(shown);
    }

    @Test
    public void tabsExtrasAndHomeSwitchTheMainScreen() {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        ViewPager pager = main.findViewById(R.id.main_fragment_pager);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());

        main.showLivetickerOverview();
        // Each call or extra selects a pager page by index: 1 for the liveticker, 2 for the match
        // calendar, 4 for the settings.
        assertEquals(1, pager.getCurrentItem());
        main.showMatchCalender();
        assertEquals(2, pager.getCurrentItem());

        // Not a launcher intent, so Host keeps its stack and resolves it against the
        // DSPMainActivity on top.
        host.start(new Intent(main, DSPMainActivity.class).putExtra("open_settings", "open_settings"));
        assertEquals(4, pager.getCurrentItem());
        host.start(new Intent(main, DSPMainActivity.class)
                .putExtra("url_to_open", "https://www.portal-nord.example/liveticker/uebersicht.page"));
        assertEquals(1, pager.getCurrentItem());

        String page = "https://www.portal-nord.example/mobile/spieler.page?id=1015";
        host.start(new Intent(main, DSPMainActivity.class).putExtra("url_to_open", page));
        WebView webView = main.findViewById(R.id.mainWebView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // The page was loaded in the first main activity, with no new one stacked above it.
        assertEquals(main, host.top());

        // the home buttons start it with CLEAR_TOP: the same screen, back on the start page
        host.start(new Intent(main, DSPMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(0, pager.getCurrentItem());
        ListView startPage = main.findViewById(R.id.dspTeaserListView);
        assertNotNull(startPage.getAdapter());
    }
}
