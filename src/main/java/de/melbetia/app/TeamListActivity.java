/*
 * Lists the teams of one league, with checkboxes per team for club, all, results, news and ticker,
 * and stores each choice as a JSON settings object in SettingsManager under TEAMS plus the team
 * id. The adapter tags every checkbox with the team id under R.id.team_all, which is how the
 * public click handlers find the settings key for the row. After every change the settings are
 * saved and SP_KEY_settingsChanged is set in the "SharedPreferences" file, which UpdateTokenTask
 * later reads to sync settings to the server. Stored flags are the strings "1" and "0".
 */
package de.melbetia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

public class TeamListActivity extends Activity {
	
	private JSONObject data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_list);

		// Without the extra, leagueId stays null and is passed to getLeagueTeams as is.
		String leagueId = null;
		if (getIntent().hasExtra("leagueId")) {
			leagueId = getIntent().getStringExtra("leagueId");
		}
		
		LeagueTeamsDataManager LTDM = LeagueTeamsDataManager.getInstance(getApplicationContext()); 
		JSONObject leagueTeams = LTDM.getLeagueTeams(leagueId);
		// When no teams come back the list gets no adapter and stays empty.
		if (leagueTeams != null) {
			MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this,leagueTeams);
			ListView listView = findViewById(R.id.teamsListView);
			listView.setAdapter(adapter);
		}
		Toolbar toolbar = findViewById(R.id.toolbar); 
		// The done button only closes the screen; every checkbox change has already been saved
		// when it happened.
		Button done = toolbar.findViewById(R.id.teamListFinishedButton);
		done.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Switches a team between club and single-team following: checked stores the club id and drops
	 * teamID, unchecked restores teamID and drops clubID. getView shows the club box checked only
	 * when clubID is present and teamID absent. Nothing happens if the team has no settings yet.
	 */
	public void onClubCheckboxClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
		
		SettingsManager settings = SettingsManager.getInstance(getApplicationContext());
		try {

			// The tag under R.id.team_all holds the team id; the tag under R.id.club_teams holds
			// the club id, both set in getView.
			if (settings.hasSettings(SettingsManager.TEAMS+view.getTag(R.id.team_all))) {
				JSONObject teamSettings = settings.getSettings(SettingsManager.TEAMS+view.getTag(R.id.team_all));
				if (checked) {
					teamSettings.put("clubID", view.getTag(R.id.club_teams));
					if (teamSettings.has("teamID")) {
						teamSettings.remove("teamID");
					}
				} else {
					teamSettings.put("teamID", view.getTag(R.id.team_all));
					if (teamSettings.has("clubID")) {
						teamSettings.remove("clubID");
					}
				}
				settings.setSettings(SettingsManager.TEAMS+view.getTag(R.id.team_all), teamSettings);
				settings.save(getApplicationContext());
				// Marks the settings as changed so the next UpdateTokenTask run pushes them to the
				// server.
				SharedPreferences sp = getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor spEditor = sp.edit();
				spEditor.putBoolean("SP_KEY_settingsChanged", true);
				spEditor.commit();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Handles the all, results, news and ticker boxes of one row, keeping the checkboxes and the
	 * stored flags in step. The parent view is the row, used to reach the sibling checkboxes.
	 */
	public void onCheckboxClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
		
		View parent = (View) view.getParent();
		
		SettingsManager settings = SettingsManager.getInstance(getApplicationContext());
		try {

			JSONObject teamSettings = null;
			if (settings.hasSettings(SettingsManager.TEAMS+view.getTag(R.id.team_all))) {
				teamSettings = settings.getSettings(SettingsManager.TEAMS+view.getTag(R.id.team_all));
			} else {
				// A team without settings starts with every flag "0" and its teamID set.
				teamSettings = new JSONObject();
				teamSettings.put("teamID", view.getTag(R.id.team_all));
				teamSettings.put("all", "0");
				teamSettings.put("results", "0");
				teamSettings.put("news", "0");
				teamSettings.put("ticker", "0");
			}
		    // Check which checkbox was clicked
		    switch(view.getId()) {
		        // Toggling all sets or clears the three detail boxes both on screen and in the
		        // stored flags.
		        case R.id.team_all:
		            if (checked) {
						((CheckBox)parent.findViewById(R.id.team_liveticker)).setChecked(true);
						((CheckBox)parent.findViewById(R.id.team_news)).setChecked(true);
						((CheckBox)parent.findViewById(R.id.team_results)).setChecked(true);
		            	teamSettings.put("all", "1");
		            	teamSettings.put("results", "1");
		            	teamSettings.put("news", "1");
		            	teamSettings.put("ticker", "1");
		            } else {
		            	teamSettings.put("all", "0");
		            	teamSettings.put("results", "0");
		            	teamSettings.put("news", "0");
		            	teamSettings.put("ticker", "0");
		            	((CheckBox)parent.findViewById(R.id.team_liveticker)).setChecked(false);
						((CheckBox)parent.findViewById(R.id.team_news)).setChecked(false);
						((CheckBox)parent.findViewById(R.id.team_results)).setChecked(false);
		            }
		            break;
		        case R.id.team_results:
		            // Unchecking any detail also clears all; checking one never sets all, even
		            // when all three end up checked. Example: all on, then results off gives all
		            // "0", results "0", news and ticker still "1".
		            if (checked) {//wenn alles angekreuzt war, ja damit rausnehmen
		            	teamSettings.put("results", "1");
					} else {
						teamSettings.put("results", "0");
						((CheckBox)parent.findViewById(R.id.team_all)).setChecked(false);
						teamSettings.put("all", "0");
					}
		            break;
		        case R.id.team_news:
		            if (checked) {//wenn alles angekreuzt war, ja damit rausnehmen
		            	teamSettings.put("news", "1");
					} else {
						teamSettings.put("news", "0");
						((CheckBox)parent.findViewById(R.id.team_all)).setChecked(false);
						teamSettings.put("all", "0");
					}
		            break;
		        case R.id.team_liveticker:
		            if (checked) {//wenn alles angekreuzt war, ja damit rausnehmen
		            	teamSettings.put("ticker", "1");
					} else {
						teamSettings.put("ticker", "0");
						((CheckBox)parent.findViewById(R.id.team_all)).setChecked(false);
						teamSettings.put("all", "0");
					}
		            break;
		    }
		    // The object is written back even when it was just created, so the first click on a
		    // team creates its settings entry.
		    settings.setSettings(SettingsManager.TEAMS+view.getTag(R.id.team_all), teamSettings);
		    settings.save(getApplicationContext());
		    SharedPreferences sp = getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor spEditor = sp.edit();
			spEditor.putBoolean("SP_KEY_settingsChanged", true);
			spEditor.commit();	    
		} catch (Exception e) {
		}
	}
	
	/**
	 * Adapts a JSONObject whose keys are the positions as strings, e.g. {"0":{...},"1":{...}}
	 * gives a count of 2 and position 1 reads key "1".
	 */
	class MySimpleArrayAdapter extends BaseAdapter {
		private final Context context;
		private final JSONObject teams;

		public MySimpleArrayAdapter(Context context, JSONObject teams) {
			super();
			this.context = context;
			this.teams = teams;
		}

		@Override
		public int getCount() {
			return teams.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				return teams.getJSONObject(""+position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			try {
				// The item id is the entry's teamId string parsed as a long; 0 is returned when
				// the entry or its teamId is missing.
				return Long.valueOf(teams.getJSONObject(""+position).getString("teamId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, so all tags and checked states below are set
			// fresh for each row.
			View rowView = inflater.inflate(R.layout.teamrowlayout, parent, false);
			TextView textView = rowView.findViewById(R.id.firstLine);
			SettingsManager settings = SettingsManager.getInstance(context);
			try {
				JSONObject team = teams.getJSONObject(""+position);
				textView.setText(team.getString("team"));	
				String teamID = team.getString("teamId");
				// The row carries the team id as well, under the same tag key as its checkboxes.
				rowView.setTag(R.id.team_all,teamID);
				CheckBox club = rowView.findViewById(R.id.club_teams);
				
				// The club box only gets its tags when the team has a clubId; otherwise it is
				// disabled.
				if (team.has("clubId")) {
					club.setTag(R.id.team_all,teamID);//Affilation fuer Eltern
					club.setTag(R.id.club_teams,team.getString("clubId"));
					} else {
						club.setEnabled(false);
					}
				CheckBox all = rowView.findViewById(R.id.team_all);
				CheckBox news = rowView.findViewById(R.id.team_news);
				CheckBox results = rowView.findViewById(R.id.team_results);
				CheckBox ticker = rowView.findViewById(R.id.team_liveticker);
				all.setTag(R.id.team_all,teamID);//Affilation fuer Eltern
				news.setTag(R.id.team_all, teamID);
				results.setTag(R.id.team_all, teamID);
				ticker.setTag(R.id.team_all, teamID);
				// A stored all of "1" shows each detail box checked regardless of its own flag;
				// without settings every box is unchecked.
				if (settings.hasSettings(SettingsManager.TEAMS+teamID)) {
					JSONObject teamSettings = settings.getSettings(SettingsManager.TEAMS+teamID);
					String a = teamSettings.getString("all");
					String r = teamSettings.getString("results");
					String l = teamSettings.getString("ticker");
					String n = teamSettings.getString("news");
					club.setChecked(teamSettings.has("clubID")&&!teamSettings.has("teamID"));
					all.setChecked("1".equals(a));
					news.setChecked("1".equals(n)||"1".equals(a));
					results.setChecked("1".equals(r)||"1".equals(a));
					ticker.setChecked("1".equals(l)||"1".equals(a));
				} else {
					club.setChecked(false);
					all.setChecked(false);
					news.setChecked(false);
					results.setChecked(false);
					ticker.setChecked(false);
				}
			} catch (Exception e) {
			}

			return rowView;
		}
	}
}
