package ch.ireport.app.utility;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Utility to make storage operations in the internal memory.
 */
public final class InternalStorageUtility {


    /**
     * Each key is appended to KEY to form a file name, so keys must stay distinct. For example,
     * CUSTOMERS_KEY is stored as "isu000.tmp" in the cache directory.
     */
    public static final String CUSTOMERS_KEY = "000";
    public static final String PROJECTS_KEY = "001";
    public static final String WORK_TYPES_KEY = "002";
    public static final String ABSENCE_TYPES_KEY = "003";
    public static final String CALENDAR_ENTRIES_KEY = "004";

    /**
     * clear() deletes every cache file starting with this prefix, so no other cache file may use
     * it.
     */
    protected static final String KEY = "isu";
    protected static final String EXTENSION = ".tmp";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    protected static final long EXPIRES_MS = 3600000; // 1 h

    /**
     * Checks if the key exists.
     *
     * @param context External context to find out the caching folder.
     * @param key     The key of the entry.
     * @return Has the key with the corresponding entry.
     */
    public static boolean has(Context context, String key) {
        File f = new File(getPath(context, key));
        if (f.exists()) {
            final long lastModified = f.lastModified();
            final long expires = System.currentTimeMillis() - EXPIRES_MS;

            // Fresh only if modified strictly within the last hour. Expired files are not deleted,
            // and get() still reads them.
            return lastModified > expires;
        }
        return false;
    }

    /**
     * Stores a list in the internal memory.
     *
     * @param objects A list of any type of object.
     * @param key     A key for finding the list.
     * @param context External context to find out the caching folder.
     * @throws IOException Any exception while saving an internal file.
     */
    public static <T> void set(List<T> objects, String key, Context context) throws IOException {
        // Generic type information is erased, so whoever reads the JSON back must supply the
        // element type.
        Gson gson = new Gson();
        String json = gson.toJson(objects);
        set(json, key, context);
    }

    /**
     * Stores a map in the internal memory.
     *
     * @param objects A map with any type of object.
     * @param key     A key for finding the map.
     * @param context External context to find out the caching folder.
     * @throws IOException Any exception while saving an internal file.
     */
    public static <T> void set(Map<Integer, T> objects, String key, Context context) throws IOException {
        // The Integer keys become JSON object property names, e.g. {"5": ...}.
        Gson gson = new Gson();
        String json = gson.toJson(objects);
        set(json, key, context);
    }

    /**
     * Stores a string backed object in the internal memory.
     *
     * @param json    JSON string to store.
     * @param key     A key for finding the object.
     * @param context External context to find out the caching folder.
     * @throws IOException Any exception while saving an internal file.
     */
    protected static void set(String json, String key, Context context) throws IOException {
        Writer writer = null;
        try {
            File f = new File(getPath(context, key));
            // false truncates any existing file instead of appending. Write errors propagate after
            // the finally closes the writer.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, false), "UTF8"));
            writer.write(json);
            writer.flush();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Gets an object from the internal memory by a key.
     *
     * @param context External context to find out the caching folder.
     * @param key     The key to get the value of.
     * @return A string representing the JSON of the backed object.
     * @throws IOException Any exception while reading an internal file.
     */
    public static String get(Context context, String key) throws IOException {
        BufferedReader reader = null;
        try {
            File f = new File(getPath(context, key));
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"));
            String line;
            StringBuilder builder = new StringBuilder();
            // readLine drops line terminators, so stored newlines are lost.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            return builder.toString();
        } catch (IOException e) {
            // A missing or unreadable file yields "" instead of an exception, so callers must
            // handle an empty string.
            return "";
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Clears the internal cache.
     *
     * @param context External context to find out the caching folder.
     */
    public static void clear(final Context context) {
        File dir = new File(context.getCacheDir().getAbsolutePath());
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(KEY);
            }
        });

        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Returns the path of an backed object.
     *
     * @param context external context to find out the caching folder
     * @param key     The key to get the value of
     * @return Path of the key.
     */
    protected static String getPath(Context context, String key) {
        // Example: key "003" maps to <cacheDir>/isu003.tmp.
        return context.getCacheDir().getAbsolutePath() + File.separator + KEY + key + EXTENSION;
    }
}
