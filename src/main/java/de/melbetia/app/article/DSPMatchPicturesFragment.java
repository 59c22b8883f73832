/*
 * Gathers the images of all articles for a match (gallery images, teaser images and paragraph
 * images) into one sorted set and lists them, or shows a placeholder view when there are none.
 * onCreateView collects articles from the article_id argument and from the application's
 * articlesByMatch index and feeds each one to setArticle. setArticle adds that article's images
 * with full URLs and rebuilds the list over the whole set. setMatch leaves the pictures unchanged.
 */
package de.melbetia.app.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPArticleGallery;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPParagraph;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class DSPMatchPicturesFragment extends DSPMatchFragment {

    protected RecyclerView mRecyclerViewMatchPictures;
    protected RecyclerView.LayoutManager mLayoutManagerMatchPictures;
    protected MatchPicturesAdapter mAdapterMatchPictures;

    private View view;
    /**
     * Shared by all setArticle calls and only ever grows. As a TreeSet, order and duplicate
     * handling follow the ordering of DSPArticleGallery.
     */
    private Set<DSPArticleGallery> galleries = new TreeSet<DSPArticleGallery>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.match_pictures_fragment, container, false);

        // Set up the ad view
        RelativeLayout adContainer = view.findViewById(R.id.match_pictures_ad_container);
        createAd(adContainer, getResources().getString(R.string.GTM_MoMRec_1_Ad));

        RelativeLayout adContainerNoMatchPictures = view.findViewById(R.id.no_matchpictures_ad_container);
        createAd(adContainerNoMatchPictures, getResources().getString(R.string.GTM_MoMRec_1_Ad));

        String matchIdString = getArguments().getString("match_id");
        String articleID = getArguments().getString("article_id");

        DSPApplication app = (DSPApplication)getActivity().getApplication();

        // The article named by article_id is added first, then every article indexed for the
        // match, so one article can pass through setArticle twice.
        if (articleID != null && !articleID.isEmpty()) {
            DSPArticle article = app.getCurrentArticle(articleID);
            if (article != null) {
                setArticle(article);
            }
        }
        if (matchIdString != null && !matchIdString.isEmpty()) {
            Collection<DSPArticle> articlesForMatch = app.articlesByMatch.get(matchIdString);
            if (articlesForMatch != null) {
                for (DSPArticle article : articlesForMatch) {
                    setArticle(article);
                }
            }
        }
        // without any article the no-pictures view is shown
        if (galleries.isEmpty()) setArticle(null);

        return view;
    }

    /**
     * A null article adds nothing and only chooses between list and placeholder. Every call with a
     * non-empty set creates a new adapter over the whole set. Example: articles with 3 and 0
     * images build a 3-item adapter twice.
     */
    private void setArticle(DSPArticle article) {

        if (article != null) {
            String photoBaseURL = Helper.getBaseURL(getActivity());
            // article gallery images
            if (article.getGalleries() != null) {
                for (DSPArticleGallery gallery : article.getGalleries()) {
                    // A copy gets the full URL as its key, so the cached article keeps its own key.
                    // Each image kind uses its own path prefix.
                    DSPArticleGallery galleryImage = new DSPArticleGallery();
                    galleryImage.setImageKey(photoBaseURL + "fotos/ag/default/" + gallery.getImageKey());
                    galleryImage.setImageDescription(gallery.getImageDescription());
                    galleries.add(galleryImage);
                }
            }

            // article image
            if (article.getTeaserImageKey() != null && !"".equals(article.getTeaserImageKey().trim())) {
                DSPArticleGallery dummyGallery = new DSPArticleGallery();
                dummyGallery.setImageKey(photoBaseURL + "fotos/at/default/" + article.getTeaserImageKey());
                dummyGallery.setImageDescription(article.getImageDescription());

                galleries.add(dummyGallery);
            }

            // paragraph images
            if (article.getParagraphs() != null) {
                for (DSPParagraph paragraph : article.getParagraphs()) {
                    // Paragraphs without an image key, or with a blank one, add nothing.
                    if (paragraph.getImageKey() != null && !"".equals(paragraph.getImageKey().trim())) {
                        DSPArticleGallery dummyGallery = new DSPArticleGallery();
                        dummyGallery.setImageKey(photoBaseURL + "fotos/ai/default/" + paragraph.getImageKey());
                        dummyGallery.setImageDescription(paragraph.getImageDescription());

                        galleries.add(dummyGallery);
                    }
                }
            }
        }

        // The set holds images from every article passed so far, not just this one, so the list
        // always shows everything gathered.
        if (!galleries.isEmpty()) {
            mRecyclerViewMatchPictures = view.findViewById(R.id.match_pictures_recyclerview);
            mLayoutManagerMatchPictures = new LinearLayoutManager(getActivity());
            mAdapterMatchPictures = new MatchPicturesAdapter(this, galleries);
            mRecyclerViewMatchPictures.setAdapter(mAdapterMatchPictures);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewMatchPictures, false);

            setRecyclerViewLayoutManager();
        }
        else {
            NestedScrollView scrollViewMatchPictures = view.findViewById(R.id.match_pictures_scrollview);
            scrollViewMatchPictures.setVisibility(View.GONE);

            LinearLayout noMatchPicturesView = view.findViewById(R.id.no_matchpictures_view);
            noMatchPicturesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only called after mRecyclerViewMatchPictures is assigned; it keeps the first completely
     * visible position across the new LinearLayoutManager.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerViewMatchPictures.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerViewMatchPictures.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        mLayoutManagerMatchPictures = new LinearLayoutManager(getActivity());
        mRecyclerViewMatchPictures.setLayoutManager(mLayoutManagerMatchPictures);
        mRecyclerViewMatchPictures.scrollToPosition(scrollPosition);
    }

    @Override
    public void setMatch(DSPMatch match) {

    }

}
