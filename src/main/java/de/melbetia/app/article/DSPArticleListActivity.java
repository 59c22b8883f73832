/*
 * Shows one article screen: the article is taken from the application's in-memory cache by the
 * "article_id" intent extra, or fetched from the API when it is not cached, then built into a
 * scrolling column of views. creatView assembles the page from addArticle (the body), createAd (ad
 * slots) and a related-articles list. A swipe to refresh calls requestArticle again, throttled by
 * lastRefresh. The response replaces the cached article and rebuilds the page only when its edit
 * date changed. The three ad unit ids are read in onCreate before any view building, and every
 * builder checks them for emptiness.
 */
package de.melbetia.app.article;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.GsonBuilder;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPJsonObjectRequest;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.SaveArticleTask;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPParagraph;
import de.melbetia.app.model.DSPTeamOfTheWeekPlayer;
import de.melbetia.app.model.DateDeserializer;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity that renders an article plus its ads, related articles and team-of-the-week strip; see
 * the file overview for the load and refresh flow.
 */
public class DSPArticleListActivity extends DSPBaseActivity {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Time in milliseconds of the last API response (success or empty), or -1 before any response;
     * only the refresh listener reads it, and error responses leave it unchanged so a failed
     * refresh can be retried at once.
     */
    private Long lastRefresh = -1L;

    //AdTech
    private String MoMRec_1_Ad;
    /**
     * Ad unit ids read from string resources in onCreate; a null or blank value disables that ad
     * slot in creatView, addArticle and createAd.
     */
    private String MoMRec_2_Ad;
    private String MobileAd_InApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dsp_article_list_activity);

        // Both extras may be missing: a null or empty article_id means nothing is shown or
        // requested, and a blank title falls back to the cached article's category name.
        final String article_id = getIntent().getStringExtra("article_id");
        final String title = getIntent().getStringExtra("title");
        if(mFirebaseAnalytics != null){
            mFirebaseAnalytics.setUserProperty("Article", article_id);
            // The select-content event is only logged when an id is present, while the user
            // property is set with whatever the extra holds.
            if(article_id != null){
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, article_id);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, article_id);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Article");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
        //AdTech
        MoMRec_1_Ad = getResources().getString(R.string.GTM_MoMRec_1_Ad);
        MoMRec_2_Ad = getResources().getString(R.string.GTM_MoMRec_2_Ad);
        MobileAd_InApp = getResources().getString(R.string.GTM_MobileAd_InApp);

        mSwipeRefreshLayout = findViewById(R.id.article_list_swipe_refresh_layout);
        // A pull to refresh always requests with update=true, so the response is compared with the
        // cached copy before the view is rebuilt.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Long now = System.currentTimeMillis();
                        // refreshes within one minute of the last successful load are ignored
                        if(lastRefresh > -1 && now - lastRefresh < 60000){
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        else{
                            requestArticle(article_id, true);
                        }
                    }
                }
        );

        ImageButton backButton = findViewById(R.id.articleListBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Sharing works only for an article already in the application cache; otherwise the tap
        // does nothing.
        ImageButton shareButton = findViewById(R.id.articleListShareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DSPApplication currentApp = (DSPApplication) getApplication();
                DSPArticle currentArticle = currentApp.getCurrentArticle(article_id);
                if(currentArticle != null){
                    SharedPreferences sp = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                    String currentPaperName = sp.getString("SP_KEY_PAPER_NAME", "");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Neuer Artikel auf " + currentPaperName + ": " + currentArticle.getHeadline());
                    // The shared text is the article's mobile web URL built from the base URL and
                    // the article id; the subject uses the paper name stored in shared
                    // preferences, empty if never set.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Helper.getBaseURL(currentApp) + "mobile/artikel.page?id=" + currentArticle.getId());
                    sendIntent.setType("text/plain");
                    DSPArticleListActivity.this.startActivity(Intent.createChooser(sendIntent, "Senden an..."));
                }
            }
        });

        FloatingActionButton home_button = findViewById(R.id.floatingHomeButton);
        home_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(DSPArticleListActivity.this, DSPMainActivity.class);
                // CLEAR_TOP together with REORDER_TO_FRONT returns to an existing main activity
                // instead of stacking a new one on top of this screen.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent);
            }
        });



        final LinearLayout contentLinearLayout = findViewById(R.id.content);
        final ImageView teaserImageView = findViewById(R.id.articleTeaserImage);
        final ImageView scopeview = findViewById(R.id.scopeview);
        TextView listTitle = findViewById(R.id.articleListTitle);
        final TextView imageDescription = findViewById(R.id.articleTeaserImageText);
        final NestedScrollView contentScrollView = findViewById(R.id.contentScrollView);

        if(title != null && !"".equals(title.trim())){
            listTitle.setText(title);
        }
        // Cache hit renders at once; cache miss falls through to a network request with
        // update=false, which always builds the view.
        if(article_id != null && !article_id.isEmpty()){
            DSPApplication currentApp = (DSPApplication) this.getApplication();
            final DSPArticle dspArticle = currentApp.getCurrentArticle(article_id);

            if(dspArticle != null){
                if((title == null || "".equals(title.trim())) && dspArticle.getArticleCategory() != null) {
                    listTitle.setText(dspArticle.getArticleCategory().getName());
                }

                // A blank image description hides the caption view rather than showing an empty
                // line.
                if(dspArticle.getImageDescription() != null && !"".equals(dspArticle.getImageDescription().trim())){
                    imageDescription.setText(dspArticle.getImageDescription());
                }
                else{
                    imageDescription.setVisibility(View.GONE);
                }

                creatView(contentLinearLayout, teaserImageView, dspArticle);
                // Posted so the scroll reset runs after the freshly added views are laid out;
                // scrolling earlier would be undone when the content height changes.
                contentScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                contentScrollView.scrollTo(0, 0);
                            }
                        }
                );

            }
            else {
                requestArticle(article_id, false);
            }
        }
    }

    /**
     * Fetches the full article, including related articles, for the selected paper; for paper
     * "abc" and id "123" the URL is API_1_1 + "abc/app/articles/full/123/" + RELATED_ARTICLES.
     * With update=false the result is always rendered, with update=true only when its edit date
     * differs from the cached copy.
     */
    private void requestArticle(final String article_id, final boolean update) {
        SharedPreferences sp = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String url = API.API_1_1 + sp.getString("SP_KEY_SELECTED_PAPER", "") +
                "/app/articles/full/" + article_id + "/" + DSPApplication.RELATED_ARTICLES;

        DSPJsonObjectRequest jsonObjectRequest = new DSPJsonObjectRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner is stopped and the refresh timestamp recorded before any
                        // parsing, so even an empty response counts for the one-minute throttle.
                        if(mSwipeRefreshLayout != null)
                            mSwipeRefreshLayout.setRefreshing(false);
                        lastRefresh = System.currentTimeMillis();
                        if(response == null || response.length() <= 0){
                            return;
                        }
                        // Gson parses the JSON with a custom Date deserializer, so date fields in
                        // DSPArticle come from DateDeserializer rather than Gson's default format.
                        DSPArticle dspArticle = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new DateDeserializer())
                                .create().fromJson(response.toString(), DSPArticle.class);
                        // The activity may have been closed while the request was in flight;
                        // returning here avoids touching its views.
                        if (isFinishing() || dspArticle == null) {
                            return;
                        }

                        DSPApplication application = (DSPApplication)DSPArticleListActivity.this.getApplication();

                        // on refresh the view is only rebuilt if the article was edited in the meantime
                        boolean update_view;
                        if(update){
                            DSPArticle currentArticle = application.getCurrentArticle(article_id);
                            // Cases: no cached article, or exactly one of the two edit dates
                            // missing, gives true; both dates missing on an existing cached
                            // article gives false; both present rebuilds only when they differ.
                            if(currentArticle == null || currentArticle.getLastEdited() == null || dspArticle.getLastEdited() == null){
                                update_view = !(currentArticle != null && currentArticle.getLastEdited() == null && dspArticle.getLastEdited() == null);
                            }
                            else{
                                update_view = !currentArticle.getLastEdited().equals(dspArticle.getLastEdited());
                            }
                        }
                        else{
                            update_view = true;
                        }

                        // The cache is replaced before the rebuild decision is acted on, so the
                        // next refresh compares against this newest copy even when the view was
                        // kept.
                        application.putCurrentArticle(dspArticle.getId().toString(), dspArticle);
                        if(update_view){
                            final TextView imageDescriptionTextView = findViewById(R.id.articleTeaserImageText);
                            final LinearLayout contentLinearLayout = findViewById(R.id.content);
                            final ImageView teaserImageView = findViewById(R.id.articleTeaserImage);

                            if(dspArticle.getImageDescription() != null && !"".equals(dspArticle.getImageDescription().trim())){
                                imageDescriptionTextView.setText(dspArticle.getImageDescription());
                            }
                            else{
                                imageDescriptionTextView.setVisibility(View.GONE);
                            }

                            if (!isFinishing()) {
                                // The raw response is handed to SaveArticleTask only when the view
                                // is being rebuilt, so an unchanged article is not saved again.
                                new SaveArticleTask(DSPArticleListActivity.this.application, article_id).execute(response);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Existing children are cleared first because creatView
                                        // only appends; without this a refresh would show the
                                        // article twice.
                                        if (contentLinearLayout.getChildCount() > 0) {
                                            contentLinearLayout.removeAllViews();
                                        }
                                        creatView(contentLinearLayout, teaserImageView, dspArticle);
                                    }
                                });
                            }
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only stop the spinner; the page keeps what it already shows.
                if(mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Builds the full page into contentLinearLayout in a fixed order: teaser image, article body,
     * first ad, then (on newer Android versions) related articles with an optional second ad, and
     * finally a bottom spacer.
     */
    private void creatView(final LinearLayout contentLinearLayout, ImageView teaserImageView, final DSPArticle dspArticle){
        if (teaserImageView != null && dspArticle.getTeaserImageKey() != null) {
            String baseUrl = Helper.getBaseURL(this);
            Glide.with(this)
                    .load(baseUrl + "fotos/at/default/" + dspArticle.getTeaserImageKey())
                    .into(teaserImageView);
            teaserImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isFinishing()){
                        onImageClicked(dspArticle, dspArticle.getTeaserImageKey());
                    }
                }
            });
        }
        // showTitle is false here; the headline part of the header is left to ArticleRenderer with
        // that flag.
        addArticle(contentLinearLayout, dspArticle, false);
        if(MoMRec_1_Ad != null && MoMRec_1_Ad.trim().length() > 0){
            createAd(contentLinearLayout, MoMRec_1_Ad);
        }

        // The condition is true only for Android 6.0 (API 23) and above; older devices get neither
        // the related-articles block nor its spacer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Space space = new Space(this);
            space.setMinimumHeight(20);
            contentLinearLayout.addView(space);

            DSPApplication currentApp = (DSPApplication) getApplication();
            // At most 10 related articles are requested from the application; an empty list skips
            // the whole block, including the second ad container.
            List<DSPArticle> relatedArticles = currentApp.getRelatedArticles(dspArticle, 10);
            if (relatedArticles.size() > 0) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with attachToRoot=true adds the related layout to the content column
                // and returns that root, which is then searched for its header, list and ad
                // container.
                View relatedView = inflater.inflate(R.layout.related_articles, contentLinearLayout, true);

                TextView relatedTextView = relatedView.findViewById(R.id.related_articles_header);
                relatedTextView.setText("Mehr zum Thema");

                // Sorted by issue date before the adapter is built, so the list order follows
                // DSPArticle's date comparator rather than the server order.
                Collections.sort(relatedArticles, DSPArticle.getDateOfIssueComparator());

                RelatedArticlesArrayAdapter articlesAdapter = new RelatedArticlesArrayAdapter(this, relatedArticles);
                articlesAdapter.notifyDataSetChanged();
                ListView articlesListView = relatedView.findViewById(R.id.related_articles_list);
                articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row id from the adapter is used as the article id; rows with id 0 or
                        // less are not clickable targets.
                        if(id > 0){
                            SharedPreferences sp = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                            String url = API.API_1_1 + sp.getString("SP_KEY_SELECTED_PAPER", "") +
                                    "/app/articles/full/" + id + "/" + DSPApplication.RELATED_ARTICLES;

                            // The current article's headline is passed along with the related
                            // article's id and full-article URL.
                            loadArticle("" + id, url, dspArticle.getHeadline());
                        }
                    }
                });
                articlesListView.setAdapter(articlesAdapter);
                // The list sits inside a scroll view, so its height is fixed from its children to
                // make all rows visible instead of a single scrolling row.
                Helper.setListViewHeightBasedOnChildren(articlesListView);
                RelativeLayout adLayoutView = relatedView.findViewById(R.id.related_articles_ad_container);

                // The second ad goes here only for short articles (no paragraphs or fewer than 5);
                // longer articles already received it inside the body in addArticle, so each page
                // shows it at most once.
                if(MoMRec_2_Ad != null && MoMRec_2_Ad.trim().length() > 0 && (dspArticle.getParagraphs() == null || dspArticle.getParagraphs().size() < 5)){
                    createAd(adLayoutView, MoMRec_2_Ad);
                }
                else{
                    adLayoutView.setVisibility(View.GONE);
                }
            }
        }

        // Added on every call, after the version-dependent block, as trailing space at the end of
        // the content.
        Space space2 = new Space(this);
        space2.setMinimumHeight(300);
        contentLinearLayout.addView(space2);
    }

    /**
     * Builds one article block and appends it to view: border, spacer, optional in-app ad, header,
     * teaser text, paragraphs with an optional mid-text ad, team-of-the-week strip, optional
     * author line and a closing divider.
     */
    private void addArticle(LinearLayout view, DSPArticle dspArticle, boolean showTitle) {
        LinearLayout articleLinearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams articleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        articleLinearLayout.setOrientation(LinearLayout.VERTICAL);
        articleLinearLayout.setLayoutParams(articleLayoutParams);

        View articleBorder = new View(this);
        LinearLayout.LayoutParams borderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The border height comes from a dimension resource in pixels, while the spacers below use
        // fixed pixel heights.
        borderLayoutParams.height = (int) getResources().getDimension(R.dimen.teaser_image_border_height);
        articleBorder.setLayoutParams(borderLayoutParams);
        articleBorder.setBackgroundColor(getResources().getColor(R.color.teaser_image_border_color));
        articleLinearLayout.addView(articleBorder);

        Space space = new Space(this);
        space.setMinimumHeight(30);
        articleLinearLayout.addView(space);

        if(MobileAd_InApp != null && MobileAd_InApp.trim().length() > 0){
            ArticleRenderer.renderAd(this, articleLinearLayout, MobileAd_InApp);

            Space space2 = new Space(this);
            space2.setMinimumHeight(30);
            articleLinearLayout.addView(space2);
        }


        ArticleRenderer.renderArticleHeader(this, articleLinearLayout, dspArticle, showTitle);
        ArticleWebViewClient articleWebViewClient = null;
        String baseURL = Helper.getBaseURL(this);

        // Only an explicit value of 1 renders the teaser as HTML; null or any other value uses the
        // plain-text path.
        boolean renderTeaserHTMLasWebView = dspArticle.getRenderHTMLInApp() != null && dspArticle.getRenderHTMLInApp() == 1;
        if(renderTeaserHTMLasWebView){
            // The same web view client is passed to every paragraph below; in the plain-text case
            // it stays null.
            articleWebViewClient = new ArticleWebViewClient(this);
            ArticleRenderer.addTeaserText(articleWebViewClient, this, articleLinearLayout, baseURL, dspArticle);
        }
        else{
            ArticleRenderer.addTeaserText(this, articleLinearLayout, dspArticle);
        }

        int i = 0;
        // long articles get an ad before the fifth paragraph
        boolean advertisingseparatorNeeded = dspArticle.getParagraphs() != null && dspArticle.getParagraphs().size() >= 5;
        if (dspArticle.getParagraphs() != null) {
            for (DSPParagraph paragraph : dspArticle.getParagraphs()) {
                if(advertisingseparatorNeeded){
                    if(i == 3){
                        // A blank second ad unit skips both the ad and its 50-pixel spacer,
                        // leaving the paragraphs contiguous.
                        if(MoMRec_2_Ad != null && MoMRec_2_Ad.trim().length() > 0){
                            createAd(articleLinearLayout, MoMRec_2_Ad);
                            Space space2 = new Space(this);
                            space2.setMinimumHeight(50);
                            articleLinearLayout.addView(space2);
                        }
                    }
                    i++;
                }
                ArticleRenderer.addParagraph(this, articleLinearLayout, paragraph, articleWebViewClient);
            }
        }

        // The team-of-the-week strip is a horizontally scrolling row with one inflated card per
        // player, preceded by a bold headline.
        if(dspArticle.getTeamOfTheWeekPlayers() != null && dspArticle.getTeamOfTheWeekPlayers().size() > 0){
            TextView teamHeadline = new TextView(this);
            teamHeadline.setTypeface(null, Typeface.BOLD);
            teamHeadline.setText("Die Elf des Tages");
            LinearLayout.LayoutParams headlineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            headlineLayoutParams.topMargin = 50;
            headlineLayoutParams.bottomMargin = 20;
            headlineLayoutParams.leftMargin = 20;
            headlineLayoutParams.rightMargin = 20;
            teamHeadline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            teamHeadline.setLayoutParams(headlineLayoutParams);
            teamHeadline.setTextColor(Color.BLACK);
            teamHeadline.setBackgroundColor(Color.WHITE);
            articleLinearLayout.addView(teamHeadline);

            HorizontalScrollView teamScrollView = new HorizontalScrollView(this);
            teamScrollView.setVerticalScrollBarEnabled(false);
            teamScrollView.setHorizontalScrollBarEnabled(false);
            LinearLayout.LayoutParams scrollViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            scrollViewLayoutParams.topMargin = 20;
            scrollViewLayoutParams.bottomMargin = 50;
            teamScrollView.setLayoutParams(scrollViewLayoutParams);
            LinearLayout teamLinearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams teamLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            teamLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            teamLinearLayout.setLayoutParams(teamLayoutParams);
            teamScrollView.addView(teamLinearLayout);

            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (final DSPTeamOfTheWeekPlayer player: dspArticle.getTeamOfTheWeekPlayers()) {
                View playerView = inflater.inflate(R.layout.team_of_the_week_player, teamScrollView, false);
                TextView playerTextView = playerView.findViewById(R.id.team_of_the_week_player_text);
                final ImageView playerImageView = playerView.findViewById(R.id.team_of_the_week_player_image);
                final ImageView playerTeamLogo = playerView.findViewById(R.id.team_of_the_week_team_logo);
                // Card text is "position: first last", e.g. "Torwart: Max Muster"; the player,
                // person and name getters are called without null checks.
                playerTextView.setText(player.getPositionName() + ": " + player.getPlayer().getPerson().getFirstName() + " " + player.getPlayer().getPerson().getLastName());
                // A player without a team id gets no logo view at all instead of an empty image.
                if(player.getFkTeam() != null){
                    final Handler handler = new Handler();
                    // For team 42 the first try is baseURL + "files/TL_42_thumbnail"; on failure
                    // the logo block URL with id=42&type=thumbnail is loaded into the same view.
                    Glide
                            .with(this)
                            .load(baseURL + "files/TL_" + player.getFkTeam() + "_thumbnail")
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // fall back to the logo block if the cached file is missing
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Glide
                                                    .with(DSPArticleListActivity.this)
                                                    .load(baseURL + "blocks/team/logo.block" + "?id=" + player.getFkTeam() + "&type=thumbnail")
                                                    .into(playerTeamLogo);

                                        }
                                    });
                                    // Returning true tells Glide the failure is handled, so it
                                    // does not apply its own error handling to the target that the
                                    // fallback is about to fill.
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Returning false lets Glide set the loaded drawable on the
                                    // target as usual.
                                    return false;
                                }
                            }).into(playerTeamLogo);
                }
                else{
                    playerTeamLogo.setVisibility(View.GONE);
                }
                final Handler handler = new Handler();
                // The player photo follows the same pattern: "files/PP_<id>_full" first, then the
                // player picture block with type=full if that fails.
                Glide
                    .with(this)
                    .load(baseURL + "files/PP_" + player.getFkPlayer() + "_full")
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // fall back to the player picture block if the cached file is missing
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Glide
                                            .with(DSPArticleListActivity.this)
                                            .load(baseURL + "blocks/playerPicture.block" + "?id=" + player.getFkPlayer() + "&type=full")
                                            .into(playerImageView);
                                }
                            });
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(playerImageView);

                playerImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a photo opens a gallery over all players of this article,
                        // starting from the tapped player's id.
                        openTeamOfTheWeekGallery(dspArticle.getTeamOfTheWeekPlayers(), player.getFkPlayer());
                    }
                });
                teamLinearLayout.addView(playerView);
            }

            articleLinearLayout.addView(teamScrollView);
        }

        // The author line needs the display flag set to exactly 1 and a user with both first and
        // last name.
        if(dspArticle.getDisplayAuthor() != null && dspArticle.getDisplayAuthor() == 1 &&
                dspArticle.getUser() != null && dspArticle.getUser().getFirstName() != null && dspArticle.getUser().getLastName() != null){
            ArticleRenderer.renderAuthor(this, articleLinearLayout, dspArticle);
        }

        ArticleRenderer.addDivider(this, articleLinearLayout, 3);
        view.addView(articleLinearLayout);
        // Invalidated so the parent redraws with the new block.
        view.invalidate();
    }

    /**
     * Adds a medium-rectangle Ad Manager banner for adUnitId to parent inside an inflated
     * container; a null parent is ignored, and a blank id or a finishing activity hides parent
     * instead.
     */
    protected void createAd(final ViewGroup parent, String adUnitId){
        if(parent == null){
            return;
        }

        if (adUnitId != null && !"".equals(adUnitId.trim()) && !isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot=false so the container is only added to parent after the
            // ad view and listener are set up.
            final View adViewContainer = inflater.inflate(R.layout.adtech_container, parent, false);
            RelativeLayout adLayout = adViewContainer.findViewById(R.id.ad_container);
            AdManagerAdView adView = new AdManagerAdView(this);
            adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(adUnitId);
            adLayout.addView(adView);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    if(parent.getVisibility() != View.VISIBLE){
                        adViewContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    // A failed load removes the container from layout so no blank 300x250 box is
                    // left in the page.
                    adViewContainer.setVisibility(View.GONE);
                }
            });
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            adView.loadAd(adRequest);
            // The container is added right after the load starts; its visibility is then changed
            // only by the listener callbacks.
            parent.addView(adViewContainer);
        }
        else{
            parent.setVisibility(View.GONE);
        }
    }
}
