/*
 * Placeholder row for a page header that carries only an id; it is not a section and uses the
 * default title format.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;

public class DSPBaseAdapterPageHeaderItem implements DSPBaseAdapterItem {

	private long id;
	
	public DSPBaseAdapterPageHeaderItem(long id) {
		super();
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	}

	public boolean isSection() {
		return false;
	}

}
