/*
 * Starts the app on its main screen and checks the start page's ListView item by item, finding
 * section headers by title and rows by adapter item class through helpers inherited from OnScreen
 * such as section, first, rows and show. What a tap opens is checked through host.follow(),
 * started(...) or the last URL the main web view loaded. Between steps the tests edit app state in
 * place (the ArticlesManager store, the application's featuredArticles and lastLivetickerFetches
 * maps, the lastArticlesFetch261 preference) so that a pull has something to fetch again.
 * Requests.noted() records the HTTP requests made inside its try block.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import de.melbetia.app.listViews.DSPBaseAdapterTextRowItem;
import de.melbetia.app.listViews.DSPBaseAdapterVideosItem;
import de.melbetia.app.start.Host;
import de.melbetia.app.view.DSPImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start page (DSPTeaserListFragment): its sections, from raw/startpage_config or the app config,
 * filled as their data arrives from the stand-in, pull to refresh, and what its carousels and headers open.
 */
public class StartPageTest extends OnScreen {

    @Test
    public void theSectionsShowTheirDataAndAPullReloadsIt() throws Exception {
        DSPMainActivity main = AppFlow.startOnMainScreen(new Host());
        DSPApplication app = (DSPApplication) main.getApplication();
        SharedPreferences prefs = main.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        ListView list = main.findViewById(R.id.dspTeaserListView);

        // a first start: raw/startpage_config, with the featured ids fetched at the start
        for (String title : Arrays.asList("Liveticker", "Top News", "Aktuelle Nachrichten", "Empfehlungen", "Bildergalerien", "Videos")) {
            // section is called for each title for its lookup alone; the returned index is
            // discarded.
            section(list, title);
        }
        // One snapshot of the adapter items; the indices returned by section and first are used
        // against it.
        List<DSPBaseAdapterItem> rows = rows(list);
        assertEquals(3002, rows.get(first(list, DSPBaseAdapterSuperTeaserItem.class)).getId());
        int featured = first(list, DSPBaseAdapterTeaserItem.class);
        // The teaser row holds the four featured articles fetched at the start.
        assertEquals(4, ((DSPBaseAdapterTeaserItem) rows.get(featured)).getFeatured().size());
        // show builds the row's view, so its texts can be read as a user would see them.
        assertTrue(texts(show(list, featured)).contains("Ostwind fordert den Spitzenreiter"));
        int league = section(list, "Aus der Liga");
        assertTrue(rows.get(league + 1) instanceof DSPBaseAdapterArticleItem);
        assertTrue(rows.get(section(list, "Aus der Kategorie") + 1) instanceof DSPBaseAdapterEntryItem);
        // first is called for each kind only to require one such row; its index is unused.
        for (Class<?> kind : Arrays.asList(DSPBaseAdapterLivetickerItem.class, DSPBaseAdapterGalleriesItem.class,
                DSPBaseAdapterVideosItem.class, DSPBaseAdapterCustomBannerItem.class)) {
            first(list, kind);
        }

        // the league header's TABELLE opens the league's table
        show(list, league).findViewById(R.id.sectionHeaderTableButton).performClick();
        // The tap starts the league screen with league_id 2 and jump_to_subview TABELLE in its
        // extras.
        started(DSPLeagueActivity.class, "league_id", "2", "jump_to_subview", "TABELLE");

        // a pull after five minutes reloads articles, featured ids and tickers, and the spinner stops
        ArticlesManager.getInstance(main).removeArticle("3014");
        // Emptying both maps and dropping one article gives the pull something to fetch back.
        app.featuredArticles.clear();
        app.lastLivetickerFetches.clear();
        // Six minutes back: 6 * 60 * 1000 = 360,000 ms; the key carries the selected paper, 261.
        prefs.edit().putLong("lastArticlesFetch261", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefreshTeaser);
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        assertTrue(ArticlesManager.getInstance(main).containsArticle("3014"));
        // Five featured ids come back, and one ticker fetch is stamped, keyed by a single day.
        assertEquals(5, app.featuredArticles.size());
        assertEquals(1, app.lastLivetickerFetches.size());

        // the next process start loads the app config the first asked for; its sections take over, and
        // the Handball category, loaded only after the list was built, shows when it arrives
        assertTrue(prefs.getBoolean("SP_KEY_loadAppConfig", false));
        new LoadAppConfigTask(app).execute();
        Host.settle();
        // A new Host started from the launcher intent plays the next process start, after the
        // config task was run directly above.
        main = (DSPMainActivity) new Host().start(Host.launcherIntent());
        list = main.findViewById(R.id.dspTeaserListView);
        section(list, "Kreisliga A");
        section(list, "Lokalsport");
        // The first row after the Handball header is the article 3008.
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
            // viewer() gives the counter and caption of the open image, beginning with the counter
            // 1/3.
            assertEquals(Arrays.asList("1/3", "Kai Lorenzen setzt sich im Luftkampf durch."), viewer());
            assertTrue(requests.made(SITE + "fotos/at/default/a3002.jpg"));
            assertTrue(requests.made(SITE + "fotos/ag/default/g3002-1.jpg"));
        }
        // The viewer dialog is read after the noted block has closed, so paging it is not part of
        // the request checks.
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Paging to index 1 moves to the second image, so the counter reads 2/3.
        views(viewer, ViewPager.class).get(0).setCurrentItem(1);
        assertEquals(Arrays.asList("2/3", "Der Siegtreffer durch Kai Lorenzen.Foto: H. Sommer"), viewer());
        viewer.findViewById(R.id.image_slider_close_button).performClick();
        assertTrue(viewer().isEmpty());

        // a video: its page on the main screen
        carouselItem(list, DSPBaseAdapterVideosItem.class, "Die Tore des vierten Spieltags").performClick();
        assertEquals(main, host.follow());
        String page = shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl();
        // startsWith allows more query parameters after the id and the app flag.
        assertTrue(page, page.startsWith(SITE + "mobile/video.page?id=801&app=true"));
        main.onBackPressed();

        // a category's header: its articles, and a tap opens the reader
        show(list, section(list, "Aus der Kategorie")).performClick();
        Activity category = host.follow();
        assertEquals("3321", category.getIntent().getStringExtra("category_id"));
        RecyclerView articles = category.findViewById(R.id.article_category_list);
        assertEquals(11, articles.getAdapter().getItemCount());
        // getChildAt counts the laid-out child views, so index 1 is the second row on screen.
        articles.getChildAt(1).performClick();
        Activity reader = host.follow();
        assertEquals(DSPArticleListActivity.class, reader.getClass());
        assertTrue(texts(reader.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Ostwind fordert den Spitzenreiter", "Nordhafen mit breiter Brust", "Tobias Kruse jubelt.")));
    }

    @Test
    public void aReadArticleAndATickerWithoutLeagueNameShowOnceAfterAPull() throws Exception {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        DSPApplication app = (DSPApplication) main.getApplication();
        ListView list = main.findViewById(R.id.dspTeaserListView);

        // an article of the category section read, and beside the running ticker one of a league without name
        tap(list, article(list, 3013));
        // The first follow gives the article screen, which is finished; the second gives the
        // screen shown after it.
        host.follow().finish();
        host.follow();
        // Today's date in yyyy-MM-dd is the key under which the app keeps the day's ticker
        // request.
        String today = Screens.day(0, "yyyy-MM-dd");
        JSONArray tickers = (JSONArray) app.getLivetickerRequestValue(today);
        // n is read once, because put appends the copy and would otherwise let the loop reach it
        // as well.
        for (int i = 0, n = tickers.length(); i < n; i++) {
            if (tickers.getJSONObject(i).getInt("fkMatch") == 413) {
                // The copy gets id 7099 and a league object holding only id 99, so it has no
                // league name.
                tickers.put(new JSONObject(tickers.getJSONObject(i).toString()).put("id", 7099).put("league", new JSONObject().put("id", 99)));
            }
        }
        // Today's fetch is stamped as just done, so the pull is expected to keep the edited array
        // rather than fetch it again.
        app.lastLivetickerFetches.put(today, System.currentTimeMillis());
        pull(main.findViewById(R.id.swiperefreshTeaser));

        List<DSPBaseAdapterItem> rows = rows(list);
        List<Long> category = new ArrayList<>();
        // Collects the ids of consecutive entry rows after the category header, stopping at the
        // first row of another kind.
        for (int i = section(list, "Aus der Kategorie") + 1; rows.get(i) instanceof DSPBaseAdapterEntryItem; i++) {
            category.add(rows.get(i).getId());
        }
        // Equal list and set sizes mean no id repeats: [3013, 3014, 3013] gives 3 and 2 and fails.
        assertTrue(category.toString(), category.contains(3013L) && new HashSet<>(category).size() == category.size());
        RecyclerView ticker = show(list, first(list, DSPBaseAdapterLivetickerItem.class)).findViewById(R.id.livetickerContainer);
        // Two tickers: the running one and its copy.
        assertEquals(2, ticker.getChildCount());
        assertEquals("KREISLIGA A", ((TextView) ticker.getChildAt(0).findViewById(R.id.leagueName)).getText().toString());
        // The copy's league name view is hidden, since its league has no name.
        assertEquals(View.GONE, ticker.getChildAt(1).findViewById(R.id.leagueName).getVisibility());
    }

    @Test
    public void theListRebuiltOnReturnToItsTabLoadsOnceOnAPaperChange() throws Exception {
        DSPMainActivity main = AppFlow.startOnMainScreen(new Host());
        // two pages away the start page's view is dropped, back on it made anew
        ViewPager pager = main.findViewById(R.id.main_fragment_pager);
        // Without smooth scrolling the pager jumps straight to page 2 and back to 0.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        Host.settle();
        try (Requests requests = Requests.noted()) {
            LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("selected_paper_changed").putExtra("new_selected_paper", "261"));
            Host.settle();
            // Exactly one request whose URI contains /articles/featured/ may be noted for the
            // broadcast.
            assertEquals(1, requests.uris.stream().filter(uri -> uri.contains("/articles/featured/")).count());
        }
    }

    @Test
    public void theTeaserRecyclerAdapterAndASquareImageLayOut() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        DSPTeaserListAdapter adapter = new DSPTeaserListAdapter();
        adapter.values = Arrays.asList(new DSPBaseAdapterTextRowItem("Keine Spiele", -1));
        recycler.setAdapter(adapter);
        // Measuring at 480 by 800 and laying out makes the RecyclerView create its child views;
        // before layout it has none.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(1, recycler.getChildCount());

        // a square picture fills the width of its 16:10 frame
        DSPImageView image = new DSPImageView(context);
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff2060c0);
        image.setImageBitmap(picture);
        // The width is fixed at 320 and the height left unspecified, so the view chooses its
        // height: 320 * 10 / 16 = 200.
        image.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(Arrays.asList(320, 200), Arrays.asList(image.getMeasuredWidth(), image.getMeasuredHeight()));
    }
}
