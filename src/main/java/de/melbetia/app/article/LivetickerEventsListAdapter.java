/*
 * Binds a match's liveticker events to rows of the liveticker_event layout in a RecyclerView. The
 * events are copied once at construction and sorted with DSPLivetickerDataComparator. Nothing in
 * the adapter changes that list afterwards. For each row, the bind step reads the event's code,
 * minute, texts and image key, and sets the minute label, the HTML texts, the divider, a
 * Glide-loaded image, the icon and the text weight, so a recycled row is overwritten. Rows with
 * event code 2 also get a medium-rectangle Ad Manager ad built from the ad unit id given to the
 * constructor, and the ad callbacks show or hide the ad container.
 */
package de.melbetia.app.article;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.misc.DSPLivetickerDataComparator;
import de.melbetia.app.model.DSPLivetickerData;
import de.melbetia.app.model.DSPMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LivetickerEventsListAdapter extends RecyclerView.Adapter<LivetickerEventsListAdapter.ViewHolder> {

    private static final String TAG = "LivetickerEventsList";

    /**
     * Sorted copy of the match's ticker data. It stays empty when the match has no liveticker or
     * no ticker data, which gives zero rows.
     */
    private List<DSPLivetickerData> events;
    private Activity context;
    private DSPMatch match;
    /**
     * Ad unit id for the code-2 ad rows. When it is null, no ad view is created.
     */
    private String moMRec_2_Ad;

    public LivetickerEventsListAdapter(Activity context, DSPMatch match, String moMRec_2_Ad) {
        this.context = context;
        this.match = match;
        this.events = new ArrayList<>();
        this.moMRec_2_Ad = moMRec_2_Ad;

        // The ticker list is copied before sorting, so the match's own list keeps its order.
        if(this.match.getLiveticker() != null && this.match.getLiveticker().getLiveTickerData() != null) {
            List<DSPLivetickerData> eventsModified = new ArrayList<>(this.match.getLiveticker().getLiveTickerData());
            Collections.sort(eventsModified, new DSPLivetickerDataComparator());
            this.events.addAll(eventsModified);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.liveticker_event, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The minute label shows, for example, "45´" for minute 45, but only when the minute is
        // set, above zero, and the event code is neither 20 nor 21. Otherwise it is cleared. The
        // codes are compared as strings built by concatenating the event code with "".
        final DSPLivetickerData event = events.get(position);

        // Show minute
        if(event.getMinute() != null && event.getMinute() > 0 && !"20".equals("" + event.getEvent()) && !"21".equals("" + event.getEvent()))
            viewHolder.eventMinute.setText(event.getMinute() + "´");
        else
            viewHolder.eventMinute.setText("");

        // Show text
        if(event.getText() != null) {
            viewHolder.eventText.setVisibility(View.VISIBLE);
            // Html.fromHtml parses the markup in the text, so tags render as styling instead of
            // appearing literally.
            viewHolder.eventText.setText(Html.fromHtml(event.getText()));
        } else {
            viewHolder.eventText.setVisibility(View.GONE);
        }

        // Show text_optional
        if(event.getTextOptional() != null) {
            viewHolder.eventTextOptional.setVisibility(View.VISIBLE);
            viewHolder.eventTextOptional.setText(Html.fromHtml(event.getTextOptional()));
        } else {
            viewHolder.eventTextOptional.setVisibility(View.GONE);
        }

        // Hide divider?
        if("3".equals("" + event.getEvent()) || "13".equals("" + event.getEvent()) || "17".equals("" + event.getEvent()) || "1".equals("" + event.getEvent())) {
            // The divider is shown only for event codes 1, 3, 13 and 17, and is hidden for all
            // other codes.
            viewHolder.divider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.GONE);
        }

        // Show image?
        if(event.getImageKey() != null && !"".equals(event.getImageKey().trim())) {
            // A key that is only whitespace counts as empty and hides the image.
            viewHolder.eventImage.setVisibility(View.VISIBLE);

            String baseURL = Helper.getBaseURL(context);

            final Handler handler = new Handler();
            // For image key "k1", the request URL is the base URL followed by
            // "fotos/di/default/k1".
            Glide.with(context)
                .load(baseURL + "fotos/di/default/" + event.getImageKey())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The Handler was created on the binding thread, so posting through it
                        // hides the image on that thread rather than on the thread Glide uses for
                        // the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.eventImage.setVisibility(View.GONE);
                            }
                        });
                        // Returning true tells Glide the failure is handled, so Glide does not
                        // hand the failure to the target; the posted hide is the only reaction.
                        return true;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded drawable into the ImageView as
                        // usual.
                        return false;
                    }
                })
                .into(viewHolder.eventImage);
        } else {
            viewHolder.eventImage.setVisibility(View.GONE);
        }

        // Show ad?
        if("2".equals("" + event.getEvent())) {

            // When the ad unit id or the activity is null, no ad is requested, and the container's
            // visibility is left as the row had it.
            if(this.moMRec_2_Ad != null && this.context != null) {
                // Each bind of an event with code 2 creates a new medium-rectangle ad view and
                // puts it in the row's container in place of the ad of a recycled row.
                AdManagerAdView mAdView = new AdManagerAdView(this.context);
                mAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                mAdView.setAdUnitId(this.moMRec_2_Ad);
                viewHolder.adContainner.removeAllViews();
                viewHolder.adContainner.addView(mAdView);

                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The container is made visible only while the activity is not finishing.
                        // The UI change is run with runOnUiThread.
                        if(context != null && !context.isFinishing()) {
                            if(viewHolder.adContainner.getVisibility() == View.VISIBLE) {
                                // Already visible
                            } else {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.adContainner.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError errorCode) {
                        // A failed load hides the container on the UI thread, so the row takes no
                        // space for the missing ad.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.adContainner.setVisibility(View.GONE);
                            }
                        });
                    }
                });

                // The request is built with default options and sent right after the listener is
                // attached, so both callbacks reach this row's holder.
                AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

        } else {
            // Rows that are not code 2 always hide the ad container, including a recycled row that
            // showed an ad before.
            viewHolder.adContainner.setVisibility(View.GONE);
        }

        // General styling
        if(event.getEvent() >= 1 && event.getEvent() != 17 && event.getEvent() != 20 && event.getEvent() != 21) {
            // Codes of 1 or above, except 17, 20 and 21, get the icon from getIcon and bold text.
            // All other codes hide the icon and use normal weight.
            viewHolder.eventIcon.setImageResource(getIcon("" + event.getEvent()));
            viewHolder.eventIcon.setVisibility(View.VISIBLE);
            viewHolder.eventText.setTypeface(viewHolder.eventText.getTypeface(), Typeface.BOLD);
        } else {
            viewHolder.eventIcon.setVisibility(View.GONE);
            viewHolder.eventText.setTypeface(viewHolder.eventText.getTypeface(), Typeface.NORMAL);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return events != null ? events.size() : 0;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    }

    /**
     * Maps an event code string to an icon drawable through a chain of equality checks. For
     * example, "1", "3", "4", "13", "15", "16" and "18" share one drawable, and "2" and "14" share
     * another. Any code not listed, including one that is not numeric, returns the news drawable.
     */
    private int getIcon(String event) {

        if("1".equals(event) || "4".equals(event) || "3".equals(event) || "18".equals(event)
                || "16".equals(event) || "15".equals(event) || "13".equals(event))
            return R.drawable.an_abpfiff;
        if("2".equals(event) || "14".equals(event))
            return R.drawable.halbzeit;
        if("5".equals(event))
            return R.drawable.gelbekarte;
        if("7".equals(event))
            return R.drawable.gelbrotekarte;
        if("6".equals(event))
            return R.drawable.rotekarte;
        if("8".equals(event))
            return R.drawable.tor;
        if("9".equals(event))
            return R.drawable.wechsel;
        return R.drawable.news;
    }

    /**
     * Caches the views of one liveticker_event row so each bind can set them without looking them
     * up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView eventMinute;
        private final TextView eventText;
        private final TextView eventTextOptional;
        private final ImageView eventIcon;
        private final ImageView eventImage;
        private final View divider;
        private final RelativeLayout adContainner;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            eventMinute = view.findViewById(R.id.liveticker_event_minute);
            eventText = view.findViewById(R.id.liveticker_event_text);
            eventTextOptional = view.findViewById(R.id.liveticker_event_text_optional);
            eventIcon = view.findViewById(R.id.liveticker_event_icon);
            eventImage = view.findViewById(R.id.liveticker_event_image);
            divider = view.findViewById(R.id.liveticker_event_divider);
            adContainner = view.findViewById(R.id.liveticker_event_ad_container);

        }

    }

}
