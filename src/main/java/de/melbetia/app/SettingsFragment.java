/*
 * Builds the settings screen: it fills the login fields from the private "SharedPreferences" file,
 * hides the paper-selection rows unless the fkPaper resource is "multiple", and wires buttons for
 * logout, registration, login check, navigation, legal pages, rating and cache clearing.
 * Registration, login check and logout each put an "action" field in a JSON body and post it to
 * the backend from an AsyncTask. On an "OK" answer the check task writes the credentials and
 * returned ids back into the same preference file. Listeners and tasks reach the text fields
 * through the stored root view, so they read whatever the fields hold when they run.
 */
package de.melbetia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import hotchemi.android.rate.AppRate;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment
{
	/**
	 * Root of the inflated layout, kept so click handlers and async results can look up the text
	 * fields after onCreateView has returned.
	 */
	private View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.view = inflater.inflate( R.layout.dsp_settings_fragment, container, false );
		
		SharedPreferences settings = getContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
		
		String user = settings.getString("user", null);
		String password = settings.getString("password", null);
		String nickname = settings.getString("nickname", null);
		
		// The saved user and password are shown only when both are non-empty. The nickname below
		// is shown independently, even when it is an empty string.
		if (user != null && !("".equals(user)) && password != null && !("".equals(password)))
		{
			((EditText)view.findViewById(R.id.userTextField)).setText(user);
			((EditText)view.findViewById(R.id.passwordTextField)).setText(password);
		}
		
		if (nickname != null)
			((EditText)view.findViewById(R.id.nicknameTextField)).setText(nickname);
		

		String settings_about_email = getString(R.string.settings_about_email);
		TextView settings_about_email_text = view.findViewById(R.id.settingsAboutEmail);
		if (settings_about_email != null)
			settings_about_email_text.setText(settings_about_email);
		else
			settings_about_email_text.setText("");
		
		String settings_about_telefon = getString(R.string.settings_about_telefon);
		TextView settings_about_telefon_text = view.findViewById(R.id.settingsAboutTelefon);
		if (settings_about_telefon != null)
			settings_about_telefon_text.setText(settings_about_telefon);
		else
			settings_about_telefon_text.setText("");
		
		// The paper selection stays visible only when the trimmed resource text equals "multiple".
		// For example " multiple " keeps the rows, and any other value hides all four views with
		// GONE.
		String fkPaper = getString(R.string.fkPaper);
		boolean selectPaper = false;
		if (fkPaper != null)
		{
			fkPaper = fkPaper.trim();
			if ("multiple".equals(fkPaper))
				selectPaper = true;
		}
		
		if (selectPaper == false)
		{
			 TableRow settingsSelectPaperHeaderTableRow = view.findViewById(R.id.settingsSelectPaperHeaderTableRow);
			 if (settingsSelectPaperHeaderTableRow != null)
				 settingsSelectPaperHeaderTableRow.setVisibility(View.GONE);
			 
			 TableRow settingsSelectPaperTextTableRow = view.findViewById(R.id.settingsSelectPaperTextTableRow);
			 if (settingsSelectPaperTextTableRow != null)
				 settingsSelectPaperTextTableRow.setVisibility(View.GONE);
			 
			 TableRow settingsSelectPaperButtonTableRow = view.findViewById(R.id.settingsSelectPaperButtonTableRow);
			 if (settingsSelectPaperButtonTableRow != null)
				 settingsSelectPaperButtonTableRow.setVisibility(View.GONE);
			 
			 View settingsSelectPaperView = view.findViewById(R.id.settingsSelectPaperView);
			 if (settingsSelectPaperView != null)
				 settingsSelectPaperView.setVisibility(View.GONE);			 
		}
		
        // The nickname row is always taken out of the table. Later lookups of nicknameTextField
        // may then return null, which is why each handler checks et3 before reading it.
        TableLayout tll = view.findViewById(R.id.settingsTable);
        TableRow trl = tll.findViewById(R.id.settingsNicknameTableRow);
		tll.removeView(trl);

		
		Button logoutButton = view.findViewById(R.id.settingsLogoutButton);
		logoutButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// putString with null removes the key. commit writes synchronously, so the
				// credentials are gone before the server request is even built.
				SharedPreferences settings = getContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("password", null);
				editor.putString("user", null);
				editor.putString("nickname", null);
				editor.commit();
				
				((EditText)SettingsFragment.this.view.findViewById(R.id.userTextField)).setText("");
				((EditText)SettingsFragment.this.view.findViewById(R.id.passwordTextField)).setText("");
				EditText et = SettingsFragment.this.view.findViewById(R.id.nicknameTextField);
				if (et != null)
					et.setText("");

				
				
				// The server is told about the logout after the local data is cleared. Its answer
				// only decides which popup appears.
				JSONObject json = new JSONObject();
				try
				{
					json.put( "device", getContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getString("token", null)  );
					// Read from the preferences loaded inside this listener, not from the outer
					// ones, so a paper chosen after the screen was built is used.
					json.put( "paperID", settings.getString("SP_KEY_SELECTED_PAPER", "")  );
					json.put( "action", "logoutuser"  );
					
					new LogoutUserTask().execute(json);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
		
		Button registerButton = view.findViewById(R.id.settingsRegisterButton);
		if ("1000".equals(settings.getString("SP_KEY_SELECTED_PAPER", ""))) {
            // für Zeitung 1000 keine Registrierung und keine Ligen/Teams
            registerButton.setVisibility(View.GONE);
			((Button)view.findViewById(R.id.settingsLeaguesTeamsButton)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.settingsUserNameLabel)).setText("E-Mail/Nutzer-ID");
        } else {
			// Registration is wired up only for papers other than "1000". For that paper the
			// button is hidden and gets no listener.
			registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EditText et = SettingsFragment.this.view.findViewById(R.id.userTextField);
					EditText et2 = SettingsFragment.this.view.findViewById(R.id.passwordTextField);
					EditText et3 = SettingsFragment.this.view.findViewById(R.id.nicknameTextField);

					// Registration validation is stricter than save: the e-mail must contain "@",
					// and the password needs at least 5 characters. For example "abcd" is rejected
					// and "abcde" passes.
					if (et == null || et.getText() == null || "".equals(et.getText().toString())
								|| et.getText().toString().contains("@") == false)
						showPopup("Die Email-Adresse ist ung\u00fcltig.");
					else if (et2 == null || et2.getText() == null || "".equals(et2.getText().toString()) || et2.length() < 5)
						showPopup("Das Passwort ist ung\u00fcltig.");
					else {
						SharedPreferences settings = getContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
						JSONObject json = new JSONObject();
						try {
							// The private toString helper turns a null Editable into "", so the
							// JSON never holds the literal text "null".
							json.put("password", SettingsFragment.this.toString(et2.getText()));
							json.put("device", settings.getString("token", null));
							json.put("user", SettingsFragment.this.toString(et.getText()));
							if (et3 != null && et3.getText() != null)
								json.put("nickname", SettingsFragment.this.toString(et3.getText()));
							else
								json.put("nickname", "");
							json.put("paperID", settings.getString("SP_KEY_SELECTED_PAPER", ""));
							json.put("action", "newuser");

							// Same task and response handling as the save button; only the
							// "action" value "newuser" differs.
							new CheckUserDataTask(Helper.getBackendURL(getContext())).execute(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

		
		Button saveButton = view.findViewById(R.id.settingsSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				EditText et = SettingsFragment.this.view.findViewById(R.id.userTextField);
				EditText et2 = SettingsFragment.this.view.findViewById(R.id.passwordTextField);
				EditText et3 = SettingsFragment.this.view.findViewById(R.id.nicknameTextField);
				
				
				// The login check only requires both fields to be non-empty. There is no "@" or
				// length test here, unlike registration.
				if ( et == null || et.getText() == null || "".equals(et.getText().toString()) )
					showPopup("Die Email-Adresse ist ung\u00fcltig.");	 
				else if ( et2 == null || et2.getText() == null || "".equals(et2.getText().toString()) )
					showPopup("Das Passwort ist ung\u00fcltig.");
				else
				{
					SharedPreferences settings = getContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
		
					JSONObject json = new JSONObject();
					try
					{
						json.put( "password", SettingsFragment.this.toString(et2.getText()) );
						json.put( "device", settings.getString("token", null) );
						// Sends the push device id stored by an earlier successful check, or null
						// if none was saved.
						json.put( "fkPushDevice", settings.getString("fkPushDevice", null) );
						json.put( "user", SettingsFragment.this.toString(et.getText()) );
						if (et3 != null && et3.getText() != null)
							json.put( "nickname", SettingsFragment.this.toString(et3.getText()) );
						else
							json.put( "nickname", ""  );
						json.put( "paperID", settings.getString("SP_KEY_SELECTED_PAPER", "")  );
						json.put( "action", "usercheck"  );
						
						new CheckUserDataTask(Helper.getBackendURL(getContext())).execute(json);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						// Unlike the register handler, a JSON failure here is shown to the user.
						showPopup("Speichern fehlgeschlagen: "+ e.toString());
					}
				}
			}
		});
		
		Button leaguesTeamsButton = view.findViewById(R.id.settingsLeaguesTeamsButton);
		leaguesTeamsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				openLeagueTeams(view);
			}
		});
		
		Button categoriesButton = view.findViewById(R.id.settingsCategoriesButton);
		categoriesButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				openCategories(view);
			}
		});
		
		Button selectPaperButton = view.findViewById(R.id.settingsSelectPaper);
		selectPaperButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				openSelectPaper(view);
			}
		});
		
		Button settingsNutzungsbedindungen = view.findViewById(R.id.settingsNutzungsbedindungen);
		settingsNutzungsbedindungen.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// The URL is passed on only when the resource is non-empty. The cast requires the
				// hosting activity to be a DSPBaseActivity.
				String url = getString(R.string.Nutzungsbedindungen_URL);
				if (url != null && url.length() > 0)
					((DSPBaseActivity)getActivity()).processURL( url );
			}
		});

		Button rateApp = view.findViewById(R.id.settingsRateApp);
		rateApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppRate.with(getContext())
						.showRateDialog(getActivity());
			}
		});


		Button settingsDatenschutzbestimmungen = view.findViewById(R.id.settingsDatenschutzbestimmungen);
		settingsDatenschutzbestimmungen.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				String url = getString(R.string.Datenschutzbestimmungen_URL);
				if (url != null && url.length() > 0)
					((DSPBaseActivity)getActivity()).processURL( url );
			}
		});
		
		Button settingsClearCache = view.findViewById(R.id.settingsClearCache);
		settingsClearCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The file and data clearing runs only while a live DSPApplication is available.
				// The preference reset below runs in every case.
				if (  getActivity() != null && getActivity().isFinishing() == false &&
						getActivity().getApplication() != null && getActivity().getApplication() instanceof DSPApplication)
				{
					new DeleteCacheFilesTask((DSPApplication) getActivity().getApplication()).execute(DSPApplication.FOLDERS);
					((DSPApplication) getActivity().getApplication()).clearData();

					new ClearGlideCacheTask((DSPApplication) getActivity().getApplication()).execute();
				}

				SharedPreferences prefs = getContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Sets these load flags back to true and the season id to -1, so the next reader
				// sees the same state as on a first start.
				editor.putBoolean("loadMenu", true);
				editor.putBoolean("loadLeagues", true);
				editor.putBoolean("loadSeason", true);
				editor.putBoolean("SP_KEY_loadAppConfig", true);
				editor.putLong("SP_KEY_CURRENT_SEASON_ID", -1L);

				// A banner height of 0 replaces any stored custom height for each of the three
				// banner positions.
				editor.putInt("CustomBannerHeightGENERAL_BANNER_MOBILE", 0);
				editor.putInt("CustomBannerHeightGENERAL_BANNER_MOBILE_MIDDLE", 0);
				editor.putInt("CustomBannerHeightGENERAL_BANNER_MOBILE_BOTTOM", 0);

				editor.putString("SP_KEY_STARTPAGE_SECTIONS", "");
				editor.commit();

				ArticlesManager.getInstance(getContext()).clearArticles(getContext());

				NotificationsManager.getInstance(getContext()).clearNotifications(getContext());

				// Glide's clearMemory must run on the main thread, and runOnUiThread guarantees
				// that.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Glide.get(getContext()).clearMemory();
					}
				});
			}
		});

		
		int versionCode = settings.getInt("versionCode", 0);
		String versionName = settings.getString("versionName", "");
		String tokenText = settings.getString("token", null);
		int dataVersion = settings.getInt("dataVersion", -1);
		
		String versionText = "";
		// The text stays empty unless there is a positive versionCode and a non-empty versionName.
		// Example: "2.3", 41, token "abcdef123456", dataVersion 7 gives "2.3-41 - 123456 - 7".
		// Tokens shorter than 6 characters and a dataVersion of -1 are left out.
		if (versionCode > 0 && !"".equals(versionName))
		{
			versionText = versionName +"-"+ versionCode;
			if (tokenText != null && tokenText.length() >= 6)
				versionText += " - "+ tokenText.substring(tokenText.length() - 6);
			if (dataVersion > -1)
				versionText += " - "+ dataVersion;
		}
		((TextView)view.findViewById(R.id.settingsAppVersion)).setText(versionText);

		// Shows size in MB and file count for the app folders (summed), then for the Glide and
		// Volley cache folders, joined by " - ". For example 3,145,728 bytes in 12 files formats
		// as "3.0/12". String.format uses the default locale, so the decimal separator may be a
		// comma.
		String okGroesse = "";
		TextView tv = view.findViewById(R.id.settingsAppDiskUsage);
		if (getActivity() != null && getActivity().getApplication() != null && getActivity().getApplication() instanceof DSPApplication)
		{
			ContextWrapper cw = new ContextWrapper(getActivity().getApplication());

			// Größe in MB und Dateianzahl je Cache
			double gr = 0;
			long anz = 0;
			for (String folder : DSPApplication.FOLDERS)
			{
				// getDir creates the folder if it does not exist yet, so the exists check normally
				// passes.
				File folderFile = cw.getDir(folder, Context.MODE_PRIVATE);

				if (folderFile != null && folderFile.exists())
				{
					gr += Helper.folderSize(folderFile) / 1024.0 / 1024.0;
					anz += Helper.folderFileCount(folderFile);
				}
			}
			okGroesse = "" + String.format("%.1f/%d", gr, anz);

			File image_manager_disk_cache = new File(cw.getCacheDir(), "image_manager_disk_cache");
			double sizeF = Helper.folderSize(image_manager_disk_cache);
			okGroesse = okGroesse + " - " + String.format("%.1f/%d", (sizeF / 1024 / 1024), Helper.folderFileCount(image_manager_disk_cache));

			File volley_cache = new File(cw.getCacheDir(), "volley");
			sizeF = Helper.folderSize(volley_cache);
			okGroesse = okGroesse + " - " + String.format("%.1f/%d", (sizeF / 1024 / 1024), Helper.folderFileCount(volley_cache));
		}
		tv.setText(okGroesse);

		return view;
	}
	
	/**
	 * Posts a registration or login JSON and, on an "OK" result, stores the credentials. Any other
	 * result text is shown as the message; an empty answer or unparsable JSON gives a generic
	 * error.
	 */
	private class CheckUserDataTask extends AsyncTask<JSONObject, Void, String> 
	{
        private String url = null;
        // taken while the screen is there, as the answer may come after the user has left it
        private String auth = getString(R.string.backendAuth);
        /**
         * The application context outlives the fragment, so the preference writes in onPostExecute
         * still work after the screen is detached.
         */
        private Context context = getContext().getApplicationContext();

        CheckUserDataTask(String url) {
            this.url = url;
        }

		@Override
	    protected String doInBackground(JSONObject... params) 
	    {
			return HttpHelper.POST(params[0], this.url, this.auth);
	    }
		@Override
	    protected void onPostExecute(String response) 
		{
			if (response != null && !"".equals(response.trim()))
			{
				try 
				{
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj != null && jsonObj.has("result") && jsonObj.getString("result") != null)
					{
						if ("OK".equals( jsonObj.getString("result").trim() ))
						{
							// The values are read from the fields at answer time. If the user
							// edited them while the request ran, the edited values are saved, not
							// the ones that were sent.
							EditText et = SettingsFragment.this.view.findViewById(R.id.userTextField);
							EditText et2 = SettingsFragment.this.view.findViewById(R.id.passwordTextField);
							EditText et3 = SettingsFragment.this.view.findViewById(R.id.nicknameTextField);
							
							SharedPreferences settings = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("password", SettingsFragment.this.toString(et2.getText()));
							editor.putString("user", SettingsFragment.this.toString(et.getText()));

							
							if (et3 != null && et3.getText() != null)
								editor.putString("nickname", et3.getText().toString());
							else
								editor.putString("nickname", "");
							
							if (jsonObj.has("fkUser"))
							{
								String fkUser = jsonObj.getString("fkUser");
								if (fkUser != null && !"".equals(fkUser.trim()))
								{
									try
									{
										// Stored only if it parses as a long, which normalises it
										// (for example "0042" becomes "42"). Non-numeric values
										// are skipped silently and any earlier value is kept.
										editor.putString("fkUser", "" + Long.parseLong(fkUser));
									}
									catch (Exception e2) {}
								}
							}
							
							if (jsonObj.has("fkPushDevice"))
							{
								String fkPushDevice = jsonObj.getString("fkPushDevice");
								if (fkPushDevice != null && !"".equals(fkPushDevice.trim()))
								{
									try
									{
										// Same parsing rule as fkUser. This is the value the save
										// button later sends as fkPushDevice.
										editor.putString("fkPushDevice", "" + Long.parseLong(fkPushDevice));
									}
									catch (Exception e2) {}
								}
							}

							editor.commit();

							showPopup("Anmeldung erfolgreich abgeschlossen!");
						}
						else
							showPopup(jsonObj.getString("result").trim());
					}
					else
						showPopup("Fehler bei der Anmeldung.");
				}
				catch (JSONException e) 
				{
					e.printStackTrace();

					showPopup("Fehler bei der Anmeldung.");
				}
				
			}
			else
				showPopup("Fehler bei der Anmeldung.");
	    }
	}
	
	/**
	 * Sends the logout JSON. The URL and auth are captured when the task is created, on the UI
	 * thread. A missing result, an empty answer or a JSON error shows no popup at all.
	 */
	private class LogoutUserTask extends AsyncTask<JSONObject, Void, String> 
	{
		private String url = Helper.getBackendURL(getContext());
		private String auth = getString(R.string.backendAuth);

		@Override
	    protected String doInBackground(JSONObject... params) 
	    {
			return HttpHelper.POST(params[0], this.url, this.auth);
	    }
		@Override
	    protected void onPostExecute(String response) 
		{
			if (response != null && !"".equals(response.trim()))
			{
				try 
				{
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj != null)
					{
						if (jsonObj.has("result") && jsonObj.getString("result") != null)
						{
							
							if ("OK".equals( jsonObj.getString("result").trim() ))
								showPopup("Logout erfolgreich abgeschlossen!");
							else
								showPopup(jsonObj.getString("result").trim());
						}
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
			}
	    }
	}
	
	/**
	 * The listener does nothing, so "Ok" only dismisses the dialog. Nothing is shown when the
	 * fragment has no activity, which happens when a task answers after the screen has gone.
	 */
	private void showPopup(String message)
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		        
		    }
		};

		//show dialog, while the screen is there
		if (getActivity() != null)
			new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton("Ok", dialogClickListener).show();
	}
	
	/**
	 * Each of these three methods starts its activity with a plain intent carrying no extras.
	 */
	public void openLeagueTeams(View view) 
	{
		startActivity( new Intent(getActivity(), LeagueListActivity.class) );
	}
	
	public void openCategories(View view) 
	{
		startActivity( new Intent(getActivity(), CategoryListActivity.class) );
	}
	
	public void openSelectPaper(View view) 
	{
		startActivity( new Intent(getActivity(), SelectPaperActivity.class) );
	}
	
	/**
	 * Maps null to "". Callers inside the anonymous listeners must write
	 * SettingsFragment.this.toString(...), because an unqualified toString resolves to the
	 * listener's own no-argument Object.toString and would not compile.
	 */
	private String toString(Object o)
	{
		return o != null ? o.toString() : "";
	}
}
