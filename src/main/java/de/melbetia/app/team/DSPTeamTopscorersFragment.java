/*
 * The list is rebuilt in three places: in onCreateView from the cache, in the broadcast receiver
 * once the squad arrives, and in onResume from the cache. setSquad keeps only members with a goal
 * or an assist and shows them with TeamTopscorersAdaper, in the squad's order. The receiver and
 * the LoadTeamSquadTask are set up only when the squad is not yet cached and no receiver exists.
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
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.LoadTeamSquadTask;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPSquad;

import java.util.ArrayList;
import java.util.List;

/**
 * Topscorer tab. It shows the squad in the application's teamSquads cache, which the squad tab
 * fills; a squad not cached yet is loaded with LoadTeamSquadTask and shown when it arrives.
 */
public class DSPTeamTopscorersFragment extends DSPTeamFragment
{
    protected RecyclerView mRecyclerViewTeamTopscorers;
    protected TeamTopscorersAdaper mAdapterTeamTopscorers;
    protected RecyclerView.LayoutManager mLayoutManagerTeamTopscorers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.team_topscorers_fragment, container, false);

        RelativeLayout adContainer = view.findViewById(R.id.team_topscorers_ad_container);
        String gtmKey = getResources().getString(R.string.GTM_MoMRec_1_Ad);
        createAd(adContainer, gtmKey);

        // Final because the anonymous receiver below reads it when a broadcast arrives.
        final String teamId = getArguments().getString("team_id");
        setTeam(teamId);
        if(this.fkTeam != null) {

            final DSPApplication app = (DSPApplication) getActivity().getApplication();
            List<DSPSquad> squads = app.teamSquads.get(teamId);

            if(squads!=null) {
                this.setSquad(squads);
            } else if (broadcastReceiver == null) {
                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Every "team_squad_loaded" broadcast triggers this check. The list is
                        // rebuilt only when the cache now holds an entry for this team id.
                        if (app.teamSquads.get(teamId) != null) {
                            setSquad(app.teamSquads.get(teamId));
                        }
                    }
                };
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("team_squad_loaded"));
                // The receiver is already registered when the load starts, so a
                // "team_squad_loaded" broadcast sent as soon as the load ends still has a
                // listener.
                new LoadTeamSquadTask(app, app.teams.get(teamId)).execute();
            }
        }

        return view;
    }

    /**
     * Rebuilds the list from the cache whenever the fragment resumes, using fkTeam as a string
     * key. When there is no entry, the current list is left as it is.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(this.fkTeam != null) {
            DSPApplication app = (DSPApplication) getActivity().getApplication();
            List<DSPSquad> squads = app.teamSquads.get(this.fkTeam.toString());

            if(squads!=null) {
                this.setSquad(squads);
            }
        }
    }

    /**
     * Filters the squad into a new list, so the list passed in is not changed. Then it wires the
     * adapter and installs the layout manager.
     */
    private void setSquad(List<DSPSquad> squads) {
        // keep only members with at least one goal or assist
        List<DSPSquad> members = new ArrayList<DSPSquad>();
        for(DSPSquad member : squads) {
            // A null count is treated like zero. Example: 0 goals and 2 assists is kept; null
            // goals and 0 assists is dropped.
            if((member.getGoals()!=null && member.getGoals()>0)
                    || (member.getAssists()!=null && member.getAssists()>0)) {
                members.add(member);
            }
        }
        this.mRecyclerViewTeamTopscorers = view.findViewById(R.id.team_topscorers_list);

        // use a linear layout manager
        this.mLayoutManagerTeamTopscorers = new LinearLayoutManager(getActivity());
        // specify an adapter
        this.mAdapterTeamTopscorers = new TeamTopscorersAdaper(getContext(), members, this.mRecyclerViewTeamTopscorers, (DSPBaseActivity) getActivity());
        this.mRecyclerViewTeamTopscorers.setAdapter(this.mAdapterTeamTopscorers);
        ViewCompat.setNestedScrollingEnabled(this.mRecyclerViewTeamTopscorers, false);
        setRecyclerViewLayoutManager();
    }

    /**
     * Installs a fresh LinearLayoutManager and scrolls to the first fully visible item of the old
     * one, or to 0 when no manager was set.
     */
    public void setRecyclerViewLayoutManager(){
        int scrollPosition = 0;

        if (this.mRecyclerViewTeamTopscorers.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) this.mRecyclerViewTeamTopscorers.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        this.mLayoutManagerTeamTopscorers = new LinearLayoutManager(getActivity());
        this.mRecyclerViewTeamTopscorers.setLayoutManager(this.mLayoutManagerTeamTopscorers);
        this.mRecyclerViewTeamTopscorers.scrollToPosition(scrollPosition);
    }
}
