/*
 * Enqueues a Volley GET for the selected paper's latest article issue date. doInBackground returns
 * as soon as the request is queued, and the listener handles the reply later. A reply containing
 * "dateOfIssue" records the check time in preferences, and also stores the date when it differs
 * from the saved one. Error responses are ignored.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;
import de.melbetia.app.model.API;

public class CheckForNewArticlesTask extends AsyncTask<Void, Void, Void> {

	public CheckForNewArticlesTask(DSPApplication application) {
		this.application = application;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		final SharedPreferences sharedPreferences = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
		final String selectedPaper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
    // -1 means no date has been stored yet.
    final long localLatestArticle = sharedPreferences.getLong("SP_KEY_LATEST_ARTICLE_DOI", -1);

    String url = API.API_1_0 + selectedPaper + "/app/articles/dateOfIssue/max/" + selectedPaper;
		
    DSPJsonObjectRequest jsObjRequest = new DSPJsonObjectRequest(Request.Method.GET, url, null, 

			new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					if(response.has("dateOfIssue")) {

						final SharedPreferences.Editor editor = sharedPreferences.edit();
						// The check time is written whenever the field is present, even if reading
						// its value fails below.
						editor.putLong("SP_KEY_LATEST_ARTICLE_DOI_CHECK", System.currentTimeMillis());

		        try {
							Long latestArticle = response.getLong("dateOfIssue");
							// Example: saved 100, reply 100 → only the check time changes; reply
							// 120 → 120 is saved as well.
							if(latestArticle != null && localLatestArticle != latestArticle.longValue()) {
								editor.putLong("SP_KEY_LATEST_ARTICLE_DOI", latestArticle);
							}
						} catch (JSONException e) {
						}

						editor.commit();
					}
				}

			}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		
		RequestQueueSingleton.getInstance(application).addToRequestQueue(jsObjRequest);

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	}
	
	private DSPApplication application;
	
}
