/*
 * Holds one gallery teaser record, identified by its id and ordered by issue date. Equality and
 * hashing use the id alone, and sorting puts the newest issue first, falling back to descending id
 * when either date is missing.
 */
package de.melbetia.app.model;

import java.util.Date;

public class DSPArticleGalleries implements Comparable<DSPArticleGalleries> {

    private Long id;
    private String headline;
    private String articleCategory;
    private Date dateOfIssue;
    private String imageDescription;
    private String teaserImageKey;
    private String teaserText;
    private String urlName;
    private String subheadline;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getArticleCategory() {
        return articleCategory;
    }

    public void setArticleCategory(String articleCategory) {
        this.articleCategory = articleCategory;
    }

    public Date getDateOfIssue() {
        return dateOfIssue;
    }

    public void setDateOfIssue(Date dateOfIssue) {
        this.dateOfIssue = dateOfIssue;
    }

    public String getImageDescription() {
        return imageDescription;
    }

    public void setImageDescription(String imageDescription) {
        this.imageDescription = imageDescription;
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

    public String getSubheadline() {
        return subheadline;
    }

    public void setSubheadline(String subheadline) {
        this.subheadline = subheadline;
    }

    @Override
    public boolean equals(Object o) {

        // The instanceof check also accepts subclasses; the id on this object must be non-null,
        // while a null id on the other object simply gives false.
        if (o != null && o instanceof DSPArticleGalleries) {
            DSPArticleGalleries gallery = (DSPArticleGalleries) o;
            return id.equals(gallery.id);
        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, as equals compares the id alone.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Reversed order: a gallery issued earlier than the argument returns a positive value and so
     * sorts after it. When either date is missing, both ids must be non-null.
     */
    @Override
    public int compareTo(DSPArticleGalleries gallery) {
        if (dateOfIssue != null && gallery.dateOfIssue != null) {
            return gallery.dateOfIssue.compareTo(dateOfIssue);
        } else {
            return gallery.id.compareTo(id);
        }
    }
}
