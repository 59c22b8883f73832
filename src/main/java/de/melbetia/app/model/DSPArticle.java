/*
 * Holds one article record with its teaser fields and, as nested model objects, its author, match,
 * galleries, paragraphs, related articles, teams, leagues and team-of-the-week players. Apart from
 * a teaser-text fallback and a date comparator, every member is a plain field with a getter and
 * setter.
 */
package de.melbetia.app.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DSPArticle {

    /**
     * Boxed, so it may be null; the comparator below reads it whenever a date is missing.
     */
    private Long id;
    private String headline;
    private Date dateOfIssue;
    private String teaserText;
    private DSPUser user;
    private Integer renderHTMLInApp;
    private String headword;
    private String subHeadline;

    /**
     * A match id kept beside the full match object; the two are set independently of each other.
     */
    private Long fkMatch;

    private List<DSPArticleGallery> galleries;

    private String teaserTextPlain;
    private String teaserImageKey;

    private String urlName;

    private List<DSPTeamData> teams;

    private Integer displayAuthor;

    private List<DSPParagraph> paragraphs;
    /**
     * Nests the same type, so each related article carries its own full set of fields and lists.
     */
    private List<DSPArticle> related_articles;

    private List<DSPTeamOfTheWeekPlayer> teamOfTheWeekPlayers;

    private DSPMatch match;


    public Integer getDisplayAuthor() {
        return displayAuthor;
    }

    public void setDisplayAuthor(Integer displayAuthor) {
        this.displayAuthor = displayAuthor;
    }

    public List<DSPTeamOfTheWeekPlayer> getTeamOfTheWeekPlayers() {
        return teamOfTheWeekPlayers;
    }

    public void setTeamOfTheWeekPlayers(List<DSPTeamOfTheWeekPlayer> teamOfTheWeekPlayers) {
        this.teamOfTheWeekPlayers = teamOfTheWeekPlayers;
    }

    public DSPMatch getMatch() {
        return match;
    }

    public void setMatch(DSPMatch match) {
        this.match = match;
    }

    public String getSubHeadline() {
        return subHeadline;
    }

    public void setSubHeadline(String subHeadline) {
        this.subHeadline = subHeadline;
    }

    public List<DSPArticleGallery> getGalleries() {
        return galleries;
    }

    public void setGalleries(List<DSPArticleGallery> galleries) {
        this.galleries = galleries;
    }

    public Long getFkMatch() {
        return fkMatch;
    }

    public void setFkMatch(Long fkMatch) {
        this.fkMatch = fkMatch;
    }

    /**
     * Falls back to teaserText when the plain text is null, empty or only whitespace; e.g. "  "
     * returns teaserText, which may itself be null.
     */
    public String getTeaserTextPlain() {

        if (teaserTextPlain != null && teaserTextPlain.trim().length() > 0) {
            return teaserTextPlain;
        } else {
            return teaserText;
        }

    }

    /**
     * Stores the value as given; blank values are handled when read, by the getter above.
     */
    public void setTeaserTextPlain(String teaserTextPlain) {
        this.teaserTextPlain = teaserTextPlain;
    }

    public String getTeaserImageKey() {
        return teaserImageKey;
    }

    public void setTeaserImageKey(String teaserImageKey) {
        this.teaserImageKey = teaserImageKey;
    }

    public String getUrlName() {
        return urlName;
    }

    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }

    public List<DSPParagraph> getParagraphs() {
        return paragraphs;
    }

    public void setParagraphs(List<DSPParagraph> paragraphs) {
        this.paragraphs = paragraphs;
    }

    public List<DSPArticle> getRelated_articles() {
        return related_articles;
    }

    public void setRelated_articles(List<DSPArticle> related_articles) {
        this.related_articles = related_articles;
    }

    public List<DSPTeamData> getTeams() {
        return teams;
    }

    public void setTeams(List<DSPTeamData> teams) {
        this.teams = teams;
    }

    private Date lastEdited;

    public Date getLastEdited() {
        return lastEdited;
    }

    public void setLastEdited(Date lastEdited) {
        this.lastEdited = lastEdited;
    }

    private List<DSPLeague> leagues;

    public List<DSPLeague> getLeagues() {
        return leagues;
    }

    public void setLeagues(List<DSPLeague> leagues) {
        this.leagues = leagues;
    }

    private String imageDescription;

    public String getImageDescription() {
        return imageDescription;
    }

    public void setImageDescription(String imageDescription) {
        this.imageDescription = imageDescription;
    }

    private Integer featured;

    public Integer getFeatured() {
        return featured;
    }

    public void setFeatured(Integer featured) {
        this.featured = featured;
    }

    /**
     * An object here, whereas Article keeps only the category name as a string.
     */
    private DSPArticleCategory articleCategory;

    public DSPArticleCategory getArticleCategory() {
        return articleCategory;
    }

    public void setArticleCategory(DSPArticleCategory articleCategory) {
        this.articleCategory = articleCategory;
    }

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

    public Date getDateOfIssue() {
        return dateOfIssue;
    }

    public void setDateOfIssue(Date dateOfIssue) {
        this.dateOfIssue = dateOfIssue;
    }

    public String getTeaserText() {
        return teaserText;
    }

    public void setTeaserText(String teaserText) {
        this.teaserText = teaserText;
    }

    public DSPUser getUser() {
        return user;
    }

    public void setUser(DSPUser user) {
        this.user = user;
    }

    public Integer getRenderHTMLInApp() {
        return renderHTMLInApp;
    }

    public void setRenderHTMLInApp(Integer renderHTMLInApp) {
        this.renderHTMLInApp = renderHTMLInApp;
    }

    public String getHeadword() {
        return headword;
    }

    public void setHeadword(String headword) {
        this.headword = headword;
    }

    /**
     * Newest issue first: the arguments are compared in reverse, so an article issued earlier than
     * the other sorts after it. If either date is null it orders by id, descending, and both ids
     * must then be non-null.
     */
    public static Comparator<DSPArticle> getDateOfIssueComparator() {
        return new Comparator<DSPArticle>() {
            public int compare(DSPArticle article1, DSPArticle article2) {
                Date thisDate = article1.getDateOfIssue();
                Date thatDate = article2.getDateOfIssue();
                if (thisDate == null || thatDate == null) {
                    return article2.getId().compareTo(article1.getId());
                }
                return thatDate.compareTo(thisDate);
            }
        };
    }


}
