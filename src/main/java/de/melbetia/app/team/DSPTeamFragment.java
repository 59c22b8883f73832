/*
 * Base for the team page fragments. It parses a team id into fkTeam, holds the receiver that
 * subclasses register and unregisters it in onDestroy, and places one medium-rectangle ad in a
 * given container, showing the container only once an ad has loaded.
 */
package de.melbetia.app.team;

import android.content.BroadcastReceiver;
import android.content.Context;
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

import de.melbetia.app.R;

public class DSPTeamFragment extends Fragment {

    protected View view;
    // team key in data base, will not change for a team
    protected Long fkTeam;
    /**
     * Set by subclasses that wait for a local broadcast; onDestroy unregisters it if it is set.
     */
    protected BroadcastReceiver broadcastReceiver;

    /**
     * Null or blank ids and ids that are not plain numbers leave fkTeam null. "42" gives 42, but "
     * 42 " also gives null because only the blank check trims.
     */
    protected void setTeam(String teamId) {
        fkTeam = null;
        if (teamId != null && !"".equals(teamId.trim())) {
            try {
                fkTeam = Long.parseLong(teamId);
            } catch(NumberFormatException e) {
                fkTeam = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            // Unregistered before super.onDestroy, while getContext() still returns the host; the
            // fragment is detached only afterwards.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        }

        super.onDestroy();
    }

    /**
     * A null parent returns silently. A blank unit id, a missing context or a finishing activity
     * hides the parent, since no ad can be requested then.
     */
    protected void createAd(final RelativeLayout parent, final String ad_unit_id) {
        if (parent == null)
            return;
        if (ad_unit_id == null || "".equals(ad_unit_id.trim()) || getContext() == null || getActivity() == null || getActivity().isFinishing()) {
            parent.setVisibility(View.GONE);
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without attaching, so the ad view can go into its inner container first; the
        // whole block is added to parent after the request starts.
        View adOuterView = inflater.inflate(R.layout.adtech_container, parent, false);

        final RelativeLayout adContainer = adOuterView.findViewById(R.id.ad_container);
        final AdManagerAdView adViewRec3 = new AdManagerAdView(getContext());
        adViewRec3.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        adViewRec3.setAdUnitId(ad_unit_id);
        adContainer.addView(adViewRec3);


        // The listener toggles parent: visible after a successful load, gone after a failed one,
        // so no empty ad box is left on screen.
        adViewRec3.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (parent.getVisibility()!= View.VISIBLE)
                    parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                parent.setVisibility(View.GONE);
            }
        });

        final AdManagerAdRequest request = new AdManagerAdRequest.Builder()
                .build();

        adViewRec3.loadAd(request);

        parent.addView(adOuterView);
    }
}
