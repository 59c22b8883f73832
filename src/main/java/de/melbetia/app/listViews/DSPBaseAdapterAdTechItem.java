/*
 * Wraps an ad placement string as a non-section list row whose id comes from that string, so equal
 * placements give equal ids.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;

public class DSPBaseAdapterAdTechItem implements DSPBaseAdapterItem {

	private String placement;
	private long id;
	
	public DSPBaseAdapterAdTechItem(String placement) {
		super();
		this.placement = placement;
		// String.hashCode yields an int, widened to long here; a null placement throws at this
		// line.
		this.id = placement.hashCode();
	}
	
	public String getPlacement() {
		return placement;
	}

	public long getId() {
		return this.id;
	}

	@Override
	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	}

	public boolean isSection() {
		return false;
	}

}
