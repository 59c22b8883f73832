package de.melbetia.app.listViews;

import de.melbetia.app.DSPTeaserListFragment;
import de.melbetia.app.model.Article;

/**
 * Section row holding two teasers side by side; the second article may be null. The row shows
 * the articles' own headlines, so the title it is built with is not kept.
 */
public class DSPBaseAdapterDoubleTeaserItem implements DSPBaseAdapterItem {

	private long id;
	private Article article1;
	private Article article2;

	public DSPBaseAdapterDoubleTeaserItem(String title, long id, Article article1, Article article2) {
		super();
		this.id = id;
		this.article1 = article1;
		this.article2 = article2;
	}

	public Article getArticle1() {
		return article1;
	}

	public Article getArticle2() {
		return article2;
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
