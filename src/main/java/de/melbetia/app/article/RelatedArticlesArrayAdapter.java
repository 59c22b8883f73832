/*
 * Supplies the rows of a ListView of related articles, each with a date title line, two text lines
 * and an optional thumbnail. getView reuses a row it is given by reading the ViewHolder stored in
 * the row's tag, and inflates and tags a new row only when none is passed in. What goes into the
 * two text lines depends on whether the article has a subheadline, a teaser text or neither.
 * Strings that are blank or read "null" in any case count as absent.
 */
package de.melbetia.app.article;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPArticle;

import java.util.List;

public class RelatedArticlesArrayAdapter extends BaseAdapter {

    protected final Activity context;
    protected List<DSPArticle> values;

    public RelatedArticlesArrayAdapter(Activity context, List<DSPArticle> values) {
        this.context = context;
        this.values = values;
    }

    @Override
    public int getCount() {
        if (values == null) return 0;
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list or a position at or past the end returns null instead of throwing. getItemId
        // keeps the same rule and returns 0.
        if (values == null || position >= values.size()) return null;
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (values == null || position >= values.size()) return 0;
        return values.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;

        final DSPArticle entry = values.get(position);
        // Every row this adapter creates gets its ViewHolder tag here, and the cast below relies
        // on it.
        if (convertView == null) {
            // Inflate the row layout
            LayoutInflater inflater = (LayoutInflater) context
                    .getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.teaser_row_layout, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = rowView.findViewById(R.id.titleLine);
            viewHolder.textView1 = rowView.findViewById(R.id.firstLine);
            viewHolder.textView2 = rowView.findViewById(R.id.secondLine);
            viewHolder.imageView = rowView.findViewById(R.id.icon);
            rowView.setTag(viewHolder);
        }
        else {
            rowView = convertView;
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Set individual row elements
        holder.titleView.setText(Helper.getArticleDateTitleRow(null, entry));
        String headline = entry.getHeadline();
        String subHeadline = entry.getSubHeadline();
        String teaserText = entry.getTeaserText();

        // With a subheadline, the subheadline takes the first line and the headline moves to the
        // second.
        if (subHeadline != null && !"".equals(subHeadline.trim()) && !"null".equalsIgnoreCase(subHeadline.trim())) {
            holder.textView1.setVisibility(View.VISIBLE);
            holder.textView1.setText(subHeadline);
            holder.textView2.setText(headline == null || "".equals(headline.trim()) || "null".equalsIgnoreCase(headline.trim()) ? "" : headline);
        }
        else if (teaserText != null && !"".equals(teaserText.trim()) && !"null".equalsIgnoreCase(teaserText.trim())) {
            holder.textView1.setVisibility(View.VISIBLE);
            holder.textView1.setText(headline == null || "".equals(headline.trim()) || "null".equalsIgnoreCase(headline.trim()) ? "" : headline);
            holder.textView2.setMinLines(1);
            holder.textView2.setMaxLines(3);
            holder.textView2.setEllipsize(TextUtils.TruncateAt.END);
            holder.textView2.setText(Html.fromHtml(teaserText));
        }
        else {
            // With neither, the first line is cleared and hidden, and only the headline remains.
            holder.textView1.setText("");
            holder.textView1.setVisibility(View.GONE);
            holder.textView2.setText(headline == null || "".equals(headline.trim()) || "null".equalsIgnoreCase(headline.trim()) ? "" : headline);
        }

        // A non-blank image key becomes a thumbnail URL under the base URL. A missing key, or a
        // URL containing the default-None path, hides the image so that a recycled row shows no
        // old picture.
        if (entry.getTeaserImageKey() != null && !"".equals(entry.getTeaserImageKey().trim())) {
            String teaserImage = Helper.getBaseURL(context.getApplicationContext()) + "fotos/at/thumbnail/" + entry.getTeaserImageKey();
            if (teaserImage != null && !"".equals(teaserImage.trim()) &&
                    !teaserImage.contains("/fotos/at/default/None")) {
                holder.imageView.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(teaserImage)
                        .into(holder.imageView);
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
        }
        else {
            holder.imageView.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Holds the four child views, looked up once per inflated row and kept in its tag.
     */
    static class ViewHolder {
        private TextView titleView, textView1, textView2;
        private ImageView imageView;
    }

}
