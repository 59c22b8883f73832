/*
 * Shows articles as start-page teaser rows, each with an image and a headline. A tap builds the
 * full-article API URL from the selected paper and the article ID and asks the activity to load
 * it. Taps are debounced with a shared timestamp. The list is held by reference, so the caller's
 * changes appear after it notifies the adapter.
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

import de.melbetia.app.model.API;
import de.melbetia.app.model.Article;

import java.util.List;

public class StartPageTeaserAdapter extends RecyclerView.Adapter<StartPageTeaserAdapter.MyViewHolder> {

    private Context context;
    private List<Article> articles;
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


    public StartPageTeaserAdapter(Context context, List<Article> articles, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.context = context;
        // Kept by reference, not copied.
        this.articles = articles;
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.startpage_teaser_item, parent, false);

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

                // OPEN THE CLICKED ARTICLE
                lastClickTime = clickTime;
                // The position is found at tap time, and -1 for an unplaced view fails the range
                // check.
                int pos = recyclerView.getChildLayoutPosition(view);
                if (pos >= 0 && pos < articles.size()) {

                    if (activity != null ) {
                        Article article = articles.get(pos);

                        // The paper is read at tap time. Example: paper "42" and ID 7 give
                        // `API_1_1` + "42/app/articles/full/7/" + `RELATED_ARTICLES`.
                        String url = API.API_1_1
                                + activity.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "")
                                + "/app/articles/full/" + article.getId() + "/" + DSPApplication.RELATED_ARTICLES;
                        activity.loadArticle(article.getId().toString(), url, null);
                    }
                }
            }
        });

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        Article article = articles.get(position);

        String teaser_image_url = article.getTeaser_image_url();

        // Swaps every "/full/" segment for "/default/", e.g. ".../full/a.jpg" becomes
        // ".../default/a.jpg". A null URL goes to Glide unchanged.
        if (teaser_image_url != null && teaser_image_url.contains("/full/")) {
            teaser_image_url = teaser_image_url.replace("/full/", "/default/");
        }

        Glide
            .with(context)
            .load(teaser_image_url)
            .into(holder.teaserImage);

        holder.headline.setText(article.getHeadline());
    }

    @Override
    public int getItemCount() {

        // A null list shows no rows.
        if (articles == null) {
            return 0;
        }

        return articles.size();
    }
}
