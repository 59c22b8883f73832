package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import de.melbetia.app.article.DSPArticleListActivity;
import de.melbetia.app.league.DSPLeagueActivity;
import de.melbetia.app.listViews.DSPBaseAdapterArticleItem;
import de.melbetia.app.listViews.DSPBaseAdapterCustomBannerItem;
import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.listViews.DSPBaseAdapterGalleriesItem;
import de.melbetia.app.listViews.DSPBaseAdapterItem;
import de.melbetia.app.listViews.DSPBaseAdapterLivetickerItem;
import de.melbetia.app.listViews.DSPBaseAdapterSuperTeaserItem;
import de.melbetia.app.listViews.DSPBaseAdapterTeaserItem;
import de.melbetia.app.listViews.DSPBaseAdapterVideosItem;
import de.melbetia.app.start.Host;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start page (DSPTeaserListFragment): its sections, from raw/startpage_config or the app config,
 * filled as their data arrives from the stand-in, pull to refresh, and what its carousels and headers open.
 */
public class StartPageTest extends OnScreen {

    @Test
    public void theSectionsShowTheirDataAndAPullReloadsIt() throws Exception {
        DSPMainActivity main = AppFlow.startOnMainScreen(new Host());
        DSPApplication app = (DSPApplication) main.getApplication();
        SharedPreferences prefs = main.getSharedPreferences("SharedPreferences", 0);
        ListView list = main.findViewById(R.id.dspTeaserListView);

        // a first start: raw/startpage_config, with the featured ids fetched at the start
        for (String title : Arrays.asList("Liveticker", "Top News", "Aktuelle Nachrichten", "Empfehlungen", "Bildergalerien", "Videos")) {
            section(list, title);
        }
        List<DSPBaseAdapterItem> rows = rows(list);
        assertEquals(3002, rows.get(first(list, DSPBaseAdapterSuperTeaserItem.class)).getId());
        int featured = first(list, DSPBaseAdapterTeaserItem.class);
        assertEquals(4, ((DSPBaseAdapterTeaserItem) rows.get(featured)).getFeatured().size());
        assertTrue(texts(show(list, featured)).contains("Ostwind fordert den Spitzenreiter"));
        int league = section(list, "Aus der Liga");
        assertTrue(rows.get(league + 1) instanceof DSPBaseAdapterArticleItem);
        assertTrue(rows.get(section(list, "Aus der Kategorie") + 1) instanceof DSPBaseAdapterEntryItem);
        for (Class<?> kind : Arrays.asList(DSPBaseAdapterLivetickerItem.class, DSPBaseAdapterGalleriesItem.class,
                DSPBaseAdapterVideosItem.class, DSPBaseAdapterCustomBannerItem.class)) {
            first(list, kind);
        }

        // the league header's TABELLE opens the league's table
        show(list, league).findViewById(R.id.sectionHeaderTableButton).performClick();
        started(DSPLeagueActivity.class, "league_id", "2", "jump_to_subview", "TABELLE");

        // a pull after five minutes reloads articles, featured ids and tickers, and the spinner stops
        ArticlesManager.getInstance(main).removeArticle("3014");
        app.featuredArticles.clear();
        app.lastLivetickerFetches.clear();
        prefs.edit().putLong("lastArticlesFetch261", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefreshTeaser);
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        assertTrue(ArticlesManager.getInstance(main).containsArticle("3014"));
        assertEquals(5, app.featuredArticles.size());
        assertEquals(1, app.lastLivetickerFetches.size());

        // the next process start loads the app config the first asked for; its sections take over, and
        // the Handball category, loaded only after the list was built, shows when it arrives
        assertTrue(prefs.getBoolean("SP_KEY_loadAppConfig", false));
        new LoadAppConfigTask(app).execute();
        Host.settle();
        main = (DSPMainActivity) new Host().start(Host.launcherIntent());
        list = main.findViewById(R.id.dspTeaserListView);
        section(list, "Kreisliga A");
        section(list, "Lokalsport");
        assertEquals(3008, rows(list).get(section(list, "Handball") + 1).getId());
    }

    @Test
    public void carouselsAndACategoryHeaderOpenTheirScreens() throws Exception {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        ListView list = main.findViewById(R.id.dspTeaserListView);

        // a gallery: the viewer pages through its images (one slash after the site) with caption and counter
        try (Requests requests = Requests.noted()) {
            carouselItem(list, DSPBaseAdapterGalleriesItem.class, "Lorenzen köpft Deichblick zum Sieg").performClick();
            Host.settle();
            assertEquals(Arrays.asList("1/3", "Kai Lorenzen setzt sich im Luftkampf durch."), viewer());
            assertTrue(requests.made(SITE + "fotos/at/default/a3002.jpg"));
            assertTrue(requests.made(SITE + "fotos/ag/default/g3002-1.jpg"));
        }
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        views(viewer, ViewPager.class).get(0).setCurrentItem(1);
        assertEquals(Arrays.asList("2/3", "Der Siegtreffer durch Kai Lorenzen.Foto: H. Sommer"), viewer());
        viewer.findViewById(R.id.image_slider_close_button).performClick();
        assertTrue(viewer().isEmpty());

        // a video: its page on the main screen
        carouselItem(list, DSPBaseAdapterVideosItem.class, "Die Tore des vierten Spieltags").performClick();
        assertEquals(main, host.follow());
        String page = ((ShadowWebView) shadowOf((WebView) main.findViewById(R.id.mainWebView))).getLastLoadedUrl();
        assertTrue(page, page.startsWith(SITE + "mobile/video.page?id=801&app=true"));
        main.onBackPressed();

        // a category's header: its articles, and a tap opens the reader
        show(list, section(list, "Aus der Kategorie")).performClick();
        Activity category = host.follow();
        assertEquals("3321", category.getIntent().getStringExtra("category_id"));
        RecyclerView articles = category.findViewById(R.id.article_category_list);
        assertEquals(11, articles.getAdapter().getItemCount());
        articles.getChildAt(1).performClick();
        Activity reader = host.follow();
        assertEquals(DSPArticleListActivity.class, reader.getClass());
        assertTrue(texts(reader.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Ostwind fordert den Spitzenreiter", "Nordhafen mit breiter Brust", "Tobias Kruse jubelt.")));
    }
}
