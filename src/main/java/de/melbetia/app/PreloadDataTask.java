/*
 * Fills the application's in-memory map of current articles in the background. It walks the sorted
 * article list and skips articles already held. Each recent article is loaded from its on-disk
 * cache file if that file parses. Otherwise a full-article GET is queued with Volley, up to a
 * fixed number of requests per run. Responses are parsed with Gson, stored in the same map and
 * written back to the cache, so a later run can load them from disk.
 */
package de.melbetia.app;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;

import de.melbetia.app.model.API;
import de.melbetia.app.model.Article;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DateDeserializer;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PreloadDataTask extends AsyncTask<Void, Void, Void>{
    private DSPApplication application;

    public PreloadDataTask(DSPApplication application) {
        this.application = application;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Read once and reused for every request URL built below.
        String selectedPaper = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "");
        List<Article> articles = ArticlesManager.getInstance(application).getSortedList();
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates in the JSON go through DateDeserializer; the same builder serves both the cache
        // path and the response callbacks.
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        // Counts the articles that reach the network step, whether or not a request is queued for
        // them.
        int newArticles = 0;
        for (final Article article : articles) {
            if (application.currentArticles.containsKey(article.getIdString())) {
                continue;
            }
            // Hours divided by 24.0 gives days, e.g. 60 hours is 2.5 days. The loop ends here
            // rather than skipping, so every later article is left out too, which fits a list
            // ordered newest first.
            if(Helper.diffHours(new Date(), article.getDateOfIssue())/24.0 > DSPApplication.PRELOAD_CURRENT_ARTICLES_MAX_AGE){
                break;
            }

            File articlesCacheFile = Helper.getArticleCacheFile(application, article.getIdString());
            // A cached copy that parses to an article is used and no request is made; an
            // unreadable or empty file falls through to the network step.
            if(articlesCacheFile.exists() && !isCancelled()){
                JSONObject savedArticleJson = HttpHelper.loadArticleFromInternalStorage(articlesCacheFile, article.getIdString());
                if (savedArticleJson != null && savedArticleJson.length() > 0) {
                    DSPArticle dspArticle = gsonBuilder.create().fromJson(savedArticleJson.toString(), DSPArticle.class);
                    if (dspArticle != null) {
                        application.putCurrentArticle(dspArticle.getId().toString(), dspArticle);
                        continue;
                    }
                }
            }
            // Post-increment compares the old count: with a maximum of 2, the first two articles
            // reaching here get requests and every later one is skipped.
            if (newArticles++ < DSPApplication.PRELOAD_ARTICLES_MAX) {
                String url = API.API_1_1 + selectedPaper + "/app/articles/full/" + article.getId() + "/0";
                DSPJsonObjectRequest jsObjRequest = new DSPJsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                // The response can arrive after doInBackground has returned, so
                                // cancellation is checked again here.
                                if (!isCancelled() && result != null && result.length() > 0) {
                                    DSPArticle dspArticle = gsonBuilder.create().fromJson(result.toString(), DSPArticle.class);
                                    if (dspArticle != null) {
                                        application.putCurrentArticle(dspArticle.getId().toString(), dspArticle);
                                        // Written only after a successful parse, so the cache
                                        // holds JSON that has already loaded once.
                                        HttpHelper.saveArticleToInternalStorage(application, result, article.getIdString());
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                RequestQueueSingleton.getInstance(application).addToRequestQueue(jsObjRequest);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
