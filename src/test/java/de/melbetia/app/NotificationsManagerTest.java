/*
 * Checks how NotificationsManager keeps fetched notifications. Before each test, paper 261 is
 * selected and a two-item answer goes straight into HttpAsyncTask.onPostExecute, with no request
 * made. Each test then builds a manager with getNewInstance to read what was stored. Sort order,
 * read and seen marks, per-paper storage and clearing are therefore checked after a reload.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.melbetia.app.model.Notification;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notifications fetched by HttpAsyncTask are kept per paper with their read and seen marks.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so a manager made right after reads this paper.
     */
    private void selectPaper(String paper) {
        context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("SP_KEY_SELECTED_PAPER", paper).commit();
    }

    /**
     * Builds a notification with id, title, url, type, event and a date in day.month.year
     * hours:minutes:seconds.
     */
    private static JSONObject notification(String id, String date) throws Exception {
        return new JSONObject().put("notificationId", id).put("title", "Tor " + id)
                .put("url", "https://www.portal-nord.example/mobile/liveticker.page?id=77")
                .put("type", "3").put("event", "8").put("date", date);
    }

    @Before
    public void fetchTwo() throws Exception {
        selectPaper("261");
        NotificationsManager.getNewInstance(context);
        String response = new JSONObject()
                .put("a", notification("9001", "24.05.2024 15:30:00"))
                .put("b", notification("9002", "24.05.2024 16:45:00")).toString();
        new HttpAsyncTask(context, HttpAsyncTask.GET_NOTIFICATIONS).onPostExecute(response);
    }

    @Test
    public void readMarksSurviveSaveAndReload() {
        NotificationsManager manager = NotificationsManager.getNewInstance(context);
        List<Notification> list = manager.getSortedList();
        // 9002 at 16:45 sorts ahead of 9001 at 15:30: newest first.
        assertEquals("9002", list.get(0).getIdString());
        assertEquals(2, manager.getUnseenCount());

        // list.get(1) is 9001; both marks and its event must come back after save and a new
        // instance.
        list.get(1).setMarkRead(true);
        list.get(1).setSeen(true);
        manager.save(context);

        manager = NotificationsManager.getNewInstance(context);
        list = manager.getSortedList();
        assertEquals("9002", list.get(0).getIdString());
        assertFalse(list.get(0).getMarkRead());
        assertTrue(list.get(1).getMarkRead());
        assertTrue(list.get(1).getSeen());
        assertEquals("8", list.get(1).getEvent());
        assertEquals(1, manager.getUnseenCount());
    }

    @Test
    public void unusableObjectsAreNotAdded() throws Exception {
        NotificationsManager manager = NotificationsManager.getInstance(context);
        // An object with only an id is refused: null is returned and nothing is stored.
        assertNull(manager.addNotification(new JSONObject().put("notificationId", "9003")));
        assertFalse(manager.containsNotification("9003"));
    }

    @Test
    public void storeIsPerPaperAndClearable() {
        // Paper 311 has its own store, which is empty.
        selectPaper("311");
        assertTrue(NotificationsManager.getNewInstance(context).getSortedList().isEmpty());

        selectPaper("261");
        NotificationsManager manager = NotificationsManager.getNewInstance(context);
        assertTrue(manager.containsNotification("9001"));
        manager.clearNotifications(context);
        assertTrue(NotificationsManager.getNewInstance(context).getSortedList().isEmpty());
    }
}
