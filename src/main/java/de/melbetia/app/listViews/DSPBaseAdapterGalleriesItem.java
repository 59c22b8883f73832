/*
 * Groups a titled set of galleries into one list item flagged as a section; the id is given by the
 * caller rather than derived from the content.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;
import de.melbetia.app.model.DSPArticleGalleries;

import java.util.Set;

public class DSPBaseAdapterGalleriesItem implements DSPBaseAdapterItem {

	private String title;
	private long id;
	/**
	 * Stored as the reference passed in; setGalleries swaps the whole set without changing id or
	 * title.
	 */
	private Set<DSPArticleGalleries> galleries;
	
	public DSPBaseAdapterGalleriesItem(String title, long id, Set<DSPArticleGalleries> galleries) {
		super();
		this.title = title;
		this.id = id;
		this.galleries = galleries;
	}	
	
	public Set<DSPArticleGalleries> getGalleries() {
		return galleries;
	}

	public void setGalleries(Set<DSPArticleGalleries> galleries) {
		this.galleries = galleries;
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
