/*
 * Shows the match info tab: kickoff, venue, attendance, referee, the lists of goals and cards, and
 * an ad. onCreateView inflates the layout and reads the "match_id" argument. It registers for load
 * broadcasts through the base setMatch(String), then renders at once if the application already
 * holds the match. setMatch(DSPMatch) fills the text fields with " - " where a value is missing
 * and shows or hides each list with its title. It then calls setRecyclerViewLayoutManager to
 * attach fresh layout managers that keep the scroll position, and finally places the ad.
 */
package de.melbetia.app.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPGoal;
import de.melbetia.app.model.DSPMatch;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class DSPMatchInfoFragment extends DSPMatchFragment {

    private static final String KEY_LAYOUT_MANAGER = "layoutManager";

    protected RecyclerView mRecyclerViewGoals;
    protected MatchInfoGoalsListAdapter mAdapterGoals;
    protected RecyclerView.LayoutManager mLayoutManagerGoals;

    protected RecyclerView mRecyclerViewCards;
    protected MatchInfoCardsListAdapter mAdapterCards;
    protected RecyclerView.LayoutManager mLayoutManagerCards;

    /**
     * Ad unit id read from resources in onCreateView; setMatch(DSPMatch) passes it to createAd on
     * every render.
     */
    private String MoMRec_1_Ad;

    /**
     * Root view kept so that later renders, from a broadcast or from onResume, can look up the
     * child views. It is null until onCreateView runs.
     */
    private View view;

    /**
     * The pattern gives the German weekday name, then day.month.year and the 24-hour time;
     * setMatch appends " Uhr" to the result.
     */
    final String DATE_FORMAT = "EEEE, dd.MM.yyyy, HH:mm";
    final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT, Locale.GERMAN);

    /**
     * The arguments must contain "match_id". setMatch(String) runs before the cached lookup, so a
     * load that finishes later still triggers a render through the broadcast.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.match_info_fragment, container, false);

        // MoM Ad
        MoMRec_1_Ad = getResources().getString(R.string.GTM_MoMRec_1_Ad);

        String matchId = getArguments().getString("match_id");

        setMatch(matchId);

        DSPApplication application = (DSPApplication) getActivity().getApplication();
        // fkMatch is non-null only if the id parsed as a number, so an unparsable id skips the
        // immediate render.
        if(matchId != null && this.fkMatch != null) {
            DSPMatch currentMatch = application.getCurrentMatch(matchId);
            if(currentMatch != null) {
                setMatch(currentMatch);
            }
        }

        return view;
    }

    /**
     * Each optional field falls back to " - ". Lists with no entries are hidden together with
     * their titles, and lists with entries are shown again, because an earlier render may have
     * hidden them.
     */
    public void setMatch(DSPMatch match) {

        // match info
        TextView anstoss = view.findViewById(R.id.match_anstoss);
        TextView location = view.findViewById(R.id.match_location);
        TextView visitors = view.findViewById(R.id.match_visitors);
        TextView referee = view.findViewById(R.id.match_referee);

        if(match.getMatchDate() != null) {
            anstoss.setText(DATE_FORMATTER.format(match.getMatchDate()) + " Uhr");
        } else {
            anstoss.setText(" - ");
        }

        if(match.getLocation() != null) {
            location.setText(match.getLocation());
        } else {
            location.setText(" - ");
        }

        if(match.getReferee() != null) {
            // A lazy regex removes tag-like segments, so "<b>Name</b>" becomes "Name".
            referee.setText(match.getReferee().replaceAll("\\<.*?>", ""));
        } else {
            referee.setText(" - ");
        }

        if(match.getVisitors() != null) {
            // Concatenating with "" makes setText receive the text form of the value.
            visitors.setText(match.getVisitors()+"");
        } else {
            visitors.setText(" - ");
        }

        // match info goals
        mRecyclerViewGoals = view.findViewById(R.id.match_info_goals_list);
        if(match.getGoals() != null && match.getGoals().size() > 0) {
            // This manager is replaced by the one created in setRecyclerViewLayoutManager, which
            // is the one the list keeps.
            mLayoutManagerGoals = new LinearLayoutManager(getActivity());
            // The adapter receives the whole match together with the list and the activity.
            mAdapterGoals = new MatchInfoGoalsListAdapter(getActivity(), match, mRecyclerViewGoals, (DSPBaseActivity) getActivity());
            mRecyclerViewGoals.setAdapter(mAdapterGoals);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewGoals,false);
            // an earlier render without goals may have hidden them
            mRecyclerViewGoals.setVisibility(View.VISIBLE);
            view.findViewById(R.id.match_info_goals_list_title).setVisibility(View.VISIBLE);
            view.findViewById(R.id.match_info_goals_cards_divider).setVisibility(View.VISIBLE);
        } else {
            mRecyclerViewGoals.setVisibility(View.GONE);

            TextView goalsTitle = view.findViewById(R.id.match_info_goals_list_title);
            goalsTitle.setVisibility(View.GONE);

            View dividerGoalsCards = view.findViewById(R.id.match_info_goals_cards_divider);
            dividerGoalsCards.setVisibility(View.GONE);
        }

        // match info cards
        mRecyclerViewCards = view.findViewById(R.id.match_info_cards_list);
        if(match.getCards() != null && match.getCards().size() > 0) {
            mLayoutManagerCards = new LinearLayoutManager(getActivity());
            mAdapterCards = new MatchInfoCardsListAdapter(getActivity(), match, mRecyclerViewCards, (DSPBaseActivity) getActivity());
            mRecyclerViewCards.setAdapter(mAdapterCards);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewCards,false);
            mRecyclerViewCards.setVisibility(View.VISIBLE);
            view.findViewById(R.id.match_info_cards_list_title).setVisibility(View.VISIBLE);

        } else {
            mRecyclerViewCards.setVisibility(View.GONE);

            TextView cardsTitle = view.findViewById(R.id.match_info_cards_list_title);
            cardsTitle.setVisibility(View.GONE);

            // The divider is shared by both sections. The goals branch shows it, but this branch
            // runs later and hides it, so it stays visible only when both goals and cards exist.
            View dividerGoalsCards = view.findViewById(R.id.match_info_goals_cards_divider);
            dividerGoalsCards.setVisibility(View.GONE);
        }
        // Runs after both adapters are set. It attaches a layout manager only to lists that have
        // entries.
        setRecyclerViewLayoutManager(match);

        // MoM ad
        RelativeLayout adContainer = view.findViewById(R.id.match_info_ad_container);
        // Each render calls createAd for the same container.
        if(MoMRec_1_Ad != null) createAd(adContainer, MoMRec_1_Ad);
        else adContainer.setVisibility(View.GONE);
    }

    /**
     * For each list with entries, reads the first fully visible item from the list's current
     * layout manager and attaches a new LinearLayoutManager. It then scrolls back to that item; on
     * the first render there is no manager, so the position is 0. The cast holds because every
     * manager attached here is a LinearLayoutManager.
     */
    public void setRecyclerViewLayoutManager(DSPMatch match) {

        // Goals
        if(match.getGoals() != null && match.getGoals().size() > 0) {
            int scrollPosition = 0;
            // If a layout manager has already been set, get current scroll position.
            if (mRecyclerViewGoals.getLayoutManager() != null) {
                scrollPosition = ((LinearLayoutManager) mRecyclerViewGoals.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();
            }

            mLayoutManagerGoals = new LinearLayoutManager(getActivity());
            mRecyclerViewGoals.setLayoutManager(mLayoutManagerGoals);
            mRecyclerViewGoals.scrollToPosition(scrollPosition);
        }

        // Cards
        if(match.getCards() != null && match.getCards().size() > 0) {
            int scrollPosition = 0;
            // If a layout manager has already been set, get current scroll position.
            if (mRecyclerViewCards.getLayoutManager() != null) {
                scrollPosition = ((LinearLayoutManager) mRecyclerViewCards.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();
            }

            mLayoutManagerCards = new LinearLayoutManager(getActivity());
            mRecyclerViewCards.setLayoutManager(mLayoutManagerCards);
            mRecyclerViewCards.scrollToPosition(scrollPosition);

        }
    }

}
