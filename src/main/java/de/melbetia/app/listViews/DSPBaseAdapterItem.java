/*
 * Contract for list rows: an id, a title format and a section flag.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;

public interface DSPBaseAdapterItem {

	public long getId();
	public DSPTeaserListFragment.TitleFormat getTitleFormat();
	public boolean isSection();
	
}
