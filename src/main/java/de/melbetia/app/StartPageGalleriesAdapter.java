/*
 * Shows article galleries as start-page teaser rows, each with an image and a headline, and opens
 * a tapped gallery through the activity. Taps are debounced with a shared timestamp. The gallery
 * set is copied into a list so rows can be indexed by position.
 */
package de.melbetia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.melbetia.app.model.DSPArticleGalleries;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StartPageGalleriesAdapter extends RecyclerView.Adapter<StartPageGalleriesAdapter.MyViewHolder> {

    private Context context;
    private List<DSPArticleGalleries> galleries;
    private RecyclerView recyclerView;
    /**
     * Starts one interval in the past so the first tap is accepted.
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;
    private DSPBaseActivity activity;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView headline;
        public ImageView teaserImage;

        public MyViewHolder(View view) {
            super(view);
            headline = view.findViewById(R.id.headline);
            teaserImage = view.findViewById(R.id.teaserImage);
        }
    }

    public StartPageGalleriesAdapter(Context context, Set<DSPArticleGalleries> galleries, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.context = context;
        // The copy gives index access in the set's iteration order; later changes to the set are
        // not seen.
        this.galleries = new ArrayList<>(galleries);
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.startpage_teaser_item, parent, false);

        // The position is looked up at tap time because holders are recycled for other rows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ignore repeated clicks within 2.5 seconds
                long clickTime = System.currentTimeMillis();
                // Each ignored tap also moves `lastClickTime`, so steady tapping stays ignored
                // until a pause of a full interval.
                if ((clickTime - lastClickTime) < DSPApplication.CLICK_TIME_INTERVAL) {
                    lastClickTime = clickTime;
                    return;
                }

                // OPEN THE CLICKED GALLERY
                lastClickTime = clickTime;
                // Returns `RecyclerView.NO_POSITION` (-1) for a view not in the layout, which the
                // range check rejects.
                int pos = recyclerView.getChildLayoutPosition(view);
                if (pos >= 0 && pos < galleries.size()) {

                    // A finishing activity is skipped, so no gallery opens during its teardown.
                    if (activity != null && !activity.isFinishing()) {

                        DSPArticleGalleries gallery = galleries.get(pos);
                        activity.openArticleGallery(gallery);
                    }
                }
            }
        });

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        DSPArticleGalleries gallery = galleries.get(position);

        // The image key is appended to the base URL plus "fotos/at/default/".
        String teaser_image_url = Helper.getBaseURL(context) + "fotos/at/default/" + gallery.getTeaserImageKey();
        Glide
                .with(context)
                .load(teaser_image_url)
                .into(holder.teaserImage);

        holder.headline.setText(gallery.getHeadline());
    }

    @Override
    public int getItemCount() {

        // Returns 0 when the list is null.
        if (galleries == null) {
            return 0;
        }

        return galleries.size();
    }

}
