package pl.melraro.multilevellistview.sample.data;

import org.json.JSONObject;

/**
 * Sample menu item simple entry.
 */
public class Item extends BaseItem {

    public Item(String name, JSONObject item) {
        super(name, item);
    }

}
