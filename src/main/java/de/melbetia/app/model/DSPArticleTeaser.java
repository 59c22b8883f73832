/*
 * Holds one article teaser record and turns it into an Article for display. createArticle copies
 * the issue date, id, headlines and teaser text across and builds the image address from a base
 * and the image key.
 */
package de.melbetia.app.model;

import java.util.Date;

public class DSPArticleTeaser {

    private String articleCategory;
    private String headline;
    private String imageDescription;
    private String subheadline;
    private String teaserImageKey;
    private String teaserText;
    private String urlName;
    private Date dateOfIssue;
    private Long id;

    public String getArticleCategory() {
        return articleCategory;
    }

    public void setArticleCategory(String articleCategory) {
        this.articleCategory = articleCategory;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getImageDescription() {
        return imageDescription;
    }

    public void setImageDescription(String imageDescription) {
        this.imageDescription = imageDescription;
    }

    public String getSubheadline() {
        return subheadline;
    }

    public void setSubheadline(String subheadline) {
        this.subheadline = subheadline;
    }

    public String getTeaserImageKey() {
        return teaserImageKey;
    }

    public void setTeaserImageKey(String teaserImageKey) {
        this.teaserImageKey = teaserImageKey;
    }

    public String getTeaserText() {
        return teaserText;
    }

    public void setTeaserText(String teaserText) {
        this.teaserText = teaserText;
    }

    public String getUrlName() {
        return urlName;
    }

    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }

    public Date getDateOfIssue() {
        return dateOfIssue;
    }

    public void setDateOfIssue(Date dateOfIssue) {
        this.dateOfIssue = dateOfIssue;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The base is joined to the key with no separator, e.g. base "m/" and key "k1" give "m/k1",
     * and a null key appends the text null. The id is set both as a number and as text, so a null
     * id becomes "null". Category, image description, url name and edit date are not copied.
     */
    public Article createArticle(String articleMediaUrl) {
        Article article = new Article();
        article.setDateOfIssue(dateOfIssue);
        article.setId(id);
        article.setHeadline(headline);
        article.setSubHeadline(subheadline);
        article.setTeaser_image_url(articleMediaUrl + teaserImageKey);
        article.setTeaserText(teaserText);
        article.setIdString(id + "");
        return article;
    }

}
