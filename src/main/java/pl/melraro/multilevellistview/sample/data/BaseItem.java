package pl.melraro.multilevellistview.sample.data;

import org.json.JSONObject;

/**
 * Sample menu item base entry: a title and its JSON menu entry.
 */
public class BaseItem {

    private String mName;
    private JSONObject mItem;

    public BaseItem(String name, JSONObject item) {
        mName = name;
        mItem = item;
    }

    public String getName() {
        return mName;
    }

    public JSONObject getItem() {
        return mItem;
    }
}
