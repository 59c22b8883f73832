/*
 * Describes a titled section header row, optionally with a second id and a click listener. The
 * three constructors set the same fields; the listener constructor derives isClickable from
 * whether a listener was given, while the others take the flag directly and leave the listener
 * null.
 */
package de.melbetia.app.listViews;

import android.view.View;

import de.melbetia.app.DSPTeaserListFragment;

public class DSPBaseAdapterSectionHeaderItem implements DSPBaseAdapterItem {
	
	private String title;
	private long id;
	/**
	 * Boxed so it can be null, which both shorter constructors set.
	 */
	private Long additionalId;
	private boolean isClickable;
	private View.OnClickListener onClickListener;
	
	public DSPBaseAdapterSectionHeaderItem(String title, long id, boolean isClickable, Long additionalId) {
		super();
		this.title = title;
		this.id = id;
		this.isClickable = isClickable;
		this.onClickListener = null;
		this.additionalId = additionalId;
	}	

	public DSPBaseAdapterSectionHeaderItem(String title, long id, boolean isClickable) {
		super();
		this.title = title;
		this.id = id;
		this.isClickable = isClickable;
		this.onClickListener = null;
		this.additionalId = null;
	}

	public DSPBaseAdapterSectionHeaderItem(String title, long id, View.OnClickListener onClickListener) {
		super();
		this.title = title;
		this.id = id;
		// Example: a null listener gives isClickable false and any listener gives true;
		// setClickable can later change the flag apart from the listener.
		this.isClickable = onClickListener != null;
		this.onClickListener = onClickListener;
		this.additionalId = null;
	}
	
	public View.OnClickListener getOnClickListener() {
		return onClickListener;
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
	 * Leaves onClickListener as it is.
	 */
	public void setClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}

	@Override
	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	}

	public Long getAdditionalId() {
		return additionalId;
	}

	public void setAdditionalId(Long additionalId) {
		this.additionalId = additionalId;
	}

	public boolean isSection() {
		return true;
	}


}
