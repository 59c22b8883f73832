/*
 * Requests only happen when exactly one parameter is passed; with no parameter or with several,
 * nothing is sent. A response without "articles_by_category", or with an empty array, or a request
 * error leaves the stored list for that category as it was and sends no broadcast. Dates in the
 * teasers are parsed through DateDeserializer.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;

import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPArticleTeaser;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches up to maxArticles teasers (default 3) for one category and stores them in
 * application.categoryArticles under the category id. doInBackground only enqueues the request,
 * and the result arrives later in the listener, which announces it ("category_articles_loaded").
 */
public class LoadArticleCategoryTask extends AsyncTask<String, Void, Void> {

    private DSPApplication application;
    /**
     * The default of 3 is always overwritten by the constructors, and the value becomes the last
     * path segment of the request.
     */
    private int maxArticles = 3;

    public LoadArticleCategoryTask(final DSPApplication application, int maxArticles) {
        this.application = application;
        this.maxArticles = maxArticles;
    }

    public LoadArticleCategoryTask(final DSPApplication application) {
        this(application, 3);
    }

    @Override
    protected Void doInBackground(String... params) {
        // The single parameter is the category id, which is used both in the URL and as the map
        // key.
        if (params != null && params.length == 1) {
            final String category_id = params[0];
            final SharedPreferences spDSP = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            String selectedPaper = spDSP.getString("SP_KEY_SELECTED_PAPER", "");

            // Example: paper "p", category "7" and a maximum of 3 request API_1_0 +
            // "p/app/articles/category/p/7/3".
            String loadArticleCategory = API.API_1_0 + selectedPaper + "/app/articles/category/" + selectedPaper + "/" + category_id + "/" + this.maxArticles;

            DSPJsonObjectRequest jsonObjectRequest = new DSPJsonObjectRequest(Request.Method.GET, loadArticleCategory, null, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (jsonObject.has("articles_by_category")) {
                        try {
                            JSONArray articlesArray = jsonObject.getJSONArray("articles_by_category");
                            if (articlesArray != null && articlesArray.length() > 0) {
                                List<DSPArticleTeaser> articles = new ArrayList<>();
                                // The builder is set up once with the Date adapter, and create()
                                // builds a Gson instance for each element.
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                                for (int i = 0; i < articlesArray.length(); i++) {
                                    JSONObject value = articlesArray.getJSONObject(i);
                                    DSPArticleTeaser article = gsonBuilder.create().fromJson(value.toString(), DSPArticleTeaser.class);
                                    // Elements that Gson maps to null are dropped, so the list may
                                    // hold fewer teasers than the array.
                                    if (article != null) {
                                        articles.add(article);
                                    }
                                }
                                // The new list replaces any earlier list for this category, and
                                // the broadcast comes after the store so receivers read the new
                                // teasers.
                                application.categoryArticles.put(category_id, articles);
                                LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent("category_articles_loaded"));
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            RequestQueueSingleton.getInstance(application).addToRequestQueue(jsonObjectRequest);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {

    }
}
