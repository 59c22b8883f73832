/*
 * Provides shared state and ad handling for the league page fragments. setLeague parses the league
 * id into fkLeague and sets isCup from the application's league cache. initAds reads two ad unit
 * ids from resources. createAd builds a medium-rectangle ad inside an inflated container and shows
 * or hides the outer container depending on whether the ad loads.
 */
package de.melbetia.app.league;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPLeagueData;

public class DSPLeagueFragment extends Fragment {

    protected Long fkLeague;
    protected boolean isCup = false;

    // content view
    protected View view;

    protected String
            MoMRec_1_Ad = null,
            MoMRec_2_Ad = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Needs an attached activity, since it calls getActivity without a null check. Call it before
     * passing either field to createAd.
     */
    protected void initAds() {

        MoMRec_1_Ad = getActivity().getResources().getString(R.string.GTM_MoMRec_1_Ad);
        MoMRec_2_Ad = getActivity().getResources().getString(R.string.GTM_MoMRec_2_Ad);
    }

    protected void setLeague(String id) {
        // Reset first, so a blank or unparsable id leaves no league from an earlier call.
        fkLeague = null;

        if (id==null || "".equals(id.trim())) {
            return;
        }

        try {
            fkLeague = Long.parseLong(id);
        } catch (NumberFormatException e) {
            fkLeague = null;
        }

        isCup = false;

        if (fkLeague != null && getActivity() != null) {

            DSPApplication app = (DSPApplication)getActivity().getApplication();

            if (app != null) {

                // The cache is keyed by the parsed number's string, so an id of "007" is looked up
                // as "7".
                DSPLeagueData league = app.leagues.get(fkLeague.toString());
                if (league != null && league.getCup()!=null && league.getCup()) {
                    isCup = true;
                }
            }
        }
    }

    protected void createAd(final RelativeLayout container, String adUnitId) {
        if (container == null) {
            return;
        }
        // The container is hidden when there is no ad unit id or when the fragment has no live
        // activity to build the view in.
        if (adUnitId == null || "".equals(adUnitId.trim())
                || getContext() == null
                || getActivity() == null
                || getActivity().isFinishing()) {
            container.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater
                = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The ad layout is inflated without attaching it, then added to the container only after
        // the request has started.
        View adLayout = inflater.inflate(R.layout.adtech_container, container, false);

        RelativeLayout adContainer = adLayout.findViewById(R.id.ad_container);

        AdManagerAdView adView = new AdManagerAdView(getContext());
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);

        adContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The container may have been hidden by an earlier failure, so a successful load
                // makes it visible again.
                if(container.getVisibility() != View.VISIBLE) {
                    container.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                container.setVisibility(View.GONE);
            }
        });

        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        adView.loadAd(adRequest);
        container.addView(adLayout);
    }
}
