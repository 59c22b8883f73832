/*
 * Section-flagged list item bundling a title with a list of featured articles, under an id chosen
 * by the caller.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;
import de.melbetia.app.model.Article;

import java.util.List;

public class DSPBaseAdapterTeaserItem implements DSPBaseAdapterItem {

	private String title;
	private long id;
	/**
	 * Kept as the list reference passed in, so order comes from the caller; setFeatured replaces
	 * the list without touching id or title.
	 */
	private List<Article> featured;
	
	public DSPBaseAdapterTeaserItem(String title, long id, List<Article> featured) {
		super();
		this.title = title;
		this.id = id;
		this.featured = featured;
	}	
	
	public List<Article> getFeatured() {
		return featured;
	}

	public void setFeatured(List<Article> featured) {
		this.featured = featured;
	}

	public String getTitle() {
		return this.title;
	}

	public long getId() {
		return this.id;
	}

	@Override
	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	}

	public boolean isSection() {
		return true;
	}

}
