package de.melbetia.app.imageSlider;

/**
 * One image of the gallery viewer: its URL and the text shown below it.
 */
public class CustomImage {

	private String url;
	private String description;

	public CustomImage(String url, String description) {
		this.url = url;
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}
}
