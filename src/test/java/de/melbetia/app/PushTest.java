/*
 * Starts the app on its main screen, then drives DSPMessagingService as the push service would: it
 * builds the service with Robolectric.setupService and calls its token and message callbacks
 * directly. Each call is followed by Host.settle(), so the work it starts has finished before the
 * checks read the shared preferences, the NotificationsManager store and the main screen's tabs.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.model.Notification;
import de.melbetia.app.start.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The push service's token registers the device at the backend, which then takes the favourites;
 * a push message lands in the notifications with the unseen count on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aNewTokenGetsAPushIdAndTheFavouritesAreSent() {
        DSPMainActivity main = AppFlow.startOnMainScreen(new Host());
        SharedPreferences prefs = main.getSharedPreferences("SharedPreferences", DSPMainActivity.MODE_PRIVATE);
        // the portal's default favourites wait for a device to be sent for
        assertTrue(prefs.getBoolean("SP_KEY_settingsChanged", false));
        // No device id yet; the empty default also covers a missing key.
        assertEquals("", prefs.getString("fkPushDevice", ""));

        // No real token arrives here; the callback gets a fixed string.
        Robolectric.setupService(DSPMessagingService.class).onNewToken("token-4711");
        Host.settle();

        assertEquals("token-4711", prefs.getString("token", ""));
        // Only non-emptiness is checked, so any device id the registration returns passes.
        assertFalse(prefs.getString("fkPushDevice", "").isEmpty());
        // The default of true makes a missing key fail, so only a stored false passes, showing the
        // pending favourites went out.
        assertFalse(prefs.getBoolean("SP_KEY_settingsChanged", true));
    }

    @Test
    public void aPushMessageShowsInTheNotificationsWithTheUnseenCount() {
        DSPMainActivity main = AppFlow.startOnMainScreen(new Host());
        NotificationsManager notifications = NotificationsManager.getInstance(main);
        // Counts are compared against this baseline, since the start may already have left unseen
        // notifications.
        int unseen = notifications.getUnseenCount();

        Map<String, String> data = new HashMap<>();
        data.put("notificationId", "9900");
        data.put("title", "Tor für FC Nordhafen");
        data.put("url", "https://www.portal-nord.example/mobile/liveticker.page?id=7005");
        data.put("type", Notification.LIVETICKER);
        data.put("event", Notification.EVENT_GOAL);
        data.put("date", "17.12.2026 15:30:00");
        // The map is the message's data payload; its notificationId is looked up again at the end.
        Robolectric.setupService(DSPMessagingService.class).onMessageReceived(new RemoteMessage(data));
        Host.settle();

        assertEquals(unseen + 1, notifications.getUnseenCount());
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab index 3 carries the count in its label: with 2 unseen before, the expected text is
        // Mitteilungen (3).
        assertEquals("Mitteilungen (" + (unseen + 1) + ")", tabs.getTabAt(3).getText().toString());
        tabs.getTabAt(3).select();
        Host.settle();
        ListView list = main.findViewById(R.id.dspNotificationsListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only entry items hold a Notification; other rows of the list are skipped.
            if (item instanceof DSPBaseAdapterEntryItem) {
                titles.add(((Notification) ((DSPBaseAdapterEntryItem) item).getData()).getTitle());
            }
        }
        assertTrue(titles.contains("Tor für FC Nordhafen"));
        // kept across a reload of the store
        assertTrue(NotificationsManager.getNewInstance(main).containsNotification("9900"));
    }
}
