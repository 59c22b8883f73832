/*
 * Lets Gson read a JSON string into a Date by passing the element's text to
 * Helper.parseDateString. Whatever that helper returns, null included, becomes the deserialized
 * value, so every accepted format is decided there.
 */
package de.melbetia.app.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.melbetia.app.Helper;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date>
{
	public static final String[] DATE_FORMATS = new String[] {
		"MMM dd, yyyy HH:mm:ss",
		"MMM dd, yyyy",
		"dd.MM.yyyy HH:mm:ss Z",
		"dd.MM.yyyy HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy-MM-dd'T'HH:mm:ss"
	};

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
		throws JsonParseException
	{
		String dateString = json.getAsString();
		return Helper.parseDateString(dateString);
	}
}
