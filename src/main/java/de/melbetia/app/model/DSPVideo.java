package de.melbetia.app.model;

/**
 * A video of the paper, hosted by "skystream" or "dailymotion". Videos sort by id, highest
 * (newest) first; the same id is the same video, so a set holds it once.
 */
public class DSPVideo implements Comparable<DSPVideo> {

	private Long   id;
	private String videoId;
	private String host;
	private String thumbURI;
	private String title;
	private String description;

	public Long getId() {
		return id;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getHost() {
		return host;
	}

	public String getThumbURI() {
		return thumbURI;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public int compareTo(DSPVideo video) {
		return video.id.compareTo(id);
	}
}
