/*
 * Holds one article as a non-section list row; its id is read from the article on each call, so
 * replacing the data through setData also changes getId.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;
import de.melbetia.app.model.DSPArticle;

public class DSPBaseAdapterArticleItem implements DSPBaseAdapterItem {

	private DSPArticle data;
	/**
	 * Default for the one-argument constructor; the two-argument constructor replaces it.
	 */
	private DSPTeaserListFragment.TitleFormat titleFormat = DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	
	public DSPBaseAdapterArticleItem(DSPArticle data) {
		super();
		this.data = data;
	}

	public DSPBaseAdapterArticleItem(DSPArticle data, DSPTeaserListFragment.TitleFormat titleFormat) {
		super();
		this.data = data;
		this.titleFormat = titleFormat;
	}

	public long getId() {
		// Throws if data is null, since the id lives on the article.
		return data.getId();
	}
	
	public DSPArticle getData() {
		return data;
	}

	public void setData(DSPArticle data) {
		this.data = data;
	}

	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return this.titleFormat;
	}

	public boolean isSection() {
		return false;
	}
	
}
