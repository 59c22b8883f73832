/*
 * Keeps one shared copy of the league and team JSON, read from an app-private file whose name
 * depends on the selected paper. The leagues object, the categories object and per-league team
 * objects are taken from top-level keys of that JSON, and a missing key or a failed load makes the
 * getter return null. getInstance reuses the loaded copy, getNewInstance reads the file again, and
 * setData swaps the in-memory data without touching the file.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class LeagueTeamsDataManager {
    private static LeagueTeamsDataManager instance = null;

    /**
     * Replaced by load() in the constructor, and left null when loading fails, which makes every
     * getter return null.
     */
    private JSONObject data = new JSONObject();

    private LeagueTeamsDataManager(Context context) {
        load(context);
    }

    public JSONObject getLeagues() {
        if (data == null) {
            return null;
        } else {
            try {
                return data.getJSONObject("leagues");
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public JSONObject getCategories() {
        if (data == null) {
            return null;
        } else {
            try {
                return data.getJSONObject("categories");
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Team data sits at the top level under the league id itself, next to the "leagues" and
     * "categories" keys.
     */
    public JSONObject getLeagueTeams(String leagueId) {
        if (data == null) {
            return null;
        } else {
            if (leagueId != null) {
                try {
                    return data.getJSONObject(leagueId);
                } catch (JSONException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    private void load(Context context) {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(getFileName(context));
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();

            String line = null;
            // Lines are joined without their line breaks; JSON treats line breaks outside strings
            // as whitespace, so the parsed result is the same.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            data = new JSONObject(sb.toString());

        } catch (Exception e) {
            // A missing file, a read error or invalid JSON all end here.
            data = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
        }
    }

    public static LeagueTeamsDataManager getInstance(Context context) {
        if (instance == null) {
            // The context is only used when the first instance is created, and later calls return
            // that instance unchanged.
            instance = new LeagueTeamsDataManager(context);
        }
        return instance;
    }

    public static LeagueTeamsDataManager getNewInstance(Context context) {
        instance = new LeagueTeamsDataManager(context);
        return instance;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public static String getFileName(Context context) {
        SharedPreferences spDSP = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String selectedPaper = spDSP.getString("SP_KEY_SELECTED_PAPER", "");
        // Example: the selected paper "abc" gives "league_teams_abc.json".
        return "league_teams_" + selectedPaper + ".json";
    }
}
