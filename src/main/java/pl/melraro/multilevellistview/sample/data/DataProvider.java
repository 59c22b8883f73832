/*
 * Turns a flat JSON array of menu entries into sorted lists of menu items, one level at a time;
 * each entry names its parent's id in fkParent. getInitialMenuItems picks the entries whose parent
 * is null. toBaseItem wraps an entry as a GroupItem, with its depth from getLevel, when another
 * entry names it as parent, and as an Item otherwise. getObjectsByFkParent does the selection and
 * sorting. Each lookup scans the whole array, and entries with missing or malformed fields are
 * skipped.
 */
package pl.melraro.multilevellistview.sample.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to create menu items from JSON menu entries.
 */
public class DataProvider {


    public static List<BaseItem> getInitialMenuItems(JSONArray data) {

        return toBaseItem(getObjectsByFkParent(data, null), data);

    }


    public static List<BaseItem> toBaseItem(final List<JSONObject> menuEntries, final JSONArray data) {

        final List<BaseItem> items = new ArrayList<>(menuEntries.size());

        for (final JSONObject menuEntry : menuEntries) {

            BaseItem newBaseItem = null;

            try {
                // A missing or non-numeric id, or a missing title, throws here, and the entry is
                // left out without notice.
                final Integer id = menuEntry.getInt("id");
                if (id != null) {
                    List<JSONObject> submenuEntries = getObjectsByFkParent(data, id);
                    // Having at least one child makes the entry expandable, and only group items
                    // are given a depth.
                    if (submenuEntries.size() > 0) {
                        newBaseItem = new GroupItem(menuEntry.getString("title"), menuEntry);
                        ((GroupItem) newBaseItem).setLevel(getLevel(data, menuEntry, 0));
                    } else {
                        newBaseItem = new Item(menuEntry.getString("title"), menuEntry);
                    }
                }
            } catch (JSONException e) {
            }

            if (newBaseItem != null) {
                items.add(newBaseItem);
            }

        }

        return items;
    }


    /**
     * Counts an entry's ancestors by finding the entry whose id equals its fkParent and recursing
     * with level plus one. With entries 1 (fkParent null), 2 (fkParent 1) and 5 (fkParent 2),
     * entry 5 gives 2. The walk stops when fkParent is absent, null, the text null, not an
     * Integer, or matches no id.
     */
    static int getLevel(final JSONArray data, final JSONObject menuEntry, int level) {

        if (menuEntry.has("fkParent")) {
            try {

                final Object fkParent = menuEntry.get("fkParent");
                if (fkParent == null
                        || "null".equalsIgnoreCase(fkParent.toString().trim())
                        || !(fkParent instanceof Integer)) {
                    return level;
                }

                Integer fkParentAsInt = menuEntry.getInt("fkParent");
                if (fkParentAsInt != null) {

                    for (int i = 0; i < data.length(); i++) {
                        final JSONObject candidate = data.getJSONObject(i);
                        if (candidate.has("id")) {
                            Integer id = candidate.getInt("id");
                            if (id != null && id.intValue() == fkParentAsInt.intValue()) {
                                // Continue search with "parent" as "child"
                                return getLevel(data, candidate, level + 1);
                            }
                        }
                    }

                }
            } catch (JSONException e) {
            }
        }

        return level;

    }


    /**
     * For a null argument, selects entries whose fkParent is JSON null or the text null; otherwise
     * it selects entries whose fkParent is an Integer equal to the argument. Entries without an
     * fkParent key never match.
     */
    public static List<JSONObject> getObjectsByFkParent(final JSONArray data, final Integer fkParent) {

        final List result = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject candidate = data.getJSONObject(i);
                if (candidate.has("fkParent")) {
                    Object fkCandidate = candidate.get("fkParent");
                    if (fkParent == null
                        && ( fkCandidate == null || "null".equalsIgnoreCase(fkCandidate.toString().trim()) )) {
                            result.add(candidate);
                    }
                    else if (fkCandidate instanceof Integer) {
                        Integer fkCandidateAsInt = candidate.getInt("fkParent");
                        // intValue() unboxes the argument, so the ids are compared as numbers and
                        // not by Integer identity.
                        if (fkCandidateAsInt != null && fkParent != null
                                && fkCandidateAsInt == fkParent.intValue()) {
                            result.add(candidate);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Collections.sort(result, new MenuEntryComparator());

        return result;

    }

    /**
     * Sorts by entryGroup, then sortOrder, both ascending, then by case-sensitive title, with
     * nulls last. All four numbers are read first, so an entry lacking one of them compares equal
     * and keeps its order in the stable sort.
     */
    static class MenuEntryComparator implements Comparator<JSONObject> {
        @Override
        public int compare(final JSONObject o1, final JSONObject o2) {
            if (o1 == null && o2 == null) { return 0; }
            if (o1 == null && o2 != null) { return 1; }
            if (o1 != null && o2 == null) { return -1; }
            try {
                Integer entryGroup1 = o1.getInt("entryGroup");
                Integer entryGroup2 = o2.getInt("entryGroup");
                Integer sortOrder1 = o1.getInt("sortOrder");
                Integer sortOrder2 = o2.getInt("sortOrder");
                if (entryGroup1 != null && entryGroup2 != null) {
                    if (entryGroup1.intValue() != entryGroup2.intValue()) {
                        return entryGroup1 - entryGroup2;
                    } else if (sortOrder1 != null && sortOrder2 != null) {
                        if (sortOrder1.intValue() != sortOrder2.intValue()) {
                            return sortOrder1 - sortOrder2;
                        } else {
                            String title1 = o1.getString("title");
                            String title2 = o2.getString("title");
                            if (title1 != null && title2 != null) {
                                return title1.compareTo(title2);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }
            return 0;
        }
    }


    /**
     * True for entries built as GroupItem, that is, entries that had children when toBaseItem ran.
     */
    public static boolean isExpandable(BaseItem item) {
        return (item instanceof GroupItem);
    }

}
