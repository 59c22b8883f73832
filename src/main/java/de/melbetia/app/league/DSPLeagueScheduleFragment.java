/*
 * Shows one match day, or cup round, of a league's season schedule and lets the user step through
 * the days with two buttons. onCreateView takes the schedule from the application's
 * leagueSchedules cache. If none is cached, it requests the season's matches, groups them by match
 * day into the schedule map and stores that map back in the cache. The day shown is the one given
 * in the matchday argument or, without one, the day whose match lies closest in time to now.
 * setSchedule records that day in matchDay, and the buttons step from it, wrapping around by the
 * number of days in schedule.
 */
package de.melbetia.app.league;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPJsonObjectRequest;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPMatchScheduleInfo;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSPLeagueScheduleFragment extends DSPLeagueFragment {

    protected RecyclerView mRecyclerViewLeagueSchedule;
    protected LeagueScheduleAdapter mAdapterLeagueSchedule;
    protected RecyclerView.LayoutManager mLayoutManagerLeagueSchedule;

    /**
     * Match lists keyed by match day number. It is shared with the application cache once stored
     * there and is read by both navigation buttons.
     */
    protected Map<Integer, List<DSPMatchScheduleInfo>> schedule = new HashMap<Integer,
            List<DSPMatchScheduleInfo>>();

    /**
     * Day currently shown. Only setSchedule sets it, and the buttons read it to step one day back
     * or forward.
     */
    private Integer matchDay = 1;

    /**
     * Kept as a field so the response handler can cancel it once the schedule is shown; it stays
     * null when the fragment was not visible at request time.
     */
    private Toast loadingToast;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.league_schedule_fragment, container, false);

        setLeague(getArguments().getString("league_id"));

        initAds();

        // -1 marks that no usable match day was given. A missing, blank or non-numeric argument
        // keeps it: "7" gives 7, while "x" leaves -1.
        Integer day = -1;
        String matchday = getArguments().getString("matchday");
        if (matchday != null && !"".equals(matchday.trim())) {
            try {
                day = Integer.parseInt(matchday);
            } catch (NumberFormatException e) {}
        }

        if (fkLeague != null) {
            DSPApplication app = (DSPApplication) getActivity().getApplication();

            schedule = app.leagueSchedules.get(fkLeague.toString());
            if (schedule != null && !schedule.isEmpty()) {
                // An explicit 0 also reaches the else branch, but the day == -1 test inside the
                // loop then never passes and day 1 is shown.
                if (day > 0) {
                    // Anzeigen des geforderten Spieltags
                    setSchedule(schedule, day);
                } else {
                    // Scans every match of every day for the smallest absolute distance between
                    // its date and now. Example: a day-5 match 2 days ago beats a day-6 match in 5
                    // days, so day 5 is shown. Undated matches are ignored, and if no match has a
                    // date, day 1 is shown.
                    int nearestDay = 1;
                    Long currentTime = Long.MAX_VALUE;
                    Long timeDiff;
                    // wenn kein Spieltag gefordert ist, zeige den Spieltag der aktuell chronologisch am nächsten liegt
                    for (List<DSPMatchScheduleInfo> daySchedule : schedule.values()) {
                        for (DSPMatchScheduleInfo matchInfo : daySchedule) {
                            if (day == -1 && matchInfo.getMatchDate() != null) {
                                timeDiff = Math.abs(System.currentTimeMillis() - matchInfo.getMatchDate().getTime());
                                if (timeDiff < currentTime) {
                                    currentTime = timeDiff;
                                    nearestDay = matchInfo.getMatchDay();
                                }
                            }
                        }
                    }
                    // Anzeigen des ermittelten Spieltags
                    setSchedule(schedule, nearestDay);
                }
            } else {
                // A fresh map for the response below to fill; until the response arrives, the
                // buttons see it empty.
                schedule = new HashMap<Integer, List<DSPMatchScheduleInfo>>();

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences
                        ("SharedPreferences", Context.MODE_PRIVATE);
                final String paper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
                Long season = sharedPreferences.getLong("SP_KEY_CURRENT_SEASON_ID", -1);

                // Without a selected paper or a season id no request is made, and the view is
                // returned before the navigation buttons get their listeners.
                if ("".equals(paper) || season == -1) {
                    return view;
                }

                String leagueSeasonURL = API.API_1_1 + paper + "/matches/" + fkLeague.toString() + "/" + season;

                final Long timeStart = System.currentTimeMillis();

                if (getUserVisibleHint()) {
                    // Ladehinweis nur anzeigen, wenn das Fragment sichtbar ist
                    loadingToast = Toast.makeText(app, "Lade Spielplan...", Toast.LENGTH_LONG);
                    loadingToast.setGravity(Gravity.CENTER, 0, 0);
                    loadingToast.show();
                }

                // Copied into a final local because the anonymous listener can only read
                // effectively final values. Inside the handler it decides between showing the
                // given day and searching for the nearest one.
                final Integer matchDayParam = day;
                final DSPJsonObjectRequest request = new DSPJsonObjectRequest(Request.Method.GET, leagueSeasonURL,
                      null, new Response.Listener<JSONObject>() {
                      @Override
                      public void onResponse(JSONObject response) {

                          if (response.has("matches")) {
                              Integer day = -1;
                              JSONArray matches;
                              JSONObject match;
                              Long currentTime = Long.MAX_VALUE;
                              Long timeDiff;
                              try {
                                  matches = response.getJSONArray("matches");
                                  if (matches != null && matches.length() > 0) {
                                      // Wenn nun ein Resultset vorliegt, dein dieses parsen
                                      day = matchDayParam > 0 ? matchDayParam : 1;

                                      GsonBuilder gsonBuilder = new GsonBuilder();
                                      gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());

                                      for (int i = 0; i < matches.length(); i++) {
                                          match = matches.getJSONObject(i);
                                          final DSPMatchScheduleInfo matchSchedule =
                                                  gsonBuilder.create().fromJson(
                                                    match.toString(), DSPMatchScheduleInfo.class);
                                          // Matches without a match day are dropped because they
                                          // cannot be keyed; a missing league is filled in from
                                          // this fragment's league.
                                          if (matchSchedule != null && matchSchedule.getMatchDay() != null) {
                                              if (matchSchedule.getFkLeague() == null) {
                                                  matchSchedule.setFkLeague(fkLeague);
                                              }
                                              // Same nearest-match rule as for a cached schedule,
                                              // applied while parsing and only when no day
                                              // argument was given (-1); an explicit 0 keeps the
                                              // fallback day 1.
                                              if (matchDayParam == -1 && matchSchedule.getMatchDate() != null) {
                                                  timeDiff = Math.abs(System.currentTimeMillis() - matchSchedule.getMatchDate().getTime());
                                                  if (timeDiff < currentTime) {
                                                      currentTime = timeDiff;
                                                      day = matchSchedule.getMatchDay();
                                                  }
                                              }

                                              // Groups the match into its day's list, creating
                                              // that list the first time a day number appears.
                                              List<DSPMatchScheduleInfo> matchList = schedule.get(matchSchedule.getMatchDay());
                                              if (matchList == null) {
                                                  matchList = new ArrayList<>();
                                                  schedule.put(matchSchedule.getMatchDay(), matchList);
                                              }
                                              matchList.add(matchSchedule);
                                          }
                                      }
                                      // Storing the map in the application cache lets a later
                                      // onCreateView for this league skip the request.
                                      app.leagueSchedules.put(fkLeague.toString(), schedule);

                                      // The toast is cancelled only after a non-empty result;
                                      // after an empty result, a JSON error or a failed request it
                                      // runs its full length.
                                      setSchedule(schedule, day);
                                      if (loadingToast != null) {
                                          loadingToast.cancel();
                                      }
                                  }
                              } catch (JSONException e) {
                              }
                          }
                      }
                      }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                  }
              });

              // Access the RequestQueue through singleton class.
              RequestQueueSingleton.getInstance(getActivity()).
                addToRequestQueue(request);
          }

          ImageButton leftButton = view.findViewById(R.id.leagueScheduleLeftButton);
          leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stepping back from day 1 wraps to the day numbered by the count of keys, so 34
                // days give day 34. This assumes the days are numbered 1 up to that count.
                if (matchDay > 1) {
                    setSchedule(schedule, matchDay - 1);
                } else {
                    setSchedule(schedule, schedule.keySet().size());
                }
            }
          });
          ImageButton rightButton = view.findViewById(R.id.leagueScheduleRightButton);
          rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stepping forward from the last counted day wraps back to day 1.
                if (matchDay < schedule.keySet().size()) {
                    setSchedule(schedule, matchDay + 1);
                } else {
                    setSchedule(schedule, 1);
                }
            }
          });
      }
      return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists only after setSchedule has run, so it is still null if the fragment
        // resumes before any schedule was shown.
        if (mAdapterLeagueSchedule != null) {
            mAdapterLeagueSchedule.notifyDataSetChanged();
        }
    }

    private void setSchedule(Map<Integer, List<DSPMatchScheduleInfo>> schedule, int day) {
        // Set first so the navigation buttons step from the day just shown; a new adapter is then
        // built for that day's list on every call.
        this.matchDay = day;

        mRecyclerViewLeagueSchedule = view.findViewById(R.id.league_schedule);

        // use a linear layout manager
        mLayoutManagerLeagueSchedule = new LinearLayoutManager(getActivity());

        // specify an adapter
        mAdapterLeagueSchedule = new LeagueScheduleAdapter(this.getContext(),schedule.get(day), mRecyclerViewLeagueSchedule,
                (DSPBaseActivity) getActivity());
        mRecyclerViewLeagueSchedule.setAdapter(mAdapterLeagueSchedule);

        ViewCompat.setNestedScrollingEnabled(mRecyclerViewLeagueSchedule, false);

        setRecyclerViewLayoutManager();

        TextView label = view.findViewById(R.id.leagueScheduleMatchdayLabel);
        // isCup switches the label to round wording, so day 3 reads "3. Runde" instead of "3.
        // Spieltag".
        if (isCup) {
            label.setText(day + ". Runde");
        } else {
            label.setText(day + ". Spieltag");
        }

        createAd(view.findViewById(R.id.league_schedule_ad_container),
                MoMRec_1_Ad);
    }

    /**
     * Replaces the list's layout manager with a new LinearLayoutManager and scrolls back to the
     * first fully visible item; on the first call it starts at position 0.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerViewLeagueSchedule.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerViewLeagueSchedule.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManagerLeagueSchedule = new LinearLayoutManager(getActivity());
        mRecyclerViewLeagueSchedule.setLayoutManager(mLayoutManagerLeagueSchedule);
        mRecyclerViewLeagueSchedule.scrollToPosition(scrollPosition);
    }
}
