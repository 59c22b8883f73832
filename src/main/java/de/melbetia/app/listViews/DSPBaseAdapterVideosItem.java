/*
 * Section-flagged list item grouping a titled set of videos under an id chosen by the caller,
 * built like the galleries item with DSPVideo in place of galleries.
 */
package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;
import de.melbetia.app.model.DSPVideo;

import java.util.Set;

public class DSPBaseAdapterVideosItem implements DSPBaseAdapterItem {

	private String title;
	private long id;
	/**
	 * Held as passed, so iteration order is whatever the supplied Set gives; setVideos replaces it
	 * wholesale.
	 */
	private Set<DSPVideo> videos;
	
	public DSPBaseAdapterVideosItem(String title, long id, Set<DSPVideo> videos) {
		super();
		this.title = title;
		this.id = id;
		this.videos = videos;
	}	
	
	public Set<DSPVideo> getVideos() {
		return videos;
	}

	public void setVideos(Set<DSPVideo> videos) {
		this.videos = videos;
	}

	public String getTitle() {
		return this.title;
	}

	public long getId() {
		return this.id;
	}

	@Override
	public DSPTeaserListFragment.TitleFormat getTitleFormat() {
		return DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE;
	}

	public boolean isSection() {
		return true;
	}

}
