/*
 * Opens the webcache_meta.db SQLite database, which holds a metadata table keyed by URL and a
 * db_versions table. Every read and write goes through DBThread.make with an OperationType. Query
 * methods put their input in a DBParamHolder's param and read the answer from its value as soon as
 * make returns. The save overloads turn HTTP response headers into a WebCacheMetadata: they
 * flatten the headers into newline-separated text, take the date from the Date header, and set
 * strict revalidation with zero freshness for no-cache. Otherwise they derive the lifetime from
 * Expires or max-age, then hand the result to an INSERT operation, merging a 304's cached headers
 * first.
 */
package com.ralnotor.troposphere.cache;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.ReusableStringBuilder;
import com.ralnotor.troposphere.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale") 
public class WebCacheSQLiteHelper extends SQLiteOpenHelper {

    static final String SEARCH_URL = "http://troposphere/debug/webcache/metadata";

    private static final String DATABASE_NAME = "webcache_meta.db";

    /**
     * url is the primary key, so there is one row per URL; flags falls back to 0 when no value is
     * given.
     */
    static final String CREATE_TABLE_METADATA = "CREATE TABLE IF NOT EXISTS metadata ( "
            + "url TEXT PRIMARY KEY, " + "status_code INTEGER, " + "date INTEGER, "
            + "flags INTEGER NOT NULL DEFAULT 0, " + "headers TEXT, "
            + "freshness_lifetime INTEGER)";

    /**
     * Maps a database name to its version, read and written by getDBVersion and setDBVersion
     * through DBThread.
     */
    static final String CREATE_TABLE_DB_VESIONS = "CREATE TABLE IF NOT EXISTS db_versions (name TEXT PRIMARY KEY,"
            + "version INTEGER);";

    /**
     * Schema version 2 goes to SQLiteOpenHelper, and the helper is then passed to
     * DBThread.getInstance.
     */
    WebCacheSQLiteHelper() {
        super(BaseApp.getInstance(), DATABASE_NAME, null, 2);
        DBThread.getInstance(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_METADATA);
        db.execSQL(CREATE_TABLE_DB_VESIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void init() {
        DBThread.make(OperationType.INIT);
    }

    public void delete(String url) {
        DBThread.make(OperationType.DELETE, url);
    }

    private void addMetadata(WebCacheMetadata meta) {
        DBThread.make(OperationType.INSERT, meta);
    }

    /**
     * The fragment is removed first, so URLs that differ only after '#' share one entry. When the
     * GET leaves value null, the lookup falls back to BundleCache, which may also return null.
     */
    public WebCacheMetadata getMetadata(String url) {
        url = Utils.removeFragment(url);
        DBParamHolder p = new DBParamHolder();
        p.param = url;

        DBThread.make(OperationType.GET, p);

        if (p.value != null) {
            return (WebCacheMetadata) p.value;
        }

        // not in the database, fall back to the bundle cache
        return BundleCache.getInstance().getMetadata(url);
    }

    /**
     * Takes header maps where each name maps to a list of values and a null key, as
     * HttpURLConnection gives for the status line, may appear. Headers are merged first so that a
     * 304 keeps its cached headers. The stored status then becomes 200, so the entry describes a
     * full response.
     */
    public void save(String originalUrl, String url, int statusCode, Map<String, List<String>> headers, int size) {
        headers = mergeHeaders(originalUrl, url, statusCode, headers);
        WebCacheMetadata meta = new WebCacheMetadata();
        meta.statusCode = statusCode;
        if (meta.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            meta.statusCode = HttpURLConnection.HTTP_OK;
        }
        meta.url = originalUrl;
        // Bodies larger than MAX_SIZE_IN_DB (512000 bytes) are marked as kept in a separate file.
        meta.setDataInFile(size > WebCacheData.MAX_SIZE_IN_DB);
        meta.setStrictRevalidate(false);// by default

        // Builds lines such as "Cache-Control: no-cache, max-age=0", joining a header's trimmed
        // values with a comma and a space; each builder is released only after its text has been
        // taken.
        ReusableStringBuilder sb = ReusableStringBuilder.getBuilder();
        boolean noCacheFound = false;

        for (String key : headers.keySet()) {
            if (key == null)
                continue;
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(key).append(": ");

            List<String> values = headers.get(key);
            ReusableStringBuilder valuesString = ReusableStringBuilder.getBuilder();
            boolean first = true;

            for (String valueStr : values) {
                valueStr = valueStr.trim();

                if (!first)
                    valuesString.append(", ");
                else
                    first = false;

                valuesString.append(valueStr);

                // The Date header sets date in epoch seconds, and an unparseable value falls back
                // to the current time; with no Date header, date stays 0.
                if (key.equalsIgnoreCase("date")) {
                    try {
                        Date d = WebCache.DATE_FORMAT.parse(valueStr);
                        meta.date = (int) (d.getTime() / 1000);
                    } catch (ParseException e) {
                        meta.date = (int) (System.currentTimeMillis() / 1000);
                    }
                } else if (key.equalsIgnoreCase("cache-control")) {
                    // Each comma-separated directive is checked: no-cache forces revalidation and
                    // zero freshness, while must-revalidate only forces revalidation.
                    String[] cacheControls = valueStr.split(",");
                    for (String cacheControl : cacheControls) {
                        cacheControl = cacheControl.trim();
                        if (cacheControl.equalsIgnoreCase("no-cache")) {
                            noCacheFound = true;
                            meta.setStrictRevalidate(true);
                        } else if (cacheControl.equalsIgnoreCase("must-revalidate")) {
                            meta.setStrictRevalidate(true);
                        }
                    }
                } else if (key.toLowerCase().contains("pragma")) {
                    if (valueStr.contains("no-cache")) {
                        noCacheFound = true;
                        meta.setStrictRevalidate(true);
                    }
                }
            }

            sb.append(valuesString);
            valuesString.release();
        }
        meta.headers = sb.toString();
        sb.release();

        // Runs after the loop because an Expires lifetime is measured from the date found above.
        meta.freshnessLifetime = noCacheFound ? 0 : getFreshness(headers, meta.date);

        addMetadata(meta);
    }

    public void save(String url, Map<String, String> headers, int size) {
        save(url, headers, HttpURLConnection.HTTP_OK, size);
    }

    /**
     * Single-valued variant: values are stored as given, without trimming, and null keys or values
     * are skipped. Unlike the list variant, it does no 304 merge or status rewrite and adds no
     * X-Location header.
     */
    public void save(String url, Map<String, String> headers, int statusCode, int size) {

        WebCacheMetadata meta = new WebCacheMetadata();
        meta.url = url;
        meta.statusCode = statusCode;

        ReusableStringBuilder sb = ReusableStringBuilder.getBuilder();

        boolean noCacheFound = false;

        for (String key : headers.keySet()) {
            if (key == null || headers.get(key) == null)
                continue;
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(key).append(": ");

            String headersValues = headers.get(key);

            sb.append(headersValues);

            if (key.equalsIgnoreCase("date")) {
                try {
                    Date d = WebCache.DATE_FORMAT.parse(headersValues);
                    meta.date = (int) (d.getTime() / 1000);
                } catch (Exception e) {
                    meta.date = (int) (System.currentTimeMillis() / 1000);
                }
            } else if (key.equalsIgnoreCase("cache-control")) {
                String[] cacheControls = headersValues.split(",");
                for (String cacheControl : cacheControls) {
                    cacheControl = cacheControl.trim();
                    if (cacheControl.equalsIgnoreCase("no-cache")) {
                        noCacheFound = true;
                        meta.setStrictRevalidate(true);
                    } else if (cacheControl.equalsIgnoreCase("must-revalidate")) {
                        meta.setStrictRevalidate(true);
                    }
                }
            } else if (key.toLowerCase().contains("pragma")) {
                if (headersValues.toLowerCase().contains("no-cache")) {
                    noCacheFound = true;
                    meta.setStrictRevalidate(true);
                }
            }
        }
        meta.headers = sb.toString();
        sb.release();
        meta.freshnessLifetime = noCacheFound ? 0 : getFreshness(meta.date, headers);

        meta.setDataInFile(size > WebCacheData.MAX_SIZE_IN_DB);

        addMetadata(meta);
    }

    /**
     * Parses text in the stored header format, one "Name: value" line per header, splitting on the
     * first colon. Blank lines are skipped and a repeated name keeps its last value.
     */
    public void save(String url, String headers, int statusCode, int size) {
        Map<String, String> headersMap = new HashMap<String, String>();
        if (headers != null) {
            for (String header : headers.split("\n")) {
                if (header.trim().length() == 0)
                    continue;
                String[] headersArray = header.split(":", 2);
                headersMap.put(headersArray[0].trim(), headersArray[1].trim());
            }
        }
        save(url, headersMap, statusCode, size);
    }

    /**
     * Returns the first usable answer in the map's iteration order. Expires gives the expiry in
     * seconds minus date, so an expiry at 4600 with date 1000 gives 3600; an unparseable Expires
     * is passed over. For Cache-Control, only the first value is read, and the digits and minus
     * signs after max-age= are parsed, so "public, max-age=300, x" gives 300. Returns 0 when
     * neither header yields a value.
     */
    private static int getFreshness(Map<String, List<String>> headers, int date) {
        for (String key : headers.keySet()) {
            if (key == null)
                continue;

            if (key.equalsIgnoreCase("expires")) {
                List<String> values = headers.get(key);
                String value = values.get(0);
                long expireTs;
                try {
                    Date d = WebCache.DATE_FORMAT.parse(value);
                    expireTs = d.getTime();
                    return (int) (expireTs / 1000 - date);
                } catch (ParseException e) {
                }
            } else if (key.equalsIgnoreCase("cache-control")) {
                List<String> values = headers.get(key);
                String value = values.get(0).toLowerCase();

                int p1 = value.indexOf("max-age=");
                if (p1 >= 0) {
                    p1 += 8; // length of max-age=
                    int p2 = p1;
                    int len = value.length();
                    char c;
                    do {
                        c = value.charAt(p2);
                    } while (((c == '-') || (c >= '0' && c <= '9')) && ++p2 < len);
                    if (p2 > p1)
                        return Integer.parseInt(value.substring(p1, p2));
                }
            }
        }
        return 0;
    }

    /**
     * Same rules as the list version, applied to single values, except that a max-age number
     * Integer.parseInt rejects, such as "3-0", is ignored instead of thrown.
     */
    private static int getFreshness(int date, Map<String, String> headers) {
        for (String key : headers.keySet()) {
            if (key == null)
                continue;

            if (key.equalsIgnoreCase("expires")) {
                String value = headers.get(key);
                long expireTs;
                try {
                    Date d = WebCache.DATE_FORMAT.parse(value);
                    expireTs = d.getTime();
                    return (int) (expireTs / 1000 - date);
                } catch (ParseException e) {
                }
            } else if (key.equalsIgnoreCase("cache-control")) {
                String value = headers.get(key).toLowerCase();

                int p1 = value.indexOf("max-age=");
                if (p1 >= 0) {
                    p1 += 8; // length of max-age=
                    int p2 = p1;
                    int len = value.length();
                    char c;
                    do {
                        c = value.charAt(p2);
                    } while (((c == '-') || (c >= '0' && c <= '9')) && ++p2 < len);
                    if (p2 > p1) {
                        try {
                            return Integer.parseInt(value.substring(p1, p2));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns a new map and leaves the given one unchanged. For a 304, the cached header lines
     * other than Age are parsed first, each into a one-value list; fresh headers then replace any
     * entry with exactly the same name. X-Location is always set to url, or to originalUrl when
     * url is null.
     */
    private Map<String, List<String>> mergeHeaders(String originalUrl, String url, int statusCode, Map<String, List<String>> headers) {
        // merge the headers with 304 response
        Map<String, List<String>> hdrs = new HashMap<String, List<String>>();
        if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            // get the cached headers
            WebCacheMetadata oldMeta = getMetadata(originalUrl);
            if (oldMeta != null && oldMeta.headers != null) {
                BufferedReader in = new BufferedReader(new StringReader(oldMeta.headers), 1000);
                // With matches(), the first group ends at the first colon and the second takes the
                // rest of the line after optional spaces; a line needs at least one character on
                // each side of a colon to be kept.
                Pattern p = Pattern.compile("(.+?):\\s*(.+?)");
                String header;
                try {
                    while ((header = in.readLine()) != null) {
                        if (header.startsWith("Age"))
                            continue;
                        Matcher m = p.matcher(header);
                        if (m.matches()) {
                            List<String> values = new ArrayList<String>(1);
                            values.add(m.group(2));
                            hdrs.put(m.group(1), values);
                        }
                    }
                } catch (IOException e) {
                }
            }
        }
        // add the fresh headers
        for (String h : headers.keySet()) {
            if (h == null)
                continue;
            hdrs.put(h, headers.get(h));
        }
        String location = url == null? originalUrl: url;
        List<String> lst = new ArrayList<String>(1);
        lst.add(location);
        hdrs.put("X-Location", lst);
        return hdrs;
    }

    /**
     * Hands raw SQL to the SEARCH operation and returns whatever CacheResponse it left in value,
     * or null if none.
     */
    public CacheResponse search(String sql) {
        DBParamHolder p = new DBParamHolder();
        p.param = sql;
        DBThread.make(OperationType.SEARCH, p);
        return (CacheResponse) p.value;
    }

    /**
     * value starts at 0, so 0 is returned unless GET_VERSION stores a version; the cast unboxes an
     * Integer.
     */
    int getDBVersion(String dbName) {
        DBParamHolder p = new DBParamHolder();
        p.value = 0;
        p.param = dbName;
        DBThread.make(OperationType.GET_VERSION, p);
        return (int) p.value;
    }

    /**
     * The names from BundleCache are passed as param so the GET_DB_NAMES operation works on the
     * same set; the result is copied in the set's sorted order, without duplicates.
     */
    public ArrayList<String> getDatabaseNames() {
        DBParamHolder p = new DBParamHolder();
        TreeSet<String> set = BundleCache.getDatabasesNames();
        p.param = set;
        DBThread.make(OperationType.GET_DB_NAMES, p);
        return new ArrayList<String>(set);
    }

    /**
     * The name and the boxed version travel together as a two-element array.
     */
    void setDBVersion(String dbName, int version) {
        DBThread.make(OperationType.UPDATE_VERSION, new Object[] { dbName, version });
    }

    /**
     * Pair with a later finishTransaction call, whose flag tells the operation whether the work
     * succeeded.
     */
    public void startTransaction() {
        DBThread.make(OperationType.BEGIN_TRANSACTION);
    }

    public void finishTransaction(boolean success) {
        DBThread.make(OperationType.FINISH_TRANSACTION, success);
    }

    /**
     * Selects the work DBThread.make performs; this class issues INIT, INSERT, DELETE, GET,
     * GET_VERSION, SEARCH, GET_DB_NAMES, UPDATE_VERSION and both transaction operations.
     */
    enum OperationType {
        INIT, INSERT, DELETE, BEGIN_TRANSACTION, FINISH_TRANSACTION, UPDATE_VERSION, GET, GET_VERSION, SEARCH, GET_DB_NAMES, PUT_DATA, GET_DATA, DELETE_DATA, SET_PRAGMA, DB_ACTION,
    }

    /**
     * Carries input in param and output in value between a caller and DBThread.make; e holds an
     * exception when one is set.
     */
    public static final class DBParamHolder {
        public Object param;
        public Object value;
        public Exception e;
    }
}
