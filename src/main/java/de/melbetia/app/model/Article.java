/*
 * Holds one news article for list display and builds it from a Map, an Android Bundle, a JSON
 * object or the static init factory, each filling the same headline, teaser, image and date
 * fields. The Map and Bundle constructors need every listed key present, and they fall back to the
 * current time for an unparsable issue date and to the issue date for an unparsable edit date. The
 * JSON paths set only the keys they find and stop at the first JSONException, leaving later fields
 * unset. Sorting puts the newest issue date first and falls back to descending id when a date is
 * missing.
 */
package de.melbetia.app.model;

import android.os.Bundle;

import de.melbetia.app.Helper;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends DSPObject implements Comparable<Article> {

    /**
     * Category name; it stays null unless the source gives it as a plain String (Map, Bundle) or
     * as an object with a name key (JSON).
     */
    private String articleCategory;

    /**
     * Leaves every field null; init and DSPArticleTeaser.createArticle fill it afterwards through
     * the setters.
     */
    public Article() {

    }

    /**
     * initialze object from map
     *
     * @param map
     */
    public Article(Map map) {
        // For a missing key, get returns null and toString on it throws a NullPointerException, so
        // a Map lacking any of these keys aborts construction.
        super(map.get("id").toString());

        this.headline = map.get("headline").toString();
        this.headword = map.get("headword").toString();
        this.subHeadline = map.get("subHeadline").toString();
        this.teaser_image_url = map.get("teaser_image_url").toString();
        this.teaserText = map.get("teaserText").toString();
        // An unparsable issue date becomes the construction time, so dateOfIssue is never left
        // null by this constructor.
        this.dateOfIssue = Helper.parseDateString(map.get("dateOfIssue").toString());
        if (this.dateOfIssue == null) {
            this.dateOfIssue = new Date();
        }
        // The edit date falls back to the issue date, which is why the issue date has to be
        // resolved first.
        this.lastEdited = Helper.parseDateString(map.get("lastEdited").toString());
        if (this.lastEdited == null) {
            this.lastEdited = this.dateOfIssue;
        }

        // The category is kept only if it is a String; any other type, or no value, leaves it
        // null.
        Object object = map.get("articleCategory");
        if (object != null && object instanceof String) {
            this.articleCategory = (String) object;

        }

    }


    /**
     * init from Bundle
     *
     * @param arguments
     */
    public Article(Bundle arguments) {
        // Mirrors the Map constructor key for key, with the same date fallbacks; only dateOfIssue
        // is read through getString instead of get().toString().
        super(arguments.get("id").toString());

        this.headline = arguments.get("headline").toString();
        this.headword = arguments.get("headword").toString();
        this.subHeadline = arguments.get("subHeadline").toString();
        this.teaser_image_url = arguments.get("teaser_image_url").toString();
        this.teaserText = arguments.get("teaserText").toString();
        this.dateOfIssue = Helper.parseDateString(arguments.getString("dateOfIssue"));
        if (this.dateOfIssue == null) {
            this.dateOfIssue = new Date();
        }
        this.lastEdited = Helper.parseDateString(arguments.get("lastEdited").toString());
        if (this.lastEdited == null) {
            this.lastEdited = this.dateOfIssue;
        }

        Object object = arguments.get("articleCategory");
        if (object != null && object instanceof String) {
            this.articleCategory = (String) object;

        }

    }

    /**
     * initialze object from json response
     *
     * @param obj
     */
    public Article(JSONObject obj) {
        super();

        // A wrong-typed value throws at that key, which ends parsing there: fields set before it
        // are kept and later ones stay null.
        try {
            // A headline or subheadline counts only if it is non-empty and is not the text null in
            // any case.
            boolean valid = false;

            if (obj.has("headline")) {
                setHeadline(obj.getString("headline"));
                if (getHeadline() != null && !"".equals(getHeadline()) && !"null".equalsIgnoreCase(getHeadline())) {
                    valid = true;
                }
            }
            // Dates are read before subHeadline; the edit date falls back to the issue date, which
            // is still null when the object has no dateOfIssue key.
            if (obj.has("dateOfIssue")) {
                Date dateOfIssue = Helper.parseDateString(obj.getString("dateOfIssue"));
                setDateOfIssue(dateOfIssue != null ? dateOfIssue : new Date());
            }
            if (obj.has("lastEdited")) {
                Date lastEdited = Helper.parseDateString(obj.getString("lastEdited"));
                setLastEdited(lastEdited != null ? lastEdited : getDateOfIssue());
            }

            if (obj.has("subHeadline")) {
                setSubHeadline(obj.getString("subHeadline"));
                // subHeadline is checked only when the headline did not count; e.g. headline
                // "null" with subHeadline "Match report" still sets valid to true.
                if (!valid && getSubHeadline() != null && !"".equals(getSubHeadline()) && !"null".equalsIgnoreCase(getSubHeadline())) {
                    valid = true;
                }
            }

            if (obj.has("teaserText")) {
                setTeaserText(obj.getString("teaserText"));
            }

            if (obj.has("headword")) {
                setHeadword(obj.getString("headword"));
            }

            if (obj.has("teaser_image_url")) {
                setTeaser_image_url(obj.getString("teaser_image_url"));
            }

            // The id is stored as a string through the inherited setter, whereas init reads it as
            // a long.
            if (obj.has("id")) {
                setIdString(obj.getString("id"));
            }

            // articleCategory must be a nested object here; only its name is kept.
            if (obj.has("articleCategory")) {
                JSONObject objectCategory = obj.getJSONObject("articleCategory");
                if (objectCategory != null && objectCategory.has("name")) {
                    setArticleCategory(objectCategory.getString("name"));
                }
            }


        } catch (JSONException je) {

        }
    }

    private String headline;

    private String subHeadline;

    /**
     * Full image address; DSPArticleTeaser.createArticle builds it by appending the image key to a
     * media base address.
     */
    private String teaser_image_url;

    private String teaserText;

    private String headword;

    private Date lastEdited;

    public String getArticleCategory() {
        return articleCategory;
    }

    public void setArticleCategory(String articleCategory) {
        this.articleCategory = articleCategory;
    }

    public Date getLastEdited() {
        return lastEdited;
    }

    public void setLastEdited(Date lastEdited) {
        this.lastEdited = lastEdited;
    }

    private Date dateOfIssue;

    public Date getDateOfIssue() {
        return dateOfIssue;
    }

    public void setDateOfIssue(Date dateOfIssue) {
        this.dateOfIssue = dateOfIssue;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getSubHeadline() {
        return subHeadline;
    }

    public void setSubHeadline(String subHeadline) {
        this.subHeadline = subHeadline;
    }


    public String getTeaser_image_url() {
        return teaser_image_url;
    }

    public void setTeaser_image_url(String imageUrl) {
        this.teaser_image_url = imageUrl;
    }

    public String getTeaserText() {
        return teaserText;
    }

    public void setTeaserText(String teaserText) {
        this.teaserText = teaserText;
    }

    public String getHeadword() {
        return headword;
    }

    public void setHeadword(String headword) {
        this.headword = headword;
    }


    /**
     * Newest issue first: comparing the other date against this one means an article issued
     * earlier than the argument gets a positive result and sorts after it. When either date is
     * null, the ids are compared in reverse instead.
     */
    @Override
    public int compareTo(Article article) {
        if (article == null || (article != null && article.dateOfIssue != null && this.dateOfIssue != null)) {
            Date thisDate = getDateOfIssue();
            Date thatDate = article.getDateOfIssue();
            return thatDate.compareTo(thisDate);
        } else {
            return article.getId().compareTo(getId());
        }
    }

    /**
     * Equal when the classes match exactly and the inherited ids are equal; getId must not be null
     * on this object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Article article = (Article) o;

        return getId().equals(article.getId());
    }


    /**
     * check if a received json object is valid
     *
     * @param jsonObject
     * @return
     */
    public static boolean isValid(JSONObject jsonObject) {
        // Checks only which keys are present, not their values: an object with headline or
        // subHeadline, dateOfIssue and id passes even if those values are empty.
        return (jsonObject.has("headline") || jsonObject.has("subHeadline"))
                && jsonObject.has("dateOfIssue")
                && jsonObject.has("id");

    }

    /**
     * get an initializd article object from a JSONObject
     *
     * @param obj
     * @return
     */
    public static Article init(JSONObject obj) {

        // Returns null when there is no id; otherwise it returns an article filled from whichever
        // keys exist. Dates are never read, so they stay null and both orderings fall back to the
        // ids.
        Article article = new Article();

        try {
            if (!obj.has("id")) {
                return null;
            }
            // A non-numeric id throws here, and the article comes back with no fields set.
            article.setId(obj.getLong("id"));


            if (obj.has("headline")) {
                article.setHeadline(obj.getString("headline"));
            }
            if (obj.has("headword")) {
                article.setHeadword(obj.getString("headword"));
            }

            if (obj.has("subHeadline")) {
                article.setSubHeadline(obj.getString("subHeadline"));
            }

            // The plain teaser text wins over teaserText when both keys are present.
            if (obj.has("teaserTextPlain")) {
                article.setTeaserText(obj.getString("teaserTextPlain"));
            } else if (obj.has("teaserText")) {
                article.setTeaserText(obj.getString("teaserText"));
            }

            if (obj.has("articleCategory")) {
                JSONObject articleCategory = obj.getJSONObject("articleCategory");
                if (articleCategory != null && articleCategory.has("name")) {
                    article.setArticleCategory(articleCategory.getString("name"));
                }
            }

            if (obj.has("paragraphs")) {
                JSONArray paragraphs = obj.getJSONArray("paragraphs");

                for (int i = 0; i < paragraphs.length(); i++) {
                    JSONObject paragraph = paragraphs.getJSONObject(i);

                }


            }


        } catch (JSONException je) {

        }


        return article;
    }


    /**
     * Same order as compareTo, newest issue first, but here a null date on either side switches to
     * descending id; both ids must then be non-null.
     */
    public static Comparator<Article> getDateOfIssueComparator() {
        return new Comparator<Article>() {
            public int compare(Article article1, Article article2) {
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
