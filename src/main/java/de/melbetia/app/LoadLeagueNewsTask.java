/*
 * Fetches up to 20 articles for the league fkLeague and stores the parsed list in
 * application.leagueArticles under that league id. It then hands the raw array to
 * SaveLeagueArticlesTask and broadcasts "league_articles_loaded". The memory update comes first,
 * so receivers find the data without waiting for the save task. Request errors and an empty or
 * missing "articles" array change nothing and send no broadcast.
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
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadLeagueNewsTask extends AsyncTask<Void, Void, Void> {

    private DSPApplication application;
    /**
     * The league id, used both in the URL and as the map key.
     */
    private String fkLeague;

    public LoadLeagueNewsTask(final DSPApplication application, String fkLeague) {
        this.application = application;
        this.fkLeague = fkLeague;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final SharedPreferences spDSP = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String selectedPaper = spDSP.getString("SP_KEY_SELECTED_PAPER", "");

        // The limit is fixed at 20. Example: paper "p" and league "42" request API_1_0 +
        // "p/app/league/articles/p/42/20".
        String loadLeagueNews = API.API_1_0 + selectedPaper + "/app/league/articles/" + selectedPaper + "/" + this.fkLeague + "/20";

        DSPJsonObjectRequest jsonObjectRequest = new DSPJsonObjectRequest(Request.Method.GET, loadLeagueNews, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject.has("articles")) {
                    try {
                        JSONArray articlesArray = jsonObject.getJSONArray("articles");
                        if (articlesArray != null && articlesArray.length() > 0) {
                            // Date fields are read through DateDeserializer, and articles that
                            // parse to null are skipped.
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                            List<DSPArticle> articles = new ArrayList<>();
                            for (int i = 0; i < articlesArray.length(); i++) {
                                JSONObject value = articlesArray.getJSONObject(i);
                                DSPArticle article = gsonBuilder.create().fromJson(value.toString(), DSPArticle.class);
                                if (article != null) {
                                    articles.add(article);
                                }
                            }
                            // Replaces any earlier list for this league.
                            application.leagueArticles.put(fkLeague, articles);
                            // The save task gets the raw JSON array, not the parsed list, so it
                            // also receives elements that were dropped above.
                            new SaveLeagueArticlesTask(application, fkLeague.toString()).execute(articlesArray);
                            LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent("league_articles_loaded"));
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

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {

    }
}
