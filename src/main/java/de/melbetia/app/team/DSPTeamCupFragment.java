/*
 * Reads team_id from its arguments and the cup id from the cached team, then asks the application
 * for the team's cup schedule. A non-empty result is sorted and shown at once; otherwise a
 * receiver waits for "league_schedule_loaded". The receiver is kept in the inherited
 * broadcastReceiver field, so DSPTeamFragment.onDestroy unregisters it. The list, its layout
 * manager and the ad are created only once data exists, so if the cup schedule never arrives the
 * layout stays empty.
 */
package de.melbetia.app.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPMatchScheduleInfo;
import de.melbetia.app.model.DSPTeam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the team's cup matches from the application's schedule cache. If the cup schedule was not
 * loaded yet when the view was created, the list is set when LoadLeagueScheduleTask announces it.
 */
public class DSPTeamCupFragment extends DSPTeamFragment {
    private View view;
    /**
     * Starts empty and is replaced by whatever list the application returns, which setSchedule
     * then sorts in place.
     */
    protected List<DSPMatchScheduleInfo> schedule = new ArrayList<>();

    protected RecyclerView mRecyclerViewTeamCup;
    protected TeamScheduleAdapter mAdapterTeamCup;
    protected RecyclerView.LayoutManager mLayoutManagerTeamCup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.team_cup_fragment, container, false);

        // The pager adapter always sets arguments containing team_id; without arguments
        // getArguments() would return null.
        final String teamId = getArguments().getString("team_id");
        Long pk_team = null;
        try {
            // A null or non-numeric id throws NumberFormatException and leaves pk_team null, so
            // nothing is loaded.
            pk_team = Long.parseLong(teamId);
        } catch(NumberFormatException e) {
            pk_team = null;
        }

        if (pk_team != null) {
            if (teamId != null && !teamId.isEmpty()) {
                final DSPApplication application = (DSPApplication)getActivity().getApplication();
                final DSPTeam dspTeam = application.teams.get(teamId);
                // Without a cached team or a cup there is nothing to show, and no receiver is
                // registered.
                if (dspTeam != null && dspTeam.getCup() != null) {
                    schedule = application.geTeamSchedule(dspTeam.getCup().getId(), pk_team);
                    if (schedule != null && !schedule.isEmpty()) {
                        setSchedule(schedule);
                    } else if (broadcastReceiver == null) {
                        final Long pkTeam = pk_team;
                        broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // The broadcast carries no league id and may come from any
                                // league's load, so the cup schedule is read from the cache again
                                // on each one.
                                schedule = application.geTeamSchedule(dspTeam.getCup().getId(), pkTeam);
                                // Only the first non-empty result builds the list; later
                                // broadcasts update the schedule field but not the adapter already
                                // shown.
                                if (mAdapterTeamCup == null && !schedule.isEmpty()) {
                                    setSchedule(schedule);
                                }
                            }
                        };
                        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("league_schedule_loaded"));
                    }
                }
            }
        }
        return view;
    }

    /**
     * Sorts the given list in place, then builds the adapter, the layout manager and the ad. The
     * receiver calls it only while mAdapterTeamCup is still null.
     */
    private void setSchedule( List<DSPMatchScheduleInfo> schedule) {
        // sort by match date in ascending order, entries without a date come first
        Collections.sort(schedule, new Comparator<DSPMatchScheduleInfo>() {
            @Override
            public int compare(DSPMatchScheduleInfo object1, DSPMatchScheduleInfo object2) {
                if (object1.getMatchDate() == null)
                    return object2.getMatchDate() == null ? 0 : -1;
                else if(object2.getMatchDate() == null)
                    return 1;
                return object1.getMatchDate().compareTo(object2.getMatchDate());
            }
        });

        mRecyclerViewTeamCup = view.findViewById(R.id.team_cup_list);
        mLayoutManagerTeamCup = new LinearLayoutManager(getActivity());
        // create a new adapter
        mAdapterTeamCup = new TeamScheduleAdapter(getContext(), schedule, mRecyclerViewTeamCup, (DSPBaseActivity)getActivity());
        mRecyclerViewTeamCup.setAdapter(mAdapterTeamCup);
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewTeamCup, false);

        setRecyclerViewLayoutManager();

        // The ad is requested only after data is shown, using the unit id from the GTM_MoMRec_1_Ad
        // string resource.
        createAd(view.findViewById(R.id.team_cup_ad_container), getResources().getString(R.string.GTM_MoMRec_1_Ad));
    }

    /**
     * Installs a new LinearLayoutManager while keeping the first fully visible item in view. When
     * no manager is set yet, the list starts at position 0.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;
        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerViewTeamCup.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerViewTeamCup.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        mLayoutManagerTeamCup = new LinearLayoutManager(getActivity());
        mRecyclerViewTeamCup.setLayoutManager(mLayoutManagerTeamCup);
        mRecyclerViewTeamCup.scrollToPosition(scrollPosition);
    }
}
