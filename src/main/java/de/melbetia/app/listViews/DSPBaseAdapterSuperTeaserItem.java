package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;
import de.melbetia.app.model.DSPObject;

/**
 * Large teaser row for one object. Its id is the object's id, so a tap on the row opens it.
 */
public class DSPBaseAdapterSuperTeaserItem<T extends DSPObject> implements DSPBaseAdapterItem {

	private T data;

	public DSPBaseAdapterSuperTeaserItem(T data) {
		super();
		this.data = data;
	}

	public long getId() {
		return data.getId();
	}

	public T getData() {
		return data;
	}

	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	}

	public boolean isSection() {
		return false;
	}

}
