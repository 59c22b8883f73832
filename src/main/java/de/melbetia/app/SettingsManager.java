/*
 * Keeps the user's push subscriptions as one JSON object whose keys join a type prefix and an ID,
 * stores it in a private file per selected paper, and posts it to the backend. The constructor
 * loads the file, so `getInstance` hands out a loaded singleton and `getNewInstance` reloads it
 * after the selected paper changes, because the file name is built from that preference.
 * `setSettings` applies add and remove rules in memory only, and `save` must follow to persist
 * them. `storeInitialPushSettings` seeds defaults and sets the changed flag. `synchSettings` sends
 * a copy from a background task, which clears that flag once the backend answers OK.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {

    /**
     * Keyed by prefix plus ID, e.g. `LEAGUES` + "12" gives "LEAGUES12", each value a section
     * object. `load` replaces the whole object.
     */
    private JSONObject settings = new JSONObject();
    private static String STORE_SETTINGS = "storesettings";
    private static SettingsManager instance = null;

    public static String LEAGUES = "LEAGUES";
    public static String TEAMS = "TEAMS";
    public static String CATEGORIES = "CATEGORIES";

    /**
     * Push mode codes, matched against the `SP_KEY_DEFAULT_PUSH_MODE` preference.
     */
    public static String ALL = "1";
    public static String NEWS = "2";
    public static String RESULTS = "3";
    public static String LIVETICKER = "4";

    /**
     * If the file is missing or unparsable, `load` returns early and `settings` stays the empty
     * object from its initializer.
     */
    private SettingsManager(Context context) {
        load(context);
    }

    /**
     * Discards the cached instance and reads the file again, which picks up the file of a newly
     * selected paper.
     */
    public static SettingsManager getNewInstance(Context context) {
        instance = new SettingsManager(context);
        return instance;
    }

    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context);
        }
        return instance;
    }

    /**
     * Seeds sections from the default-league and default-category preferences. Existing keys with
     * the same ID are overwritten and other entries are kept. A value of "" or "0" skips that
     * group.
     */
    public void storeInitialPushSettings(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String defaultPushLeague = sharedpreferences.getString("SP_KEY_DEFAULT_PUSH_LEAGUE", "");
        // Example: league "5,7" with mode "3" stores LEAGUES5 and LEAGUES7, each with results=1
        // and the other three flags 0.
        if (defaultPushLeague != null && !"".equals(defaultPushLeague) && !"0".equals(defaultPushLeague)) {
            String defaultPushMode = sharedpreferences.getString("SP_KEY_DEFAULT_PUSH_MODE", "1");
            // The split does no trimming, so "5, 7" yields the key "LEAGUES 7".
            String[] leagueIDs = defaultPushLeague.split(",");
            for (String leagueID : leagueIDs) {
                try {
                    JSONObject setionJSON = new JSONObject();
                    // At most one flag is 1. A mode outside "1" to "4" sets all four to 0, and the
                    // values are stored as numbers.
                    setionJSON.put("all", (ALL.equals(defaultPushMode)) ? 1 : 0);
                    setionJSON.put("results", (RESULTS.equals(defaultPushMode)) ? 1 : 0);
                    setionJSON.put("news", (NEWS.equals(defaultPushMode)) ? 1 : 0);
                    setionJSON.put("ticker", (LIVETICKER.equals(defaultPushMode)) ? 1 : 0);
                    setionJSON.put("leagueID", leagueID);
                    settings.put(LEAGUES + leagueID, setionJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Categories carry only an `all` flag, which is always set to 1 here.
        String defaultPushCategory = sharedpreferences.getString("SP_KEY_DEFAULT_PUSH_CATEGORY", "");
        if (defaultPushCategory != null && !"".equals(defaultPushCategory) && !"0".equals(defaultPushCategory)) {
            String[] categoryIDs = defaultPushCategory.split(",");
            for (String categoryId : categoryIDs) {
                try {
                    JSONObject setionJSON = new JSONObject();
                    setionJSON.put("all", 1);
                    setionJSON.put("categoryID", categoryId);
                    settings.put(CATEGORIES + categoryId, setionJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Persist first. The flag set below makes the splash screen call `synchSettings` on its
        // next start.
        save(context);

        //set changed to true
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("SP_KEY_settingsChanged", true);
        editor.commit();

    }

    /**
     * Changes memory only, so the caller must call `save`. A null section removes the key. Flags
     * are matched as the strings "1" and "0", so values of another type never match.
     */
    public void setSettings(String id, JSONObject leagueSettings) {

        try {
            // if leagueSettings == null remove
            if (leagueSettings == null) {
                settings.remove(id);
                return;
            }
            // if category check if all = 1 and update/insert : else: remove
            if (leagueSettings.has("categoryID")) {
                // Example: {"categoryID":"9","all":"1"} is stored. "all":"0", or no "all" key at
                // all, removes the key.
                if (leagueSettings.has("all")) {
                    if ("1".equals(leagueSettings.get("all"))) {
                        settings.put(id, leagueSettings);
                    } else { // if all == 0: remove
                        settings.remove(id);
                    }
                } else {
                    settings.remove(id);
                }
            } else {
                // if league/team/club check for all, results, ticker... if all == 0 remove
                if (leagueSettings.has("all") &&
                        leagueSettings.has("results") &&
                        leagueSettings.has("news") &&
                        leagueSettings.has("ticker") &&
                        (leagueSettings.has("leagueID") || leagueSettings.has("teamID") || leagueSettings.has("clubID"))) {
                    // It is dropped only when all four flags are "0". For example, all="0" with
                    // results="1" is still stored.
                    if ("0".equals(leagueSettings.get("all")) &&
                            "0".equals(leagueSettings.get("results")) &&
                            "0".equals(leagueSettings.get("news")) &&
                            "0".equals(leagueSettings.get("ticker"))) {
                        // remove
                        settings.remove(id);
                        return;
                    }
                    // add or update in case of any key has a value
                    settings.put(id, leagueSettings);
                } else {
                    settings.remove(id);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean hasSettings(String id) {
        return settings.has(id);
    }

    /**
     * Returns null, after a stack trace, when the key is absent or not an object, so callers can
     * check `hasSettings` first.
     */
    public JSONObject getSettings(String id) {
        try {
            return settings.getJSONObject(id);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the paper's file with the compact JSON text. Any failure is swallowed and leaves
     * nothing to tell the caller.
     */
    public void save(Context context) {
        FileOutputStream outputStream = null;
        try {
            if (settings == null) {
                settings = new JSONObject("{}");
            }
            // The file name comes from the paper selected at the moment of the call.
            outputStream = context.openFileOutput(getFileName(context), Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(settings.toString());
            outputStreamWriter.flush();
            // Closing the writer also closes the stream. The `finally` block covers failures that
            // happen before this line.
            outputStreamWriter.close();
        } catch (Exception e) {
            return;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Concatenates the lines without newlines, which JSON tolerates. On any error it returns and
     * keeps the current settings.
     */
    public void load(Context context) {
        FileInputStream inputStream = null;
        try {
            inputStream = context.openFileInput(getFileName(context));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            // The field is replaced only after the whole text parses.
            settings = new JSONObject(sb.toString());
        } catch (Exception e) {
            return;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Needs a push device ID or a token, plus a non-blank paper and domain. Otherwise nothing is
     * sent and the changed flag stays set.
     */
    public void synchSettings(Context context) {
        boolean send = false;
        SharedPreferences sharedpreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String device = sharedpreferences.getString("fkPushDevice", "");
        String token = sharedpreferences.getString("token", "");
        if ("".equals(device) && "".equals(token)) {
            return;
        }
        String fkPaper = sharedpreferences.getString("SP_KEY_SELECTED_PAPER", "");
        String paperDomain = sharedpreferences.getString("SP_KEY_PAPER_DOMAIN", "");
        if (fkPaper != null && !"".equals(fkPaper.trim())
                && paperDomain != null && !"".equals(paperDomain.trim())) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("fkPaper", fkPaper);
                // The paper ID goes out under two keys, and the saved token goes out as `device`.
                jsonObject.put("paperID", fkPaper);
                jsonObject.put("device", token);
                jsonObject.put("fkPushDevice", device);
                jsonObject.put("action", STORE_SETTINGS);
                // a copy, as the settings can change while the task sends it
                jsonObject.put("data", new JSONObject(settings.toString()));
                send = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (send) {
                SynchSettingsAsyncTask synchSettingsAsyncTask =
                        new SynchSettingsAsyncTask(context, jsonObject, Helper.getBackendURL(context), context.getString(R.string.backendAuth));
                // The string argument is ignored by `doInBackground`.
                synchSettingsAsyncTask.execute("");
            }
        }
    }

    /**
     * Example: paper "42" gives "settings_42.json". With no paper, the name is "settings_.json".
     */
    private String getFileName(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String fkPaper = sharedpreferences.getString("SP_KEY_SELECTED_PAPER", "");
        return "settings_" + fkPaper + ".json";
    }

    /**
     * Posts the settings off the main thread. The result value is never used.
     */
    private class SynchSettingsAsyncTask extends AsyncTask<String, Void, String> {

        private JSONObject jsonObject;
        private String url;
        private String auth;
        private final Context context;

        public SynchSettingsAsyncTask(Context context, JSONObject jsonObject, String url, String auth) {
            this.jsonObject = jsonObject;
            this.url = url;
            this.auth = auth;
            this.context = context;
        }

        /**
         * Only a reply that has `fkPushDevice` and a string `result` equal to "OK" (case ignored)
         * clears the changed flag. Any other reply, a parse error, or a null from the post keeps
         * the flag set, so the next start retries.
         */
        @Override
        protected String doInBackground(String... values) {
            String dataResult = HttpHelper.POST(jsonObject, url, auth);
            if (dataResult == null) {
                return null;
            }
            try {

                JSONObject jsonObj = new JSONObject(dataResult);

                // reset the changed flag once the backend confirmed the settings
                if (jsonObj.has("fkPushDevice") && jsonObj.has("result")) {
                    Object result = jsonObj.get("result");
                    if (result != null && result instanceof String) {
                        if ("OK".equalsIgnoreCase((String) result)) {
                            if (context != null) {
                                SharedPreferences sharedpreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putBoolean("SP_KEY_settingsChanged", false);
                                editor.commit();
                            }
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
            return null;
        }

    }

}
