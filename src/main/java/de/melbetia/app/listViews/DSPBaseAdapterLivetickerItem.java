/*
 * Section-flagged list item naming a live ticker by title and a caller-supplied id; it holds no
 * further data.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;

public class DSPBaseAdapterLivetickerItem implements DSPBaseAdapterItem {

	private String title;
	private long id;
	
	public DSPBaseAdapterLivetickerItem(String title, long id) {
		super();
		this.title = title;
		this.id = id;
	}	
	
	public String getTitle() {
		return this.title;
	}

	public long getId() {
		return id;
	}

	@Override
	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	}

	public boolean isSection() {
		// Returns true, unlike the entry and article rows, which return false.
		return true;
	}

}
