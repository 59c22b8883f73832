/*
 * Shows the lineup tab: each team's starting players sorted by position, and each team's
 * substitutions with minute labels, in four lists backed by MatchLineupAdapter. onCreateView
 * places the same ad unit in the main ad container and in the no-lineup ad container. It registers
 * for load broadcasts through the base setMatch(String) and renders the cached match if there is
 * one. setMatch(DSPMatch) splits the lineup rows by home and away team and maps each lineup row id
 * to its player. It then resolves each substitution through those maps, builds the lists and
 * minute labels, and finally calls setRecyclerViewLayoutManager. When the match has no lineups, a
 * placeholder view replaces the scroll view.
 */
package de.melbetia.app.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPLineup;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPPlayer;
import de.melbetia.app.model.DSPSubstitution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSPMatchLineupFragment extends DSPMatchFragment {

    protected RecyclerView mRecyclerViewLineupHome;
    protected MatchLineupAdapter mAdapterLineupHome;
    protected RecyclerView.LayoutManager mLayoutManagerLineupHome;

    /**
     * The substitution lists receive a flat list of incoming and outgoing players, plus a map of
     * minute labels keyed by the player pair.
     */
    protected RecyclerView mRecyclerViewSubstitutionsHome;
    protected MatchLineupAdapter mAdapterSubstitutionsHome;
    protected RecyclerView.LayoutManager mLayoutManagerSubstitutionsHome;

    protected RecyclerView mRecyclerViewLineupAway;
    protected MatchLineupAdapter mAdapterLineupAway;
    protected RecyclerView.LayoutManager mLayoutManagerLineupAway;

    protected RecyclerView mRecyclerViewSubstitutionsAway;
    protected MatchLineupAdapter mAdapterSubstitutionsAway;
    protected RecyclerView.LayoutManager mLayoutManagerSubstitutionsAway;

    /**
     * Root view kept so that renders triggered later by a broadcast or by onResume can find the
     * child views.
     */
    private View view;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        this.view = inflater.inflate(R.layout.match_lineup_fragment, container, false);

        // ads
        RelativeLayout adContainer = view.findViewById(R.id.match_lineup__ad_container);
        String MoMRec_1_Ad = getResources().getString(R.string.GTM_MoMRec_1_Ad);
        // The same ad unit fills both containers. createAd hides a container when the id is blank
        // or the activity is unavailable.
        createAd(adContainer, MoMRec_1_Ad);

        RelativeLayout noLineupAdContainer = view.findViewById(R.id.no_lineup_ad_container);
        createAd(noLineupAdContainer, MoMRec_1_Ad);

        String matchId = getArguments().getString("match_id");
        setMatch(matchId);

        // Here the immediate render depends only on a non-empty id string, not on the parsed
        // fkMatch, so a non-numeric id still triggers the cached lookup.
        if(matchId != null && !matchId.isEmpty()) {
            DSPApplication application = (DSPApplication) getActivity().getApplication();

            DSPMatch currentMatch = application.getCurrentMatch(matchId);
            if (currentMatch != null) {
                setMatch(currentMatch);
            }
        }

        return view;
    }

    public void setMatch(DSPMatch match) {

        // A null match, or one with no lineups, shows the no-lineup view and leaves the lists
        // untouched.
        if (match == null || match.getLineups() == null || match.getLineups().isEmpty()) {
            NestedScrollView mLineupMainView = view.findViewById(R.id.match_lineup_scrollview);
            mLineupMainView.setVisibility(View.GONE);
            LinearLayout mLineupNotAvailableView = view.findViewById(R.id.no_lineup_view);
            mLineupNotAvailableView.setVisibility(View.VISIBLE);

        } else {
            // Both views are toggled back, because an earlier render without lineups may have
            // swapped them.
            view.findViewById(R.id.match_lineup_scrollview).setVisibility(View.VISIBLE);
            view.findViewById(R.id.no_lineup_view).setVisibility(View.GONE);
            List<DSPLineup> lineupList = match.getLineups();
            final List<DSPPlayer> startingLineupHome = new ArrayList<>();
            final List<DSPPlayer> startingLineupAway = new ArrayList<>();

            final Map<Long, DSPPlayer> mapLineupPlayersHome = new HashMap<>();
            final Map<Long, DSPPlayer> mapLineupPlayersAway = new HashMap<>();


            for (DSPLineup lineup : lineupList) {
                // The player may be null when the lineup row refers to a player the match does not
                // hold.
                DSPPlayer player = match.getPlayer(lineup.getFkPlayer());

                // starting lineup only (separated by team); a row whose player is not in the match
                // is left out, as the sorting below needs each player
                if (player != null && lineup.getStartingLineup() != null && lineup.getStartingLineup() == 1) {

                    // The contains() check skips a player already in the list, so repeated rows
                    // for the same player add them once. Rows whose team matches neither the home
                    // team nor the away team are dropped.
                    if (lineup.getFkTeam().equals(match.getFkTeam_home()) && !startingLineupHome.contains(player)) {
                        startingLineupHome.add(player);
                    } else if (lineup.getFkTeam().equals(match.getFkTeam_away()) && !startingLineupAway.contains(player)) {
                        startingLineupAway.add(player);
                    }
                }

                // all players for substitutions
                if (lineup.getFkTeam().equals(match.getFkTeam_home())) {
                    mapLineupPlayersHome.put(lineup.getId(), player);
                } else if (lineup.getFkTeam().equals(match.getFkTeam_away())) {
                    mapLineupPlayersAway.put(lineup.getId(), player);
                }
            }
            // sort by position
            Collections.sort(startingLineupHome, new Comparator<DSPPlayer>() {
                @Override
                public int compare(DSPPlayer p1, DSPPlayer p2) {

                    if (p1.getPosition() == null && p2.getPosition() == null) {
                        return 0;
                    } else if (p1.getPosition() == null && p2.getPosition() != null) {
                        return -1;
                    } else if (p1.getPosition() != null && p2.getPosition() == null) {
                        return 1;
                    } else {
                        return p1.getPosition() - p2.getPosition();
                    }
                }
            });
            // For players that are not null, this gives the same order as the home comparator: no
            // position first, then ascending position.
            Collections.sort(startingLineupAway, new Comparator<DSPPlayer>() {
                @Override
                public int compare(DSPPlayer objA, DSPPlayer objB) {
                    if (objA == null && objB == null) {
                        return 0;
                    } else if ((objA.getPosition() == null && objB.getPosition() == null)
                            || (objA == null && objA.getPosition() == null)
                            || (objB == null && objB.getPosition() == null)) {
                        return 0;
                    } else if ((objA == null || objA.getPosition() == null) && objB.getPosition() != null) {
                        return -1;
                    } else if (objA.getPosition() != null && (objB == null || objB.getPosition() == null)) {
                        return 1;
                    } else {
                        return objA.getPosition() - objB.getPosition();
                    }
                }
            });

            List<DSPSubstitution> substitutionList = match.getSubstitutions();
            final List<DSPSubstitution> substitutionListHome = new ArrayList<>();
            final List<DSPSubstitution> substitutionListAway = new ArrayList<>();
            List<DSPPlayer> substitutionsHome = new ArrayList<>();
            List<DSPPlayer> substitutionsAway = new ArrayList<>();

            Map<String, String> mapSubstitutionMinutesHome = new HashMap<>();
            Map<String, String> mapSubstitutionMinutesAway = new HashMap<>();

            // A substitution goes to the home team only if both its incoming and outgoing lineup
            // ids are home rows, otherwise to the away team if both are away rows. Mixed or
            // unknown ids are dropped.
            if (substitutionList != null) {
                for (DSPSubstitution substitution : substitutionList) {
                    if (mapLineupPlayersHome.containsKey(substitution.getFkLineup_in())
                            && mapLineupPlayersHome.containsKey(substitution.getFkLineup_out())) {

                        DSPPlayer playerIn = mapLineupPlayersHome.get(substitution.getFkLineup_in());
                        DSPPlayer playerOut = mapLineupPlayersHome.get(substitution.getFkLineup_out());

                        // A lineup row that resolved to no player drops the whole substitution, so
                        // the flat list always receives whole pairs.
                        if (playerIn != null && playerOut != null) {
                            // The list alternates incoming and outgoing players: two substitutions
                            // give [in1, out1, in2, out2].
                            substitutionsHome.add(playerIn);
                            substitutionsHome.add(playerOut);

                            substitutionListHome.add(substitution);

                            // minute
                            if (substitution.getMinute() != null) {
                                // The label is the minute plus "+" for overtime or "." otherwise,
                                // so 90 with overtime gives "90+" and 67 gives "67.". The key
                                // joins the player ids, for example "12_34", so a second
                                // substitution with the same pair overwrites the first.
                                String overtime = substitution.getOvertime() != null && substitution.getOvertime() ? "+" : ".";
                                mapSubstitutionMinutesHome.put(playerIn.getId() + "_" + playerOut.getId(), substitution.getMinute() + overtime);
                            } else {
                                mapSubstitutionMinutesHome.put(playerIn.getId() + "_" + playerOut.getId(), "");
                            }
                        }

                    } else if (mapLineupPlayersAway.containsKey(substitution.getFkLineup_in())
                            && mapLineupPlayersAway.containsKey(substitution.getFkLineup_out())) {

                        DSPPlayer playerIn = mapLineupPlayersAway.get(substitution.getFkLineup_in());
                        DSPPlayer playerOut = mapLineupPlayersAway.get(substitution.getFkLineup_out());

                        if (playerIn != null && playerOut != null) {
                            substitutionsAway.add(playerIn);
                            substitutionsAway.add(playerOut);

                            substitutionListAway.add(substitution);

                            if (substitution.getMinute() != null) {
                                String overtime = substitution.getOvertime() != null && substitution.getOvertime() ? "+" : ".";
                                mapSubstitutionMinutesAway.put(playerIn.getId() + "_" + playerOut.getId(), substitution.getMinute() + overtime);
                            } else {
                                mapSubstitutionMinutesAway.put(playerIn.getId() + "_" + playerOut.getId(), "");
                            }
                        }
                    }
                }
            }

            // starting lineup (home)
            mRecyclerViewLineupHome = view.findViewById(R.id.match_lineup_home);
            mLayoutManagerLineupHome = new LinearLayoutManager(getActivity());
            // Starting lineups pass null for the minute map; only the substitution adapters
            // receive minute labels.
            mAdapterLineupHome = new MatchLineupAdapter(getActivity(), startingLineupHome, null);
            mRecyclerViewLineupHome.setAdapter(mAdapterLineupHome);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewLineupHome, false);

            // substitutions (home)
            mRecyclerViewSubstitutionsHome = view.findViewById(R.id.substitutions_team_home);
            mLayoutManagerSubstitutionsHome = new LinearLayoutManager(getActivity());
            mAdapterSubstitutionsHome = new MatchLineupAdapter(getActivity(), substitutionsHome, mapSubstitutionMinutesHome);
            mRecyclerViewSubstitutionsHome.setAdapter(mAdapterSubstitutionsHome);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewSubstitutionsHome, false);

            // starting lineup (away)
            mRecyclerViewLineupAway = view.findViewById(R.id.match_lineup_away);
            mLayoutManagerLineupAway = new LinearLayoutManager(getActivity());
            mAdapterLineupAway = new MatchLineupAdapter(getActivity(), startingLineupAway, null);
            mRecyclerViewLineupAway.setAdapter(mAdapterLineupAway);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewLineupAway, false);

            // substitutions (away)
            mRecyclerViewSubstitutionsAway = view.findViewById(R.id.substitutions_team_away);
            mLayoutManagerSubstitutionsAway = new LinearLayoutManager(getActivity());
            mAdapterSubstitutionsAway = new MatchLineupAdapter(getActivity(), substitutionsAway, mapSubstitutionMinutesAway);
            mRecyclerViewSubstitutionsAway.setAdapter(mAdapterSubstitutionsAway);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewSubstitutionsAway, false);

            // Must run after all four list fields are assigned above, because it reads each of
            // them without a null check.
            this.setRecyclerViewLayoutManager();

            // Header
            TextView homeTitleLineup = view.findViewById(R.id.lineup_teamhome_title);
            // The header texts are built from the team names on every render, so they follow any
            // change in the loaded match.
            homeTitleLineup.setText("Startaufstellung " + match.getTeamHome());
            TextView awayTitleLineup = view.findViewById(R.id.lineup_teamaaway_title);
            awayTitleLineup.setText("Startaufstellung " + match.getTeamAway());

            // Substitutions
            TextView homeTitleSubstitutions = view.findViewById(R.id.substitutions_teamhome_title);
            homeTitleSubstitutions.setText("Auswechslungen " + match.getTeamHome());
            TextView awayTitleSubstitutions = view.findViewById(R.id.substitutions_teamaway_title);
            awayTitleSubstitutions.setText("Auswechslungen " + match.getTeamAway());
        }
    }

    /**
     * Called only from the branch of setMatch(DSPMatch) that has lineups, after all four list
     * fields are set. For each list, it reads the first fully visible item from the previous
     * LinearLayoutManager and attaches a new one. It then scrolls back to that item; on the first
     * render there is no previous manager, so the position is 0.
     */
    public void setRecyclerViewLayoutManager() {
        // lineup home
        int scrollPositionLineupHome = 0;
        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerViewLineupHome.getLayoutManager() != null) {
            scrollPositionLineupHome = ((LinearLayoutManager) mRecyclerViewLineupHome.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        mLayoutManagerLineupHome = new LinearLayoutManager(getActivity());
        mRecyclerViewLineupHome.setLayoutManager(mLayoutManagerLineupHome);
        mRecyclerViewLineupHome.scrollToPosition(scrollPositionLineupHome);

        // substitutions home
        int scrollPositionSubstitutionsHome = 0;
        if (mRecyclerViewSubstitutionsHome.getLayoutManager() != null) {
            scrollPositionSubstitutionsHome = ((LinearLayoutManager) mRecyclerViewSubstitutionsHome.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        mLayoutManagerSubstitutionsHome = new LinearLayoutManager(getActivity());
        mRecyclerViewSubstitutionsHome.setLayoutManager(mLayoutManagerSubstitutionsHome);
        mRecyclerViewSubstitutionsHome.scrollToPosition(scrollPositionSubstitutionsHome);

        // lineup away
        int scrollPositionLineupAway = 0;
        if (mRecyclerViewLineupAway.getLayoutManager() != null) {
            scrollPositionLineupAway = ((LinearLayoutManager) mRecyclerViewLineupAway.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        mLayoutManagerLineupAway = new LinearLayoutManager(getActivity());
        mRecyclerViewLineupAway.setLayoutManager(mLayoutManagerLineupAway);
        mRecyclerViewLineupAway.scrollToPosition(scrollPositionLineupAway);

        // substitutions away
        int scrollPositionSubstitutionsAway = 0;
        if (mRecyclerViewSubstitutionsAway.getLayoutManager() != null) {
            scrollPositionSubstitutionsAway = ((LinearLayoutManager) mRecyclerViewSubstitutionsAway.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        mLayoutManagerSubstitutionsAway = new LinearLayoutManager(getActivity());
        mRecyclerViewSubstitutionsAway.setLayoutManager(mLayoutManagerSubstitutionsAway);
        mRecyclerViewSubstitutionsAway.scrollToPosition(scrollPositionSubstitutionsAway);
    }

}
