/*
 * Builds the news tab for one team: it inflates the layout, places an ad, and fills a list with
 * the team's articles. Articles come from the application's teamArticles cache, keyed by the
 * "team_id" argument. When that cache has no entry, they come from a GET request through the
 * shared request queue. The response is parsed with Gson, stored in the cache and handed to
 * setArticles. setArticles builds the RecyclerView with TeamNewsAdapter, and
 * setRecyclerViewLayoutManager then installs its layout manager. The SwipeRefreshLayout is never
 * pulled by the user; it only serves as a loading spinner.
 */
package de.melbetia.app.team;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPJsonObjectRequest;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSPTeamNewsFragment extends DSPTeamFragment
{
    /**
     * Replaced by the cache lookup in onCreateView, which can leave it null, and again by each
     * successful response.
     */
    protected List<DSPArticle> dspArticles = new ArrayList<DSPArticle>();

    protected RecyclerView mRecyclerViewTeamNews;
    protected TeamNewsAdapter mAdapterTeamNews;
    protected RecyclerView.LayoutManager mLayoutManagerTeamNews;
    private View view;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DividerItemDecoration dividerItemDecoration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.team_news_fragment, container, false);

        dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        swipeRefreshLayout = view.findViewById(R.id.team_news_swipe_refresh_layout);
        // Pull-to-refresh is switched off, but setRefreshing still shows and hides the spinner
        // while a request runs.
        if(swipeRefreshLayout!=null) {
            swipeRefreshLayout.setEnabled(false);
        }
        RelativeLayout adContainer = view.findViewById(R.id.team_news_ad_container);
        String gtmKey = getResources().getString(R.string.GTM_MoMRec_1_Ad);
        createAd(adContainer, gtmKey);
        // getArguments() must be present. A null or empty team id leaves the tab with only the
        // layout and the ad.
        String teamId = getArguments().getString("team_id");

        if(teamId!=null && !teamId.isEmpty()) {
            DSPApplication app = (DSPApplication) getActivity().getApplication();
            // Null when no articles were cached for this team yet.
            dspArticles = app.teamArticles.get(teamId);

            // A cached but empty list is treated like no cache and triggers a new request.
            if(dspArticles!=null && !dspArticles.isEmpty()) {
                setArticles(dspArticles);
            }
            else {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);

                // Defaults to "" when nothing is stored. The paper is used twice in the URL, so an
                // empty value leaves two empty path segments.
                String selectedPaper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
                String url = API.API_1_0+selectedPaper+"/app/team/articles/" + selectedPaper + "/" + teamId + "/20";
                // The spinner is only started when the fragment's user-visible hint is set.
                if (getUserVisibleHint()) {
                    swipeRefreshLayout = view.findViewById(R.id.team_news_swipe_refresh_layout);
                    if(swipeRefreshLayout!=null) {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }
                // Request a json object response from the provided URL.
                DSPJsonObjectRequest request = new DSPJsonObjectRequest
                        (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The spinner is stopped on every response, whether or not it
                                // holds articles.
                                if(DSPTeamNewsFragment.this.swipeRefreshLayout!=null) {
                                    DSPTeamNewsFragment.this.swipeRefreshLayout.setRefreshing(false);
                                }
                                // A response without an "articles" key changes nothing: no cache
                                // entry and no list.
                                if (response.has("articles")) {
                                    JSONArray dspArticlesJson = null;
                                    // Any JSONException while reading the entries ends the parse
                                    // before the cache write and setArticles, so a single
                                    // malformed entry means nothing is cached or shown.
                                    try {
                                        dspArticlesJson = response.getJSONArray("articles");
                                        if (dspArticlesJson != null) {
                                            // An empty array leaves the cache untouched, so the
                                            // next view creation requests again.
                                            if (dspArticlesJson.length() > 0) {

                                                // Date fields of DSPArticle are parsed by
                                                // DateDeserializer instead of Gson's default date
                                                // handling.
                                                Gson gson = new GsonBuilder()
                                                        .registerTypeAdapter(Date.class, new DateDeserializer())
                                                        .create();
                                                JSONObject temp;
                                                // A new list is built, so the list put into the
                                                // cache and the adapter holds only this response's
                                                // articles.
                                                DSPTeamNewsFragment.this.dspArticles = new ArrayList<DSPArticle>();
                                                for (int i = 0; i < dspArticlesJson.length(); i++) {
                                                    temp = dspArticlesJson.getJSONObject(i);
                                                    DSPArticle elem = gson.fromJson(temp.toString(), DSPArticle.class);
                                                    // Entries that Gson maps to null are skipped.
                                                    // Example: three entries with one null element give
                                                    // a list of two articles.
                                                    if (elem != null) {
                                                        DSPTeamNewsFragment.this.dspArticles.add(elem);
                                                    }
                                                }
                                                // Cached before display, so a later onCreateView for
                                                // the same team takes the branch without a request.
                                                app.teamArticles.put(teamId, DSPTeamNewsFragment.this.dspArticles);
                                                setArticles(DSPTeamNewsFragment.this.dspArticles);
                                            }
                                        }
                                    } catch (JSONException e) {
                                    }
                                }

                            }

                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a network error only the spinner stops. The list stays unset
                                // and the cache is not written.
                                if(DSPTeamNewsFragment.this.swipeRefreshLayout!=null) {
                                    DSPTeamNewsFragment.this.swipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        });
                // The request runs asynchronously; both listeners fire after onCreateView has
                // already returned the view.
                RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
            }

        }

        return view;
    }

    /**
     * Uses the view stored by onCreateView, so it must only run after inflation. It adds the
     * divider created in onCreateView and wires a new TeamNewsAdapter to the list. Then it hands
     * off to setRecyclerViewLayoutManager.
     */
    private void setArticles(List<DSPArticle> dspArticles) {
        this.mRecyclerViewTeamNews = this.view.findViewById(R.id.team_news_list);
        if(dividerItemDecoration!=null) {
            this.mRecyclerViewTeamNews.addItemDecoration(dividerItemDecoration);
        }
        // use a linear layout manager
        mLayoutManagerTeamNews = new LinearLayoutManager(getActivity());
        // specify an adapter
        this.mAdapterTeamNews = new TeamNewsAdapter(this, dspArticles, this.mRecyclerViewTeamNews, (DSPBaseActivity) getActivity());
        this.mRecyclerViewTeamNews.setAdapter(this.mAdapterTeamNews);
        // Nested scrolling is disabled for the list, so it does not take part in nested scrolling
        // with an enclosing container.
        ViewCompat.setNestedScrollingEnabled(this.mRecyclerViewTeamNews, false);
        setRecyclerViewLayoutManager();
    }

    /**
     * Swaps in a fresh LinearLayoutManager while keeping the scroll position. Example: if item 3
     * is the first fully visible row under the old manager, the new one scrolls back to 3. On the
     * first call there is no manager yet, so the position is 0.
     */
    public void setRecyclerViewLayoutManager(){
        int scrollPosition = 0;

        // The cast assumes that any manager already set is a LinearLayoutManager.
        // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row is
        // fully visible.
        if (this.mRecyclerViewTeamNews.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) this.mRecyclerViewTeamNews.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        this.mLayoutManagerTeamNews = new LinearLayoutManager(getActivity());
        this.mRecyclerViewTeamNews.setLayoutManager(this.mLayoutManagerTeamNews);
        this.mRecyclerViewTeamNews.scrollToPosition(scrollPosition);
    }
}
