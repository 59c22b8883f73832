/*
 * RecyclerView adapter that maps each list item class to a numeric view type and creates one
 * holder class per type. getItemViewType and onCreateViewHolder must agree on the codes 0 to 8.
 * Each holder wraps a plain empty View, and onBindViewHolder leaves holders unchanged. The values
 * list and the application field are not assigned in this class.
 */
package de.melbetia.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.melbetia.app.listViews.DSPBaseAdapterAdTechItem;
import de.melbetia.app.listViews.DSPBaseAdapterArticleItem;
import de.melbetia.app.listViews.DSPBaseAdapterCustomBannerItem;
import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.listViews.DSPBaseAdapterItem;
import de.melbetia.app.listViews.DSPBaseAdapterLeagueSectionHeaderItem;
import de.melbetia.app.listViews.DSPBaseAdapterLivetickerItem;
import de.melbetia.app.listViews.DSPBaseAdapterSectionHeaderItem;
import de.melbetia.app.listViews.DSPBaseAdapterTeaserItem;
import de.melbetia.app.listViews.DSPBaseAdapterTextRowItem;

import java.util.List;

public class DSPTeaserListAdapter extends RecyclerView.Adapter<DSPTeaserListAdapter.DSPBaseAdapterItemViewHolder> {

    protected DSPApplication application;

    /**
     * Items in display order; getItemViewType and getItemCount both read it, and a null list
     * counts as empty.
     */
    protected List<DSPBaseAdapterItem> values;


    @Override
    public int getItemViewType(int position) {
        // The checks run top to bottom and the first match wins, so an item that is an instance of
        // several of these classes gets the earliest code. Reordering them changes which holder an
        // item gets.
        DSPBaseAdapterItem item = values.get(position);
        if(item instanceof DSPBaseAdapterLeagueSectionHeaderItem)
            return 0;
        if(item instanceof DSPBaseAdapterSectionHeaderItem)
            return 1;
        if(item instanceof DSPBaseAdapterCustomBannerItem)
            return 2;
        if(item instanceof DSPBaseAdapterAdTechItem)
            return 3;
        if(item instanceof DSPBaseAdapterTextRowItem)
            return 4;
        if(item instanceof DSPBaseAdapterTeaserItem)
            return 5;
        if(item instanceof DSPBaseAdapterLivetickerItem)
            return 6;
        if(item instanceof DSPBaseAdapterEntryItem)
            return 7;
        if(item instanceof DSPBaseAdapterArticleItem)
            return 8;

        // Code 9 marks an item class not listed above.
        return 9;
    }

    @Override
    public DSPBaseAdapterItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case must match the code getItemViewType returns for that item class; any other
        // viewType returns null. Each holder gets a view of its own.
        switch(viewType) {
            case 0:
                return new LeagueHeaderViewHolder(new View(parent.getContext()));
            case 1:
                return new SectionHeaderViewHolder(new View(parent.getContext()));
            case 2:
                return new CustomBannerViewHolder(new View(parent.getContext()));
            case 3:
                return new AdTechViewHolder(new View(parent.getContext()));
            case 4:
                return new TextRowViewHolder(new View(parent.getContext()));
            case 5:
                return new TeaserViewHolder(new View(parent.getContext()));
            case 6:
                return new LivetickerViewHolder(new View(parent.getContext()));
            case 7:
                return new EntryViewHolder(new View(parent.getContext()));
            case 8:
                return new ArticleViewHolder(new View(parent.getContext()));
        }
        return null;
    }

    /**
     * No item data is copied into the holder, so every holder keeps the empty View it was created
     * with.
     */
    @Override
    public void onBindViewHolder(DSPBaseAdapterItemViewHolder holder, int position) {
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list gives 0, so RecyclerView never asks for the view type of a position in a
        // missing list.
        return values == null ? 0 : values.size();
    }

    /**
     * Each holder class here only passes its view to the base. Having one class per view type lets
     * code tell rows apart with instanceof.
     */
    public class SectionHeaderViewHolder extends DSPBaseAdapterItemViewHolder {
        public SectionHeaderViewHolder(View v) {
            super(v);
        }
    }

    public class LeagueHeaderViewHolder extends DSPBaseAdapterItemViewHolder {
        public LeagueHeaderViewHolder(View v) {
            super(v);
        }
    }

    public class TeaserViewHolder extends DSPBaseAdapterItemViewHolder {
        public TeaserViewHolder(View v) {
            super(v);
        }
    }

    public class LivetickerViewHolder extends DSPBaseAdapterItemViewHolder {
        public LivetickerViewHolder(View v) {
            super(v);
        }
    }

    public class TextRowViewHolder extends DSPBaseAdapterItemViewHolder {
        public TextRowViewHolder(View v) {
            super(v);
        }
    }

    public class EntryViewHolder extends DSPBaseAdapterItemViewHolder {
        public EntryViewHolder(View v) {
            super(v);
        }
    }

    public class AdTechViewHolder extends DSPBaseAdapterItemViewHolder {
        public AdTechViewHolder(View v) {
            super(v);
        }
    }

    public class ArticleViewHolder extends DSPBaseAdapterItemViewHolder {
        public ArticleViewHolder(View v) {
            super(v);
        }
    }

    public class CustomBannerViewHolder extends DSPBaseAdapterItemViewHolder {
        public CustomBannerViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Common base for all holders. As a non-static inner class, each holder keeps a reference to
     * the adapter that created it.
     */
    public abstract class DSPBaseAdapterItemViewHolder extends RecyclerView.ViewHolder {
        public DSPBaseAdapterItemViewHolder(View v) {
            super(v);
        }
    }
}
