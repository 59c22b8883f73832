package de.melbetia.app.model;

import java.util.List;

/**
 * One paragraph of an article: headline, text as HTML and as plain text with [br], [link ...]
 * and [video link=...] tags, an optional image and the ids of its videos.
 */
public class DSPParagraph {

	private Long         fkArticle;
	private String       headline;
	private String       text;
	private String       textPlain;
	private String       imageKey;
	private String       imageDescription;
	private List<String> videos;

	public Long getFkArticle() {
		return fkArticle;
	}

	public String getHeadline() {
		return headline;
	}

	public String getText() {
		return text;
	}

	public String getTextPlain() {
		return textPlain;
	}

	public String getImageKey() {
		return imageKey;
	}

	public String getImageDescription() {
		return imageDescription;
	}

	public List<String> getVideos() {
		return videos;
	}
}
