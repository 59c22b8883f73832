/*
 * Plain text row with a caller-given id; it is not a section and always reports the default title
 * format.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;

public class DSPBaseAdapterTextRowItem implements DSPBaseAdapterItem {

	private String text;
	private long id;
	
	public DSPBaseAdapterTextRowItem(String text, long id) {
		super();
		this.text = text;
		// Text may be any string; nothing here checks it.
		this.id = id;
	}	
	
	public String getText() {
		return this.text;
	}

	public long getId() {
		return id;
	}

	@Override
	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	}

	public boolean isSection() {
		return false;
	}

}
