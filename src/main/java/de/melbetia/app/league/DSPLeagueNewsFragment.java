/*
 * Shows a league's news articles in a list, taking them from the application's in-memory cache
 * when they are fresh and otherwise fetching them over the network. onCreateView picks the source.
 * Cached articles younger than MAX_LEAGUE_NEWS_AGE go straight to setArticles. Older ones start a
 * LoadLeagueNewsTask and a network request, and an empty cache starts only the request. A
 * successful response is parsed into DSPArticle objects, stored back into the application cache,
 * shown through setArticles and handed to SaveLeagueArticlesTask.
 */
package de.melbetia.app.league;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPJsonObjectRequest;
import de.melbetia.app.LoadLeagueNewsTask;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.SaveLeagueArticlesTask;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Nachrichtenliste innerhalb einer Liga
public class DSPLeagueNewsFragment extends DSPLeagueFragment {

    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000). Cached articles whose last fetch lies
     * closer to now than this are shown without a new request.
     */
    public static long MAX_LEAGUE_NEWS_AGE = 10 * 60 * 1000;

    /**
     * Used in onCreateView only to show and hide the loading spinner while the request runs, since
     * pulling to refresh is disabled.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    protected RecyclerView mRecyclerViewLeagueNews;
    protected LeagueNewsAdapter mAdapterLeagueNews;
    protected RecyclerView.LayoutManager mLayoutManagerLeagueNews;

    /**
     * Articles currently shown. onCreateView replaces it with the application cache's list, which
     * may be null, and a successful response replaces it with a freshly parsed list.
     */
    protected List<DSPArticle> dspArticles = new ArrayList<DSPArticle>();

    /**
     * Created in onCreateView before any call of setArticles, which adds it to the list only when
     * it is non-null.
     */
    protected DividerItemDecoration dividerItemDecoration = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        view = inflater.inflate(R.layout.league_news_fragment, container, false);

        dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration
                .VERTICAL);

        swipeRefreshLayout = view.findViewById(R.id.league_news_swipe_refresh_layout);
        if (swipeRefreshLayout != null) {

            // Deaktivieren des PullUp, da Nachrichten immer nur vom Server geholt werden, wenn
            // gar keine lokal verfügbar sind
            swipeRefreshLayout.setEnabled(false);
        }

        // fkLeague is checked right after this call, so the league has to be set first; the
        // arguments must contain a league_id string.
        setLeague(getArguments().getString("league_id"));

        initAds();

        if (fkLeague != null) {
            final DSPApplication app = (DSPApplication) getActivity().getApplication();

            // Zunächst die in der Application gecachten Nachrichten der Liga verwenden
            dspArticles = app.getLeagueArticles(fkLeague.toString());
            if (dspArticles != null && !dspArticles.isEmpty()) {
                // Wenn diese leer sind, hole Nachrichten vom Server (im nachfolgenden if)
                long lastSaved = app.getLastLeagueArticlesFetch(fkLeague.toString());
                // With lastSaved at -1 neither branch runs, so the cached list stays in
                // dspArticles and the block below sends no request.
                if (lastSaved > -1) {
                    // Example: a fetch 4 minutes ago gives 240000 < 600000, so the cache is shown;
                    // after 11 minutes 660000 is not smaller and the articles are reloaded.
                    if (System.currentTimeMillis() - lastSaved < MAX_LEAGUE_NEWS_AGE) {
                        // Nutze die gecachten Nachrichten, wenn jünger als 10min
                        setArticles(dspArticles);
                    } else {
                        // Lade sie neu
                        dspArticles = new ArrayList<DSPArticle>();

                        // Because dspArticles was just emptied, the block below also sends a
                        // network request, so a stale cache leads to both this task and the
                        // request.
                        new LoadLeagueNewsTask(app, fkLeague.toString()).execute();
                    }
                }
            }

            // Reached when the cache was missing, empty or stale; a fresh cache leaves dspArticles
            // non-empty and skips the request.
            if (dspArticles == null || dspArticles.isEmpty()) {

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences
                        ("SharedPreferences", Context.MODE_PRIVATE);
                // An unset paper gives an empty string, which still goes into the URL twice; the
                // request is sent regardless.
                final String paper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");

                String url = API.API_1_0 + paper + "/app/league/articles/" + paper + "/" +
                        fkLeague.toString() + "/20";

                // The spinner is shown only when the fragment is the visible page.
                if (getUserVisibleHint()) {
                    swipeRefreshLayout = view.findViewById(R.id.league_news_swipe_refresh_layout);
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }

                final DSPJsonObjectRequest request = new DSPJsonObjectRequest(Request.Method.GET,
                        url, null, new Response.Listener<JSONObject>() {


                    @Override
                    public void onResponse(JSONObject response) {

                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        // A response without an articles key, or with an empty array, leaves the
                        // list unchanged; JSON errors while reading it are swallowed by the empty
                        // catch.
                        if (response.has("articles")) {
                            JSONArray articles;
                            JSONObject article;
                            try {
                                articles = response.getJSONArray("articles");
                                if (articles != null && articles.length() > 0) {
                                    // Wenn nun ein Resultset vorliegt, dein dieses parsen
                                    dspArticles = new ArrayList<DSPArticle>();

                                    GsonBuilder gsonBuilder = new GsonBuilder();
                                    gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());

                                    for (int i = 0; i < articles.length(); i++) {
                                        article = articles.getJSONObject(i);
                                        // A new Gson instance is built from the same builder for
                                        // each element, with DateDeserializer handling Date
                                        // fields; elements that parse to null are skipped.
                                        DSPArticle dspArticle = gsonBuilder.create().fromJson(
                                                article.toString(), DSPArticle.class);
                                        if (dspArticle != null) {
                                            dspArticles.add(dspArticle);
                                        }
                                    }

                                    // Writes the parsed list into the application cache under the
                                    // league key so later instances of this fragment can show it;
                                    // the raw JSON array goes to SaveLeagueArticlesTask below.
                                    app.leagueArticles.put(fkLeague.toString(), dspArticles);
                                    setArticles(dspArticles);

                                    new SaveLeagueArticlesTask(app, fkLeague.toString()).execute(articles);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request only stops the spinner, and the list stays empty.
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });

                // Access the RequestQueue through singleton class.
                RequestQueueSingleton.getInstance(getActivity()).
                        addToRequestQueue(request);
            }
        }
        return view;
    }

    private void setArticles(List<DSPArticle> articles) {
        // Sorts the given list itself, in place, with DSPArticle's date-of-issue comparator before
        // the adapter gets it.
        Collections.sort(articles, DSPArticle.getDateOfIssueComparator());

        mRecyclerViewLeagueNews = view.findViewById(R.id.league_news_list);
        if (dividerItemDecoration != null) {
            mRecyclerViewLeagueNews.addItemDecoration(dividerItemDecoration);
        }

        // use a linear layout manager
        mLayoutManagerLeagueNews = new LinearLayoutManager(getActivity());

        // specify an adapter
        mAdapterLeagueNews = new LeagueNewsAdapter(this, articles, mRecyclerViewLeagueNews,
                (DSPBaseActivity) getActivity());
        mRecyclerViewLeagueNews.setAdapter(mAdapterLeagueNews);

        ViewCompat.setNestedScrollingEnabled(mRecyclerViewLeagueNews, false);

        setRecyclerViewLayoutManager();

        // The ad container is filled only after the list is set up, using the MoMRec_1_Ad field.
        createAd(view.findViewById(R.id.league_news_ad_container),
                MoMRec_1_Ad);
    }

    /**
     * Replaces the list's layout manager with a new LinearLayoutManager and scrolls back to the
     * first fully visible item. On the first call there is no manager yet, so the list starts at
     * position 0.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerViewLeagueNews.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerViewLeagueNews.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManagerLeagueNews = new LinearLayoutManager(getActivity());
        mRecyclerViewLeagueNews.setLayoutManager(mLayoutManagerLeagueNews);
        mRecyclerViewLeagueNews.scrollToPosition(scrollPosition);
    }
}
