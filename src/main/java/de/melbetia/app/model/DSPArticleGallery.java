package de.melbetia.app.model;

/**
 * An image of an article's gallery. Teaser and paragraph images are wrapped in it too, so these
 * have no id: images sort by their key, and the same key is the same image, so a set holds it
 * once.
 */
public class DSPArticleGallery implements Comparable<DSPArticleGallery> {

	private String imageKey;
	private String imageDescription;
	private String copyright;

	public DSPArticleGallery() {

	}

	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}

	public String getImageDescription() {
		return imageDescription;
	}

	public void setImageDescription(String imageDescription) {
		this.imageDescription = imageDescription;
	}

	public String getCopyright() {
		return copyright;
	}

	@Override
	public int compareTo(DSPArticleGallery gallery) {
		return imageKey.compareTo(gallery.imageKey);
	}
}
