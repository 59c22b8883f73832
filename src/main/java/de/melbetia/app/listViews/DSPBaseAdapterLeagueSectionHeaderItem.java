/*
 * Section header with title, id and clickable flag, leaving the additional id null.
 */
package de.melbetia.app.listViews;

public class DSPBaseAdapterLeagueSectionHeaderItem extends DSPBaseAdapterSectionHeaderItem {

	public DSPBaseAdapterLeagueSectionHeaderItem(String title, long id,
			boolean isClickable) {
		super(title, id, isClickable);
	}
	
}
