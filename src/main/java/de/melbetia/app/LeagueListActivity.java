/*
 * Shows the leagues held by LeagueTeamsDataManager as a list with one header row and one row per
 * league, where four checkboxes set that league's push preferences (all, news, results, ticker)
 * through SettingsManager. getView stores each league id on the row's button and checkboxes under
 * the R.id.league_all tag key, and the public View handlers showLeagueTeams and onCheckboxClicked
 * read it back. Each checkbox change is saved at once and raises the "SP_KEY_settingsChanged"
 * flag, which the close button checks before it syncs settings and finishes. The list is rebuilt
 * whenever a "leagues_teams_loaded" local broadcast arrives; the receiver is registered in
 * onCreate and removed in onDestroy.
 */
package de.melbetia.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LeagueListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_list);

        // Defaults to false when the activity was started without a "jumpToMainActivity" extra.
        boolean jumpToMainActivity = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            if (this.getIntent().hasExtra("jumpToMainActivity")) {
                jumpToMainActivity = this.getIntent().getBooleanExtra("jumpToMainActivity", false);
            }
        }

        showLeagues();
        // On a first start the portal's leagues may still be loading: they are shown when they arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(leaguesTeamsLoaded, new IntentFilter("leagues_teams_loaded"));

        // A final copy is needed so the anonymous click listener below can capture the value.
        final boolean finalJumpToMainActivity = jumpToMainActivity;
        Toolbar toolbar = findViewById(R.id.toolbar);
        Button closeButton = toolbar.findViewById(R.id.leagueListFinishedButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is raised by onCheckboxClicked, so the settings are synced only when at
                // least one checkbox was changed.
                SharedPreferences spDSP = getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                boolean settingsChanged = spDSP.getBoolean("SP_KEY_settingsChanged", false);
                if (settingsChanged) {
                    SettingsManager.getInstance(getApplicationContext()).synchSettings(getApplicationContext());
                }
                // When the caller asked for it, DSPMainActivity is started before finish(), so the
                // user lands there instead of on whatever was below this screen.
                if (finalJumpToMainActivity) {
                    Intent mainIntent = new Intent(LeagueListActivity.this, DSPMainActivity.class);
                    LeagueListActivity.this.startActivity(mainIntent);
                }
                finish();
            }
        });
    }

    /**
     * Rebuilds the list from LeagueTeamsDataManager each time the league data is announced as
     * loaded.
     */
    private final BroadcastReceiver leaguesTeamsLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLeagues();
        }
    };

    private void showLeagues() {
        // getLeagues returns null when the file was missing or unreadable or had no "leagues"
        // object. In that case the list gets no adapter until the data arrives.
        JSONObject leaguesData = LeagueTeamsDataManager.getInstance(this.getApplicationContext()).getLeagues();

        if (leaguesData != null) {
            MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, leaguesData);

            // A fresh adapter is set on every call, so the rows are read again from the current
            // leagues object.
            ListView listView = this.findViewById(R.id.leaguesListView);
            listView.setAdapter(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so that LocalBroadcastManager no longer holds this
        // activity after it is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaguesTeamsLoaded);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Row 0 is the header, and row n shows the league stored under the string key "n-1" in the
     * leagues object, so the keys must run "0" to "length-1". Example: leagues {"0":…,"1":…} gives
     * 3 rows, and row 2 reads key "1".
     */
    class MySimpleArrayAdapter extends BaseAdapter {

        private final Context context;
        private final JSONObject leagues;

        public MySimpleArrayAdapter(Context context, JSONObject leagues) {
            this.context = context;
            this.leagues = leagues;
        }

        @Override
        public int getCount() {
            // add 1 cause of header row
            return leagues.length() + 1;
        }

        @Override
        public Object getItem(int i) {
            // The header row has no league, so it yields an empty string.
            if (i == 0) {
                return "";
            } else {
                try {
                    // A missing key throws JSONException, which is logged, and null is returned.
                    return leagues.getJSONObject(""+(i-1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            // The header gets id -1, a league row gets its "leagueId" parsed as a long, and a row
            // whose object or id is missing gets 0.
            if (i == 0) {
                return -1;
            } else {
                try {
                    return Long.valueOf(leagues.getJSONObject(""+(i-1)).getString("leagueId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (position == 0) {
                // header row
                View rowView = inflater.inflate(R.layout.leagueheaderrowlayout, parent,
                        false);
                TextView infoTextView = (TextView) rowView
                        .findViewById(R.id.firstLine);
                infoTextView.setText("Wähle Deine Favoriten und erhalte Push-Nachrichten zu den gewählten Themen.");

                return rowView;
            } else {
                View rowView = inflater.inflate(R.layout.leaguerowlayout, parent,
                        false);
                TextView textView = (TextView) rowView
                        .findViewById(R.id.firstLine);

                SettingsManager settingsManager = SettingsManager.getInstance(context);

                try {
                    // The label joins the parts that are present with " - ". Example: league "Liga
                    // A", region "Nord" and teamType "Herren" give "Liga A - Nord - Herren", and
                    // with no region the label is "Liga A - Herren".
                    JSONObject leagueObject = leagues.getJSONObject("" + (position - 1));
                    String label = leagueObject.getString("league");
                    if (leagueObject.has("region")) {
                        label = label + " - "
                                + leagueObject.getString("region");
                    }
                    if (leagueObject.has("teamType")) {
                        label = label + " - "
                                + leagueObject.getString("teamType");
                    }
                    textView.setText(label);
                    String leagueId = leagueObject.getString("leagueId");

                    // R.id.league_all serves as the tag key for the league id on the row, the
                    // button and all four checkboxes, and the click handlers read this key.
                    rowView.setTag(R.id.league_all, leagueId);

                    String isCup = null;
                    if (leagueObject.has("isCup")) {
                        isCup = leagueObject.getString("isCup");
                    }

                    Button button = rowView.findViewById(R.id.teamsButton);
                    // Any non-blank isCup other than "false" (in any case) marks a cup, so "1" or
                    // "true" disables the teams button, while a missing, blank or "false" value
                    // enables it. Only an enabled button gets the league id tag that
                    // showLeagueTeams reads.
                    if (isCup != null && !"".equals(isCup.trim()) && !"false".equalsIgnoreCase(isCup.trim())) {
                        button.setEnabled(false);
                    } else {
                        button.setEnabled(true);
                        button.setTag(R.id.league_all, leagueId);
                    }

                    CheckBox league_all = rowView.findViewById(R.id.league_all);
                    CheckBox league_news = rowView.findViewById(R.id.league_news);
                    CheckBox league_results = rowView.findViewById(R.id.league_results);
                    CheckBox league_liveticker = rowView.findViewById(R.id.league_liveticker);

                    // Each checkbox carries the league id so that onCheckboxClicked knows which
                    // league's settings to change.
                    league_all.setTag(R.id.league_all, leagueId);
                    league_news.setTag(R.id.league_all, leagueId);
                    league_results.setTag(R.id.league_all, leagueId);
                    league_liveticker.setTag(R.id.league_all, leagueId);

                    // "1" means on, and "all" = "1" checks every type even when that type's own
                    // flag is "0". If any of the four keys is missing, getString throws, and the
                    // empty catch leaves the checkboxes as the layout inflated them.
                    if (settingsManager.hasSettings(SettingsManager.LEAGUES + leagueId)) {
                        JSONObject leagueSettings = settingsManager.getSettings(SettingsManager.LEAGUES + leagueId);
                        String all = leagueSettings.getString("all");
                        String results = leagueSettings.getString("results");
                        String ticker = leagueSettings.getString("ticker");
                        String news = leagueSettings.getString("news");

                        league_all.setChecked("1".equals(all));
                        league_news.setChecked(("1".equals(news)) || ("1".equals(all)));
                        league_results.setChecked(("1".equals(results)) || ("1".equals(all)));
                        league_liveticker.setChecked(("1".equals(ticker)) || ("1".equals(all)));

                        Log.d("", "");
                    } else {
                        // A league without stored settings shows all four checkboxes cleared.
                        league_all.setChecked(false);
                        league_news.setChecked(false);
                        league_results.setChecked(false);
                        league_liveticker.setChecked(false);
                    }
                } catch (Exception e) {
                }

                return rowView;
            }
        }
    }

    /**
     * Started from a league row's teams button, which carries the league id tag, so
     * TeamListActivity receives the id as its "leagueId" extra.
     */
    public void showLeagueTeams(View view) {
        Intent intent = new Intent(this, TeamListActivity.class);
        intent.putExtra("leagueId", view.getTag(R.id.league_all).toString());
        this.startActivity(intent);
    }

    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // The sibling checkboxes are looked up through the clicked view's parent, so this relies
        // on all four checkboxes sharing one parent view.
        View rowElement = (View) view.getParent();
        SettingsManager settingsManager = SettingsManager.getInstance(this.getApplicationContext());
        JSONObject settings = null;
        try {
            // Either the league's stored settings are updated, or a new object is built with every
            // type at "0". The new object stores the id under "leagueID", which differs in case
            // from the "leagueId" key of the league data.
            if (settingsManager.hasSettings(SettingsManager.LEAGUES + view.getTag(R.id.league_all))) {
                settings = settingsManager.getSettings(SettingsManager.LEAGUES + view.getTag(R.id.league_all));
            } else {
                settings = new JSONObject();
                settings.put("leagueID", view.getTag(R.id.league_all));
                settings.put("all", "0");
                settings.put("results", "0");
                settings.put("news", "0");
                settings.put("ticker", "0");
            }

            // Check which checkbox was clicked
            switch (view.getId()) {
                // Checking "all" turns on all three single types, both in the settings and in
                // their checkboxes, and unchecking it turns all of them off.
                case R.id.league_all:
                    if (checked) {
                        ((CheckBox)rowElement.findViewById(R.id.league_liveticker)).setChecked(true);
                        ((CheckBox)rowElement.findViewById(R.id.league_news)).setChecked(true);
                        ((CheckBox)rowElement.findViewById(R.id.league_results)).setChecked(true);
                        settings.put("all", "1");
                        settings.put("results", "1");
                        settings.put("news", "1");
                        settings.put("ticker", "1");
                    }
                    else {
                        settings.put("all", "0");
                        settings.put("results", "0");
                        settings.put("news", "0");
                        settings.put("ticker", "0");
                        ((CheckBox)rowElement.findViewById(R.id.league_liveticker)).setChecked(false);
                        ((CheckBox)rowElement.findViewById(R.id.league_news)).setChecked(false);
                        ((CheckBox)rowElement.findViewById(R.id.league_results)).setChecked(false);
                    }
                    break;
                // Unchecking a single type also clears "all", but checking one never sets "all",
                // even after all three are on. Example: with news and results on, checking ticker
                // leaves "all" at "0".
                case R.id.league_results:
                    settings.put("results", checked ? "1" : "0");
                    if (!checked) {
                        ((CheckBox)rowElement.findViewById(R.id.league_all)).setChecked(false);
                        settings.put("all", "0");
                    }
                    break;
                case R.id.league_news:
                    settings.put("news", checked ? "1" : "0");
                    if (!checked) {
                        ((CheckBox)rowElement.findViewById(R.id.league_all)).setChecked(false);
                        settings.put("all", "0");
                    }
                    break;
                case R.id.league_liveticker:
                    settings.put("ticker", checked ? "1" : "0");
                    if (!checked) {
                        ((CheckBox) rowElement.findViewById(R.id.league_all)).setChecked(false);
                        settings.put("all", "0");
                    }
                    break;
            }

            // The settings are saved right away, and the flag is then raised so that the close
            // button knows a sync is due.
            settingsManager.setSettings(SettingsManager.LEAGUES + view.getTag(R.id.league_all), settings);
            settingsManager.save(this.getApplicationContext());

            SharedPreferences spDSP = getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spDSP.edit();
            editor.putBoolean("SP_KEY_settingsChanged", true);
            editor.commit();
        } catch (Exception e) {
        }
    }
}
