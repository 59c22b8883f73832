/*
 * Turns a list of DSPBaseAdapterItem objects into ListView rows for a start page mixing article
 * teasers, carousels, league headers, ads and web banners. getItemViewType maps each item class to
 * one of 13 view types, and getView sends each item to a matching builder method. The heavy rows
 * are built once and kept in fields or maps, so for them the recycled convertView is ignored: the
 * super teaser, featured carousel, galleries, videos, liveticker, each double teaser (by id) and
 * each ad (by placement). Subclasses supply the default entry row and section titles, and may
 * override leagueHeaderClicked to react to league header buttons. Custom banner rows load a web
 * block into a WebView, measure the ad height with JavaScript and remember it in
 * SharedPreferences.
 */
package de.melbetia.app.listViews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPTeaserListFragment;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.StartPageGalleriesAdapter;
import de.melbetia.app.StartPageTeaserAdapter;
import de.melbetia.app.StartPageVideosAdapter;
import de.melbetia.app.model.API;
import de.melbetia.app.model.Article;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPArticleGalleries;
import de.melbetia.app.model.DSPVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DSPBaseAdapter extends BaseAdapter {

    /**
     * Single-instance row caches: each is built on the first getView call for its item type and
     * then returned for every later row of that type, for as long as this adapter lives; setValues
     * does not reset them.
     */
    private View galleriesView = null;
    private View videosView = null;
    private View livetickerView = null;
    private View superTeaserView = null;
    private View featuredArticlesView = null;
    /**
     * Double teaser rows cached by item id, so each distinct id is inflated once and a repeated id
     * returns the same View.
     */
    private Map<Long, View> gridViews = new HashMap<Long, View>();

    /**
     * Must be an Activity; several builders also cast it to DSPBaseActivity and call
     * getWindowManager, isFinishing and getSharedPreferences on it.
     */
    protected final Activity context;
    /**
     * Backing list read by position in every adapter callback; getCount, getItem, getItemId and
     * getView all index into it directly.
     */
    protected List<DSPBaseAdapterItem> values;

    /**
     * Ad rows cached by placement string, which is also the ad unit id, so one AdManagerAdView is
     * created and loaded per placement, not per row.
     */
    private Map<String, View> adContainers = new HashMap<String, View>();

    protected DSPBaseAdapter(Activity _context, List<DSPBaseAdapterItem> _values) {
        super();
        this.context = _context;
        this.values = _values;
    }

    /**
     * Only swaps the list reference; the cached row views in the fields and maps above are kept
     * and will be reused for matching item types.
     */
    public void setValues(List<DSPBaseAdapterItem> values) {
        this.values = values;
    }

    /**
     * The first matching instanceof wins, so an item that is an instance of more than one of these
     * classes gets the earliest number in this chain. Classes not listed here fall through to 12,
     * the shared default type.
     */
    @Override
    public int getItemViewType(int position) {
        int result = 0;
        DSPBaseAdapterItem item = values.get(position);
        if (item instanceof DSPBaseAdapterSectionHeaderItem) {
            result = 0;
        } else if (item instanceof DSPBaseAdapterCustomBannerItem) {
            result = 1;
        } else if (item instanceof DSPBaseAdapterAdTechItem) {
            result = 2;
        } else if (item instanceof DSPBaseAdapterTextRowItem) {
            result = 3;
        } else if (item instanceof DSPBaseAdapterTeaserItem) {
            result = 4;
        } else if (item instanceof DSPBaseAdapterLeagueSectionHeaderItem) {
            result = 5;
        } else if (item instanceof DSPBaseAdapterLivetickerItem) {
            result = 6;
        } else if (item instanceof DSPBaseAdapterGalleriesItem) {
            result = 7;
        } else if (item instanceof DSPBaseAdapterVideosItem) {
            result = 8;
        } else if (item instanceof DSPBaseAdapterSuperTeaserItem) {
            result = 9;
        } else if (item instanceof DSPBaseAdapterDoubleTeaserItem) {
            result = 10;
        } else if (item instanceof DSPBaseAdapterPageHeaderItem) {
            result = 11;
        } else {
            result = 12; // default item
        }
        return result;
    }

    /**
     * Must cover every value getItemViewType can return, which runs from 0 to 12, hence 13.
     */
    @Override
    public int getViewTypeCount() {
        return 13;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    /**
     * The id comes from the item itself, so two items with the same id report the same row id.
     */
    @Override
    public long getItemId(int position) {
        DSPBaseAdapterItem item = values.get(position);
        return item.getId();
    }

    /**
     * Dispatch order matters: DoubleTeaser is tested before Teaser, and LeagueSectionHeader before
     * SectionHeader, so the more specific builder is chosen when an item matches both. Only the
     * custom banner and the default entry row receive convertView; every other branch builds a
     * fresh view or returns a cached one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // read data
        DSPBaseAdapterItem item = values.get(position);
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        if (item instanceof DSPBaseAdapterPageHeaderItem) {
            return getPageHeader(inflater, parent);
        } else if (item instanceof DSPBaseAdapterSuperTeaserItem) {
            // Built from the first super teaser item seen; later super teaser items get this same
            // view, whatever data they carry.
            if (superTeaserView == null) {
                superTeaserView = getSuperTeaserRow(inflater, parent, (DSPBaseAdapterSuperTeaserItem) item);
            }
            return superTeaserView;
        } else if (item instanceof DSPBaseAdapterDoubleTeaserItem) {
            DSPBaseAdapterDoubleTeaserItem dstItem = (DSPBaseAdapterDoubleTeaserItem) item;
            // Looks up the cache by item id first, so scrolling back to a double teaser returns
            // the already bound view instead of inflating and reloading its images.
            View gridView = gridViews.get(dstItem.getId());
            if (gridView == null) {
                gridView = getDoubleTeaserRow(inflater, parent, dstItem);
                gridViews.put(dstItem.getId(), gridView);
            }
            return gridView;
        } else if (item instanceof DSPBaseAdapterTeaserItem) {
            if (featuredArticlesView == null) {
                // Only the first teaser item's featured list is used to build the carousel; the
                // view is then cached like the super teaser.
                featuredArticlesView = getTeaserRow(inflater, parent, ((DSPBaseAdapterTeaserItem) item).getFeatured());
            }
            return featuredArticlesView;
        } else if (item instanceof DSPBaseAdapterGalleriesItem) {
            if (galleriesView == null) {
                galleriesView = getGalleriesRow(inflater, parent, ((DSPBaseAdapterGalleriesItem) item).getGalleries());
            }
            return galleriesView;
        } else if (item instanceof DSPBaseAdapterVideosItem) {
            if (videosView == null) {
                videosView = getVideosRow(inflater, parent, ((DSPBaseAdapterVideosItem) item).getVideos());
            }
            return videosView;
        } else if (item instanceof DSPBaseAdapterLivetickerItem) {
            if (livetickerView == null) {
                livetickerView = getLivetickerRow(inflater, parent, (DSPBaseAdapterLivetickerItem) item);
            }
            return livetickerView;
        } else if (item instanceof DSPBaseAdapterLeagueSectionHeaderItem) {
            DSPBaseAdapterLeagueSectionHeaderItem headerItem = (DSPBaseAdapterLeagueSectionHeaderItem) item;
            // The league id is turned into a string for the click callbacks, e.g. id 42 becomes
            // "42".
            final String fkLeague = "" + headerItem.getId();
            return getLeagueSectionHeader(inflater, parent, headerItem.getTitle(), fkLeague, headerItem.isClickable());
        } else if (item instanceof DSPBaseAdapterSectionHeaderItem) {
            DSPBaseAdapterSectionHeaderItem headerItem = (DSPBaseAdapterSectionHeaderItem)item;
            // An explicit listener takes precedence; without one, the boolean variant only sets
            // the pressed foreground and attaches no listener.
            if(headerItem.getOnClickListener() != null) {
                return getSectionHeader(inflater, parent, getSectionTitle(item), headerItem.getOnClickListener());
            } else {
                return getSectionHeader(inflater, parent, getSectionTitle(item), headerItem.isClickable());
            }
        } else if (item instanceof DSPBaseAdapterLeagueResultsItem) {
            DSPBaseAdapterLeagueResultsItem league = (DSPBaseAdapterLeagueResultsItem)item;
            return getLeagueResultsRow(inflater, parent, league.getTitle(), league.isClickable());
        } else if (item instanceof DSPBaseAdapterCustomBannerItem) {
            DSPBaseAdapterCustomBannerItem bannerItem = (DSPBaseAdapterCustomBannerItem) item;
            // Passes convertView, but the banner builder inflates a new row each time and does not
            // reuse it.
            return getCustomBannerView(convertView, parent, bannerItem.getPosition(), bannerItem.getTitle());
        } else if (item instanceof DSPBaseAdapterAdTechItem) {
            // Reuses the container for this placement if one exists, so the ad request below runs
            // once per placement while the adapter lives.
            View view = adContainers.get(((DSPBaseAdapterAdTechItem) item).getPlacement());
            if (view == null) {
                view = inflater.inflate(R.layout.adtech_container, parent, false);
                RelativeLayout adContainer = view.findViewById(R.id.ad_container);
                AdManagerAdView mAdView = new AdManagerAdView(this.context);
                // Every ad slot is requested in the medium rectangle size only.
                mAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                mAdView.setAdUnitId(((DSPBaseAdapterAdTechItem) item).getPlacement());
                adContainer.addView(mAdView);
                AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
                // The load starts immediately after the view is added to its container, before the
                // row is attached to the list.
                mAdView.loadAd(adRequest);

                adContainers.put(((DSPBaseAdapterAdTechItem) item).getPlacement(), view);
            }

            return view;
        } else if (item instanceof DSPBaseAdapterTextRowItem) {
            return getTextRow(inflater, parent, ((DSPBaseAdapterTextRowItem) item).getText());
        } else {
            // Get the view for this item.
            return getEntryView(inflater, convertView, parent, item);
        }
    }

    /**
     * Builds the row for any item not handled above, including all items of view type 12;
     * convertView may be reused here because the default type is shared.
     */
    protected abstract View getEntryView(LayoutInflater inflater, View convertView, ViewGroup parent, DSPBaseAdapterItem item);

    /**
     * Supplies the header text for section header items; the adapter itself only passes the result
     * to getSectionHeader.
     */
    protected abstract String getSectionTitle(DSPBaseAdapterItem item);

    /**
     * Fills only when the item's data is an Article; for other data the inflated layout is
     * returned with nothing bound.
     */
    private View getSuperTeaserRow(LayoutInflater inflater, ViewGroup parent, DSPBaseAdapterSuperTeaserItem item) {
        View container = inflater.inflate(R.layout.dsp_listview_super_teaser_row_layout, parent, false);

        TextView headline = container.findViewById(R.id.super_teaser_headline);
        TextView headword = container.findViewById(R.id.super_teaser_headword);
        ImageView teaserImage = container.findViewById(R.id.icon);

        // fill data
        if (item.getData() instanceof Article) {
            Article article = (Article) item.getData();
            // The headword is hidden when it is null, empty or the literal text "null" in any
            // letter case.
            if (article.getHeadword() == null || "".equals(article.getHeadword()) || "null".equalsIgnoreCase(article.getHeadword())) {
                headword.setVisibility(View.GONE);
            } else {
                headword.setVisibility(View.VISIBLE);
                headword.setText(" " + article.getHeadword() + " ");
                // Measuring with 0,0 (UNSPECIFIED) gives the text's natural width, which is then
                // pinned as the layout width so the headword box fits its space-padded text.
                headword.measure(0,0);
                int textWidth = headword.getMeasuredWidth();
                ViewGroup.LayoutParams params = headword.getLayoutParams();
                params.width = textWidth;
                headword.setLayoutParams(params);
            }
            headline.setText((article).getHeadline());
            String iconURL = article.getTeaser_image_url();

            // Switches the image to the smaller rendition by replacing every "/full/" path
            // segment, e.g. ".../full/a.jpg" becomes ".../default/a.jpg".
            if (iconURL != null && iconURL.contains("/full/")) {
                iconURL = iconURL.replace("/full/", "/default/");
            }
            Glide.with(context).load(iconURL).into(teaserImage);
        }

        return container;
    }

    /**
     * Builds a vertical RecyclerView for live ticker entries; the entries come from the adapter
     * built on the application, not from the item passed in.
     */
    protected View getLivetickerRow(LayoutInflater inflater, ViewGroup parent, DSPBaseAdapterLivetickerItem item) {
        View container = inflater.inflate(R.layout.dsp_listview_startpage_liveticker_layout, parent, false);
        final RecyclerView livetickerContainer = container.findViewById(R.id.livetickerContainer);
        livetickerContainer.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        // The adapter is attached only while the activity is not finishing and the application is
        // a DSPApplication; otherwise the row stays empty. The cast requires the activity to be a
        // DSPBaseActivity.
        if (context != null && !context.isFinishing() && context.getApplication() != null && context.getApplication() instanceof DSPApplication) {
            livetickerContainer.setAdapter(new StartPageLivetickerAdapter((DSPApplication) context.getApplication(), (DSPBaseActivity) context));
        }
        // Turning off nested scrolling lets the outer list handle vertical scroll gestures instead
        // of the inner list.
        ViewCompat.setNestedScrollingEnabled(livetickerContainer, false);
        return container;
    }



    /**
     * Foreground ripple and click listener are both applied only on API 23 or higher, because
     * View.setForeground is used; below that the header shows its title but does not react to
     * clicks.
     */
    protected View getSectionHeader(LayoutInflater inflater, ViewGroup parent, String title, View.OnClickListener listener) {
        View hView = inflater.inflate(R.layout.dsp_listview_section_header_layout, parent, false);
        if(context != null && Build.VERSION.SDK_INT >=23) {
            if(listener != null) {
                // pressed-color
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                hView.setForeground(context.getDrawable(outValue.resourceId));
                hView.setOnClickListener(listener);
            } else {
                // Clears the foreground explicitly so the header shows no pressed feedback when it
                // has no listener.
                hView.setForeground(null);
            }
        }
        TextView textView = hView.findViewById(R.id.sectionTitle);
        textView.setText(title);

        return hView;
    }

    /**
     * Same layout as the listener variant, but clickable only controls the pressed foreground; no
     * click listener is attached here.
     */
    protected View getSectionHeader(LayoutInflater inflater, ViewGroup parent, String title, boolean clickable) {
        View hView = inflater.inflate(R.layout.dsp_listview_section_header_layout, parent, false);
        if(context != null && Build.VERSION.SDK_INT >=23) {
            if(clickable) {
                // pressed-color
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                hView.setForeground(context.getDrawable(outValue.resourceId));
            } else {
                hView.setForeground(null);
            }
        }
        TextView textView = hView.findViewById(R.id.sectionTitle);
        textView.setText(title);

        return hView;
    }

    /**
     * The whole header, when clickable on API 23+, and the news button both report "NEWS"; the
     * table and results buttons report "TABELLE" and "SPIELPLAN". The three buttons get their
     * listeners on every API level and regardless of clickable.
     */
    protected View getLeagueSectionHeader(LayoutInflater inflater, ViewGroup parent, final String title, final String fkLeague, boolean clickable) {

        View hView = inflater.inflate(R.layout.dsp_listview_league_section_header_layout, parent, false);
        if(context != null && Build.VERSION.SDK_INT >=23) {
            if(clickable) {
                // pressed-color
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                hView.setForeground(context.getDrawable(outValue.resourceId));
                // Title and league id are captured as final values, so each header reports the
                // league it was built for.
                hView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leagueHeaderClicked(title, fkLeague,"NEWS");
                    }
                });
            } else {
                hView.setForeground(null);
            }
        }
        TextView textView = hView.findViewById(R.id.sectionTitle);
        textView.setText(title);
        TextView newsButton = hView.findViewById(R.id.sectionHeaderNewsButton);
        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leagueHeaderClicked(title, fkLeague, "NEWS");
            }
        });
        TextView tableButton = hView.findViewById(R.id.sectionHeaderTableButton);
        tableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leagueHeaderClicked(title, fkLeague, "TABELLE");
            }
        });
        TextView resultsButton = hView.findViewById(R.id.sectionHeaderResultsButton);
        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leagueHeaderClicked(title, fkLeague, "SPIELPLAN");
            }
        });

        return hView;
    }

    /**
     * Only the pressed foreground depends on clickable; no click listener is set on this row.
     */
    protected View getLeagueResultsRow(LayoutInflater inflater, ViewGroup parent, String title, boolean clickable) {
        View hView = inflater.inflate(R.layout.dsp_listview_league_results_layout, parent, false);

        if(context != null && Build.VERSION.SDK_INT >=23) {
            if(clickable) {
                // pressed-color
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                hView.setForeground(context.getDrawable(outValue.resourceId));
            } else {
                hView.setForeground(null);
            }
        }
        TextView textView = hView.findViewById(R.id.leagueResults);
        textView.setText(title);
        // Puts the TextView in the selected state, which a marquee ellipsize needs in order to
        // scroll.
        textView.setSelected(true);

        return hView;
    }

    protected View getPageHeader(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.dsp_listview_page_header_layout, parent, false);
    }

    protected View getTextRow(LayoutInflater inflater, ViewGroup parent, String text) {
        View textRow = inflater.inflate(R.layout.dsp_listview_text_row_layout, parent, false);
        TextView textView = textRow.findViewById(R.id.textView);
        textView.setText(text);

        return textRow;
    }

    /**
     * Horizontal carousel of galleries in the shared teaser container layout; the adapter is
     * attached and nested scrolling disabled only when the application is a DSPApplication, and
     * the activity must be a DSPBaseActivity for the cast.
     */
    protected View getGalleriesRow(LayoutInflater inflater, ViewGroup parent, Set<DSPArticleGalleries> galleries) {
        View container = inflater.inflate(R.layout.dsp_listview_startpage_teaser_layout, parent, false);
        RecyclerView teaserList = container.findViewById(R.id.teaserContainer);
        teaserList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        if (context != null && context.getApplication() != null && context.getApplication() instanceof DSPApplication) {
            teaserList.setAdapter(new StartPageGalleriesAdapter(context, galleries, teaserList, (DSPBaseActivity) context));
            ViewCompat.setNestedScrollingEnabled(teaserList, false);
        }
        return container;
    }

    /**
     * Same horizontal carousel setup as the galleries row, filled with videos; without a
     * DSPApplication the RecyclerView is left with no adapter.
     */
    protected View getVideosRow(LayoutInflater inflater, ViewGroup parent, Set<DSPVideo> videos) {
        View container = inflater.inflate(R.layout.dsp_listview_startpage_teaser_layout, parent, false);
        RecyclerView teaserList = container.findViewById(R.id.teaserContainer);
        teaserList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        if (context != null && context.getApplication() != null && context.getApplication() instanceof DSPApplication) {
            teaserList.setAdapter(new StartPageVideosAdapter(context, videos, teaserList, (DSPBaseActivity) context));
            ViewCompat.setNestedScrollingEnabled(teaserList, false);
        }
        return container;
    }

    /**
     * Resolves the selectable background once and reuses its resource id for both halves. Each
     * half is shown and bound only when its article is present; a null article hides that half
     * with GONE, so a single article occupies the row alone.
     */
    protected View getDoubleTeaserRow(LayoutInflater inflater, ViewGroup parent, final DSPBaseAdapterDoubleTeaserItem item) {
        View container = inflater.inflate(R.layout.startpage_double_teaser_item, parent, false);
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        if (item.getArticle1() != null) {
            TextView headline = container.findViewById(R.id.leftHeadline);
            ImageView icon = container.findViewById(R.id.leftTeaserImage);
            TextView headword = container.findViewById(R.id.leftHeadword);
            RelativeLayout leftContainer = container.findViewById(R.id.leftContainer);
            if(android.os.Build.VERSION.SDK_INT>=23){
                leftContainer.setForeground(context.getDrawable(typedValue.resourceId));
            }
            leftContainer.setVisibility(View.VISIBLE);
            bind(item.getArticle1(), icon, headword, headline);
            leftContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click does nothing once the activity is finishing or is not a
                    // DSPBaseActivity.
                    if (context != null && !context.isFinishing() && context instanceof DSPBaseActivity) {
                        DSPBaseActivity act = (DSPBaseActivity) context;
                        SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                        // The paper id is read at click time, so the current selection is used,
                        // e.g. paper "7" and article 123 give API.API_1_1 +
                        // "7/app/articles/full/123/" + DSPApplication.RELATED_ARTICLES.
                        String restPath = API.API_1_1 + sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "") + "/app/articles/full/" + (item.getArticle1()).getId() + "/" + DSPApplication.RELATED_ARTICLES;
                        act.loadArticle((item.getArticle1()).getId().toString(), restPath, null);
                    }
                }
            });
        } else {
            RelativeLayout leftContainer = container.findViewById(R.id.leftContainer);
            leftContainer.setVisibility(View.GONE);
        }

        if (item.getArticle2() != null) {
            TextView headline = container.findViewById(R.id.rightHeadline);
            ImageView icon = container.findViewById(R.id.rightTeaserImage);
            TextView headword = container.findViewById(R.id.rightHeadword);
            RelativeLayout rightContainer = container.findViewById(R.id.rightContainer);
            if(android.os.Build.VERSION.SDK_INT>=23){
                rightContainer.setForeground(context.getDrawable(typedValue.resourceId));
            }
            rightContainer.setVisibility(View.VISIBLE);
            bind(item.getArticle2(), icon, headword, headline);
            rightContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null && !context.isFinishing() && context instanceof DSPBaseActivity) {
                        DSPBaseActivity act = (DSPBaseActivity) context;
                        SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                        String restPath = API.API_1_1 + sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "") + "/app/articles/full/" + (item.getArticle2()).getId() + "/" + DSPApplication.RELATED_ARTICLES;
                        act.loadArticle((item.getArticle2()).getId().toString(), restPath, null);
                    }
                }
            });
        } else {
            RelativeLayout rightContainer = container.findViewById(R.id.rightContainer);
            rightContainer.setVisibility(View.GONE);
        }

        return container;
    }

    /**
     * Binds one half of a double teaser: headword, teaser image and headline of the given article,
     * into views the caller has already looked up.
     */
    private void bind(Article article, ImageView icon, TextView headword, TextView headline) {
        String date = "";
        if (context != null && !context.isFinishing() && context.getApplication() != null && context.getApplication() instanceof DSPApplication) {
            DSPApplication app = (DSPApplication) context.getApplication();
            DSPArticle teaserArticle = app.getCurrentArticle(article.getIdString());
            if (teaserArticle != null) {
                date = Helper.getArticleDateTitleRow(app, teaserArticle, DSPTeaserListFragment.TitleFormat.CATEGORY_LEAGUE);
            }
        }
        if ("".equalsIgnoreCase(date)) {
            if (article.getArticleCategory() != null) {
                if (date != null && date.length() > 0) {
                    date = date + " - " + article.getArticleCategory();
                } else {
                    date = article.getArticleCategory();
                }
            }
            if (article.getDateOfIssue() != null) {
                if (date != null && date.length() > 0) {
                    date = date + " - " + Helper.dateToString(article.getDateOfIssue());
                } else {
                    date = Helper.dateToString(article.getDateOfIssue());
                }
            }
        }

        // Same headword rule as the super teaser: hidden for null, empty or "null", otherwise
        // padded with spaces and sized to its measured text width.
        if (article.getHeadword() == null || "".equals(article.getHeadword()) || "null".equalsIgnoreCase(article.getHeadword())) {
            headword.setVisibility(View.GONE);
        } else {
            headword.setVisibility(View.VISIBLE);
            headword.setText(" " + article.getHeadword() + " ");
            headword.measure(0,0);
            int textWidth = headword.getMeasuredWidth();
            ViewGroup.LayoutParams params = headword.getLayoutParams();
            params.width = textWidth;
            headword.setLayoutParams(params);
        }

        // Loads the "/default/" rendition instead of "/full/", as in the super teaser row.
        String iconURL = article.getTeaser_image_url();
        if (iconURL != null && iconURL.contains("/full/")) {
            iconURL = iconURL.replace("/full/", "/default/");
        }
        Glide.with(this.context).load(iconURL).into(icon);
        // Falls back to the sub headline when the headline is empty; if both are empty the
        // headline view keeps its layout text.
        if (!Helper.isEmpty(article.getHeadline())) {
            headline.setText(article.getHeadline());
        } else if (!Helper.isEmpty(article.getSubHeadline())) {
            headline.setText(article.getSubHeadline());
        }
    }



    /**
     * The carousel shows the featuredArticles passed in, but the adapter is attached only when the
     * application's own featuredArticles list is non-empty; otherwise the RecyclerView has no
     * adapter. Nested scrolling is disabled in every case.
     */
    protected View getTeaserRow(LayoutInflater inflater, ViewGroup parent, List<Article> featuredArticles) {
        View container = inflater.inflate(R.layout.dsp_listview_startpage_teaser_layout, parent, false);
        RecyclerView teaserList = container.findViewById(R.id.teaserContainer);
        teaserList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        if (context != null && context.getApplication() != null && context.getApplication() instanceof DSPApplication) {
            DSPApplication app = (DSPApplication) context.getApplication();
            if (app != null && app.featuredArticles != null && !app.featuredArticles.isEmpty()) {
                teaserList.setAdapter(new StartPageTeaserAdapter(context, featuredArticles, teaserList, (DSPBaseActivity) context));
            }
        }
        ViewCompat.setNestedScrollingEnabled(teaserList, false);
        return container;
    }

    /**
     * Returns null when the activity is finishing or its application is not a DSPApplication, so
     * callers must check for null.
     */
    protected DSPApplication getApplication(){
        DSPApplication app = null;
        if (context != null && !context.isFinishing() && context.getApplication() != null && context.getApplication() instanceof DSPApplication) {
            app = (DSPApplication) context.getApplication();
        }
        return app;
    }

    /**
     * Empty hook; the base class ignores league header clicks until a subclass overrides it. The
     * third argument is one of "NEWS", "TABELLE" or "SPIELPLAN".
     */
    protected void leagueHeaderClicked(String title, String fkLeague, String url) {

    }


    /**
     * Height handling has two phases. If a height for this position is stored in
     * SharedPreferences, the WebView uses it and page measurement is skipped. If none is stored
     * (0), the height is measured after the page loads, stored for next time, or the whole row is
     * hidden when no usable height is found.
     */
    private View getCustomBannerView(View convertView, ViewGroup parent, final String position, String title) {

        final SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        final String paperId = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
        // The key is built per banner position, so each position stores its own measured height.
        final int webViewHeight = sharedPreferences.getInt("CustomBannerHeight" + position, 0);

        View rowView = (LayoutInflater.from(context)).inflate(R.layout.webview_row_layout, parent, false);
        final LinearLayout webViewContainer = rowView.findViewById(R.id.webViewContainer);
        final TextView webViewHeader = rowView.findViewById(R.id.webViewTitle);
        // A null or blank title hides the header text view.
        if(title == null || "".equals(title.trim())) {
            webViewHeader.setVisibility(View.GONE);
        } else {
            webViewHeader.setText(title);
            webViewHeader.setVisibility(View.VISIBLE);
        }


        final WebView webView = rowView.findViewById(R.id.webView);
        // Applies the stored height to the existing layout params before the page loads.
        if (webViewHeight > 0) {
            ViewGroup.LayoutParams lp = webView.getLayoutParams();
            lp.height = webViewHeight;
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the app domain or on the selected paper's domain stay inside the
                // WebView (return false); every other link is handed to an external app.
                boolean webViewServes = url.contains("newsapp.example") || url.contains(sharedPreferences.getString("SP_KEY_PAPER_DOMAIN", ""));
                if (!webViewServes) {
                    // foreign links are opened in the external browser
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);

                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                // A stored height means the banner was already measured, so no JavaScript runs on
                // later loads.
                if (webViewHeight > 0) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script scans elements with class mobileAdObject and returns
                    // "width,height" of the one with the smallest width/height ratio, i.e. the
                    // tallest relative to its width; with no such elements it returns "0,0".
                    view.evaluateJavascript("function getMaxAdHeight() { var ads = document.getElementsByClassName('mobileAdObject');var ratio = 99999;var maxH = 0;var maxW = 0;for(var i = 0; i < ads.length; i++) {var ad = ads.item(i);var h = ad.getAttribute('data-mobileAdObjectHeight');var w = ad.getAttribute('data-mobileAdObjectWidth');if(w/h < ratio) {maxH = h;maxW = w;ratio=w/h;}}return maxW+','+maxH;};getMaxAdHeight();",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    // evaluateJavascript hands back the result JSON-encoded, so
                                    // the string arrives wrapped in quotes; the check and split
                                    // still work because the quotes sit at the outer ends.
                                    if(value != null && value.contains(",")) {
                                        String[] sizes = value.split(",");
                                        if (sizes != null && sizes.length == 2) {
                                            try {
                                                Display display = context.getWindowManager().getDefaultDisplay();
                                                Point size = new Point();
                                                display.getSize(size);
                                                // Removing everything except digits and dots strips
                                                // those quotes, e.g. "\"300" becomes "300". A value
                                                // containing a dot still fails parseInt and ends in
                                                // the catch block.
                                                Integer maxAdWidth = Integer.parseInt(sizes[0].replaceAll("[^\\d.]", ""));
                                                Integer maxAdHeight = Integer.parseInt(sizes[1].replaceAll("[^\\d.]", ""));
                                                // scale the ad height to the full screen width
                                                double ratioMaxWidth = maxAdWidth / (size.x * 1.0);
                                                int newHeight = (int) (maxAdHeight / ratioMaxWidth);
                                                // Because this code runs only when the stored height
                                                // is 0, the comparison amounts to newHeight > 0. A
                                                // "0,0" result gives 0/0.0 = NaN, which casts to 0
                                                // and takes the hide branch.
                                                if (newHeight > 0 && newHeight != webViewHeight) {
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putInt("CustomBannerHeight" + position, newHeight);
                                                    // commit writes synchronously, so the height is
                                                    // stored before the layout changes and later rows
                                                    // for this position skip measurement.
                                                    editor.commit();
                                                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                                                    lp.height = newHeight;
                                                    view.setLayoutParams(lp);
                                                } else {
                                                    if (context != null && context.getApplication() != null && context.getApplication() instanceof DSPApplication) {
                                                        DSPApplication app = (DSPApplication)context.getApplication();
                                                        // Records that this position has no banner, so code
                                                        // reading customBannerAvailable can leave it out;
                                                        // every view of the row is then hidden.
                                                        app.customBannerAvailable.put(position, false);
                                                    }
                                                    webViewContainer.setVisibility(View.GONE);
                                                    view.setVisibility(View.GONE);
                                                    webViewHeader.setVisibility(View.GONE);
                                                    rowView.setVisibility(View.GONE);
                                                }
                                            } catch (Exception e) {
                                                // Parsing or display errors only log; the WebView
                                                // keeps its current height.
                                                Log.e("CustomBannerView", e.getMessage());
                                            }

                                        }
                                    }
                                }
                    });
                }
            }

        });
        WebSettings webSettings = webView.getSettings();
        // JavaScript is required both by the banner page and by the height measurement above.
        webSettings.setJavaScriptEnabled(true);
        // The URL carries the selected paper id and the banner position, e.g. paper "7" and
        // position "top" give base + "blocks/mobile/startPageBanner.block?fkPaper=7&position=top".
        String startPageUrl = Helper.getBaseURL(context) + "blocks/mobile/startPageBanner.block?fkPaper=" + paperId +"&position=" + position;
        webView.loadUrl(startPageUrl);

        return rowView;
    }

}
