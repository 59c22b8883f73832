/*
 * Loads the app configuration for the selected paper and stores its STARTPAGE_SECTIONS entry in
 * shared preferences. doInBackground only builds the Volley request and enqueues it, so the
 * response is handled later in the listener, after the task itself has finished. Request errors
 * are ignored, and preferences change only when a non-empty sections array was parsed.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;
import de.melbetia.app.model.API;

public class LoadAppConfigTask extends AsyncTask<Void, Void, Void> {

    private DSPApplication application;

    public LoadAppConfigTask(final DSPApplication application) {
        this.application = application;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final SharedPreferences spDSP = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String selectedPaper = spDSP.getString("SP_KEY_SELECTED_PAPER", "");

        // The selected paper appears twice in the path, once as a prefix after API_1_0 and once as
        // the final segment.
        String loadAppConfig = API.API_1_0 + selectedPaper + "/appconfig/" + selectedPaper;

        DSPJsonObjectRequest jsonObjectRequest = new DSPJsonObjectRequest(Request.Method.GET, loadAppConfig, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Expected shape: {"app_config":[{"key":…,"value":…},…]}, and entries without both
                // "key" and "value" are skipped.
                if (jsonObject != null && jsonObject.length() > 0) {
                    if (jsonObject.has("app_config")) {
                        try {
                            JSONArray appConfigArray = jsonObject.getJSONArray("app_config");
                            if (appConfigArray != null && appConfigArray.length() > 0) {
                                for (int i = 0; i < appConfigArray.length(); i++) {
                                    JSONObject value = appConfigArray.getJSONObject(i);
                                    if (value.has("key") && value.has("value")) {
                                        if ("STARTPAGE_SECTIONS".equalsIgnoreCase(value.getString("key"))) {
                                            // The value is a string that holds a JSON array with
                                            // escaped quotes. The regex removes every backslash
                                            // before parsing, so [{\"id\":1}] becomes [{"id":1}].
                                            String sectionsArrayRaw = value.getString("value").replaceAll("\\\\", "");
                                            JSONArray sectionsArray = new JSONArray(sectionsArrayRaw);
                                            // An empty sections array leaves both preferences
                                            // untouched, so "SP_KEY_loadAppConfig" is cleared only
                                            // after a usable config was stored.
                                            if (sectionsArray.length() > 0) {
                                                SharedPreferences.Editor editor = spDSP.edit();
                                                editor.putBoolean("SP_KEY_loadAppConfig", false);
                                                editor.putString("SP_KEY_STARTPAGE_SECTIONS", sectionsArray.toString());
                                                editor.commit();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An exception stops the loop, so entries after the failing one are
                            // not read.
                            Log.e("LoadAppConfigTask", e.getStackTrace().toString() + " --- " + e.getMessage());
                        }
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
