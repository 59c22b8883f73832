/*
 * Drives the article reader through Robolectric from the start page. Each test starts the main
 * screen through AppFlow on a fresh Host, taps rows of the teaser list, and takes the screen that
 * opened from host.follow() before reading its texts, views or started intents. Row lookup,
 * tapping, text collection and the SITE base URL come from the OnScreen parent class. The offline
 * test swaps network access for Requests.offline() and rebuilds the app's memory, showing that an
 * article already read is served from storage.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.article.DSPArticleListActivity;
import de.melbetia.app.listViews.DSPBaseAdapterSuperTeaserItem;
import de.melbetia.app.listViews.DSPBaseAdapterTeaserItem;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.start.Host;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The article reader (DSPArticleListActivity) opened from the start page, the image viewer of an
 * article, and an article read once opening again without the network after a restart.
 */
public class ArticleReaderTest extends OnScreen {

    /**
     * Follows one reader session end to end: the related list, share, refresh, back and home
     * navigation, then the two special openers, a match report and an in-app HTML page.
     */
    @Test
    public void anArticleRowOpensTheReaderAndAMatchArticleTheMatchReport() throws Exception {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        DSPApplication app = (DSPApplication) main.getApplication();
        ListView list = main.findViewById(R.id.dspTeaserListView);

        // a handball article read first (from its category's page): the one related to it is held too
        host.start(new Intent(main, DSPArticleListActivity.class).putExtra("article_id", "3008"))
                .findViewById(R.id.articleListBackButton).performClick();
        // follow() picks up the main screen the back button returned to, and list still belongs to
        // that same main activity.
        host.follow();
        tap(list, article(list, 3013));
        // Tapping row 3013 must open DSPArticleListActivity, not DSPArticleActivity, which is what
        // the match opener further down uses.
        Activity reader = host.follow();
        assertEquals(DSPArticleListActivity.class, reader.getClass());
        List<String> texts = texts(reader.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Lokalsport", "Finale: Nordhafen gegen Ostwind",
                "Die Auslosung ergab ein Duell der Ligarivalen.", "Das Endspiel steigt an der Hafenkampfbahn.",
                "Autorin: Lena Brandt", "Mehr zum Thema", "Vier Teams, ein Ziel: der Aufstieg")));
        // The date line is matched by pattern so that the weekday and date may vary: a weekday
        // word, a two-digit day and month, a four-digit year, and the fixed time 12:00.
        assertTrue(texts.stream().anyMatch(text -> text.matches("\\w+, \\d\\d\\.\\d\\d\\.\\d{4}, 12:00 Uhr")));
        // its own related articles alone fill a shorter list
        DSPArticle finale = app.getCurrentArticle("3013");
        assertEquals(finale.getRelated_articles(), app.getRelatedArticles(finale, 2));

        // a related article opens in its own reader
        ListView related = reader.findViewById(R.id.related_articles_list);
        // The related adapter is searched by item id instead of assuming a position, so the order
        // of the related articles does not matter.
        int position = 0;
        while (related.getAdapter().getItemId(position) != 3005L) {
            position++;
        }
        // performItemClick takes a null view because only the position and id reach the item
        // listener.
        related.performItemClick(null, position, 3005L);
        Activity second = host.follow();
        assertEquals("3005", second.getIntent().getStringExtra("article_id"));
        assertTrue(texts(second.getWindow().getDecorView()).contains("Vier Teams, ein Ziel: der Aufstieg"));

        // share, pull to refresh, back, home
        second.findViewById(R.id.articleListShareButton).performClick();
        // The share button starts a chooser, so the actual share intent is unwrapped from the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Neuer Artikel auf PORTAL NORD: Vier Teams, ein Ziel: der Aufstieg", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared link is the mobile article page on SITE, built from the article id.
        assertEquals(SITE + "mobile/artikel.page?id=3005", share.getStringExtra(Intent.EXTRA_TEXT));
        SwipeRefreshLayout swipe = second.findViewById(R.id.article_list_swipe_refresh_layout);
        // After a pull the refresh must already have ended, so the indicator is not left running.
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        second.findViewById(R.id.articleListBackButton).performClick();
        // Back from the second reader returns to the same first reader instance, and the floating
        // home button then goes straight to the same main activity.
        assertEquals(reader, host.follow());
        reader.findViewById(R.id.floatingHomeButton).performClick();
        assertEquals(main, host.follow());

        // the opener belongs to match 414: the match screen starts on its report
        tap(list, first(list, DSPBaseAdapterSuperTeaserItem.class));
        // The opener row is the first super-teaser item, and it opens DSPArticleActivity with the
        // article, its match and the subview to jump to.
        started(DSPArticleActivity.class, "article_id", "3002", "match_id", "414", "jump_to_subview", "Spielbericht");

        // an article rendered as HTML in the app opens its page on the main screen
        app.getCurrentArticle("3005").setRenderHTMLInApp(1);
        // With renderHTMLInApp set to 1, the carousel entry no longer opens a reader; the main
        // screen loads the article's mobile page in its WebView instead.
        carouselItem(list, DSPBaseAdapterTeaserItem.class, "Vier Teams, ein Ziel: der Aufstieg").performClick();
        assertEquals(main, host.follow());
        WebView page = main.findViewById(R.id.mainWebView);
        assertEquals(SITE + "mobile/artikel.page?id=3005", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Checks that the teaser image and the team-of-the-week photos open the image viewer with a
     * position counter and a caption.
     */
    @Test
    public void imagesOfAnArticleAndItsTeamOfTheWeekOpenTheViewer() throws Exception {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        ListView list = main.findViewById(R.id.dspTeaserListView);

        carouselItem(list, DSPBaseAdapterTeaserItem.class, "Sommerfest beim FC Nordhafen").performClick();
        Activity reader = host.follow();
        // Requests.noted() records the URLs fetched inside the block, so both the article's teaser
        // image and the first gallery image can be checked as loaded when the viewer opens.
        try (Requests requests = Requests.noted()) {
            reader.findViewById(R.id.articleTeaserImage).performClick();
            // "1/4" is the viewer's counter, the first of four images, shown with that image's
            // caption.
            assertEquals(Arrays.asList("1/4", "Kinder beim Torwandschießen."), viewer());
            assertTrue(requests.made(SITE + "fotos/at/default/a3009.jpg"));
            assertTrue(requests.made(SITE + "fotos/ag/default/g3009-1.jpg"));
        }
        // The viewer is a dialog, so it is dismissed before going back and the next screen starts
        // without it.
        ShadowDialog.getLatestDialog().dismiss();
        reader.findViewById(R.id.articleListBackButton).performClick();
        host.follow();

        tap(list, article(list, 3011));
        reader = host.follow();
        List<ImageView> players = views(reader.findViewById(R.id.content), ImageView.class);
        // Only the player photos count, so every other ImageView in the content view is dropped by
        // id.
        players.removeIf(image -> image.getId() != R.id.team_of_the_week_player_image);
        assertEquals(5, players.size());
        // Index 3 is the fourth of five players, so the viewer shows "4/5" with that player's
        // position and name.
        players.get(3).performClick();
        assertEquals(Arrays.asList("4/5", "Sturm: Tobias Kruse"), viewer());
    }

    /**
     * Reads article 3013 online first so that its full text is stored, then repeats the tap with
     * every request blocked.
     */
    @Test
    public void anArticleReadOnceOpensOfflineAfterARestart() throws Exception {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        DSPApplication app = (DSPApplication) main.getApplication();
        ListView list = main.findViewById(R.id.dspTeaserListView);
        tap(list, article(list, 3013));
        host.follow();

        try (Requests offline = Requests.offline()) {
            // a restart: new memory; the start page's articles and featured ids come from their files
            app.clearData();
            app.featuredArticles.clear();
            ArticlesManager.getNewInstance(app);
            host = new Host();
            main = (DSPMainActivity) host.start(Host.launcherIntent());
            list = main.findViewById(R.id.dspTeaserListView);
            // The opener id 3002 matches the online run, so the featured ids were restored from
            // file.
            assertEquals(3002, rows(list).get(first(list, DSPBaseAdapterSuperTeaserItem.class)).getId());

            tap(list, article(list, 3013));
            Activity reader = host.follow();
            assertEquals("3013", reader.getIntent().getStringExtra("article_id"));
            assertTrue(texts(reader.getWindow().getDecorView()).contains("Das Endspiel steigt an der Hafenkampfbahn."));
            // No request for the full-article path of 3013 was made, so the reader's text came
            // from storage rather than the network.
            assertFalse(offline.uris.toString(), offline.uris.toString().contains("/app/articles/full/3013/"));
        }
    }

    /**
     * Covers two teaser variants: plain text with link markup and no issue date, and HTML whose
     * store link is handed to another app.
     */
    @Test
    public void anArticleOnlyEditedWithATeaserLinkByTextShowsAndAStoreLinkOpensTheStore() throws Exception {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        DSPApplication app = (DSPApplication) main.getApplication();
        ListView list = main.findViewById(R.id.dspTeaserListView);
        // The article is opened and left once so that it is in memory and can be edited through
        // getCurrentArticle.
        tap(list, article(list, 3013));
        host.follow().findViewById(R.id.articleListBackButton).performClick();
        host.follow();

        // the article knows only its last edit, and its teaser links with "text="
        DSPArticle article = app.getCurrentArticle("3013");
        // Moving the issue date into lastEdited and clearing dateOfIssue leaves only the edit
        // date, and the 12:00 check below shows that a date line is still printed.
        article.setLastEdited(article.getDateOfIssue());
        article.setDateOfIssue(null);
        article.setTeaserTextPlain("Zur [link url=/liga/tabelle.page?id=2 text=Tabelle] der Liga.");
        tap(list, article(list, 3013));
        DSPBaseActivity reader = (DSPBaseActivity) host.follow();
        List<String> texts = texts(reader.getWindow().getDecorView());
        // The link markup is replaced by its text value, so "[link ... text=Tabelle]" reads as
        // "Tabelle" inside the sentence.
        assertTrue(texts.toString(), texts.contains("Zur Tabelle der Liga."));
        assertTrue(texts.stream().anyMatch(text -> text.matches("\\w+, \\d\\d\\.\\d\\d\\.\\d{4}, 12:00 Uhr")));

        // rendered as HTML in the reader: a link to the app store opens the store app
        article.setRenderHTMLInApp(1);
        article.setTeaserText("<a href=\"market://details?id=de.example.tabelle\">Tabellen-App</a>");
        // A fresh reader is started so that the changed render flag and teaser take effect.
        reader = (DSPBaseActivity) host.start(new Intent(reader, DSPArticleListActivity.class).putExtra("article_id", "3013"));
        WebView teaser = views(reader.findViewById(R.id.content), WebView.class).get(0);
        // Returning true means the WebView does not load the market URL itself; the next started
        // activity is an ACTION_VIEW intent that carries that URL.
        assertTrue(shadowOf(teaser).getWebViewClient().shouldOverrideUrlLoading(teaser, "market://details?id=de.example.tabelle"));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=de.example.tabelle", store.getAction() + " " + store.getDataString());
    }
}
