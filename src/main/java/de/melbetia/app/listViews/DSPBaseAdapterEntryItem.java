/*
 * Generic form of the article row: it wraps any DSPObject subtype, reads its id from the wrapped
 * object on each call and reports itself as a non-section row.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;
import de.melbetia.app.model.DSPObject;

public class DSPBaseAdapterEntryItem<T extends DSPObject> implements DSPBaseAdapterItem {  

	private T data;
	/**
	 * Kept unless the two-argument constructor supplies another format.
	 */
	private DSPTeaserListFragment.TitleFormat titleFormat = DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;

	public DSPBaseAdapterEntryItem(T data) {
		super();
		this.data = data;
	}

	public DSPBaseAdapterEntryItem(T data, DSPTeaserListFragment.TitleFormat titleFormat) {
		super();
		this.data = data;
		this.titleFormat = titleFormat;
	}

	public long getId() {
		return data.getId();
	}
	
	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return this.titleFormat;
	}

	public boolean isSection() {
		return false;
	}
	
}
