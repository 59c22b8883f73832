/*
 * Represents one notification with a title, link, type, optional event code, date, and read and
 * seen flags. It can be built from an Android Bundle, a Map or a JSONObject. Each constructor
 * falls back to the current time when the date does not parse, and compareTo orders notifications
 * newest first.
 */
package de.melbetia.app.model;

import android.os.Bundle;

import de.melbetia.app.Helper;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends DSPObject implements Comparable<Notification> {

	/**
	 * Values of the type field. The EVENT_ codes below are a separate set of values for the event
	 * field, so "1" can mean NEWS as a type and EVENT_START as an event.
	 */
	public static final String NEWS = "1";
	public static final String RESULTS = "2";
	public static final String LIVETICKER = "3";
	public static final String EVENT_START = "1";
	public static final String EVENT_HALFTIME = "2";
	public static final String EVENT_2ND_HALF = "3";
	public static final String EVENT_END = "4";
	public static final String EVENT_YELLOW_CARD = "5";
	public static final String EVENT_RED_CARD = "6";
	public static final String EVENT_YELLOW_RED_CARD = "7";
	public static final String EVENT_GOAL = "8";
	public static final String EVENT_SUBSTITUTION = "9";
	public static final String EVENT_OVERTIME_FIRST_HALF = "13";
	public static final String EVENT_OVERTIME_FIRST_HALF_END = "14";
	public static final String EVENT_OVERTIME_SECOND_HALF = "15";
	public static final String EVENT_OVERTIME_SECOND_HALF_END = "16";
	public static final String EVENT_PENALTY_KICKS = "17";
	public static final String EVENT_END_RESULT = "18";
	public static final String EVENT_VORBERICHT = "20";
	public static final String EVENT_NACHBERICHT = "21";

	private String title;
	private String url;
	private Date date;
	private String type;
	private String event;
	private Boolean markRead;
	private Boolean seen;

	/**
	 * Reads every value through toString, so a missing notificationId, title, url or type key
	 * throws. The event is kept only for live-ticker notifications.
	 */
	public Notification(Bundle bundle)
	{
		super(bundle.get("notificationId").toString());
		this.title = bundle.get("title").toString();
		this.url = bundle.get("url").toString();
		this.type = bundle.get("type").toString();
		if (LIVETICKER.equals(type) && bundle.get("event") != null)
		{
			event = bundle.get("event").toString();
		}

		date = Helper.parseDateString(bundle.getString("date"));
		if (date == null)
		{
			date = new Date();
		}

		this.markRead = false;
		this.seen = false;
	}

	/**
	 * Same mapping as the Bundle constructor, but here a missing "date" entry also throws, since
	 * toString is called on it.
	 */
	public Notification(Map notification)
	{
		super(notification.get("notificationId").toString());
		this.title = notification.get("title").toString();
		this.url = notification.get("url").toString();
		this.type = notification.get("type").toString();
		if (LIVETICKER.equals(type) && notification.get("event") != null)
		{
			event = notification.get("event").toString();
		}

		date = Helper.parseDateString(notification.get("date").toString());
		if (date == null)
		{
			date = new Date();
		}
		else
		{
			date.after(new Date());
		}

		this.markRead = false;
		this.seen = false;
	}

	/**
	 * Accepts either "notificationId" or "id", and either "link" or "url", with the first name
	 * winning. The event is read for every type here, and missing markRead or seen flags default
	 * to false.
	 */
	public Notification(JSONObject jsonNotification) {
		try {
			if (jsonNotification.has("notificationId"))
			{
				setIdString(jsonNotification.getString("notificationId"));
			}
			else if (jsonNotification.has("id"))
			{
				setIdString(jsonNotification.getString("id"));
			}
			title = jsonNotification.getString("title");
			if (jsonNotification.has("link"))
			{
				url = jsonNotification.getString("link");
			}
			else if (jsonNotification.has("url"))
			{
				url = jsonNotification.getString("url");
			}
			type = jsonNotification.getString("type");

			if (jsonNotification.has("event"))
			{
				event = jsonNotification.getString("event");
			}

			date = Helper.parseDateString(jsonNotification.getString("date"));
			if (date == null)
			{
				date = new Date();
			}

			if (jsonNotification.has("markRead"))
			{
				markRead = jsonNotification.getBoolean("markRead");
			}
			else
			{
				markRead = false;
			}

			if (jsonNotification.has("seen"))
			{
				seen = jsonNotification.getBoolean("seen");
			}
			else
			{
				seen = false;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when either date or other is null. Otherwise it compares other's date to this one,
	 * so when this notification is later the result is negative and it sorts first.
	 */
	@Override
	public int compareTo(Notification other)
	{
		int retVal = 0;

		if (date == null || other == null || other.date == null)
		{
			return retVal;
		}

		// Sort by date (latest first)
		retVal = other.date.compareTo(date);


		return retVal;
	}

	/**
	 * The hash depends only on the id, so two notifications with the same id share a hash whatever
	 * their other fields.
	 */
	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	// Getter and setter
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	public Date getDate()
	{
		return date;
	}
	public void setDate(Date date)
	{
		this.date = date;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}

	public String getEvent()
	{
		return event;
	}
	public void setEvent(String event)
	{
		this.event = event;
	}

	public Boolean getMarkRead() {
		return markRead;
	}

	public void setMarkRead(Boolean markRead) {
		this.markRead = markRead;
	}

	public Boolean getSeen() {
		return seen;
	}

	public void setSeen(Boolean seen) {
		this.seen = seen;
	}
}
