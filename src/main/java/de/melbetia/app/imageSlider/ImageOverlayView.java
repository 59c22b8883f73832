/*
 * Shows an image's description and a counter over a slider, with a close button and an optional
 * sticky banner ad. Each constructor runs init, which inflates the layout into this view, looks up
 * the child views and, when the sticky ad unit string is not blank, loads a banner into the sticky
 * container. Callers then fill the texts through the setters and attach a close handler; the
 * setters rely on init having run first.
 */
package de.melbetia.app.imageSlider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import de.melbetia.app.R;

public class ImageOverlayView extends RelativeLayout {
    private TextView imageDescription, counter;
    private ImageButton closeButton;

    public ImageOverlayView(Context context) {
        super(context);
        init();
    }

    public ImageOverlayView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    public ImageOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        init();
    }

    public void setDescription(String description) {
        imageDescription.setText(description);
    }
    public void setCounter(String text) { counter.setText(text); }

    /**
     * Inflating with this as the root attaches the layout directly to this view, so the returned
     * view and this view search the same tree.
     */
    private void init() {
        View view = inflate(getContext(), R.layout.view_image_overlay,this);
        imageDescription = view.findViewById(R.id.imageDescription);
        counter = view.findViewById(R.id.imageCounter);
        closeButton = view.findViewById(R.id.image_slider_close_button);

        RelativeLayout gallery_ad_container_sticky = findViewById(R.id.gallery_ad_container_sticky);
        String stickyAdUnitId = getResources().getString(R.string.GTM_Sticky_Ad);
        // A blank ad unit id skips createAd, so the sticky container keeps whatever visibility the
        // layout gives it instead of being set to GONE.
        if (stickyAdUnitId != null && stickyAdUnitId.trim().length() > 0) {
            createAd(gallery_ad_container_sticky, stickyAdUnitId);
        }
    }

    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        // A null listener is ignored rather than clearing a listener that was set earlier.
        if (closeButton != null && listener != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    /**
     * A null container does nothing. A blank id hides the container. Otherwise a BANNER-sized view
     * is added to the container and its request is started right away.
     */
    protected void createAd(RelativeLayout container, String adUnitId) {
        if (container == null) {
            return;
        }
        if (adUnitId == null || "".equals(adUnitId.trim())) {
            container.setVisibility(View.GONE);
            return;
        }

        AdManagerAdView adView = new AdManagerAdView(getContext());
        adView.setAdSizes(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        container.addView(adView);
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public void destroyInlineAd() {
    }
}
