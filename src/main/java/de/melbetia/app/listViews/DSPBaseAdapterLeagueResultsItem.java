/*
 * Section-flagged list item for a titled block of league results, carrying a caller-chosen id and
 * a clickable flag that can change after construction.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;

public class DSPBaseAdapterLeagueResultsItem implements DSPBaseAdapterItem {
	private String title;
	private long id;
	private boolean isClickable;
	
	public DSPBaseAdapterLeagueResultsItem(String title, long id, boolean isClickable) {
		super();
		this.title = title;
		this.id = id;
		this.isClickable = isClickable;
	}	
	
	public String getTitle() {
		return this.title;
	}

	public long getId() {
		return id;
	}
	
	public boolean isClickable() {
		return isClickable;
	}

	/**
	 * Only updates the flag; nothing here reacts to the change, so whoever renders the item must
	 * read isClickable again.
	 */
	public void setClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}

	@Override
	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	}

	public boolean isSection() {
		return true;
	}

	
}
