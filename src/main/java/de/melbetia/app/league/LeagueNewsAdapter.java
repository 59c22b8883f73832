/*
 * Feeds a RecyclerView with league news teasers plus, while a sponsor banner is expected, one
 * WebView ad row at layout position 2 (position 1 with a single article, position 0 with none).
 * getItemCount, getItemViewType, onBindViewHolder and the click listener all read the shared
 * hasCustomBanner flag to map layout positions to article indexes around that slot. configure
 * loads the banner and measures it with JavaScript. It then either sizes the row to fit, or clears
 * hasCustomBanner and refreshes the list so the slot disappears. Tapping a teaser builds a
 * full-article URL from the stored newspaper key and hands it to the activity.
 */
package de.melbetia.app.league;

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
import android.webkit.WebSettings;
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

public class LeagueNewsAdapter extends RecyclerView.Adapter<LeagueNewsAdapter.MyViewHolder> {
    private DSPBaseActivity activity;
    private Fragment fragment;
    private List<DSPArticle> articles;
    private RecyclerView recyclerView;

    /**
     * View type codes returned by getItemViewType and handed back to onCreateViewHolder, where the
     * click listener captures them.
     */
    private final int ViewType_Teaser = 0;
    private final int ViewType_Ad = 1;
    /**
     * Starts one interval in the past so the very first click passes the debounce check.
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;
    /**
     * Starts true so a slot is reserved before the banner is measured; only the configure callback
     * changes it, and every position mapping in this class depends on it.
     */
    private boolean hasCustomBanner = true;

    /**
     * Both view types inflate the same row layout, so the holder keeps every view and
     * onBindViewHolder switches visibility per type.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView textView1;
        public ImageView imageView;
        public TextView textView2;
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

    public LeagueNewsAdapter(Fragment fragment, List<DSPArticle> articles, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.fragment = fragment;
        this.articles = articles;
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.teaser_ad_row_layout, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                // A click inside the interval is dropped and also restarts the interval, so rapid
                // repeated taps stay ignored until the user pauses.
                if(now - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL) {
                    lastClickTime = now;
                    return;
                }
                else {
                    lastClickTime = now;
                    // The time is updated before this check, so a tap on the ad row still counts
                    // toward the debounce of the next tap.
                    if(viewType == ViewType_Ad) {
                        return;
                    }
                }

                // Layout positions include the ad slot, so they must be translated before indexing
                // articles.
                int position = recyclerView.getChildLayoutPosition(v);
                // Rows after the ad slot map one index lower, e.g. layout position 3 reads
                // articles[2]; position 2 is the ad and already returned above.
                if(position > 1 && hasCustomBanner) {
                    position--;
                }

                // Guards against -1 for a view not laid out and against positions outside the
                // current list.
                if((position >= 0) && (position < articles.size())) {
                    if(activity != null) {
                        DSPArticle article = articles.get(position);

                        SharedPreferences sharedPreferences = activity.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                        String selectedNewspaper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");

                        // Joins the API base, the stored paper key, the article id and the
                        // related-articles suffix.
                        String articleUrl = API.API_1_1 + selectedNewspaper + "/app/articles/full/" + article.getId() + "/" + DSPApplication.RELATED_ARTICLES;
                        activity.loadArticle(article.getId().toString(), articleUrl, null);
                    }
                }

            }
        });

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Holders are reused across types, so each branch resets the visibility of every view it
        // relies on.
        int viewType = getItemViewType(position);

        if(viewType == ViewType_Teaser) {
            holder.webViewWrapper.setVisibility(View.GONE);
            holder.webView.setVisibility(View.GONE);
            holder.adHint.setVisibility(View.GONE);
            holder.textView1.setVisibility(View.VISIBLE);
            holder.textView2.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);

            DSPArticle article;

            // Same index shift as the click listener, keeping displayed and opened articles in
            // step.
            if (position > 1 && hasCustomBanner) {
                article = articles.get(position - 1);
            } else {
                article = articles.get(position);
            }

            String headline = article.getHeadline();
            String subHeadline = article.getSubHeadline();
            String teaserTextPlain = article.getTeaserTextPlain();

            // The literal text "null" counts as missing. With a sub-headline it goes on top and
            // the headline below; otherwise a teaser text puts the headline on top and up to three
            // HTML-rendered teaser lines below; otherwise only the headline shows, in the second
            // line.
            if((subHeadline != null) && !"".equals(subHeadline.trim()) && !"null".equalsIgnoreCase(subHeadline.trim())) {
                holder.textView1.setText(subHeadline);
                holder.textView2.setText(((headline == null) || "".equals(headline.trim()) || "null".equalsIgnoreCase(headline.trim()))? "" : headline);
            }
            else if((teaserTextPlain != null) && !"".equals(teaserTextPlain.trim()) && !"null".equalsIgnoreCase(teaserTextPlain.trim())) {
                holder.textView1.setText(((headline == null) || "".equals(headline.trim()) || "null".equalsIgnoreCase(headline.trim()))? "" : headline);
                holder.textView2.setMinLines(1);
                holder.textView2.setMaxLines(3);
                holder.textView2.setEllipsize(TextUtils.TruncateAt.END);
                holder.textView2.setText(Html.fromHtml(teaserTextPlain));
            }
            else {
                holder.textView1.setText("");
                // The VISIBLE call at the start of this branch restores this view when the holder
                // is rebound to another article.
                holder.textView1.setVisibility(View.GONE);
                holder.textView2.setText(((headline == null) || "".equals(headline.trim()) || "null".equalsIgnoreCase(headline.trim()))? "" : headline);
            }

            // A missing, blank or "none" image key hides the thumbnail.
            if ((article.getTeaserImageKey() == null || "".equals(article.getTeaserImageKey().trim()) || "none".equalsIgnoreCase(article.getTeaserImageKey().trim()))) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                String iconUrl = Helper.getBaseURL(activity) + "fotos/at/thumbnail/" + article.getTeaserImageKey();

                if(iconUrl != null && !"".equals(iconUrl.trim())) {
                    holder.imageView.setVisibility(View.VISIBLE);

                    // Tying the load to the fragment lets Glide follow the fragment's lifecycle.
                    Glide.with(fragment).load(iconUrl).into(holder.imageView);
                }
                else {
                    holder.imageView.setVisibility(View.GONE);
                }
            }
        }
        else if(viewType == ViewType_Ad) {
            // The WebView and its wrapper stay as they are here; the configure callback decides
            // whether they show.
            holder.textView1.setVisibility(View.GONE);
            holder.textView2.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.adHint.setVisibility(View.VISIBLE);

            // Runs on every bind of the ad row, so each rebind reloads and remeasures the banner.
            configure(holder.webViewWrapper, holder.webView);
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the ad slot while the banner is expected, e.g. 5 articles give 6
        // items.
        int itemCount = hasCustomBanner ? 1 : 0;

        if(articles != null) {
            itemCount += articles.size();
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // With the banner and 5 articles, positions 0, 1, 3, 4 and 5 are teasers and 2 is the ad;
        // 1 article gives teaser at 0 and ad at 1; 0 articles give only the ad.
        if(!hasCustomBanner) {
            return ViewType_Teaser;
        }
        else if(articles != null) {
            if(articles.size() == 0) {
                return ViewType_Ad;
            }
            else if(articles.size() == 1) {
                if(position == 0) {
                    return ViewType_Teaser;
                }
                return ViewType_Ad;
            }
            else if(articles.size() > 1) {
                if(position == 2) {
                    return ViewType_Ad;
                }
                return ViewType_Teaser;
            }
        }
        // Reached only with a null list while the banner flag is set; the default type is 0, the
        // teaser code.
        return super.getItemViewType(position);
    }

    /**
     * Wires the ad WebView: link handling, measurement after page load, JavaScript, and the banner
     * request for the current league.
     */
    private void configure(final LinearLayout parent, final WebView view) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String selectedNewspaper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");

        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);

        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the portal host or the stored paper domain keep loading inside the
                // WebView; any other link is handed to an outside app.
                if(url.contains("newsportal.example")
                        || url.contains(sharedPreferences.getString("SP_KEY_PAPER_DOMAIN", ""))) // do not override URL
                    return false;

                // open external URL in Browser/3rd party apps instead:
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                return true;
            }

            @Override
            public void onPageFinished(WebView theView, String url) {
                // evaluateJavascript needs API 19; on older devices the row keeps its layout size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script scans elements of class mobileAdObject, keeps the one with the
                    // smallest width/height ratio, and returns "width,height"; with no such
                    // element it returns "0,0".
                    theView.evaluateJavascript("function getMaxAdHeight() { var ads = document.getElementsByClassName('mobileAdObject');var ratio = 99999;var maxH = 0;var maxW = 0;for(var i = 0; i < ads.length; i++) {var ad = ads.item(i);var h = ad.getAttribute('data-mobileAdObjectHeight');var w = ad.getAttribute('data-mobileAdObjectWidth');if(w/h < ratio) {maxH = h;maxW = w;ratio=w/h;}}return maxW+','+maxH;};getMaxAdHeight();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // evaluateJavascript delivers the result JSON-encoded, wrapped in
                            // quotes, which the replaceAll calls below strip before parsing.
                            if(s != null && s.contains(",")) {
                                String[] parts = s.split(",");
                                if(parts.length == 2) {
                                    try {
                                        Display deviceDisplay = activity.getWindowManager().getDefaultDisplay();
                                        Point deviceSize = new Point();
                                        deviceDisplay.getSize(deviceSize);

                                        Integer ad_width = Integer.parseInt(parts[0].replaceAll("[^\\d.]", ""));
                                        Integer ad_height = Integer.parseInt(parts[1].replaceAll("[^\\d.]", ""));
                                        // Scale factor from ad width to screen width. Example: a
                                        // 320x50 ad on a 1080 px screen gives ratio 0.296 and
                                        // newAdHeight 168 px.
                                        double ratio = ad_width / (deviceSize.x * 1.0);

                                        Integer newAdHeight = (int) (ad_height / ratio);
                                        // With "0,0", 0 / 0.0 is NaN and casts to 0, so an empty
                                        // banner lands in the else branch.
                                        if(newAdHeight > 0) {
                                            hasCustomBanner = true;

                                            ViewGroup.LayoutParams webViewLayoutParams = theView.getLayoutParams();
                                            webViewLayoutParams.height = newAdHeight;
                                            theView.setLayoutParams(webViewLayoutParams);

                                            ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                                            layoutParams.height = newAdHeight;
                                            parent.setLayoutParams(layoutParams);

                                            theView.setVisibility(View.VISIBLE);
                                            parent.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            hasCustomBanner = false;
                                            theView.setVisibility(View.GONE);
                                            parent.setVisibility(View.GONE);
                                            // Makes RecyclerView requery getItemCount and
                                            // getItemViewType without the ad slot, so teasers
                                            // return to their plain indexes.
                                            notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                        /*do nothing*/
                                    }
                                }
                            }
                        }
                    });

                }
            }
        });

        WebSettings setting = view.getSettings();
        // Both the banner page and the measuring script need JavaScript.
        setting.setJavaScriptEnabled(true);

        // Only a league activity with a league key loads a banner; otherwise the WebView stays
        // empty and no callback sizes it or clears the flag.
        if(activity != null && activity instanceof DSPLeagueActivity) {
            DSPLeagueActivity leagueActivity = (DSPLeagueActivity) activity;
            if(leagueActivity.fkLeague != null) {
                view.loadUrl(Helper.getBaseURL(activity) + "blocks/mobile/presentingBanner.block?fkPaper=" + selectedNewspaper + "&fkRef=" + leagueActivity.fkLeague + "&type=4");
            }
        }
    }
}
