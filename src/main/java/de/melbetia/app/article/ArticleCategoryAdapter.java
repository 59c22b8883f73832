/*
 * Feeds a RecyclerView with one row per article teaser and opens the matching article when a row
 * is tapped. Binding fills a title row, two text lines chosen from subheadline, headline and
 * teaser text, and a Glide thumbnail. The title row is the issue date, or a date-and-league line
 * when the application already holds the full article. A tap resolves the row position through the
 * RecyclerView given to the constructor and asks the application for the full article. A render
 * flag of 1 opens the mobile article page in DSPMainActivity; every other case opens
 * DSPArticleListActivity with the teaser id.
 */
package de.melbetia.app.article;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.DSPTeaserListFragment;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPArticleTeaser;

import java.util.List;

public class ArticleCategoryAdapter extends RecyclerView.Adapter<ArticleCategoryAdapter.MyViewHolder> {
    /**
     * Used for the base URL and as the Glide context when loading thumbnails.
     */
    private Context mContext;
    /**
     * Held by reference and read on every bind and tap; a null list counts as zero rows.
     */
    private List<DSPArticleTeaser> articles;
    /**
     * Needed only to turn a clicked row view back into its adapter position.
     */
    private RecyclerView recyclerView;

    /**
     * Launches the follow-up screens and supplies the DSPApplication; when null or finishing, taps
     * do nothing and binding keeps the plain date title.
     */
    private DSPBaseActivity activity;

    /**
     * Looks up the four row views once per inflated row so later binds reuse them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView textView1;
        public ImageView imageView;
        public TextView textView2;

        public MyViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.titleLine);
            textView1 = view.findViewById(R.id.firstLine);
            imageView = view.findViewById(R.id.icon);
            textView2 = view.findViewById(R.id.secondLine);
        }
    }

    public ArticleCategoryAdapter(Context mContext, List<DSPArticleTeaser> articles, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.mContext = mContext;
        this.articles = articles;
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.teaser_row_layout, parent, false);

        // The listener is attached once per created view, not per bind, so the position is worked
        // out at click time and stays correct after the view is recycled for another teaser.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int itemPosition = recyclerView.getChildLayoutPosition(v);
                // getChildLayoutPosition gives -1 for a view not yet laid out; the range check
                // drops such taps and any position beyond the list.
                if (itemPosition >= 0 && itemPosition < articles.size()) {
                    DSPArticleTeaser articleTeaser = articles.get(itemPosition);
                    if (activity != null && !activity.isFinishing()) {
                        boolean openedInMainActivity = false;
                        DSPApplication application = (DSPApplication) activity.getApplication();
                        if (application != null) {
                            // The teaser id becomes a string key by concatenation; a null result
                            // means the full article is not held, and the list screen is used
                            // instead.
                            DSPArticle article = application.getCurrentArticle("" + articleTeaser.getId());
                            if (article != null) {
                                // Only a flag value of exactly 1 opens the in-app HTML page; null
                                // or any other value falls through. Example: id 42 opens base URL
                                // + "mobile/artikel.page?id=42".
                                if (article.getRenderHTMLInApp() != null && article.getRenderHTMLInApp().intValue() == 1) {
                                    Intent intentMainActivity = new Intent(activity, DSPMainActivity.class);
                                    intentMainActivity.putExtra("url_to_open", Helper.getBaseURL(activity) + "mobile/artikel.page?id=" + article.getId());
                                    activity.startActivity(intentMainActivity);
                                    openedInMainActivity = true;
                                }
                            }
                        }
                        // Reached when the application, the full article or the flag is missing,
                        // or the flag is not 1.
                        if (!openedInMainActivity) {
                            Intent intentArticleListActivity = new Intent(activity, DSPArticleListActivity.class);
                            intentArticleListActivity.putExtra("article_id", articleTeaser.getId().toString());
                            if (articleTeaser.getArticleCategory() != null) {
                                intentArticleListActivity.putExtra("title", articleTeaser.getArticleCategory());
                            }
                            activity.startActivity(intentArticleListActivity);
                        }
                    }
                }
            }
        });

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DSPArticleTeaser article = articles.get(position);

        String headerTitle = article.getHeadline();
        String subheadline = article.getSubheadline();
        String teaserText = article.getTeaserText();

        // Starts empty, becomes the formatted issue date if there is one, and is replaced by the
        // date-and-league format when the full article is cached.
        String articleTitleRow = "";
        if(article.getDateOfIssue() != null){
            articleTitleRow = Helper.dateToString(article.getDateOfIssue());
        }

        // The instanceof check keeps the cast below from failing.
        if (activity != null && !activity.isFinishing() && activity.getApplication() != null && activity.getApplication() instanceof DSPApplication) {
            DSPApplication application = (DSPApplication) activity.getApplication();

            if (application != null) {
                DSPArticle detailArticle = application.getCurrentArticle("" + article.getId());
                if (detailArticle != null) {
                    articleTitleRow = Helper.getArticleDateTitleRow(application, detailArticle, DSPTeaserListFragment.TitleFormat.DATE_LEAGUE);
                }
            }
        }

        holder.titleView.setText(articleTitleRow);
        // Picks one of three layouts; blank strings and the literal text "null" count as missing.
        // With a subheadline: subheadline on top, headline below. Otherwise, with teaser text:
        // headline on top, HTML teaser below in up to three lines ending in an ellipsis. Otherwise
        // the top line is hidden and only the headline shows.
        if (subheadline != null && !"".equals(subheadline.trim()) && !"null".equalsIgnoreCase(subheadline.trim())) {
            // Visibility is set back to VISIBLE because a recycled row may have been hidden by the
            // third case.
            holder.textView1.setVisibility(View.VISIBLE);
            holder.textView1.setText(subheadline);

            holder.textView2.setText((headerTitle == null || "".equals(headerTitle.trim()) || "null"
                    .equalsIgnoreCase(headerTitle.trim())) ? "" : headerTitle);
        } else if (teaserText != null && !"".equals(teaserText.trim())
                && !"null".equalsIgnoreCase(teaserText.trim())) {
            holder.textView1.setVisibility(View.VISIBLE);
            holder.textView1.setText((headerTitle == null || "".equals(headerTitle.trim()) || "null"
                    .equalsIgnoreCase(headerTitle.trim())) ? "" : headerTitle);

            holder.textView2.setMinLines(1);
            holder.textView2.setMaxLines(3);
            holder.textView2.setEllipsize(TextUtils.TruncateAt.END);
            // Html.fromHtml turns markup in the teaser into styled text instead of showing the
            // tags.
            holder.textView2.setText(Html.fromHtml(teaserText));
        } else {
            holder.textView1.setText("");
            holder.textView1.setVisibility(View.GONE);
            holder.textView2.setText((headerTitle == null || "".equals(headerTitle.trim()) || "null"
                    .equalsIgnoreCase(headerTitle.trim())) ? "" : headerTitle);
        }

        // A missing or blank key, or the value "none", hides the thumbnail. Example: key "abc.jpg"
        // loads base URL + "fotos/at/thumbnail/abc.jpg".
        if (article.getTeaserImageKey() == null || "".equals(article.getTeaserImageKey().trim())
                || "none".equalsIgnoreCase(article.getTeaserImageKey().trim())) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            // we need to load image
            String imageURLString = Helper.getBaseURL(mContext) + "fotos/at/thumbnail/" + article.getTeaserImageKey();
            if (imageURLString == null || "".equals(imageURLString.trim())) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                // Made visible again since a recycled row may have hidden it.
                holder.imageView.setVisibility(View.VISIBLE);
                // Glide loads the image asynchronously into the row's view.
                Glide.with(mContext).load(imageURLString).into(holder.imageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return articles != null ? articles.size() : 0;
    }
}
