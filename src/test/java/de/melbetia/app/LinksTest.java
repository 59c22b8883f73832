/*
 * Follows links as a user would and checks which screen the app asks to start. The first test taps
 * a carousel teaser, clicks the link in the reader's text, then opens the app through VIEW intents
 * aimed at SplashScreenActivity. The second test seeds the paper's preferences and calls
 * DSPBaseActivity.processURL once for each kind of URL. Every check goes through started, which
 * takes the next start from Robolectric's record, so checks must follow the order the starts
 * happen; one extra or missing start shifts every later check.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.article.DSPArticleCategoryActivity;
import de.melbetia.app.article.DSPArticleListActivity;
import de.melbetia.app.league.DSPLeagueActivity;
import de.melbetia.app.listViews.DSPBaseAdapterTeaserItem;
import de.melbetia.app.start.Host;
import de.melbetia.app.team.DSPTeamActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Links a user follows: one in an article, two into the app (VIEW intents for the portal's host), and
 * where DSPBaseActivity.processURL sends each kind of link of the portal.
 */
public class LinksTest extends OnScreen {

    @Test
    public void aLinkInAnArticleAndALinkIntoTheAppOpenTheirScreens() throws Exception {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        ListView list = main.findViewById(R.id.dspTeaserListView);

        // "Ergebnisse und Spielplan" in article 3005 links /liga/ergebnisse.page?id=2: the league's schedule
        carouselItem(list, DSPBaseAdapterTeaserItem.class, "Vier Teams, ein Ziel: der Aufstieg").performClick();
        // views walks the content tree depth-first, root included, so a TextView at any depth is
        // found.
        Activity reader = host.follow();
        for (TextView text : views(reader.findViewById(R.id.content), TextView.class)) {
            // Only the first ClickableSpan of the matching text is clicked. A matching text
            // without spans throws at [0], and if no text matches, nothing starts and the check
            // below fails.
            if (text.getText().toString().endsWith("Ergebnisse und Spielplan")) {
                ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
            }
        }
        // started calls Host.settle first, then compares the intent's class name and each
        // name/value pair of extras as strings.
        started(DSPLeagueActivity.class, "league_id", "2", "jump_to_subview", "SPIELPLAN");

        // a link into the app: a page of the portal shows on the main screen
        main = (DSPMainActivity) new Host().start(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "vereine/nordhafen.page"))
                .setClassName(main, SplashScreenActivity.class.getName()));
        WebView page = main.findViewById(R.id.mainWebView);
        // getLastLoadedUrl comes from Robolectric's WebView shadow: the deep link's full URL is
        // loaded unchanged.
        assertEquals(SITE + "vereine/nordhafen.page", shadowOf(page).getLastLoadedUrl());
        // and a link into the app to a league's table opens the league screen on it
        Activity league = new Host().start(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "liga/tabelle.page?id=2"))
                .setClassName(main, SplashScreenActivity.class.getName()));
        // A table link goes straight to the league screen, with TABELLE where the schedule link
        // gave SPIELPLAN.
        assertEquals(DSPLeagueActivity.class, league.getClass());
        assertEquals("TABELLE", league.getIntent().getStringExtra("jump_to_subview"));
    }

    @Test
    public void processUrlSendsEachKindOfLinkToItsScreen() {
        // The protocol and domain here match SITE, the prefix the fallback cases below expect.
        // commit writes synchronously, so the screen built next sees them.
        RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit().putString("SP_KEY_SELECTED_PAPER", "261")
                .putString("SP_KEY_PAPER_DOMAIN", "www.portal-nord.example").putString("SP_KEY_PAPER_PROTOCOL", "https").commit();
        DSPBaseActivity screen = Robolectric.buildActivity(DSPArticleCategoryActivity.class).setup().get();

        // Query parameters become string extras: id becomes league_id and spieltag becomes
        // matchday.
        route(screen, "/liga/ergebnisse.page?id=2&spieltag=3", DSPLeagueActivity.class,
                "league_id", "2", "jump_to_subview", "SPIELPLAN", "matchday", "3");
        route(screen, "/liga/tabelle.page?id=182", DSPLeagueActivity.class, "league_id", "182", "jump_to_subview", "TABELLE");
        // The ticker's id 7005 is not a match id: the started screen gets match_id 413.
        route(screen, "/liveticker.page?id=7005", DSPArticleActivity.class, "match_id", "413", "jump_to_subview", "Liveticker");
        route(screen, "/spiel.page?id=414", DSPArticleActivity.class, "match_id", "414", "jump_to_subview", "Spielinfo");
        route(screen, "/spiel/form.page?id=415", DSPArticleActivity.class, "match_id", "415", "jump_to_subview", "Vorschau");
        route(screen, "/artikel.page?id=3009", DSPArticleListActivity.class, "article_id", "3009");
        // A path without a query names the article by slug, yet the intent carries the numeric id
        // 3014.
        route(screen, "/artikel/kleihof-sucht-die-form", DSPArticleListActivity.class, "article_id", "3014");
        route(screen, "/mannschaft.page?id=101", DSPTeamActivity.class, "team_id", "101");
        // URLs that fit no screen go to the main screen as url_to_open. A path without id stays
        // relative; a non-numeric id or a path without a leading slash gets the full SITE URL.
        route(screen, "/liveticker/uebersicht.page", DSPMainActivity.class, "url_to_open", "/liveticker/uebersicht.page");
        route(screen, "/spiel.page?id=morgen", DSPMainActivity.class, "url_to_open", SITE + "spiel.page?id=morgen");
        route(screen, "vereine.page", DSPMainActivity.class, "url_to_open", SITE + "vereine.page");
        // The intent is kept to build the category screen below with exactly the extras processURL
        // produced.
        Intent category = route(screen, "/custom.page?id=4091", DSPArticleCategoryActivity.class, "category_id", "4091");
        // also from a screen while none is in front
        route(Robolectric.buildActivity(DSPArticleCategoryActivity.class).setup().pause().get(), "/custom.page?id=4091",
                DSPArticleCategoryActivity.class, "category_id", "4091");

        // the category's page names itself after its articles and lists them
        Activity handball = Robolectric.buildActivity(DSPArticleCategoryActivity.class, category).setup().get();
        Host.settle();
        // texts keeps only shown, non-blank, trimmed TextViews; containsAll ignores order and
        // other texts.
        assertTrue(texts(handball.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Handball", "Möwenfeld gegen Nordhafen: das Rückspiel naht", "Remis im Derby")));
        ((RecyclerView) handball.findViewById(R.id.article_category_list)).getChildAt(0).performClick();
        started(DSPArticleListActivity.class, "article_id", "3008");
    }

    /**
     * Returns the checked intent so a caller can reuse it, as the category case does.
     */
    private static Intent route(DSPBaseActivity screen, String url, Class<?> target, String... extras) {
        screen.processURL(url);
        return started(target, extras);
    }
}
