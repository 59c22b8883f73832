/*
 * Describes a banner row by position name and title, as a non-section list item whose id is the
 * position's hash code.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;

public class DSPBaseAdapterCustomBannerItem implements DSPBaseAdapterItem {
	
	/**
	 * Position names a caller can pass in; the constructor does not check that position is one of
	 * them.
	 */
	public final static String GENERAL_BANNER_MOBILE = "GENERAL_BANNER_MOBILE";
	public final static String GENERAL_BANNER_MOBILE_BOTTOM = "GENERAL_BANNER_MOBILE_BOTTOM";
	public final static String GENERAL_BANNER_MOBILE_MIDDLE = "GENERAL_BANNER_MOBILE_MIDDLE";

	private String position;
	private long id;
	private String title;
	
	public DSPBaseAdapterCustomBannerItem(String position, String title) {
		super();
		this.position = position;
		// Equal positions give equal ids, so two banners at one position share an id.
		this.id = position.hashCode();
		this.title = title;
	}
	
	public String getPosition() {
		return position;
	}

	public long getId() {
		return this.id;
	}
	
	public String getTitle() {
		return this.title;
	}

	@Override
	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	}

	public boolean isSection() {
		return false;
	}

}
