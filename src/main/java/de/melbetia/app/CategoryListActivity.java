/*
 * Lists categories as checkbox rows below a header row. The categories come from
 * LeagueTeamsDataManager, and the list is rebuilt whenever the "leagues_teams_loaded" local
 * broadcast arrives. Toggling a row stores that category's "all" flag through SettingsManager,
 * saves it and sets the "SP_KEY_settingsChanged" preference. The finish button checks that flag
 * before syncing settings, can then open DSPMainActivity, and closes the screen.
 */
package de.melbetia.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_list);
		
		// This is true only if the extra is present and set to true.
		boolean jumpToMainActivity = getIntent() != null && getIntent().hasExtra("jumpToMainActivity") && getIntent().getBooleanExtra("jumpToMainActivity", false);

		showCategories();
		// On a first start the categories may still be loading: they are shown when they arrive.
		LocalBroadcastManager.getInstance(this).registerReceiver(leaguesTeamsLoaded, new IntentFilter("leagues_teams_loaded"));
		
		Toolbar myToolbar = findViewById(R.id.toolbar);
		Button finishedButton = myToolbar.findViewById(R.id.categoryListFinishedButton);
		
		finishedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Settings are synced only after some toggle has set the flag. The flag is not
				// cleared here.
				if (getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getBoolean("SP_KEY_settingsChanged", false)) {
					SettingsManager.getInstance(getApplicationContext()).synchSettings(getApplicationContext());					
				}
				
				if (jumpToMainActivity) {
					Intent mainIntent = new Intent(CategoryListActivity.this, DSPMainActivity.class);
					startActivity(mainIntent);		
				}
				finish();
			}
		});
	}

	private final BroadcastReceiver leaguesTeamsLoaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Builds a new adapter from the latest categories.
			showCategories();
		}
	};

	private void showCategories() {
		JSONObject categories = (LeagueTeamsDataManager.getInstance(getApplicationContext()).getCategories());
		
		// With no categories yet, the list keeps whatever adapter it had.
		if (categories != null) {
			MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, categories);
			ListView listView = findViewById(R.id.categoryListView);

			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registration in onCreate, so the receiver does not outlive the
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(leaguesTeamsLoaded);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	class MySimpleArrayAdapter extends BaseAdapter {
		
		private final Context context;
		private final JSONObject categories;

		public MySimpleArrayAdapter(Context context, JSONObject categories) {
			this.context = context;
			this.categories = categories;
		}
		
		@Override
		public int getCount() {
			// Categories are keyed "0", "1" and so on. Example: 3 categories give 4 rows, and row
			// 2 reads key "1".
			return categories.length() + 1; //1 for the header row
		}

		@Override
		public Object getItem(int position) {
			if (position == 0) return "";
			
			try {
				return categories.getJSONObject(""+(position - 1));
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// The header row reports -1. A category that fails to parse reports 0.
			if (position == 0) return -1;
			
			try {
				return Long.valueOf(categories.getJSONObject(""+(position - 1)).getString("categoryId"));
			} catch (JSONException e) {
				e.printStackTrace();
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				
			// A new row is inflated on every call, and convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (position == 0) {
				
				View rowView = inflater.inflate(R.layout.leagueheaderrowlayout, parent, false);
				((TextView)rowView.findViewById(R.id.firstLine)).setText("Wähle Deine Kategorien und erhalte Push-Nachrichten zu den gewählten Themen.");
				return rowView;
				
			} else {
			
				View rowView = inflater.inflate(R.layout.categoryrowlayout, parent, false);
		    // A tap anywhere on the row flips the checkbox and stores the new state.
		    rowView.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
			    	CheckBox checkBox = v.findViewById(R.id.category_all);
			    	boolean isChecked = checkBox.isChecked();
			    	checkBox.setChecked(!isChecked);
			    	// This tag holds the category id set below.
			    	Object tag = v.getTag(R.id.category_all);
			    	updateData(tag, !isChecked);
					}
				});

		    SettingsManager settingsManager = SettingsManager.getInstance(context);
				
				try {
					
					JSONObject category = categories.getJSONObject("" + (position - 1));
	
		    	String title = category.getString("category");
	
		    	String id = category.getString("categoryId");
		    	
		    	rowView.setTag(R.id.category_all, id);
	
		    	CheckBox checkBox = rowView.findViewById(R.id.category_all);
		    	// The checkbox carries the same id, which onCategoryCheckboxClicked reads.
		    	checkBox.setTag(R.id.category_all, id);

		    	checkBox.setText(title); 
		    	// A row is checked only when a stored setting exists and its "all" value is "1".
		    	if (settingsManager.hasSettings(SettingsManager.CATEGORIES + id)) {
		    		checkBox.setChecked("1".equals(settingsManager.getSettings(SettingsManager.CATEGORIES + id).getString("all")));
		    	} else {
		    		checkBox.setChecked(false);
		    	}

				} catch (Exception e) {
				}
				
		    return rowView;			  
			}
		  
		}
	  
	}
	
	/**
	 * Reuses the stored setting or starts a new one with "categoryID" and "all" = "0". It then
	 * sets "all" to "1" or "0", stores it under CATEGORIES plus the id, saves, and raises the
	 * changed flag that the finish button checks. Any exception leaves the remaining steps undone.
	 */
	private void updateData(Object categoryIdObj, boolean isChecked) {
		
		SettingsManager settingsManager = SettingsManager.getInstance(getApplicationContext());
		try {
			JSONObject object;
			if (settingsManager.hasSettings(SettingsManager.CATEGORIES + categoryIdObj)) {
				object = settingsManager.getSettings(SettingsManager.CATEGORIES + categoryIdObj);
			} else {
				object = new JSONObject();
				object.put("categoryID", categoryIdObj);
				object.put("all", "0");
			}
			if (isChecked) {
				object.put("all", "1");	
			} else {
				object.put("all", "0");
			}
			settingsManager.setSettings(SettingsManager.CATEGORIES + categoryIdObj, object);
			
			settingsManager.save(getApplicationContext());
			
			SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("SP_KEY_settingsChanged", true);
			// commit writes synchronously, so the flag is stored before the finish button can read
			// it.
			editor.commit();
			
		} catch (Exception e) { 
		}
	}
	
	/**
	 * Uses the category id tagged onto the checkbox in getView.
	 */
	public void onCategoryCheckboxClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		updateData(view.getTag(R.id.category_all), checked);
	}
}
