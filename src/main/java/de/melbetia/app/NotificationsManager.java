/*
 * Keeps the received notifications in a map keyed by id text, shared through one instance per
 * process. Construction fills the map from a JSON file named after the currently selected paper.
 * save trims the map to the newest entries and writes them back, and clearNotifications empties
 * both the map and that file. getNewInstance rebuilds the instance from the selected paper's file.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;

import de.melbetia.app.model.Notification;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The received notifications of the selected paper, with their read and seen marks. Keeps one
 * shared instance per process; every map access locks on the map itself.
 */
public class NotificationsManager {

	public static NotificationsManager getNewInstance(Context context) {
		// Clearing the shared instance makes getInstance build a fresh one, which reads the
		// current paper's file; any changes that were not saved are dropped.
		instance = null;
		return getInstance(context);
	}

	public static NotificationsManager getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationsManager(context);
		}
		return instance;
	}

	private NotificationsManager(Context context) {
		notifications = new TreeMap<String, Notification>();
		// load adds each entry through addNotification(JSONObject), so an entry missing required
		// fields is skipped instead of being kept.
		load(context);
	}

	public boolean containsNotification(String id) {
		synchronized (notifications) {
			return notifications.containsKey(id);
		}
	}

	/**
	 * Returns null, and keeps nothing, when the object lacks an id or one of the fields
	 * Notification(JSONObject) requires.
	 */
	public Notification addNotification(JSONObject jsonNotification) {
		Notification notification = new Notification(jsonNotification);
		// seen is set last, so it stays null when the constructor stopped at a missing field.
		if (notification.getIdString() == null || notification.getSeen() == null) {
			return null;
		}
		addNotification(notification);
		return notification;
	}

	public void addNotification(Notification notification) {
		synchronized (notifications) {
			// An entry with the same id replaces the earlier one. The map's key order plays no
			// part in the display order, which comes from getSortedList.
			notifications.put(notification.getIdString(), notification);
		}
	}

	public int getUnseenCount() {
		int count = 0;
		synchronized (notifications) {
			for (Notification notification : notifications.values()) {
				// Anything but TRUE counts as unseen, including null.
				if (!Boolean.TRUE.equals(notification.getSeen())) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Newest first; a copy of the list, holding the stored objects themselves.
	 */
	public List<Notification> getSortedList() {
		List<Notification> list;
		synchronized (notifications) {
			list = new ArrayList<Notification>(notifications.values());
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Trims the store to the MAX_NOTIFICATIONS newest and writes them in the form
	 * Notification(JSONObject) reads back.
	 */
	public void save(Context context) {

		JSONArray jsonArray = new JSONArray();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z", Locale.ENGLISH);

		synchronized (notifications) {
			// getSortedList takes the same lock again, which is fine because Java monitors are
			// reentrant. Sorting first makes the cut below keep the newest entries.
			List<Notification> sortedList = getSortedList();
			// For example, 60 entries are cut to the first 50. The map is then cleared and
			// refilled with only those, so memory matches what the file will hold.
			sortedList = sortedList.subList(0, Math.min(sortedList.size(), MAX_NOTIFICATIONS));
			notifications.clear();
			// A JSONException ends the loop; entries after the failing one are not put back into
			// the map and are not written.
			try {
				for (Notification notification : sortedList) {
					notifications.put(notification.getIdString(), notification);
					JSONObject obj = new JSONObject();
					obj.put("notificationId", notification.getIdString());
					obj.put("title", notification.getTitle());
					obj.put("url", notification.getUrl());
					obj.put("type", notification.getType());
					obj.put("event", notification.getEvent());
					obj.put("date", dateFormat.format(notification.getDate()));
					obj.put("markRead", notification.getMarkRead());
					obj.put("seen", notification.getSeen());
					jsonArray.put(obj);
				}
			} catch (JSONException e) {
			}
		}

		// The file is written outside the lock, from the local jsonArray snapshot.
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(getFileName(context), Context.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(fos);
			writer.write(jsonArray.toString());
			writer.flush();
			writer.close();
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {fos.close();} catch (IOException e) {}
			}
		}
	}

	public void load(Context context) {

		FileInputStream fis = null;

		try {
			fis = context.openFileInput(getFileName(context));
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ( (line = bufferedReader.readLine()) != null ) {
				stringBuilder.append(line);
			}
			// An empty file leaves the store empty, and the finally block still closes the stream.
			if (stringBuilder.length() == 0) {
				return;
			}
			JSONArray jsonArray = new JSONArray(stringBuilder.toString());

			// A missing file or bad JSON ends load silently, keeping the entries added so far.
			for (int i = 0; i < jsonArray.length(); i++) {
				addNotification(jsonArray.getJSONObject(i));
			}

		} catch (Exception e) {
		} finally {
			if (fis != null) {
				try {fis.close();} catch (IOException e) {}
			}
		}
	}

	public void clearNotifications(Context context) {
		synchronized (notifications) {
			notifications.clear();
		}
		// Only the currently selected paper's file is deleted.
		context.deleteFile(getFileName(context));
	}

	/**
	 * One file per selected paper, e.g. paper "abc" gives "notifications_abc.json".
	 */
	private String getFileName(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
		// With no paper stored, the name becomes "notifications_.json".
		final String selectedPaper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
		return NOTIFICATIONS_FILE_PREFIX + "_" + selectedPaper + ".json";
	}

	private Map<String, Notification> notifications;
	private static NotificationsManager instance;
	private static final int MAX_NOTIFICATIONS = 50;
	private static final String NOTIFICATIONS_FILE_PREFIX = "notifications";

}
