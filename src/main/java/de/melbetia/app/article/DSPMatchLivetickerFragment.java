/*
 * Shows a match's liveticker as a goals list, an events list, the name of the person ticking and
 * two ad slots, with pull-to-refresh that reloads the match from the web service. onCreateView
 * inflates the layout, places the ads and passes the match_id argument to setMatch.
 * setMatch(DSPMatch) builds both adapters from the match and the squads cached in DSPApplication,
 * then setRecyclerViewLayoutManager attaches layout managers and keeps the scroll position. An
 * accepted swipe calls requestData, whose response is cached, broadcast locally and then either
 * swapped into the existing lists or passed back through setMatch. lastRefresh is shared by the
 * swipe listener and the response handler and allows a manual refresh only after ten seconds.
 */
package de.melbetia.app.article;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPJsonObjectRequest;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.SaveMatchTask;
import de.melbetia.app.SendLivetickerReadTask;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPUser;
import de.melbetia.app.model.DateDeserializer;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class DSPMatchLivetickerFragment extends DSPMatchFragment {

    protected RecyclerView mRecyclerViewLivetickerGoals;
    protected RecyclerView mRecyclerViewLivetickerEvents;
    protected RecyclerView.LayoutManager mLayoutManagerLivetickerGoals;
    protected RecyclerView.LayoutManager mLayoutManagerLivetickerEvents;
    protected LivetickerGoalsListAdapter mAdapterLivetickerGoals;
    protected LivetickerEventsListAdapter mAdapterLivetickerEvents;

    private View view;
    /**
     * Starts at creation time, so a swipe in the first ten seconds after the fragment is created
     * is also rejected. On success it is set again when the response arrives, so the ten-second
     * window counts from the last successful response, not from the swipe.
     */
    private Long lastRefresh = System.currentTimeMillis();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read once in onCreateView and given to every events adapter, including the ones built after
     * a refresh.
     */
    private String moMRec_2_Ad;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.match_liveticker_fragment, container, false);

        moMRec_2_Ad = getResources().getString(R.string.GTM_MoMRec_2_Ad);

        // Set up the ad view
        RelativeLayout adContainerLivetickerMoM = view.findViewById(R.id.liveticker_ad_container);
        // One ad container belongs to the ticker layout and one to the no-ticker layout, so an ad
        // is present whichever of the two setMatch makes visible.
        createAd(adContainerLivetickerMoM, getResources().getString(R.string.GTM_MoMRec_1_Ad));

        RelativeLayout adContainerNoLivetickerMoM = view.findViewById(R.id.no_liveticker_ad_container);
        createAd(adContainerNoLivetickerMoM, getResources().getString(R.string.GTM_MoMRec_1_Ad));

        // getArguments() must be set and carry "match_id"; a fragment created without arguments
        // fails here with a NullPointerException.
        setMatch(getArguments().getString("match_id"));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the read is reported each time the fragment comes back, but
        // only when the match is cached in DSPApplication and has a liveticker with an id.
        if (this.fkMatch != null && this.getActivity() != null) {

            DSPApplication app = (DSPApplication)getActivity().getApplication();
            DSPMatch match = app.getCurrentMatch(this.fkMatch.toString());

            if (match != null && match.getLiveticker() != null && match.getLiveticker().getLiveTicker() != null) {
                SendLivetickerReadTask readTask = new SendLivetickerReadTask(app, match.getLiveticker().getLiveTicker().getId().toString());
                readTask.execute();
            }

        }
    }

    @Override
    public void setMatch(DSPMatch match)
    {
        // A network response can arrive after the activity is gone, so no view is touched unless
        // the activity is present, not finishing and has an application.
        if (this.getActivity() != null && !this.getActivity().isFinishing() && this.getActivity().getApplication() != null) {
            DSPApplication app = (DSPApplication)this.getActivity().getApplication();

            if (match != null && match.getLiveticker() != null) {

                // Squads are looked up in app.teamSquads by team id string; they stay null when
                // the team id is missing or no squad is cached, and the goals adapter then
                // receives null.
                List homeSquad = null;
                List awaySquad = null;

                if (match.getFkTeam_home() != null) {
                    homeSquad = app.teamSquads.get(match.getFkTeam_home().toString());
                }
                if (match.getFkTeam_away() != null) {
                    awaySquad = app.teamSquads.get(match.getFkTeam_away().toString());
                }

                // The full name is preferred over the nickname; with neither, the label keeps the
                // visibility the layout gives it.
                TextView livetickerUser = view.findViewById(R.id.match_liveticker_user);

                if (match.getLiveticker().getLiveTicker() != null) {

                    DSPUser user = match.getLiveticker().getLiveTicker().getUser();

                    if (user != null) {
                        if (user.getFirstName() != null && user.getLastName() != null) {
                            livetickerUser.setVisibility(View.VISIBLE);
                            livetickerUser.setText("Getickert von: " + user.getFirstName() + " " + user.getLastName());
                        } else if (user.getNickname() != null) {
                            livetickerUser.setVisibility(View.VISIBLE);
                            livetickerUser.setText("Getickert von: " + user.getNickname());
                        }
                    }
                }

                mRecyclerViewLivetickerGoals = view.findViewById(R.id.match_liveticker_goals);

                // The goals list is shown when either the liveticker or the match itself has
                // goals; otherwise the list and its divider are both hidden.
                if (match.hasLivetickerGoals() || match.hasGoals()) {
                    mLayoutManagerLivetickerGoals = new LinearLayoutManager(getActivity());
                    mAdapterLivetickerGoals = new LivetickerGoalsListAdapter(getActivity(), match, homeSquad, awaySquad);
                    mRecyclerViewLivetickerGoals.setAdapter(mAdapterLivetickerGoals);
                    mRecyclerViewLivetickerGoals.setVisibility(View.VISIBLE);
                    ViewCompat.setNestedScrollingEnabled(mRecyclerViewLivetickerGoals, false);
                }
                else {
                    mRecyclerViewLivetickerGoals.setVisibility(View.GONE);
                    view.findViewById(R.id.match_liveticker_divider_view).setVisibility(View.GONE);
                }

                mRecyclerViewLivetickerEvents = view.findViewById(R.id.match_liveticker_events);
                mLayoutManagerLivetickerEvents = new LinearLayoutManager(getActivity());
                mAdapterLivetickerEvents = new LivetickerEventsListAdapter(getActivity(), match, moMRec_2_Ad);
                mRecyclerViewLivetickerEvents.setAdapter(mAdapterLivetickerEvents);
                ViewCompat.setNestedScrollingEnabled(mRecyclerViewLivetickerEvents, false);

                // Runs after the adapters are set, so it can read the old layout manager's
                // position before replacing it.
                setRecyclerViewLayoutManager();

                swipeRefreshLayout = view.findViewById(R.id.liveticker_swipe_refresh_layout);

                Integer status = null;
                if (match.getLiveticker().getLiveTicker() != null) {
                    status = match.getLiveticker().getLiveTicker().getState();
                }

                // Refresh is switched off when the ticker is in state 4 with both scores present,
                // or when a result code exists. For example state 4 with goalsHome 2, goalsAway
                // null and no result code keeps refresh enabled.
                if ((status != null && status == 4 && match.getGoalsHome() != null && match.getGoalsAway() != null)
                        || match.getResultCode() != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                Long time = Long.valueOf(System.currentTimeMillis());

                                Long diff = time - lastRefresh;

                                // Example: lastRefresh 50000 and a swipe at 57000 gives diff 7000,
                                // under 10000, so the spinner is just stopped; a swipe at 61000
                                // gives 11000 and starts a request.
                                if (diff < 10 * 1000) {
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {
                                    // isUpdate true makes the response swap adapters into the
                                    // existing lists instead of rebuilding the view through
                                    // setMatch. The analytics screen is reported only for
                                    // refreshes that really send a request.
                                    requestData(match.getId().toString(), true);
                                    if (getActivity() != null && !getActivity().isFinishing())
                                    {
                                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                        if (firebaseAnalytics != null) {
                                            firebaseAnalytics.setCurrentScreen(getActivity(), "DSPArticleActivity LIVETICKER", null);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
            else {
                swipeRefreshLayout = view.findViewById(R.id.liveticker_swipe_refresh_layout);
                swipeRefreshLayout.setVisibility(View.GONE);

                LinearLayout noLivetickerView = view.findViewById(R.id.no_liveticker_view);
                noLivetickerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the URL as API.API_1_0, then the paper stored under SP_KEY_SELECTED_PAPER, then
     * "/app/match/" and the id. Needs an attached activity, since both preferences and application
     * come from it.
     */
    private void requestData(final String matchId, boolean isUpdate)
    {
        SharedPreferences prefs = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        final String selectedPaper = prefs.getString("SP_KEY_SELECTED_PAPER", "");

        final DSPApplication app = (DSPApplication)getActivity().getApplication();

        String webServiceGetURL = API.API_1_0 + selectedPaper + "/app/match/" + matchId;

        // Squads come from the match cached before the request and are captured as finals for the
        // listener, so a refreshed goals list uses this earlier lookup.
        DSPMatch localMatchForSquads = app.getCurrentMatch(matchId);
        List homeSquad = null;
        List awaySquad = null;
        if (localMatchForSquads != null) {
            if (localMatchForSquads.getFkTeam_home() != null) {
                homeSquad = app.teamSquads.get(localMatchForSquads.getFkTeam_home().toString());
            }
            if (localMatchForSquads.getFkTeam_away() != null) {
                awaySquad = app.teamSquads.get(localMatchForSquads.getFkTeam_away().toString());
            }
        }

        final List finalHomeSquad = homeSquad;
        final List finalAwaySquad = awaySquad;

        // The spinner is started only while the fragment is marked visible to the user; a layout
        // without the refresh view gets a short centred toast instead.
        if (this.getUserVisibleHint()) {
            swipeRefreshLayout = view.findViewById(R.id.liveticker_swipe_refresh_layout);

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            else {
                Toast toast = Toast.makeText(app, "Aktualisiere...", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        DSPJsonObjectRequest matchReq = new DSPJsonObjectRequest(Request.Method.GET, webServiceGetURL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Stores the refresh time per match id in the application, next to this
                        // fragment's own lastRefresh.
                        app.lastMatchRefresh.put(matchId, System.currentTimeMillis());

                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        lastRefresh = System.currentTimeMillis();

                        // The raw response goes to SaveMatchTask before parsing, so it is handed
                        // over even when it turns out empty.
                        SaveMatchTask saveMatchTask = new SaveMatchTask(app, matchId);
                        saveMatchTask.execute(response);

                        if (response != null && response.length() > 0) {
                            // Date fields are read through DateDeserializer; any other field uses
                            // Gson's default mapping.
                            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                            DSPMatch match = gson.fromJson(response.toString(), DSPMatch.class);

                            if (match != null) {

                                // Cached first, then announced on an action that contains the
                                // match id, so only receivers registered for this match get the
                                // intent.
                                app.putCurrentMatch(matchId, match);

                                Intent i = new Intent("match_live_result_updated_" + matchId);
                                i.putExtra("match_id", matchId);
                                LocalBroadcastManager.getInstance(app).sendBroadcast(i);

                                if (isUpdate) {
                                    if (match.hasLivetickerGoals() || match.hasGoals()) {

                                        if (mRecyclerViewLivetickerGoals != null) {
                                            // A visible list gets its adapter swapped. A list
                                            // hidden because setMatch found no goals is made
                                            // visible and set up from scratch with a new layout
                                            // manager.
                                            if (mRecyclerViewLivetickerGoals.getVisibility() == View.VISIBLE) {
                                                mAdapterLivetickerGoals = new LivetickerGoalsListAdapter(getActivity(), match, finalHomeSquad, finalAwaySquad);
                                                mRecyclerViewLivetickerGoals.swapAdapter(mAdapterLivetickerGoals, true);
                                            } else {
                                                mRecyclerViewLivetickerGoals.setVisibility(View.VISIBLE);
                                                mLayoutManagerLivetickerGoals = new LinearLayoutManager(getActivity());
                                                mAdapterLivetickerGoals = new LivetickerGoalsListAdapter(getActivity(), match, finalHomeSquad, finalAwaySquad);
                                                mRecyclerViewLivetickerGoals.setAdapter(mAdapterLivetickerGoals);
                                                mRecyclerViewLivetickerGoals.setLayoutManager(mLayoutManagerLivetickerGoals);
                                                ViewCompat.setNestedScrollingEnabled(mRecyclerViewLivetickerGoals, false);
                                            }
                                        }
                                    }

                                    mAdapterLivetickerEvents = new LivetickerEventsListAdapter(getActivity(), match, moMRec_2_Ad);
                                    // swapAdapter with true drops and recycles the views of the
                                    // old adapter, so no row from the earlier match data is
                                    // reused.
                                    mRecyclerViewLivetickerEvents.swapAdapter(mAdapterLivetickerEvents, true);
                                } else {
                                    setMatch(match);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A failed request only stops the spinner; the cache, the lists and
                        // lastRefresh stay as they were.
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(matchReq);
    }

    /**
     * Each list's first completely visible position is read from its current manager, a new
     * LinearLayoutManager is installed and the list scrolls back there. The goals part is skipped
     * while that list is hidden. The events list must already have been assigned by setMatch.
     */
    public void setRecyclerViewLayoutManager() {

        int scrollPositionGoals = 0;

        if (mRecyclerViewLivetickerGoals != null && mRecyclerViewLivetickerGoals.getVisibility() == View.VISIBLE) {
            // If a layout manager has already been set, get current scroll position.
            if (mRecyclerViewLivetickerGoals.getLayoutManager() != null) {
                // The cast holds because every manager set in this class is a LinearLayoutManager.
                scrollPositionGoals = ((LinearLayoutManager) mRecyclerViewLivetickerGoals.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();
            }
            mLayoutManagerLivetickerGoals = new LinearLayoutManager(getActivity());
            mRecyclerViewLivetickerGoals.setLayoutManager(mLayoutManagerLivetickerGoals);
            mRecyclerViewLivetickerGoals.scrollToPosition(scrollPositionGoals);
        }

        int scrollPositionEvents = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerViewLivetickerEvents.getLayoutManager() != null) {
            scrollPositionEvents = ((LinearLayoutManager) mRecyclerViewLivetickerEvents.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();
        }
        mLayoutManagerLivetickerEvents = new LinearLayoutManager(getActivity());
        mRecyclerViewLivetickerEvents.setLayoutManager(mLayoutManagerLivetickerEvents);
        mRecyclerViewLivetickerEvents.scrollToPosition(scrollPositionEvents);

    }
}
