/*
 * Robolectric tests that build menu items from JSON menu entries with DataProvider: the top level,
 * groups with their nesting level, and the children of a parent id. A second test checks that two
 * screens can be set up with no extras.
 */
package pl.melraro.multilevellistview.sample.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.melbetia.app.DSPSliderActivity;
import de.melbetia.app.R;
import de.melbetia.app.misc.DSPNestedScrollActivity;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Menu items from JSON menu entries: the top level, groups with their level and their sub-entries,
 * in the entries' order; and the two screens nothing starts open when started.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    @Test
    public void menuEntriesBecomeGroupsAndItemsInTheirOrder() throws Exception {
        // org.json's lenient syntax allows unquoted keys and single quotes here. Entry 6 has no
        // fkParent key at all, and entry 7 gives its parent as the string '1'.
        JSONArray data = new JSONArray("[{id: 1, title: 'Fußball', fkParent: null, entryGroup: 1, sortOrder: 2},"
                + "{id: 2, title: 'Start', fkParent: null, entryGroup: 0, sortOrder: 5},"
                + "{id: 3, title: 'Kreispokal', fkParent: 1, entryGroup: 1, sortOrder: 1},"
                + "{id: 4, title: 'Kreisliga A', fkParent: 1, entryGroup: 1, sortOrder: 1},"
                + "{id: 5, title: 'Spielplan', fkParent: 4, entryGroup: 0, sortOrder: 0},"
                + "{id: 6, title: 'Ohne Eltern', entryGroup: 0, sortOrder: 0},"
                + "{id: 7, title: 'Eltern als Text', fkParent: '1', entryGroup: 0, sortOrder: 0}]");

        List<BaseItem> top = DataProvider.getInitialMenuItems(data);
        // Only ids 1 and 2, whose fkParent is null, count as top level; entry 6, which lacks the
        // key, does not.
        assertEquals(2, top.size());
        assertEquals("Start", top.get(0).getName());
        assertFalse(DataProvider.isExpandable(top.get(0)));
        // The entry with entryGroup 1 becomes a GroupItem at level 0; the one with entryGroup 0
        // does not expand.
        assertTrue(DataProvider.isExpandable(top.get(1)));
        assertEquals(0, ((GroupItem) top.get(1)).getLevel());

        // Children are looked up by the group's "id" read from its JSON item, then converted with
        // the full data so that their own children can be found.
        List<BaseItem> sub = DataProvider.toBaseItem(DataProvider.getObjectsByFkParent(data, top.get(1).getItem().getInt("id")), data);
        assertEquals(2, sub.size());
        assertEquals("Kreisliga A", sub.get(0).getName());
        // A group one step down reports level 1.
        assertEquals(1, ((GroupItem) sub.get(0)).getLevel());
        assertFalse(DataProvider.isExpandable(sub.get(1)));
        List<BaseItem> leaves = DataProvider.toBaseItem(DataProvider.getObjectsByFkParent(data, 4), data);
        assertEquals("Spielplan", leaves.get(0).getName());
        assertEquals(5, leaves.get(0).getItem().getInt("id"));
    }

    @Test
    public void theScreensNothingStartsOpen() {
        // Each screen is created, started and resumed with no intent extras and must still produce
        // its views.
        assertNotNull(Robolectric.buildActivity(DSPSliderActivity.class).setup().get().getWindow().getDecorView());
        assertNotNull(Robolectric.buildActivity(DSPNestedScrollActivity.class).setup().get()
                .findViewById(R.id.nestedScrollView_child_3));
    }
}
