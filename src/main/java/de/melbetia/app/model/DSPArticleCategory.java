package de.melbetia.app.model;

/**
 * The category of a full article.
 */
public class DSPArticleCategory {

	private Long   id;
	private String name;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
