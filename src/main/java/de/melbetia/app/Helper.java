/*
 * Static helpers. Text checks and German labels for result codes and player positions. Date
 * parsing, formatting and comparison by calendar day. Private per-app folders for cached articles,
 * matches, liveticker requests, calendar days and league articles, with their size and file count.
 * The paper's site URL built from preferences, and small view helpers that show a match result,
 * join an article's header row, and size a ListView to its rows. Nothing is stored between calls;
 * every method works only on its arguments, the preferences and the application.
 */
package de.melbetia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.melbetia.app.model.API;
import de.melbetia.app.model.DateDeserializer;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPMatch;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for texts, dates, cache folders and the two base URLs.
 */
public class Helper {

    //region "Texts"
    public static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty, so "  " gives true.
        return s == null || s.trim().length() == 0;
    }

    /**
     * Neither empty nor the text "null" in any letter case.
     */
    public static boolean isValid(String s) {
        return !isEmpty(s) && !"null".equalsIgnoreCase(s.trim());
    }

    public static boolean isNumber(String s) {
        // An optional minus and then digits only: "-12" passes, while "+5", "1.5" and "" fail. Any
        // length passes, with no range check.
        return s != null && s.trim().matches("-?\\d+");
    }

    /**
     * An image path needs a file name, so a path ending in "/" (an empty image key) is not valid.
     */
    public static boolean isValidImagePath(String path) {
        return isValid(path) && !path.trim().endsWith("/");
    }

    public static String removeHTML(String text) {
        // Deletes everything from "<" to the next ">", attributes included; HTML entities such as
        // "&amp;" stay as they are.
        return text == null ? null : text.replaceAll("<[^>]*>", "");
    }

    public static String getResultCodeText(Integer resultCode) {
        if (resultCode == null) {
            return "- : -";
        }
        switch (resultCode) {
            // Negative codes stand for match states; null and every other code show the empty
            // score "- : -".
            case -1: return "abges.";
            case -2: return "verlegt";
            case -3: return "abgebr.";
            case -4: return "Wertung";
            default: return "- : -";
        }
    }

    public static String getPlayPositionNameLong(String positionName) {
        if (positionName == null) {
            return "";
        }
        // Both the short and the two-letter codes match in any letter case ("tw" gives "Torwart");
        // any other text is returned unchanged, untrimmed.
        switch (positionName.trim().toUpperCase(Locale.GERMAN)) {
            case "T": case "TW": return "Torwart";
            case "A": case "AB": return "Abwehr";
            case "M": case "MF": return "Mittelfeld";
            case "S": case "ST": return "Sturm";
            default: return positionName;
        }
    }

    public static long getSportsTypeId(String sportsTypeName) {
        // Matches the name in any letter case; every other name, and null, gives -1.
        if ("Fußball".equalsIgnoreCase(sportsTypeName)) {
            return DSPApplication.SPORTSTYPE_SOCCER_ID;
        } else if ("Handball".equalsIgnoreCase(sportsTypeName)) {
            return DSPApplication.SPORTSTYPE_HANDBALL_ID;
        }
        return -1;
    }

    public static String getShareSubject(DSPMatch match, String paperName) {
        return "Spiel auf " + paperName + ": " + match.getTeamHome() + " - " + match.getTeamAway();
    }
    //endregion

    //region "Dates"
    /**
     * Returns null for null or a text in none of the formats; the whole text must match.
     */
    public static Date parseDateString(String dateString) {
        if (dateString == null) {
            return null;
        }
        String text = dateString.trim();
        // Tries the formats in their listed order, and the first one that takes the whole text
        // wins. Strict parsing rejects values out of range, such as month 13. The English locale
        // is used for month and day names.
        for (String format : DateDeserializer.DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
            sdf.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = sdf.parse(text, position);
            // A format that matched only the start of the text leaves the index short of the end,
            // so text with anything trailing falls through to the next format.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    public static String dateToString(Date date) {
        // Formatted in the device's default time zone.
        return date == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).format(date);
    }

    public static boolean sameDay(Date d1, Date d2) {
        return d1 != null && d2 != null && dayOf(d1) == dayOf(d2);
    }

    public static boolean isSameDay(Date d1, Date d2) {
        return sameDay(d1, d2);
    }

    /**
     * True when d1 falls on a later day than d2.
     */
    public static boolean afterDay(Date d1, Date d2) {
        return d1 != null && d2 != null && dayOf(d1) > dayOf(d2);
    }

    public static boolean beforeDay(Date d1, Date d2) {
        return d1 != null && d2 != null && dayOf(d1) < dayOf(d2);
    }

    private static int dayOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Makes one comparable number per calendar day in the default time zone. A day of the year
        // is at most 366, so the numbers stay in order: the last day of year Y gives Y*1000+365,
        // below the first day of Y+1, which gives (Y+1)*1000+1.
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * later minus earlier in the given unit.
     */
    public static long diff(Date later, Date earlier, TimeUnit unit) {
        // The milliseconds are truncated toward zero, so 90 minutes gives 1 hour; the result is
        // negative when later is actually earlier. Neither date may be null.
        return unit.convert(later.getTime() - earlier.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * A missing date counts as no difference.
     */
    public static long diffHours(Date later, Date earlier) {
        if (later == null || earlier == null) {
            return 0;
        }
        return diff(later, earlier, TimeUnit.HOURS);
    }
    //endregion

    //region "Cache folders and files"
    /**
     * The same folder SettingsFragment measures: the app's private dir of that name.
     */
    public static File getCacheDir(Context context, String folder) {
        // Context.getDir creates the folder when it does not exist yet.
        return context.getDir(folder, Context.MODE_PRIVATE);
    }

    public static File getArticleCacheDir(Context context) {
        return getCacheDir(context, "articles");
    }

    public static File getArticleCacheFile(File dir, String articleId) {
        // The id is the file name as it is, with no escaping.
        return new File(dir, articleId);
    }

    public static File getArticleCacheFile(Context context, String articleId) {
        return getArticleCacheFile(getArticleCacheDir(context), articleId);
    }

    public static File getMatchCacheDir(Context context) {
        return getCacheDir(context, "matches");
    }

    public static File getMatchCacheFile(File dir, String matchId) {
        return new File(dir, matchId);
    }

    public static File getMatchCacheFile(Context context, String matchId) {
        return getMatchCacheFile(getMatchCacheDir(context), matchId);
    }

    public static File getLivetickerRequestCacheDir(Context context) {
        return getCacheDir(context, "liveticker_requests");
    }

    public static File getLivetickerRequestCacheFile(File dir, String key) {
        return new File(dir, key);
    }

    public static File getLivetickerRequestCacheFile(Context context, String key) {
        return getLivetickerRequestCacheFile(getLivetickerRequestCacheDir(context), key);
    }

    public static File getMatchCalendarCacheDir(Context context) {
        return getCacheDir(context, "matchCalendar");
    }

    public static File getMatchCalendarCacheFile(File dir, String date) {
        return new File(dir, date);
    }

    public static File getMatchCalendarCacheFile(Context context, String date) {
        return getMatchCalendarCacheFile(getMatchCalendarCacheDir(context), date);
    }

    public static File getLeagueArticlesCacheDir(Context context) {
        return getCacheDir(context, "league_articles");
    }

    public static File getLeagueArtilesCacheFile(File dir, String fkLeague) {
        return new File(dir, fkLeague);
    }

    public static File getLeagueArtilesCacheFile(Context context, String fkLeague) {
        return getLeagueArtilesCacheFile(getLeagueArticlesCacheDir(context), fkLeague);
    }

    /**
     * Bytes of all files below the folder; 0 when it does not exist.
     */
    public static long folderSize(File folder) {
        long size = 0;
        // listFiles gives null for a missing folder or a plain file, which then counts as 0.
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are added recursively; a folder's own entry adds nothing.
                size += file.isDirectory() ? folderSize(file) : file.length();
            }
        }
        return size;
    }

    public static long folderFileCount(File folder) {
        long count = 0;
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only files are counted, not the folders that hold them.
                count += file.isDirectory() ? folderFileCount(file) : 1;
            }
        }
        return count;
    }
    //endregion

    //region "URLs"
    /**
     * The paper's web site, e.g. "https://www.portal-nord.example/".
     */
    public static String getBaseURL(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        return prefs.getString("SP_KEY_PAPER_PROTOCOL", "http") + "://" + prefs.getString("SP_KEY_PAPER_DOMAIN", "") + "/";
    }

    /**
     * The backend endpoint of the "?action=..." requests and the JSON posts with an "action".
     */
    public static String getBackendURL(Context context) {
        return API.BASE + "backend";
    }
    //endregion

    //region "Views"
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean appInstalled(Context context, String packageName) {
        try {
            // Flags 0 only asks whether the package is known; NameNotFoundException means it is
            // not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getArticleDateTitleRow(DSPApplication application, DSPArticle article) {
        return getArticleDateTitleRow(application, article, DSPTeaserListFragment.TitleFormat.DATE_CATEGORY_LEAGUE);
    }

    /**
     * Joins the parts the format names (date, category, first league) with " - ", leaving out
     * missing ones.
     */
    public static String getArticleDateTitleRow(DSPApplication application, DSPArticle article, DSPTeaserListFragment.TitleFormat format) {
        // The enum constant's name decides which parts appear: a name starting with "DATE", and
        // names containing "CATEGORY" or "LEAGUE". For example, no date, category "Sport" and
        // leagues ["Kreisliga", "Pokal"] give "Sport - Kreisliga", since only the first league is
        // used.
        String name = format.name();
        List<String> parts = new ArrayList<>();
        if (name.startsWith("DATE") && article.getDateOfIssue() != null) {
            parts.add(dateToString(article.getDateOfIssue()));
        }
        if (name.contains("CATEGORY") && article.getArticleCategory() != null && isValid(article.getArticleCategory().getName())) {
            parts.add(article.getArticleCategory().getName());
        }
        if (name.contains("LEAGUE") && article.getLeagues() != null && !article.getLeagues().isEmpty()
                && isValid(article.getLeagues().get(0).getName())) {
            parts.add(article.getLeagues().get(0).getName());
        }
        StringBuilder row = new StringBuilder();
        for (String part : parts) {
            // The separator goes before every part but the first, so there is none at either end.
            row.append(row.length() > 0 ? " - " : "").append(part);
        }
        return row.toString();
    }

    /**
     * Fills the result of a match without final goals from the cached match: its goals, else its
     * live goals in red, else "- : -".
     */
    public static void setResult(Activity activity, TextView result, String matchId) {
        // Reset to black first, because the live branch turns it red and the same view can be
        // filled again.
        result.setTextColor(Color.BLACK);
        DSPMatch match = null;
        // The cached match is looked up only when the application is a DSPApplication and an id is
        // given; otherwise the result is "- : -".
        if (activity != null && activity.getApplication() instanceof DSPApplication && matchId != null) {
            match = ((DSPApplication) activity.getApplication()).getCurrentMatch(matchId);
        }
        if (match != null && match.getGoalsHome() != null && match.getGoalsAway() != null) {
            result.setText(match.getGoalsHome() + " : " + match.getGoalsAway());
        } else if (match != null && match.getLiveGoalsHome() != null && match.getLiveGoalsAway() != null) {
            result.setTextColor(Color.RED);
            result.setText(match.getLiveGoalsHome() + " : " + match.getLiveGoalsAway());
        } else {
            result.setText("- : -");
        }
    }

    /**
     * Gives a ListView inside a scrolling view the height of all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter and measured with no height limit.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers go only between rows. For example, 3 rows of 100 px with a 2 px divider give
        // 300 + 2*2 = 304; an empty list gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
    //endregion
}
