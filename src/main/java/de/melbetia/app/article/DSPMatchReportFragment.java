/*
 * Shows match reports in a swipe-to-refresh screen, either one article chosen by article_id
 * together with its related articles, or every article of a match chosen by match_id. onCreateView
 * picks the path and first tries the application's caches; loadArticle and loadMatchArticles
 * otherwise fetch JSON through the shared Volley queue, parse it with Gson and store the results
 * back in those caches. Both paths end in creatView, which fills contentLinearLayout with the
 * first article, ad slots, spacers and a list of the remaining articles. The ad unit strings and
 * the content layout are set in onCreateView, so every loader and renderer depends on that having
 * run first.
 */
package de.melbetia.app.article;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPJsonArrayRequest;
import de.melbetia.app.DSPJsonObjectRequest;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPParagraph;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSPMatchReportFragment extends Fragment {

    /**
     * Ad unit ids read from string resources in onCreateView; a blank value disables the slot that
     * uses it (first and second rectangle, and the inline ad at the top of each article).
     */
    private String MoMRec_1_Ad;
    private String MoMRec_2_Ad;
    private String MobileAd_InApp;

    private LinearLayout contentLinearLayout = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View view;
    /**
     * Time of the last successful single-article response in milliseconds; -1 means none yet,
     * which lets the first swipe through. Only loadArticle's response handler sets it, so
     * match-list refreshes neither set nor reset the throttle.
     */
    private Long lastRefresh = -1L;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the ids from the fragment arguments; when both are present, article_id wins and
        // match_id is used only as a fallback.
        view = inflater.inflate(R.layout.match_report_fragment, container, false);

        final String match_id = getArguments().getString("match_id");
        final String article_id = getArguments().getString("article_id");

        MoMRec_1_Ad = getResources().getString(R.string.GTM_MoMRec_1_Ad);
        MoMRec_2_Ad = getResources().getString(R.string.GTM_MoMRec_2_Ad);
        MobileAd_InApp = getResources().getString(R.string.GTM_MobileAd_InApp);

        contentLinearLayout = view.findViewById(R.id.content);

        mSwipeRefreshLayout = view.findViewById(R.id.match_report_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Long timestampNow = System.currentTimeMillis();
                        // Throttle: if an article response arrived less than
                        // ARTICLE_SWIPE_TO_REFRESH_INTERVAL ms ago, the spinner is stopped and
                        // nothing is fetched. With lastRefresh still -1, the first condition fails
                        // and the refresh proceeds.
                        if (lastRefresh > -1l && timestampNow - lastRefresh < DSPApplication.ARTICLE_SWIPE_TO_REFRESH_INTERVAL) { // only once a minute
                            mSwipeRefreshLayout.setRefreshing(false);
                            return;
                        }

                        // refresh article
                        if (!Helper.isEmpty(article_id) && getActivity() != null && !getActivity().isFinishing()) {
                            // cache remove article
                            ((DSPApplication) getActivity().getApplication()).currentArticles.remove(article_id);
                            // The cache entry was removed just above, so loadArticle cannot take
                            // its cache shortcut and always sends a request; passing true makes it
                            // skip the rebuild when lastEdited is unchanged.
                            loadArticle(article_id, true);
                        } else if (!Helper.isEmpty(match_id) && getActivity() != null && !getActivity().isFinishing()) {
                            // refresh the reports of the match
                            loadMatchArticles(match_id);
                        }

                    }
                }
        );

        if (article_id != null && !article_id.isEmpty()) {
            loadArticle(article_id, false);
        } else {
            if (match_id != null && !match_id.isEmpty()) {
                // Match path: a cached list from articlesByMatch is rendered directly and no
                // request is made; only a missing entry triggers a network load.
                DSPApplication app = (DSPApplication) getActivity().getApplication();
                Collection<DSPArticle> articleList = app.articlesByMatch.get(match_id);

                if(articleList != null) {
                    // article is already in cache
                    List<DSPArticle> articles = new ArrayList<DSPArticle>(articleList);
                    // A copy is passed so that creatView's subList for the related articles works
                    // on this list rather than on the cached collection.
                    creatView(contentLinearLayout, articles);
                } else {
                    loadMatchArticles(match_id);
                }
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * show article from cache or load it from webserver and create view
     * @param article_id id of the article
     * @param returnUncached true if refresh
     */
    private void loadArticle(final String article_id, final boolean returnUncached) {
        // Cache hit renders immediately and returns without touching the spinner; the refresh path
        // avoids this branch by removing the entry before calling.
        final DSPApplication app = (DSPApplication) getActivity().getApplication();
        final DSPArticle currentArticleCached = app.currentArticles.get(article_id);
        boolean returnCache = currentArticleCached != null;

        if (returnCache) {
            // article is already in cache
            List<DSPArticle> articleList = new ArrayList<DSPArticle>();
            articleList.add(currentArticleCached);

            //add related articles to the article list so they're rendered as well
            if (currentArticleCached.getRelated_articles() != null && !currentArticleCached.getRelated_articles().isEmpty()) {
                // Related articles follow the main article in the list because creatView treats
                // index 0 as the main article and the rest as related.
                articleList.addAll(currentArticleCached.getRelated_articles());
            }
            if (isAdded()) {
                creatView(contentLinearLayout,articleList);
            }
            return;
        }

        final SharedPreferences prefs = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        final String paper = prefs.getString("SP_KEY_SELECTED_PAPER", "");
        // The URL is built from the selected paper id stored in shared preferences; with no
        // selection it falls back to an empty segment.
        final String articleURL = API.API_1_1 + paper + "/app/articles/full/" + article_id + "/" + DSPApplication.RELATED_ARTICLES;

        DSPJsonObjectRequest strReq = new DSPJsonObjectRequest(Request.Method.GET, articleURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                lastRefresh = System.currentTimeMillis();

                // An empty or missing body clears the screen and makes creatView show the "no
                // report" message, because a null list is passed.
                if (response == null || response.length() <= 0) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // remove old content
                                if (contentLinearLayout.getChildCount() > 0) {
                                    contentLinearLayout.removeAllViews();
                                }
                                creatView(contentLinearLayout, null);
                            }
                        });
                    }
                    return;
                }

                // DateDeserializer handles the Date fields of the article JSON; without it Gson
                // would use its default date parsing.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                final DSPArticle article = gson.fromJson(response.toString(), DSPArticle.class);
                if (article == null) {
                    return;
                }

                // on refresh the view is only rebuilt if the article has changed
                boolean returnArticleWithoutChanges = false;

                // Change detection only runs on refresh. It compares the lastEdited of whatever
                // the application returns for this id with the fresh one: equal dates, or both
                // missing while a cached article exists, count as unchanged and skip the rebuild.
                // Example: both dates equal leads to returnArticleWithoutChanges = true and the
                // early return below.
                if (returnUncached) {
                    final DSPArticle currentArticleCachedNoRef = app.getCurrentArticle(article_id);

                    if (currentArticleCachedNoRef != null && currentArticleCachedNoRef.getLastEdited() != null && article.getLastEdited() != null) {
                        returnArticleWithoutChanges = currentArticleCachedNoRef.getLastEdited().equals(article.getLastEdited());
                    } else {
                        if (!(currentArticleCachedNoRef == null) && (currentArticleCachedNoRef.getLastEdited() == null && article.getLastEdited() == null)) {
                            returnArticleWithoutChanges = true;
                        }
                    }
                }

                //add to cache
                app.putCurrentArticle(article.getId().toString(), article);

                if (returnArticleWithoutChanges || article == null || contentLinearLayout == null) {
                    return;
                }

                final List<DSPArticle> articles = new ArrayList<DSPArticle>();
                articles.add(article);

                //add related articles to the articles list so they're rendered as well
                if (article.getRelated_articles() != null && !article.getRelated_articles().isEmpty()) {
                    articles.addAll(article.getRelated_articles());
                }

                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // remove old content
                            if (contentLinearLayout.getChildCount() > 0) {
                                contentLinearLayout.removeAllViews();
                            }
                            creatView(contentLinearLayout, articles);
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only stop the spinner; the current content stays and lastRefresh is not
                // updated, so the user can retry at once.
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

        });

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(strReq);
    }

    private void loadMatchArticles(final String match_id) {
        final SharedPreferences prefs = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        final String paperId = prefs.getString("SP_KEY_SELECTED_PAPER", "");
        final DSPApplication app = (DSPApplication) getActivity().getApplication();

        // path service needed to get Spielberichte
        final String articleURL = API.API_1_1 + paperId + "/app/articles/full/bymatch/" + paperId + "/" + match_id;

        final DSPJsonArrayRequest strReq = new DSPJsonArrayRequest(Request.Method.GET, articleURL, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (response != null && response.length() > 0) {
                    //create article
                    final List<DSPArticle> articles = new ArrayList<DSPArticle>();
                    final GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer());
                    // Each array element is parsed on its own; an element that throws
                    // JSONException is logged and skipped, so one bad entry does not drop the
                    // others. Every parsed article is also cached under its own id.
                    for (int i=0; i < response.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = response.getJSONObject(i);
                            final DSPArticle article = gsonBuilder.create().fromJson(obj.toString(), DSPArticle.class);
                            if (article != null) {
                                app.putCurrentArticle(article.getId().toString(), article);
                                articles.add(article);
                            }
                        } catch (JSONException e) {
                            Log.e("", e.getMessage());
                        }
                    }

                    if (articles.size() > 1) {
                        //sort by weight, then by publication date
                        Collections.sort(articles, new Comparator<DSPArticle>() {
                            @Override
                            public int compare(DSPArticle a1, DSPArticle a2) {
                                int w1 = getWeight(a1);
                                int w2 = getWeight(a2);
                                if (w1 != w2) {
                                    return w2 - w1;
                                } else {
                                    //if a publication date is missing, the article ID is
                                    //used as comparator instead.
                                    Date pd1 = a1.getDateOfIssue();
                                    Date pd2 = a2.getDateOfIssue();
                                    if (pd1 != null && pd2 != null) {
                                        return pd1.compareTo(pd2);
                                    } else {
                                        return a1.getId().compareTo(a2.getId());
                                    }
                                }
                            }
                        });
                    }

                    // add to Cache
                    app.articlesByMatch.put(match_id, articles);

                    // If every element failed to parse, nothing is rendered here and the previous
                    // content remains; only a missing or empty array leads to the "no report"
                    // message below.
                    if (!articles.isEmpty() && contentLinearLayout != null && isAdded()) {
                        // a refresh replaces the reports shown before
                        contentLinearLayout.removeAllViews();
                        creatView(contentLinearLayout, articles);
                    }
                } else {
                    if (isAdded()) {
                        contentLinearLayout.removeAllViews();
                        creatView(contentLinearLayout, null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

        });

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(strReq);
    }

    /**
     * Renders into ll without clearing it; callers that refresh must clear the layout first. The
     * first element is the main article and any further elements become the related list.
     */
    private void creatView(LinearLayout ll, List<DSPArticle> articles) {
        final DSPArticle article = (articles != null && !articles.isEmpty()) ? articles.get(0) : null;

        if (article == null) {
            // no Spielbericht
            TextView textViewNoMatch = new TextView(getActivity());
            textViewNoMatch.setText("Zu diesem Spiel wurde noch kein Spielbericht veröffentlicht.");
            LinearLayout.LayoutParams paramsTextError = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins on LayoutParams are raw pixels, unlike the text size, which is given in sp.
            paramsTextError.topMargin = 100;
            paramsTextError.leftMargin = 20;
            paramsTextError.rightMargin = 20;
            paramsTextError.bottomMargin = 50;
            textViewNoMatch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textViewNoMatch.setTypeface(null, Typeface.BOLD);
            textViewNoMatch.setLayoutParams(paramsTextError);
            textViewNoMatch.setTextColor(Color.BLACK);
            ll.addView(textViewNoMatch);

            // With no report, only the second rectangle ad is shown, then the method returns
            // before spacers and the related list are added.
            if (MoMRec_2_Ad != null && MoMRec_2_Ad.trim().length() > 0) {
                // add ad Inapp
                createAd(ll, MoMRec_2_Ad);
            }

            return;
        } else {
            addArticle(ll, article);
        }

        if (MoMRec_1_Ad != null && MoMRec_1_Ad.trim().length() > 0 && getContext() != null) {
            // add ad Inapp
            createAd(ll, MoMRec_1_Ad);
        }

        // spacer between article and related articles
        final Space spacer1 = new Space(getActivity());
        // Minimum heights of Space views are in pixels; this one separates the article and its ad
        // from the related block.
        spacer1.setMinimumHeight(150);
        ll.addView(spacer1);

        // The related block needs at least two articles, and the cast to DSPBaseActivity in the
        // click handler relies on the instanceof check here.
        if (articles.size() > 1 && getActivity() != null && getActivity() instanceof DSPBaseActivity) {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // add related articles
            final View parent = inflater.inflate(R.layout.related_articles, ll, true);

            final TextView tv = parent.findViewById(R.id.related_articles_header);
            tv.setText("Mehr zum Thema");

            // subList is a view backed by the articles list, so that list must not be structurally
            // changed while the adapter uses it.
            final List<DSPArticle> relatedArticles = articles.subList(1, articles.size());
            final RelatedArticlesArrayAdapter relatedArticlesAdapter = new RelatedArticlesArrayAdapter(getActivity(), relatedArticles);
            relatedArticlesAdapter.notifyDataSetChanged();

            final ListView listView = parent.findViewById(R.id.related_articles_list);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only positive item ids lead to navigation; the id is inserted into the
                    // article URL and passed as the article id. The headline given is the one of
                    // the main article, not of the clicked entry.
                    if (id > 0) {
                        final SharedPreferences prefs = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                        final String paperId = prefs.getString("SP_KEY_SELECTED_PAPER", "");
                        final String articleURL = API.API_1_1 + paperId + "/app/articles/full/" + id + "/" + DSPApplication.RELATED_ARTICLES;

                        // go to article
                        final DSPBaseActivity mainActivity = (DSPBaseActivity) getActivity();
                        mainActivity.loadArticle("" + id, articleURL, article.getHeadline());
                    }
                }
            });

            listView.setAdapter(relatedArticlesAdapter);

            // set dynamic the listview hight
            Helper.setListViewHeightBasedOnChildren(listView);

            // create 2nd banner ad
            final RelativeLayout layoutBanner = parent.findViewById(R.id.related_articles_ad_container);
            if (MoMRec_2_Ad != null && MoMRec_2_Ad.trim().length() > 0) {
                // add ad Inapp
                createAd(layoutBanner, MoMRec_2_Ad);
            } else {
                // Without a second ad unit, the banner container is hidden so it takes no space
                // under the list.
                layoutBanner.setVisibility(View.GONE);
            }

        }

        final Space spacer2 = new Space(getActivity());
        // Bottom spacer of 300 px, added in every non-empty case, so the last content can scroll
        // clear of the screen edge.
        spacer2.setMinimumHeight(300);
        ll.addView(spacer2);
    }

    /**
     * Builds one vertical container per article in this order: optional inline ad, header, teaser,
     * paragraphs, optional author, divider; it is added to ll only once it is complete.
     */
    private void addArticle(LinearLayout ll, DSPArticle article) {
        final LinearLayout llArticle = new LinearLayout(getActivity());
        LinearLayout.LayoutParams paramsArticle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llArticle.setOrientation(LinearLayout.VERTICAL);
        llArticle.setLayoutParams(paramsArticle);

        if (MobileAd_InApp != null && MobileAd_InApp.trim().length() > 0) {
            // add ad Inapp
            ArticleRenderer.renderAd(getActivity(), llArticle, MobileAd_InApp);
        }

        ArticleRenderer.renderArticleHeader(getActivity(), llArticle, article, true);

        String baseURL = Helper.getBaseURL(getActivity());
        ArticleWebViewClient webViewClient = null;
        // Only a value of exactly 1 enables HTML rendering; null or any other value uses the
        // plain-text teaser, and then webViewClient stays null for the paragraphs as well.
        final boolean renderHTMLInApp = article.getRenderHTMLInApp() != null && article.getRenderHTMLInApp() == 1;

        //Teaser
        if (renderHTMLInApp) {
            webViewClient = new ArticleWebViewClient(((DSPBaseActivity) getActivity()));
            ArticleRenderer.addTeaserText(webViewClient, getActivity(), llArticle, baseURL, article);
        } else {
            ArticleRenderer.addTeaserText(getActivity(), llArticle, article);
        }

        for (DSPParagraph paragraph : article.getParagraphs()) {
            ArticleRenderer.addParagraph(getActivity(), llArticle, paragraph, webViewClient);
        }

        // The author line needs displayAuthor set to 1 and both names present; a missing user or
        // name omits it silently.
        if (article.getDisplayAuthor() != null && article.getDisplayAuthor() == 1
                && article.getUser() != null && article.getUser().getFirstName() != null && article.getUser().getLastName() != null) {
            ArticleRenderer.renderAuthor(getActivity(), llArticle, article);
        }

        // add divider
        ArticleRenderer.addDivider(getActivity(), llArticle, 3);

        // add article
        ll.addView(llArticle);
        ll.invalidate();
    }

    /**
     * Sort weight for the match list: -10 for a null article, -5 without a category, -1 for
     * category ids 250, 3271 and 281, and 1 for any other category, so articles in those three
     * categories sort after the rest.
     */
    private int getWeight(DSPArticle a) {
        if (a == null) {
            return -10;
        }

        if (a.getArticleCategory() == null) {
            return -5;
        }

        // The ids are compared with equals against Long values, so getId must return a Long for
        // these to match.
        if (a.getArticleCategory().getId().equals(250L)
            || a.getArticleCategory().getId().equals(3271L) ||
            a.getArticleCategory().getId().equals(281L)) {

            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Adds one medium-rectangle Ad Manager banner to layout. With no unit id or no live activity
     * the whole target layout is hidden instead, so callers must not pass a layout that holds
     * other content they want to keep visible.
     */
    protected void createAd(ViewGroup layout, final String adUnitId) {
        if(layout == null){
            return;
        }

        if (adUnitId == null || "".equals(adUnitId.trim()) || getContext() == null || getActivity() == null || getActivity().isFinishing()) {
            layout.setVisibility(View.GONE);
            return;
        }

        final LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so the ad view can be placed in its container before
        // the wrapper is added to layout at the end.
        final View llNew = mInflater.inflate(R.layout.adtech_container, layout, false);

        final RelativeLayout bannerContainer = llNew.findViewById(R.id.ad_container);

        AdManagerAdView adView = new AdManagerAdView(getContext());
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);

        bannerContainer.addView(adView);

        // Request an Ad
        AdManagerAdRequest dfpRequest = new AdManagerAdRequest.Builder().build();
        // loadAd only starts an asynchronous request; the banner fills the container when the ad
        // arrives and leaves it empty if loading fails.
        adView.loadAd(dfpRequest);

        layout.addView(llNew);
    }
}
