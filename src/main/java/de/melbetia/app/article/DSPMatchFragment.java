/*
 * Base class for the match detail tabs. It ties a match id to a refresh broadcast and to the match
 * data held by the application. A subclass calls setMatch(String) with the id. That registers a
 * receiver for "match_data_loaded_<id>", which sets the friendly, tournament and cup flags from
 * the match's league and then calls the abstract setMatch(DSPMatch) to fill the views. onResume
 * renders again from the application's copy of the match, and onDestroy unregisters the receiver.
 * createAd adds a medium-rectangle ad to a container and shows or hides that container depending
 * on whether the ad loads.
 */
package de.melbetia.app.article;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPLeague;
import de.melbetia.app.model.DSPLeagueData;
import de.melbetia.app.model.DSPMatch;

public abstract class DSPMatchFragment extends Fragment {

    /**
     * Receiver registered by setMatch(String); it is kept in a field so that the next
     * setMatch(String) call and onDestroy can unregister it.
     */
    protected BroadcastReceiver broadcastReceiver;

    /**
     * Numeric match id parsed in setMatch(String). It is null when the id was missing, blank or
     * not a number, and onResume then skips the refresh.
     */
    protected Long fkMatch;

    /**
     * All three flags are reset to false by setMatch(String) and set by the receiver, which turns
     * on at most one of them. A match whose league is neither friendly nor tournament nor marked
     * as a cup leaves all three false.
     */
    protected boolean isCup = false;
    protected boolean isFriendlyMatch = false;
    protected boolean isTournamentMatch = false; // Turnier

    /**
     * Renders again from the application's current copy of the match each time the fragment
     * resumes. The lookup key is the parsed number's string, so an id passed as "0042" is looked
     * up here as "42".
     */
    @Override
    public void onResume() {
        super.onResume();
        // refresh ui
        if(fkMatch != null && getActivity() != null) {
            DSPApplication application = ((DSPApplication) getActivity().getApplication());
            DSPMatch currentMatch = application.getCurrentMatch(this.fkMatch.toString());
            if (currentMatch != null) setMatch(currentMatch);
        }
    }

    /**
     * Resets the flags and drops the previous receiver, then parses the id and registers a new
     * receiver for this match's load broadcast. It does not render by itself; callers render any
     * cached match afterwards.
     */
    protected void setMatch(final String matchId) {

        isFriendlyMatch = false;
        isCup = false;
        isTournamentMatch = false;

        // The receiver of an earlier call (an earlier view of this fragment) stops listening.
        if(broadcastReceiver != null) LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        fkMatch = null;
        // A null or blank id returns here with fkMatch null and no new receiver registered.
        if(matchId == null || "".equals(matchId.trim())) return;

        try {
            // A non-numeric id such as "abc" throws NumberFormatException, which leaves fkMatch
            // null, so no receiver is registered.
            fkMatch = Long.parseLong(matchId);
        } catch (NumberFormatException e) {
            fkMatch = null;
        }
        if(this.fkMatch != null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // matchId is captured from this call, so this receiver renders only the match
                    // it was created for.
                    if(intent.getAction() != null && ("match_data_loaded_"+matchId).equalsIgnoreCase(intent.getAction())) {

                        // A broadcast can arrive while the fragment is detached; getActivity() is
                        // then null and the update is skipped.
                        if(getActivity() != null) {
                            DSPApplication application = (DSPApplication) getActivity().getApplication();
                            DSPMatch currentMatch = application.getCurrentMatch(matchId);
                            if(currentMatch != null) {

                                // determine if match is cup match
                                if(currentMatch.getFkLeague() != null) {

                                    // friendly match
                                    if(DSPLeague.FRIENDLY_MATCH.equals(currentMatch.getFkLeague())) {
                                        isFriendlyMatch = true;
                                        isCup = false;
                                        isTournamentMatch = false;
                                    } else if(DSPLeague.TOURNAMENT.equals(currentMatch.getFkLeague())) {
                                        // tournament
                                        isFriendlyMatch = false;
                                        isCup = false;
                                        isTournamentMatch = true;
                                    } else {
                                        // determine whether cup match or not
                                        DSPLeagueData leagueData = application.leagues.get(currentMatch.getFkLeague().toString());
                                        if(leagueData != null) {
                                            if(leagueData.getCup() != null && leagueData.getCup()) {
                                                isFriendlyMatch = false;
                                                isCup = true;
                                                isTournamentMatch = false;
                                            }
                                        }
                                    }
                                }

                                // The flags are set before this call, so the subclass's
                                // setMatch(DSPMatch) can read them while it renders.
                                setMatch(currentMatch); // set views
                            }
                        }
                    }
                }
            };
            // The action name contains the match id, so each fragment receives only the load
            // events for its own match.
            IntentFilter filter = new IntentFilter("match_data_loaded_"+matchId); //The specific intent we want to listen
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Fills the fragment's views from the given match. It is called by the receiver, by onResume
     * and by subclasses after onCreateView.
     */
    public abstract void setMatch(DSPMatch match);

    /**
     * Unregisters before super.onDestroy() so that later broadcasts do not reach a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        if(broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Hides the parent when the ad id is null or blank, or when there is no context or the
     * activity is missing or finishing. Otherwise the parent's visibility is left to the ad
     * listener.
     */
    protected void createAd(final RelativeLayout parent, String adId) {
        if(parent == null) return;

        if(adId == null || "".equals(adId.trim()) || getContext() == null || getActivity() == null || getActivity().isFinishing()) {
            parent.setVisibility(View.GONE);
            return;
        }

        // ad container wrapped in relative layout, inflated and added to parent
        LayoutInflater layoutInflater  =(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false: the parent's layout params are used, but the wrapper is added to
        // the parent only at the end, after the request has started.
        View adContainerWrapper = layoutInflater.inflate(R.layout.adtech_container, parent, false);

        final RelativeLayout adContainer = adContainerWrapper.findViewById(R.id.ad_container);

        final AdManagerAdView adView = new AdManagerAdView(getContext());
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adId);
        adContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A loaded ad makes the container visible even if an earlier failure had hidden
                // it.
                if(parent.getVisibility() != View.VISIBLE) parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                parent.setVisibility(View.GONE);
            }
        });

        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        adView.loadAd(adRequest);

        parent.addView(adContainerWrapper);
    }

}
