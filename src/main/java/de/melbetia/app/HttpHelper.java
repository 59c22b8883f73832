/*
 * Sends blocking GET and POST requests with JSON bodies and returns the response text, or null on
 * any failure. Also reads and writes UTF-8 JSON text in the app's files folder and its cache
 * folders. request() and the file helpers share readAll, which reads a stream to its end and
 * always closes it. Save methods only log failures, and load methods return null for a missing or
 * unparsable file.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking backend calls and the JSON files of the app's private storage. The calls must run off
 * the main thread.
 */
public class HttpHelper {

    /**
     * Milliseconds, applied separately to connecting and to each read, so a slow but steady
     * response can take longer than 15 s in total.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Returns the response body, or null on a network error or an HTTP error status.
     */
    public static String GET(String url, String auth) {
        return request("GET", url, auth, null);
    }

    /**
     * Sends the object as a JSON body and returns the response body, or null on an error.
     */
    public static String POST(JSONObject body, String url, String auth) {
        return request("POST", url, auth, body.toString());
    }

    private static String request(String method, String url, String auth, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (auth != null) {
                // The value is sent exactly as given; with null, no Authorization header is sent.
                connection.setRequestProperty("Authorization", auth);
            }
            if (body != null) {
                // Turns on the request body; the stream is closed before getResponseCode, which
                // sends the request and waits for the status.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Statuses of 400 and above give null without reading the error body.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Network and stream errors are logged with the method and URL, then give the same
            // null as an HTTP error status.
            Log.d("HttpHelper", method + " " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, success or failure, and releases the connection.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            // The stream is closed even when a read fails, so callers never close it themselves.
            in.close();
        }
    }

    private static String readFile(File file) {
        try {
            return new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file throws FileNotFoundException, an IOException, so it gives null here
            // as well.
            return null;
        }
    }

    private static void writeFile(File file, String text) {
        // try-with-resources closes the stream; a failed write is only logged.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.d("HttpHelper", "write " + file + ": " + e);
        }
    }

    /**
     * One leagues file per selected paper, e.g. "leagues_261.json".
     */
    public static String getLeaguesFileName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        // With no paper selected, the name is "leagues_.json".
        return "leagues_" + sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "") + ".json";
    }

    public static void save(Context context, String fileName, JSONArray data) {
        // Stored in getFilesDir, not in the cache folders that Helper returns.
        writeFile(new File(context.getFilesDir(), fileName), data.toString());
    }

    /**
     * Returns null when the file is missing or holds no JSON array.
     */
    public static JSONArray load(Context context, String fileName) {
        // The file name also serves as the key in the log message when parsing fails.
        return loadJSONArrayFromInternalStorage(new File(context.getFilesDir(), fileName), fileName);
    }

    public static void saveArticleToInternalStorage(Context context, JSONObject article, String articleId) {
        writeFile(Helper.getArticleCacheFile(context, articleId), article.toString());
    }

    /**
     * Reads a cache file written for the given id; null when it is missing or unreadable.
     */
    public static JSONObject loadArticleFromInternalStorage(File file, String id) {
        String text = readFile(file);
        try {
            // Text that is not a JSON object is logged with the id and gives null, just like a
            // missing file.
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            Log.d("HttpHelper", "read " + id + ": " + e);
            return null;
        }
    }

    public static JSONArray loadJSONArrayFromInternalStorage(File file, String key) {
        String text = readFile(file);
        try {
            return text == null ? null : new JSONArray(text);
        } catch (JSONException e) {
            Log.d("HttpHelper", "read " + key + ": " + e);
            return null;
        }
    }
}
