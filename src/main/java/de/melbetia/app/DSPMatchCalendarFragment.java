/*
 * Shows one day's matches for the paper chosen in shared preferences, grouped under league or
 * tournament headers, with previous and next day buttons, a date picker and swipe to refresh. The
 * selected day lives in the application object, so onCreate and onResume read it back and every
 * change writes it there. requestMatches first shows any list the application cached for that day,
 * then uses a static per-day timestamp map to decide whether to call the API. A response becomes
 * header and entry items, which are cached in the application, handed to
 * SaveMatchCalendarRequestTask with the raw JSON, and shown only if the day is still selected.
 * createListView inserts ad slots and restores the scroll position that onPause saves to shared
 * preferences.
 */
package de.melbetia.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.league.DSPLeagueActivity;
import de.melbetia.app.listViews.DSPBaseAdapter;
import de.melbetia.app.listViews.DSPBaseAdapterAdTechItem;
import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.listViews.DSPBaseAdapterItem;
import de.melbetia.app.listViews.DSPBaseAdapterSectionHeaderItem;
import de.melbetia.app.listViews.DSPBaseAdapterTextRowItem;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPLeague;
import de.melbetia.app.model.Match;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DSPMatchCalendarFragment extends Fragment {

    /**
     * Keys are days formatted as yyyy-MM-dd, the same string used in the URL and the application
     * cache; values are epoch milliseconds of the last successful response for that day.
     */
    private static final Map<String, Long> lastFetches = new HashMap<String, Long>();
    // Needs to be static in order to be shared between fragments

    private SwipeRefreshLayout swipeRefreshLayout;
	private View view;
	/**
	 * These are minimum ages in milliseconds (3,600,000, 300,000 and 60,000) that the last fetch
	 * must reach before requestMatches sends another request, checked only when a cached list for
	 * the day exists.
	 */
	private static final long INTERVAL = 60 * 1000 * 60; // Refresh every hour
	private static final long TODAY_INTERVAL = 60 * 1000 * 5; // Refresh every 5 mins
	private static final long SWIPE_INTERVAL = 60 * 1000 * 1; // Refresh every 1 mins on swipe

	/**
	 * Not null once onCreate or onResume has run, and every change is mirrored into the
	 * application via storeSelectedDate.
	 */
	private Date selectedDate;
	private String HEADER_TEXT = "Alle Spiele vom ";
	private String NO_MATCHES_TEXT = "Keine Spiele am ";
	final String DATE_FORMAT = "dd.MM.yyyy";
	/**
	 * Formats the day for the header and the no-matches row, for example a day in March as
	 * 05.03.yyyy style dd.MM.yyyy text.
	 */
	final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT, Locale.GERMAN);
	private long lastClickTime = System.currentTimeMillis()-DSPApplication.CLICK_TIME_INTERVAL;	//initialized to 2.5s in the past, so the first click is always handled


	/**
	 * Restores the day from the application and falls back to the current moment, writing it back
	 * so that onCreateView can always format a non-null selectedDate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Read last used CalendarDate from the application
		DSPApplication app = null;
		if (getActivity() != null){
			app = (DSPApplication) getActivity().getApplication();
			if(app != null) {
				selectedDate = app.getLastMatchCalendarDate();
			}
		}

		// Initialize CalendarDate in case no stored value is available
		if(selectedDate == null) {
			selectedDate = new Date();

			if(app != null){
				app.setLastMatchCalendarDate(selectedDate);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dsp_matchcalendar_activity, container, false);

		// Register callbacks for the change of date controls
		final Calendar myCalendar = Calendar.getInstance();
		// Seeded once from selectedDate; onDateSet changes only year, month and day, so the time
		// of day held here carries over into the picked date.
		myCalendar.setTime(selectedDate);

		final TextView textView = view.findViewById(R.id.selected_date);
		textView.setText(HEADER_TEXT + DATE_FORMATTER.format(selectedDate));
		final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
								  int dayOfMonth) {

				myCalendar.set(Calendar.YEAR, year);
				myCalendar.set(Calendar.MONTH, monthOfYear);
				myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				selectedDate = myCalendar.getTime();
				storeSelectedDate(selectedDate);

				textView.setText(HEADER_TEXT + DATE_FORMATTER.format(selectedDate));
				// Storing -1 for both values stops createListView from applying the previous day's
				// scroll offset to the new day's list.
				storeScrollPosition(-1, -1);
				requestMatches(selectedDate, false);
			}
		};

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Calendar.MONTH is zero-based just like the picker's month argument, so the
				// values pass through unchanged.
				new DatePickerDialog(getContext(), date, myCalendar
						.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
						myCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		ImageButton leftButton = view.findViewById(R.id.matchcalLeftButton);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(selectedDate); // Set calendar to currently selected date
				// Calendar.add rolls over month and year boundaries, so the first day of a month
				// minus one gives the last day of the previous month.
				calendar.add(Calendar.DATE, -1); // Subtract 1 day from currently selected date

				// Update everything and request new data
				selectedDate = calendar.getTime();
				storeSelectedDate(selectedDate);
				textView.setText(HEADER_TEXT + DATE_FORMATTER.format(selectedDate));
				storeScrollPosition(-1, -1);
				requestMatches(selectedDate, false);
				return;
			}
		});

		ImageButton rightButton = view.findViewById(R.id.matchcalRightButton);
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(selectedDate); // Set calendar to currently selected date
				calendar.add(Calendar.DATE, 1); // Add 1 day to currently selected date

				// Update everything and request new data
				selectedDate = calendar.getTime();
				storeSelectedDate(selectedDate);
				textView.setText(HEADER_TEXT + DATE_FORMATTER.format(selectedDate));
				storeScrollPosition(-1, -1);
				requestMatches(selectedDate, false);
				return;
			}
		});

		final ListView list = view.findViewById(R.id.dspMatchCalendarView);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long now = System.currentTimeMillis();
				// A click arriving within CLICK_TIME_INTERVAL of the previous one is dropped but
				// still resets the timer, so a burst of quick taps is ignored until the user
				// pauses for a full interval.
				if((now - lastClickTime) < DSPApplication.CLICK_TIME_INTERVAL) {	//Check if 2.5s are not over yet, and if so skip this click
					lastClickTime = now;
					return;
				}

				lastClickTime = now;

				// Positions map straight onto adapter items, so this can be a match entry, a
				// section header, an ad item or a text row.
				Object listItem = list.getAdapter().getItem(position);
				if((listItem instanceof DSPBaseAdapterEntryItem) &&
						((DSPBaseAdapterEntryItem)listItem).getData() instanceof Match) {
					// Determine matching "match"
					Match clickedMatch = (Match) ((DSPBaseAdapterEntryItem)listItem).getData();
					if(clickedMatch == null) {
						return;
					}

					FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
					if(mFirebaseAnalytics != null) {
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, clickedMatch.getIdString());
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, clickedMatch.getIdString());
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Match");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}

					Intent intent = new Intent(getActivity(), DSPArticleActivity.class);
					// The id is passed as a string extra; the same match id feeds the analytics
					// bundle above.
					intent.putExtra("match_id", ""+clickedMatch.getId().toString());

					// If match result is available => Jump directly to match result
					// Otherwise => jump to match preview if available
					if(Helper.isNumber(clickedMatch.getGoalsHome()) && Helper.isNumber(clickedMatch.getGoalsGuest())) {
						intent.putExtra("jump_to_subview", "Spielinfo");
					}
					else
					{
						if(clickedMatch.getDate() != null && (new Date()).before(clickedMatch.getDate())) {
							intent.putExtra("jump_to_subview", "Vorschau");
						}
					}

					getActivity().startActivity(intent);
					return;
				}
				else if((listItem instanceof DSPBaseAdapterSectionHeaderItem)) {
					// Determine matching "league"
					DSPBaseAdapterSectionHeaderItem clickedSectionHeader = (DSPBaseAdapterSectionHeaderItem)listItem;
					Long fkLeague = clickedSectionHeader.getId();
					// Friendly and tournament headers do not open a league page; only tournament
					// headers carrying an additional id open a web page instead.
					if (fkLeague != null && !DSPLeague.FRIENDLY_MATCH.equals(fkLeague) && !DSPLeague.TOURNAMENT.equals(fkLeague)) {
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
						if (mFirebaseAnalytics != null) {
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + fkLeague);
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "" + fkLeague);
							bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "League");
							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						}

						Intent intent = new Intent(getActivity(), DSPLeagueActivity.class);
						intent.putExtra("league_id", "" + fkLeague.toString());
						getActivity().startActivity(intent);
					} else if (fkLeague != null && DSPLeague.TOURNAMENT.equals(fkLeague)) {
						// Handle tournament click -> open tournament page
						Long fkTournament = clickedSectionHeader.getAdditionalId();

						if (fkTournament != null) {
							String baseUrl = Helper.getBaseURL(DSPMatchCalendarFragment.this.getContext());
							Intent intent = new Intent(getActivity(), DSPMainActivity.class);
							// The tournament page is loaded inside DSPMainActivity from the base
							// URL plus the tournament id passed as the id parameter.
							String linkAddress = baseUrl + "mobile/turnier.page?id=" + fkTournament;
							intent.putExtra("url_to_open", linkAddress);
							getActivity().startActivity(intent);
						}
					}
				}
				else {
					// Ad items, text rows and anything else do nothing on click.
					return;
				}
			}
		});

		// Get swipe refresh layout
		swipeRefreshLayout = view.findViewById(R.id.swiperefreshMatchcalendar);
		if(swipeRefreshLayout != null) {
			// A swipe always passes calledFromSwipe as true, so only the one-minute SWIPE_INTERVAL
			// limits it, even for today or other days.
			swipeRefreshLayout.setOnRefreshListener(
					new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// Update everything and request new data
							if (selectedDate != null) {
								storeScrollPosition(-1, -1);
								requestMatches(selectedDate, true);
							}
						}
					}
			);
		}

		return view;
	}
	
	@SuppressWarnings("ResourceType")
	private void storeSelectedDate(Date selectedDate) {
		if(getActivity() != null){
			DSPApplication app = (DSPApplication) getActivity().getApplication();
			if(app != null) {
				app.setLastMatchCalendarDate(selectedDate);
			}
		}
	}

	@SuppressWarnings("ResourceType")
	private void storeScrollPosition(int ListViewIndex, int ListViewTop){
		SharedPreferences.Editor sharedPreferencesEditor = null;

		if(getActivity() != null && getActivity().getApplicationContext() != null && !getActivity().isFinishing()) {

			sharedPreferencesEditor = getActivity().getApplicationContext().
					getSharedPreferences("SharedPreferences",
							DSPMainActivity.MODE_PRIVATE).edit();
			sharedPreferencesEditor.putInt("MATCHCAL_LISTVIEW_INDEX", ListViewIndex);
			sharedPreferencesEditor.putInt("MATCHCAL_LISTVIEW_TOP", ListViewTop);
			sharedPreferencesEditor.commit();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if(swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}

		// Store Scroll position
		ListView list = view.findViewById(R.id.dspMatchCalendarView);

		int ListViewFirstVisibleIndex = list.getFirstVisiblePosition();
		View ListViewFirstVisible = list.getChildAt(0);
		int ListViewFirstVisibleTop = (ListViewFirstVisible == null) ? 0 : ListViewFirstVisible.getTop() - list.getPaddingTop();

		storeScrollPosition(ListViewFirstVisibleIndex, ListViewFirstVisibleTop);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reset last click time, so the next click is handled immediately
		lastClickTime = System.currentTimeMillis()-DSPApplication.CLICK_TIME_INTERVAL;

		// Read last used CalendarDate from the application
		DSPApplication app = null;
		if (getActivity() != null){
			app = (DSPApplication) getActivity().getApplication();
			if(app != null) {
				selectedDate = app.getLastMatchCalendarDate();
			}
		}

		// Initialize CalendarDate in case no stored value is available
		if(selectedDate == null) {
			selectedDate = new Date();

			if(app != null){
				app.setLastMatchCalendarDate(selectedDate);
			}
		}

		// Request data and show it
		requestMatches(selectedDate, false);
	}

	/**
	 * The list passed in is changed in place and may be shown more than once, so ads are inserted
	 * only if it holds no ad item yet. With fewer than 8 items the first ad is appended at the
	 * end; otherwise it goes in at index 8. A second ad goes in at index 18 once the list has 18
	 * or more items. For example, 25 items get ads at 8 and 18 and end up with 27.
	 */
	private void createListView(List<DSPBaseAdapterItem> items) {

		// BEGIN - First implementation of dynamic ad slip
		boolean addAds = true;
		for(DSPBaseAdapterItem i : items) {
			if(i instanceof DSPBaseAdapterAdTechItem) {
				addAds=false;
			}
		}
		if (addAds && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && getActivity() != null && getResources() != null) {
			if (items.size() < 2) {
				items.add(new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_1_Ad)));
			} else if (items.size() > 1 && items.size() < 8) {
				items.add(new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_1_Ad)));
			} else {
				items.add(8, new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_1_Ad)));
			}

			// Add second slip to match calendar if it is long enough
			if (items.size() >= 18) {
				items.add(18, new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_2_Ad)));
			}
		}
		// END - First implementation of dynamic ad slip

		if(getActivity() != null && !getActivity().isFinishing()) {
			// Use custom adapter for this implementation
			MatchCalendarAdapter adapter = new MatchCalendarAdapter(getActivity(), items);
			adapter.notifyDataSetChanged();

			// Update the adapter and list and restore the stored scroll position
			ListView lView = view.findViewById(R.id.dspMatchCalendarView);
			lView.setAdapter(adapter);
			lView.requestLayout();

			SharedPreferences sharedPreferences = getActivity().getApplicationContext()
					.getSharedPreferences("SharedPreferences", Activity.MODE_PRIVATE);
			int ListViewFirstVisibleIndex = sharedPreferences.getInt("MATCHCAL_LISTVIEW_INDEX", -1);
			int ListViewFirstVisibleTop = sharedPreferences.getInt("MATCHCAL_LISTVIEW_TOP", -1);

			// Restores only when both stored values differ from -1, so a day change or swipe,
			// which stored -1, opens at the top.
			if (ListViewFirstVisibleIndex != -1 && ListViewFirstVisibleTop != -1)
			{
				lView.setSelectionFromTop(ListViewFirstVisibleIndex, ListViewFirstVisibleTop);
			}
		}
	}

	/**
	 * The day is formatted as yyyy-MM-dd and serves as URL segment, application cache key and
	 * throttle key at once. Without a selected paper id nothing is shown or requested.
	 */
	private void requestMatches(Date date, boolean calledFromSwipe) {
		// Get currently selected paper ID
		SharedPreferences preferences = getActivity().getSharedPreferences("SharedPreferences", Activity.MODE_PRIVATE);
		String paperId = preferences.getString("SP_KEY_SELECTED_PAPER", "");

		if(paperId == null || "".equals(paperId.trim())) {
			// No paper ID set => Abort loading!
			return;
		}

		// Check formatting here since we need it in the URL as well
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
		final String dateParameter = sdf.format(date);

		// Generate the API request string
		final String url = API.API_1_0 + paperId + "/matchcalendar/" + paperId + "/" + dateParameter;

		final DSPApplication app;

		// Get access to the application
		if(getActivity() != null && !getActivity().isFinishing()) {
			app = (DSPApplication) getActivity().getApplication();
		}
		else {
			app = null;
		}

		// Cached items are displayed before any network decision, so the user sees the old list
		// while a fresh one may load.
		List<DSPBaseAdapterItem> cachedMatchCalendarItems = null;
		if(app != null)
		{
			cachedMatchCalendarItems = (List<DSPBaseAdapterItem>) app.getMatchCalendarRequestValue(dateParameter);

			if(cachedMatchCalendarItems != null) {
				// Show old items (if available) immediately
				createListView(cachedMatchCalendarItems);
			}
		}

		// Check if it's OK to refresh right now (to avoid flooding the internal API)
		if(cachedMatchCalendarItems != null) {
			Long lastFetch = lastFetches.get(dateParameter);
			if (lastFetch != null) {
				Long timestampDiff = System.currentTimeMillis() - lastFetch;
				boolean abortRequest = false;

				if (calledFromSwipe) {
					if (timestampDiff < SWIPE_INTERVAL) {
						abortRequest = true;
					}
				} else if (!Helper.isSameDay(date, new Date())) {
					// If it is NOT today...
					if (timestampDiff < INTERVAL) {
						abortRequest = true;
					}
				} else {
					// If it IS today...
					if (timestampDiff < TODAY_INTERVAL) {
						abortRequest = true;
					}
				}

				// Determined that it is not necessary to perform the request!
				// This means we do not need to display any loading text either
				if (abortRequest) {
					if (swipeRefreshLayout != null) {
						swipeRefreshLayout.setRefreshing(false);
					}
					return;
				}
			}
		}

		// Shows the spinner, or a toast when the layout has none, only while the fragment is
		// marked visible to the user.
		if (this.getUserVisibleHint()) {
			if(swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(true);
			}
			else {
				Toast toast = Toast.makeText(app, "Aktualisiere Spielplan...", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		}

		// Create and send the request
		DSPJsonArrayRequest request = new DSPJsonArrayRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						Log.d("DSPMatchCalendarFragmen", response.toString());

						if(swipeRefreshLayout != null) {
							swipeRefreshLayout.setRefreshing(false);
						}

						// If we get a response -> Then remember the timestamp
						lastFetches.put(dateParameter, System.currentTimeMillis());

						try {
							if (response != null && response.length() > 0) {
								List<Match> matches = new ArrayList<Match>();

								// Entries for which Match.create returns null are skipped, so a
								// non-empty response can still yield no matches and fall to the
								// no-matches branch.
								for (int i = 0; i < response.length(); i++) {
									Match match = Match.create(response.getJSONObject(i));
									if(match != null) {
										matches.add(match);
									}
								}

								// Only update if no error occurred
								if(matches.isEmpty() == false) {
									// Display team types?
									String displayTypes;
									if(getActivity() != null) {
										displayTypes = getResources().getString(R.string.MATCHCAL_DISPLAY_TEAM_TYPES);
									} else {
										displayTypes = "";
									}
									// Team types are appended to headers only when the string
									// resource equals "true" ignoring case and surrounding spaces.
									boolean bDisplayTypes = (displayTypes != null) && ("true".equalsIgnoreCase(displayTypes.trim()));

									// Headers below are added by comparing each match only with
									// the last header, so a league forms a single section only if
									// sorting puts its matches next to each other.
									Collections.sort(matches);
									List<DSPBaseAdapterItem> menuItems = new ArrayList<DSPBaseAdapterItem>();

									Long prevLeagueId = null;
									Long prevTournamentId = null;

									for(int pos = 0; pos < matches.size(); pos++) {
										Match m = matches.get(pos);

										String leagueName = m.getLeagueName();
										Long fkTournament = null;
										// Tournament matches use the tournament name as header
										// title when it is non-empty, and the application records
										// that name keyed by match id.
										if(DSPLeague.TOURNAMENT.equals(m.getFkLeague())) {
											fkTournament = m.getFkTournament();

											if (!Helper.isEmpty(m.getTournamentName())) {
												leagueName = m.getTournamentName();
												// Store the tournament name in the application
												if(app != null) {
													app.matchTournamentNames.put(m.getIdString(), m.getTournamentName());
												}
											}
										}
										Long fkLeague = m.getFkLeague();
										if(bDisplayTypes && (m.getTeamTypeName() != null) && (!"Unbekannt".equalsIgnoreCase(m.getTeamTypeName().trim()))) { // Only show if not "Unbekannt" !!!
											leagueName += " (" + m.getTeamTypeName() + ")";
										}

										// Get section (== league)
										if (pos == 0) {
											if (!DSPLeague.TOURNAMENT.equals(fkLeague)) {
												menuItems.add(new DSPBaseAdapterSectionHeaderItem(leagueName, m.getFkLeague(), true));
												prevLeagueId = fkLeague;
											} else {
												menuItems.add(new DSPBaseAdapterSectionHeaderItem(leagueName, m.getFkLeague(), true, fkTournament));
												prevLeagueId = fkLeague;
												prevTournamentId = fkTournament;
											}
										} else {
											// Pos > 0
											if (!DSPLeague.TOURNAMENT.equals(fkLeague)) {
												if (prevLeagueId == null || !prevLeagueId.equals(fkLeague)) {
													menuItems.add(new DSPBaseAdapterSectionHeaderItem(leagueName, m.getFkLeague(), true));
													prevLeagueId = fkLeague;
												}
											} else {
												if (prevTournamentId == null || !prevTournamentId.equals(fkTournament)) {
													menuItems.add(new DSPBaseAdapterSectionHeaderItem(leagueName, m.getFkLeague(), true, fkTournament));
													prevLeagueId = fkLeague;
													prevTournamentId = fkTournament;
												}
											}
										}

										menuItems.add(new DSPBaseAdapterEntryItem(m));
									}

									// Store the new items in the global application (and thus save to storage)
									storeMatches(url, menuItems, dateParameter, response);

									// Update the display, unless another day was chosen meanwhile
									if (dateParameter.equals(sdf.format(selectedDate))) {
										createListView(menuItems);
									}
								}
								else {
									// When no element parsed into a match, a single text row is
									// cached and shown in place of the list.
									List<DSPBaseAdapterItem> menuItems = new ArrayList<DSPBaseAdapterItem>();
									menuItems.add(new DSPBaseAdapterTextRowItem(NO_MATCHES_TEXT + DATE_FORMATTER.format(date), -14));

									// Store the message
									storeMatches(url, menuItems, dateParameter, response);

									if (dateParameter.equals(sdf.format(selectedDate))) {
										createListView(menuItems);
									}
								}
							} else {
								// A null or empty array shows the same text row but does not cache
								// it, so the next call for this day finds no cached list and is
								// not throttled.
								List<DSPBaseAdapterItem> menuItems = new ArrayList<DSPBaseAdapterItem>();
								menuItems.add(new DSPBaseAdapterTextRowItem(NO_MATCHES_TEXT + DATE_FORMATTER.format(date), -14));
								if (dateParameter.equals(sdf.format(selectedDate))) {
									createListView(menuItems);
								}
							}
						} catch (JSONException e) {
							// On a parse error the list stays as it was; the spinner has already
							// been stopped above.
							Log.d("DSPMatchCalendar", e.toString());
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// No timestamp is recorded on failure, so the next call for the day may retry at
				// once.
				if(swipeRefreshLayout != null) {
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		});

		RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
	}

	/**
	 * Places the items in the application cache under the day key, then starts
	 * SaveMatchCalendarRequestTask for that day with the raw JSON response.
	 */
	private void storeMatches(String url, Object objectToPersist, String dateParameter, JSONArray response) {
		// Store the list values in the global application again
		if(getActivity() != null) {
			DSPApplication app = (DSPApplication) getActivity().getApplication();
			if (app != null) {
				// Pass the items keyed by date to the application class for receiving the restored data later
				app.putMatchCalendarRequestValue(dateParameter, objectToPersist);

				// Trigger persisting the data on storage
				SaveMatchCalendarRequestTask task = new SaveMatchCalendarRequestTask(app, dateParameter);
				task.execute(response);
			}
		}
	}

	/**
	 * Holds a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		private TextView teamHomeName;
		private TextView teamAwayName;
		private TextView topLeft;
		private TextView topRight;
		private TextView result;
		private ImageView homeIcon;
		private ImageView guestIcon;
	}

	// Own class extending the "DSPBaseAdapter" to preserve the header sections in the list
	public class MatchCalendarAdapter extends DSPBaseAdapter {

		private final DateFormat dateFormat = new SimpleDateFormat();
		/**
		 * 24-hour kickoff time in the default locale, for example 15:30 shown as "15:30 Uhr".
		 */
		private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		public MatchCalendarAdapter(Activity activity, List<DSPBaseAdapterItem> items) {
			super(activity, items);
		}

		/**
		 * Called only for header items, so the cast assumes a section header.
		 */
		@Override
		protected String getSectionTitle(DSPBaseAdapterItem item) {
			// Extract and return only the title (text) of the section header
			return ((DSPBaseAdapterSectionHeaderItem)item).getTitle();
		}

		@Override
		protected View getEntryView(LayoutInflater inflater,
									View convertView, ViewGroup parent, DSPBaseAdapterItem item) {
			// Any item other than a match entry yields no view.
			if((item instanceof DSPBaseAdapterEntryItem)
					&& ((DSPBaseAdapterEntryItem)item).getData() instanceof Match) {
				DSPBaseAdapterEntryItem tempItem = (DSPBaseAdapterEntryItem)item;

				ViewHolder holder;

				if(convertView == null) {
					// Create view
					convertView = inflater.inflate(R.layout.match_row_layout, parent, false);

					// Create holder for quick access to elements on later invocations
					holder = new ViewHolder();
					holder.teamHomeName = convertView.findViewById(R.id.teamHomeName);
					holder.teamAwayName = convertView.findViewById(R.id.teamGuestName);
					holder.topLeft = convertView.findViewById(R.id.row_1_left);
					holder.topRight= convertView.findViewById(R.id.row_1_right);
					holder.result = convertView.findViewById(R.id.result);
					holder.homeIcon = convertView.findViewById(R.id.teamHomeicon);
					holder.guestIcon = convertView.findViewById(R.id.teamGuestIcon);

					//Making the viewHolder accessible for later invocations
					convertView.setTag(holder);
				} else {
					// Get holder from view instance
					holder = (ViewHolder) convertView.getTag();
				}

				final Match m = (Match)tempItem.getData();
				holder.teamHomeName.setText(m.getTeamHome());
				holder.teamAwayName.setText(m.getTeamGuest());

				String leftText = timeFormat.format(m.getDate()) + " Uhr";
				holder.topLeft.setText(leftText);

				if(Helper.isValid(m.getLocation())) {
					holder.topRight.setText(m.getLocation());
				} else {
					holder.topRight.setText("");
				}

				// A negative result code takes precedence and shows Helper's text for it;
				// otherwise valid goals show as "2 : 1"; otherwise Helper.setResult fills the
				// field from the match id.
				if(m.getResultCode()!=null && m.getResultCode()<0){
					holder.result.setTextColor(Color.BLACK);
					holder.result.setText(Helper.getResultCodeText(m.getResultCode()));
				}
				else if(Helper.isValid(m.getGoalsHome()) && Helper.isValid(m.getGoalsGuest())){
					holder.result.setTextColor(Color.BLACK);
					String result = m.getGoalsHome() + " : " + m.getGoalsGuest();
					holder.result.setText(result);
				} else {
					Helper.setResult(getActivity(), holder.result, m.getIdString());
				}

				//Spezialisierte ImageAuswahl für die Spielkalender
				String home_filesname = Helper.getBaseURL(getContext()) + "files/TL_" + m.getFkTeamHome() + "_thumbnail";
				if(home_filesname != null && !"".equals(home_filesname.trim())) {
					// The Handler belongs to the thread building the row, so the fallback load is
					// posted there instead of starting inside Glide's failure callback.
					final Handler handler = new Handler();
					final ViewHolder finalHolder = holder;
					Glide.with(DSPMatchCalendarFragment.this)
							.load(home_filesname)
							.listener(new RequestListener<Drawable>() {
								@Override
								public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// The fallback is skipped once the adapter's activity
											// is finishing.
											if(MatchCalendarAdapter.this.context != null && !MatchCalendarAdapter.this.context.isFinishing()) {
												String home_blockname = Helper.getBaseURL(getContext()) + "blocks/team/logo.block?id=" + m.getFkTeamHome() + "&type=thumbnail";
												Glide.with(DSPMatchCalendarFragment.this).load(home_blockname).into(finalHolder.homeIcon);
											}
										}
									});
									// Returning true marks the failure as handled, so Glide does
									// not apply its own failure handling to the target while the
									// fallback loads.
									return true;
								}

								@Override
								public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
									// Returning false lets Glide set the loaded drawable on the
									// icon as usual.
									return false;
								}
							})
							.into(holder.homeIcon);
				}

				// Same two-step loading as the home icon, using the guest team id and the guest
				// icon.
				String away_filesname = Helper.getBaseURL(getContext()) + "files/TL_" + m.getFkTeamGuest() + "_thumbnail";
				if(away_filesname != null && !"".equals(away_filesname.trim())) {
					final Handler handler = new Handler();
					final ViewHolder finalHolder = holder;
					Glide.with(DSPMatchCalendarFragment.this)
							.load(away_filesname)
							.listener(new RequestListener<Drawable>() {
								@Override
								public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											if(MatchCalendarAdapter.this.context != null && !MatchCalendarAdapter.this.context.isFinishing()) {
												String away_blockname = Helper.getBaseURL(getContext()) + "blocks/team/logo.block?id=" + m.getFkTeamGuest() + "&type=thumbnail";
												Glide.with(DSPMatchCalendarFragment.this).load(away_blockname).into(finalHolder.guestIcon);
											}
										}
									});
									return true;
								}

								@Override
								public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
									return false;
								}
							})
							.into(holder.guestIcon);
				}

				return convertView;
			} else {
				// Unsupported item => no view
				return null;
			}
		}
	}
}
