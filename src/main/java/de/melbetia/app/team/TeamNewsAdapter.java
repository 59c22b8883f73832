/*
 * Shows a team's articles as a RecyclerView list with one banner row placed among the teasers, and
 * opens the tapped article through the hosting activity. getItemViewType decides which position is
 * the banner. The click handler and onBindViewHolder both shift later positions back by one so
 * that they map to article indexes. The banner row loads an HTML block into a WebView. When that
 * page finishes, a script reports the ad size, and the adapter then either sizes the row to the
 * screen width or turns hasCustomBanner off and redraws the list without the banner row. Item
 * count, view types and index mapping all read hasCustomBanner, so they change together.
 */
package de.melbetia.app.team;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPArticle;

import java.util.List;

public class TeamNewsAdapter extends RecyclerView.Adapter<TeamNewsAdapter.MyViewHolder> {

    /**
     * View type constants returned by getItemViewType. Both types inflate the same row layout and
     * differ only in which child views onBindViewHolder shows.
     */
    private final int ViewType_Teaser = 0;
    private final int ViewType_Ad = 1;

    private RecyclerView recyclerView;
    private List<DSPArticle> articles;
    private DSPBaseActivity activity;
    private Fragment fragment;

    /**
     * Starts one full interval in the past so that the very first tap passes the debounce check in
     * the click listener.
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;

    /**
     * Starts true, so the list is first built with a banner row. The page callback in configure
     * sets it false when the page reports no usable ad height, and true when it reports one. Item
     * count, view types and position mapping all depend on it.
     */
    private boolean hasCustomBanner = true;

    /**
     * The RecyclerView is kept to turn a tapped row view back into its layout position. The
     * fragment scopes Glide image loads, and the activity supplies shared preferences and article
     * loading.
     */
    public TeamNewsAdapter(Fragment fragment, List<DSPArticle> articles, RecyclerView recyclerView, DSPBaseActivity activity)
    {
        this.fragment = fragment;
        this.articles = articles;
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView textView1;
        public TextView textView2;
        public ImageView imageView;
        public LinearLayout webViewWrapper;
        public WebView webView;
        public TextView adHint;

        public MyViewHolder(View view) {
            super(view);
            textView1 = view.findViewById(R.id.firstLine);
            imageView = view.findViewById(R.id.icon);
            textView2 = view.findViewById(R.id.secondLine);
            webViewWrapper = view.findViewById(R.id.webViewWrapper);
            webView = view.findViewById(R.id.webView);
            adHint = view.findViewById(R.id.ad_hint);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves both view types, so every holder has both the teaser views and the
        // WebView, and onBindViewHolder toggles their visibility.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.teaser_ad_row_layout, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                long now = System.currentTimeMillis();
                // Taps that come closer together than CLICK_TIME_INTERVAL are dropped.
                // lastClickTime still moves to now, so a run of rapid taps keeps being ignored
                // until a pause of a full interval.
                if(now - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL)
                {
                    lastClickTime = now;
                    return;
                }
                lastClickTime = now;

                // The layout position counts the banner row too. For example, with three articles
                // the rows are article 0, article 1, banner, article 2.
                int position = recyclerView.getChildLayoutPosition(view);
                // A tap on the banner row opens nothing.
                if(getItemViewType(position) == ViewType_Ad)
                {
                    return;
                }
                //Wichtig, um korrekte Artikel auszuwählen,
                // wenn das Banner über dem Aritkel liegt:
                if(position > 1 && hasCustomBanner)
                {
                    position -= 1;
                }

                // The bounds check drops NO_POSITION (-1), which is returned for a view that is no
                // longer laid out, and positions beyond the list.
                if (position >= 0 && position < articles.size()) {
                    if(activity != null)
                    {
                        // open article
                        DSPArticle item = articles.get(position);

                        // The article URL joins the API base, the paper stored under
                        // SP_KEY_SELECTED_PAPER, the article id and the related-articles suffix.
                        SharedPreferences sharedPrefs = activity.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                        String selectedPaper = sharedPrefs.getString("SP_KEY_SELECTED_PAPER", "");
                        String articleUrl = API.API_1_1 + selectedPaper + "/app/articles/full/" + item.getId() + "/"+ DSPApplication.RELATED_ARTICLES;
                        activity.loadArticle(item.getId().toString(), articleUrl, null);
                    }
                }
            }
        });

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder viewHolder, int position) {
        int type = getItemViewType(position);

        if(type == ViewType_Teaser)
        {
            // Holders are recycled between the two types, so every view that the banner branch
            // touches is reset here. This includes textView1, which the no-teaser case below
            // hides.
            viewHolder.webViewWrapper.setVisibility(View.GONE);
            viewHolder.webView.setVisibility(View.GONE);
            viewHolder.adHint.setVisibility(View.GONE);
            viewHolder.textView1.setVisibility(View.VISIBLE);
            viewHolder.textView2.setVisibility(View.VISIBLE);
            viewHolder.imageView.setVisibility(View.VISIBLE);
            //Wichtig, um korrekte Artikel anzuzeigen,
            // wenn das Banner über dem Aritkel liegt:
            DSPArticle item = null;
            // This is the same shift as in the click handler: with the banner at position 2,
            // position 3 shows article 2, while positions 0 and 1 map straight through.
            if(position > 1 && hasCustomBanner) {
                item = articles.get(position-1);
            }else {
                item = articles.get(position);
            }

            String headline = item.getHeadline();
            String subHeadline = item.getSubHeadline();
            String teaser = item.getTeaserTextPlain();
            // A text counts as present only if it is non-null, not blank and not the literal word
            // null. With a subheadline, it goes on the first line above the headline. Without one,
            // a teaser puts the headline first and the HTML-rendered teaser below it in up to
            // three ellipsized lines. With neither, the first line is hidden and only the headline
            // shows.
            if(subHeadline != null && !"".equals(subHeadline.trim()) && !"null".equalsIgnoreCase(subHeadline.trim())) {
                viewHolder.textView1.setText(subHeadline);
                if(headline == null || "".equals(headline.trim()) || "null".equalsIgnoreCase(headline.trim())) {
                    viewHolder.textView2.setText("");
                }else {
                    viewHolder.textView2.setText(headline);
                }
            }else {
                if (teaser != null && !"".equals(teaser.trim()) && !"null".equalsIgnoreCase(teaser.trim())) {
                    if (headline == null || "".equals(headline.trim()) || "null".equalsIgnoreCase(headline.trim())) {
                        viewHolder.textView1.setText("");
                    } else {
                        viewHolder.textView1.setText(headline);
                    }
                    viewHolder.textView2.setMinLines(1);
                    viewHolder.textView2.setMaxLines(3);
                    viewHolder.textView2.setEllipsize(TextUtils.TruncateAt.END);
                    viewHolder.textView2.setText(Html.fromHtml(teaser));
                } else {
                    viewHolder.textView1.setText("");
                    viewHolder.textView1.setVisibility(View.GONE);
                    if (headline == null || "".equals(headline.trim()) || "null".equalsIgnoreCase(headline.trim())) {
                        viewHolder.textView2.setText("");
                    } else {
                        viewHolder.textView2.setText(headline);
                    }
                }
            }

            // A missing or blank image key, or the key none, hides the icon. Otherwise the
            // thumbnail is loaded by Glide bound to the fragment's lifecycle, so the load ends
            // with the fragment.
            if(item.getTeaserImageKey() == null || "".equals(item.getTeaserImageKey().trim()) || "none".equalsIgnoreCase(item.getTeaserImageKey().trim())) {
                viewHolder.imageView.setVisibility(View.GONE);
            } else {
                String img_url = Helper.getBaseURL(activity) + "fotos/at/thumbnail/" + item.getTeaserImageKey();
                if(img_url != null && !"".equals(img_url.trim())) {
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    Glide.with(fragment).load(img_url).into(viewHolder.imageView);
                }else {
                    viewHolder.imageView.setVisibility(View.GONE);
                }
            }
        }else
        if(type == ViewType_Ad)
        {
            // The WebView and its wrapper are not made visible here. The page callback in
            // configure shows them once it has a positive height.
            viewHolder.textView1.setVisibility(View.GONE);
            viewHolder.textView2.setVisibility(View.GONE);
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.adHint.setVisibility(View.VISIBLE);
            configure(viewHolder.webViewWrapper, viewHolder.webView);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row is added for the banner while hasCustomBanner is true: five articles give
        // six rows, and no articles give a single row that is the banner.
        int size = 0;
        if(hasCustomBanner){
            size = 1;
        }
        if(articles != null) {
            return size + articles.size();
        }else {
            return size;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Banner placement: with no articles it is the only row, with one article it follows it at
        // position 1, and with two or more it sits at position 2. Without a banner every row is a
        // teaser.
        if(!this.hasCustomBanner){
            return ViewType_Teaser;
        }

        if(articles != null) {
            if (articles.size() == 0) {
                return ViewType_Ad;
            } else if(articles.size() == 1)
            {
                if (position == 0) {
                    return ViewType_Teaser;
                } else {
                return ViewType_Ad;
                }
            } else if(articles.size() > 1)
            {
                if (position == 2) {
                    return ViewType_Ad;
                } else {
                    return ViewType_Teaser;
                }
            }
        }
        // This is reached only when articles is null. The base adapter returns 0, which equals
        // ViewType_Teaser.
        return super.getItemViewType(position);
    }

    /**
     * Sets up a row's WebView to show the team banner block and to size itself from the ad inside
     * it. The activity must be a DSPTeamActivity with a team id, otherwise no page is loaded.
     */
    private void configure(final LinearLayout parent, final WebView webView) {

        final SharedPreferences sharedPreferences = activity.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String fkPaper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if( !(url.contains("sportsplatform.example") || url.contains(sharedPreferences.getString("SP_KEY_PAPER_DOMAIN", ""))) ) {
                    if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                        url = "http://" + url;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(browserIntent);
                    return true;
                }else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // evaluateJavascript exists only from KitKat on. On older devices the banner is
                // never measured, so hasCustomBanner stays as it was and the row height is never
                // set from the ad.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script scans the elements with class mobileAdObject and returns
                    // width,height of the one with the smallest width-to-height ratio, which is
                    // the tallest one for its width. With no such element it returns 0,0.
                    view.evaluateJavascript("function getMaxAdHeight() { var ads = document.getElementsByClassName('mobileAdObject');var ratio = 99999;var maxH = 0;var maxW = 0;for(var i = 0; i < ads.length; i++) {var ad = ads.item(i);var h = ad.getAttribute('data-mobileAdObjectHeight');var w = ad.getAttribute('data-mobileAdObjectWidth');if(w/h < ratio) {maxH = h;maxW = w;ratio=w/h;}}return maxW+','+maxH;};getMaxAdHeight();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // evaluateJavascript hands back the result as a JSON value, so the
                            // string arrives wrapped in quotes. Stripping everything except digits
                            // and dots below removes those quotes before parsing.
                            if(value != null && value.contains(","))
                            {
                                String[] wh = value.split(",");
                                if(wh.length == 2)
                                {
                                    try {
                                        Display display = activity.getWindowManager().getDefaultDisplay();
                                        Point size = new Point();
                                        display.getSize(size);
                                        Integer width = Integer.parseInt(wh[0].replaceAll("[^\\d.]",""));
                                        Integer height = Integer.parseInt(wh[1].replaceAll("[^\\d.]",""));
                                        // Scales the ad to the full screen width: a 320x50 ad on a
                                        // 1080 px wide screen gives ratio = 320/1080 and h =
                                        // 50·1080/320, about 168 px.
                                        double ratio = width.intValue() / (size.x * 1.0);
                                        // No ad objects give 0,0. Then ratio is 0.0, 0 divided by
                                        // 0.0 is NaN, and the int cast yields 0, so the else
                                        // branch removes the banner row.
                                        int h = (int)(height.intValue() / ratio);
                                        if(h > 0)
                                        {
                                            // The WebView and its wrapper get the same pixel
                                            // height, so the row matches the scaled ad.
                                            hasCustomBanner = true;
                                            ViewGroup.LayoutParams webViewLayoutParams = webView.getLayoutParams();
                                            webViewLayoutParams.height = h;
                                            webView.setLayoutParams(webViewLayoutParams);
                                            ViewGroup.LayoutParams wrapperLayoutParams = parent.getLayoutParams();
                                            wrapperLayoutParams.height = h;
                                            parent.setLayoutParams(wrapperLayoutParams);
                                            webView.setVisibility(View.VISIBLE);
                                            parent.setVisibility(View.VISIBLE);
                                        }else {
                                            hasCustomBanner = false;
                                            webView.setVisibility(View.GONE);
                                            parent.setVisibility(View.GONE);
                                            // notifyDataSetChanged is needed because the item
                                            // count drops by one and every position now maps
                                            // straight to an article index. Without it, the list
                                            // would keep its banner row with nothing in it.
                                            notifyDataSetChanged();
                                        }
                                    }catch (Exception e)
                                    {

                                    }
                                }
                            }
                        }
                    });
                }
            }
        });

        // JavaScript must be on before loadUrl so that the banner page's scripts run and the
        // height script in onPageFinished can be evaluated.
        webView.getSettings().setJavaScriptEnabled(true);

        // The banner block is loaded only on a team screen that has a known team id. Its URL joins
        // the base URL, the selected paper and the team id.
        if(activity != null && activity instanceof  DSPTeamActivity) {
            DSPTeamActivity activity = (DSPTeamActivity)this.activity;
            if(activity.getFkTeam() != null) {
                webView.loadUrl(Helper.getBaseURL(this.activity) + "blocks/mobile/presentingBanner.block?fkPaper=" + fkPaper + "&fkRef=" + activity.getFkTeam() + "&type=25");
            }
        }
    }
}
