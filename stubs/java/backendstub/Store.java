/*
 * Stand-in for the paper's backend, which can't be had here: the store behind BackendServer.
 * Every *.json file of a data folder is one kind of record (papers, leagues, teams, players,
 * matches, articles, authors, videos, notifications, users, devices), each a JSON array of objects
 * with a numeric "id". A date is written relative to the start of the server, as "@<days> HH:mm"
 * (that day at that time) or "@<days> <+-minutes>m" (now plus the minutes, kept within that day),
 * and held as epoch milliseconds. Users and devices that the app posts are kept in memory, and
 * written back to the folder when it was given explicitly (not the sample data).
 */
package backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    /** The date format the app's Helper.parseDateString reads (one of DateDeserializer's). */
    static final String DATE_FORMAT = "dd.MM.yyyy HH:mm:ss Z";
    static final long MINUTE = 60000L, DAY = 24 * 60 * MINUTE;
    private static final Pattern RELATIVE = Pattern.compile("@(-?\\d+)(?: (\\d\\d):(\\d\\d)| ([+-]\\d+)m)?");

    final long start = System.currentTimeMillis();
    private final File dir;
    private final boolean keep;
    private final Map<String, JsonArray> kinds = new HashMap<>();

    Store(File dir, boolean keep) throws IOException {
        this.dir = dir;
        this.keep = keep;
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new IOException("no data folder: " + dir);
        }
        for (File f : files) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            kinds.put(f.getName().replace(".json", ""), resolve(JsonParser.parseString(text)).getAsJsonArray());
        }
    }

    /** All records of a kind, in file order (an empty array for a kind without file). */
    JsonArray all(String kind) {
        return kinds.computeIfAbsent(kind, k -> new JsonArray());
    }

    List<JsonObject> list(String kind, Predicate<JsonObject> filter) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : all(kind)) {
            if (filter.test(e.getAsJsonObject())) {
                result.add(e.getAsJsonObject());
            }
        }
        return result;
    }

    JsonObject get(String kind, Object id) {
        for (JsonElement e : all(kind)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsString().equals(String.valueOf(id))) {
                return o;
            }
        }
        return null;
    }

    /** Adds a record under the next free id (at least firstId) and keeps the kind. */
    JsonObject add(String kind, JsonObject record, long firstId) {
        long id = firstId;
        for (JsonElement e : all(kind)) {
            id = Math.max(id, e.getAsJsonObject().get("id").getAsLong() + 1);
        }
        record.addProperty("id", id);
        all(kind).add(record);
        return record;
    }

    /** Writes a kind back to its file, only for a data folder given explicitly. */
    void save(String kind) {
        if (!keep) {
            return;
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        try {
            Files.write(new File(dir, kind + ".json").toPath(), gson.toJson(all(kind)).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("backendstub: could not write " + kind + ": " + e);
        }
    }

    static String format(long millis) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.GERMANY).format(new Date(millis));
    }

    /** Midnight of the day that holds the time. */
    static long dayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Turns relative dates into epoch milliseconds, everywhere in the tree. */
    private JsonElement resolve(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolve(a.get(i)));
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                entry.setValue(resolve(entry.getValue()));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE.matcher(e.getAsString());
            if (m.matches()) {
                return new JsonPrimitive(relative(m));
            }
        }
        return e;
    }

    private long relative(Matcher m) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
        if (m.group(2) != null) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
            c.set(Calendar.SECOND, 0);
        } else if (m.group(4) != null) {
            long day = dayStart(c.getTimeInMillis());
            long t = c.getTimeInMillis() + Integer.parseInt(m.group(4)) * MINUTE;
            return Math.max(day, Math.min(day + DAY - MINUTE, t));
        }
        return c.getTimeInMillis();
    }

    static List<String> ids(JsonObject o, String key) {
        List<String> result = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                result.add(e.getAsString());
            }
        }
        return result;
    }

    static boolean in(JsonObject o, String key, Object value) {
        return ids(o, key).contains(String.valueOf(value));
    }
}
