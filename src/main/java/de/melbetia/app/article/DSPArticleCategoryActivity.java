/*
 * Shows the teasers of one article category in a list, with a back button, a home button and an
 * ad. onCreate reads the category id and name from the intent. Teasers already stored in the
 * application's categoryArticles map under that id are shown at once; otherwise they are requested
 * from the API, parsed with Gson, shown and stored in that map. setArticles derives the title from
 * the teasers when the intent had no name, then builds the adapter. setRecyclerViewLayoutManager
 * installs the layout manager while keeping the scroll position.
 */
package de.melbetia.app.article;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPJsonObjectRequest;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPArticleTeaser;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSPArticleCategoryActivity extends DSPBaseActivity {

    /**
     * Taken from the intent; when the intent gave none, setArticles fills it from the first teaser
     * that has a category.
     */
    private String category_name;

    /**
     * Replaced each time setRecyclerViewLayoutManager runs.
     */
    protected RecyclerView.LayoutManager mLayoutManagerArticles;
    protected ArticleCategoryAdapter mAdapterArticles;
    protected RecyclerView mRecyclerViewArticles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.article_category_activity);

        // create ad container
        RelativeLayout adContainer = findViewById(R.id.article_category_ad_container);
        // The ad unit id comes from a string resource.
        createAd(adContainer, getResources().getString(R.string.GTM_MoMRec_1_Ad), this);

        ImageButton backButton = findViewById(R.id.articleCategoryBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        FloatingActionButton floatingHomeButton = findViewById(R.id.floatingHomeButton);
        floatingHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentMainActivity = new Intent(DSPArticleCategoryActivity.this, DSPMainActivity.class);
                // CLEAR_TOP returns to an existing main activity and closes the screens above it
                // instead of stacking another one.
                intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentMainActivity);
            }
        });

        String category_id = getIntent().getStringExtra("category_id");
        category_name = getIntent().getStringExtra("category_name");
        if(this.mFirebaseAnalytics != null) {
            // Analytics gets the category name, or the id when the name is empty.
            this.mFirebaseAnalytics.setUserProperty("Category", ! Helper.isEmpty(category_name) ? category_name : category_id);
        }

        // A blank name leaves the title view as the layout set it until setArticles can derive
        // one.
        if (category_name != null && ! "".equalsIgnoreCase(category_name.trim())) {
            ((TextView) findViewById(R.id.articleCategoryTitle)).setText(category_name);
        }

        // Without a category id nothing is loaded and the list stays empty.
        if (category_id != null && !category_id.isEmpty()) {

            DSPApplication application = (DSPApplication) getApplication();
            // The cache is keyed by category id; an empty cached list counts as a miss and
            // triggers a new request.
            List<DSPArticleTeaser> articleTeasersFromCache = application.categoryArticles.get(category_id);

            if (articleTeasersFromCache != null && !articleTeasersFromCache.isEmpty()) {
                // wenn wir die Artikel bereits im Speicher haben, einfach anzeigen
                setArticles(articleTeasersFromCache);
            } else {
                // Lade die Artikel von Server
                SharedPreferences preferences = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                // The paper id appears twice in the path. Example: paper "7" and category "12"
                // give API_1_0 + "7/app/articles/category/7/12/20".
                String paper_id = preferences.getString("SP_KEY_SELECTED_PAPER", "");


                String url = API.API_1_0 + paper_id + "/app/articles/category/" +
                        paper_id + "/" + category_id + "/20";
                DSPJsonObjectRequest jsObjRequest = new DSPJsonObjectRequest
                        (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                // A missing key, an empty array or a JSON error shows nothing and
                                // caches nothing.
                                if (response.has("articles_by_category")) {

                                    try {
                                        JSONArray articleTeaserList = response.getJSONArray("articles_by_category");

                                        if (articleTeaserList != null && articleTeaserList.length() > 0) {
                                            List<DSPArticleTeaser> articles = new ArrayList<DSPArticleTeaser>();

                                            // The registered DateDeserializer lets Gson fill the
                                            // teasers' Date fields.
                                            GsonBuilder gsonBuilder = new GsonBuilder();
                                            gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                                            Gson gson = gsonBuilder.create();

                                            for (int i = 0; i < articleTeaserList.length(); i++) {

                                                // Each element is written back to a string for Gson;
                                                // null results are skipped.
                                                JSONObject teaser = articleTeaserList.getJSONObject(i);

                                                DSPArticleTeaser newsTeaser = gson.fromJson(
                                                        teaser.toString(), DSPArticleTeaser.class);
                                                if (newsTeaser != null) {
                                                    articles.add(newsTeaser);
                                                }
                                            }

                                            // set articles to view
                                            setArticles(articles);
                                            // Stored only after a non-empty parse, so the next
                                            // opening of this category skips the request.
                                            application.categoryArticles.put(category_id, articles);
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            // Network errors are ignored and leave the list empty.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                RequestQueueSingleton.getInstance(DSPArticleCategoryActivity.this).addToRequestQueue(jsObjRequest);

            }
        }

    }

    private void setArticles(List<DSPArticleTeaser> articles) {
        // Derives the title only when the intent name is null or blank. Example: teasers with
        // categories null, "" and "Sport" give the title "Sport".
        if (category_name == null || ("".equalsIgnoreCase(category_name.trim()) && articles != null)) {
            for (DSPArticleTeaser articleTeaser : articles) {
                String category = articleTeaser.getArticleCategory();
                if (category != null && category.trim().length() > 0) {
                    category_name = category;
                    break;
                }
            }

            if (category_name != null && ! "".equalsIgnoreCase(category_name.trim())) {
                ((TextView) findViewById(R.id.articleCategoryTitle)).setText(category_name);
            }
        }

        this.mRecyclerViewArticles = findViewById(R.id.article_category_list);
        // Each call adds another divider; onCreate reaches this method at most once, from either
        // the cache or the response.
        this.mRecyclerViewArticles.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
        // This manager is not attached here; setRecyclerViewLayoutManager creates and sets its
        // own.
        this.mLayoutManagerArticles = new LinearLayoutManager(this);

        mAdapterArticles = new ArticleCategoryAdapter(this, articles, mRecyclerViewArticles, this);
        this.mRecyclerViewArticles.setAdapter(mAdapterArticles);

        ViewCompat.setNestedScrollingEnabled(this.mRecyclerViewArticles, false);

        this.setRecyclerViewLayoutManager();
    }

    /**
     * Keep the first completely visible item when setting a new LayoutManager
     */
    public void setRecyclerViewLayoutManager() {
        // Stays 0 on the first call, when the list has no layout manager yet.
        int scrollPosition = 0;

        if (this.mRecyclerViewArticles.getLayoutManager() != null) {
            // The cast holds because this method is the only place here that sets a layout
            // manager, and it always sets a LinearLayoutManager.
            scrollPosition = ((LinearLayoutManager) this.mRecyclerViewArticles.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        this.mLayoutManagerArticles = new LinearLayoutManager(this);
        this.mRecyclerViewArticles.setLayoutManager(mLayoutManagerArticles);
        // Scrolls the new manager back to the first item that was fully visible.
        this.mRecyclerViewArticles.scrollToPosition(scrollPosition);
    }

}
