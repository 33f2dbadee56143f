/*
 * Runs one long-lived background thread that checks each configured version URL from time to time,
 * finds the chain of changesets from the locally cached database version to the server's current
 * version, and applies them to the web cache. The run loop sleeps until a next-update time stored
 * in shared preferences, and notification handlers wake it early or stop it through the shared
 * sync monitor. checkForUpdate handles each database: findUpdatePath picks the changesets, then
 * applyUpdate downloads them in parallel through downloadFiles and replays them in one cache
 * transaction through processUpdate. Progress and outcome go out as NotificationCenter messages
 * that carry the shared extra map.
 */
package com.ralnotor.troposphere.utils;

import android.content.SharedPreferences;
import androidx.annotation.NonNull;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.BackgroundUpdateController;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.bson.BSONParser;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

import org.jsonmap.JSONObject;

/*
This thread runs throughout the life of the application and obtains periodic
silent updates from the resource server.

The updating works by checking the current version on server. Then all changesets
are downloaded (from current version on server to default version of the cache).
And finally they are applied to the cache.

When finished with applying updates, the app deletes all the stale changesets.
 */
public class BackgroundUpdateThread extends Thread {

    /**
     * Separate preferences file that holds only the next_update timestamp, apart from the
     * controller's default preferences that store changeset ETags.
     */
    private static final String PREFERENCE_NAME = "update.preferences";
    private static final String TAG = "bg_thread";

    /**
     * Creates, binds and starts the singleton only on the first call, so its NotificationMethod
     * handlers receive messages; later calls just replace the configuration. The fields are
     * assigned after start(), and run reads them only after its initial ten-second sleep. interval
     * is in milliseconds because it is added directly to System.currentTimeMillis().
     */
    public static BackgroundUpdateThread scheduleUpdate(int interval, String versionUrls,
                                 String baseUrl, BackgroundUpdateController controller) {
        if (instance == null) {
            instance = new BackgroundUpdateThread();
            NotificationCenter.bind(instance);
            instance.start();
        }

        instance.versionUrls = versionUrls;
        instance.baseUrl = baseUrl;
        instance.interval = interval;
        instance.controller = controller;

        return instance;
    }

    /**
     * Only sets the flag; the loops check it at their next pass, and a thread blocked in sync.wait
     * is not woken by this call.
     */
    public void cancelTask() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

        try {
            // delay the first check after start
            sleep(10000);
        } catch (InterruptedException e) {
            return; // stop the thread
        }

        while (!cancelled) {
            // An unset preference reads as 0, so the first pass after a fresh install checks
            // immediately.
            long dateMillis = this.getNextUpdate();
            long timeToSleep = dateMillis - System.currentTimeMillis();

            //wait for possible interruption
            if (timeToSleep > 0) {
                try {
                    synchronized (sync) {
                        // A timed wait rather than sleep, so onUpdateBegin, onExit and onAppLaunch
                        // can cut it short with sync.notify; after waking, execution falls through
                        // to the check.
                        sync.wait(timeToSleep);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }

            if (cancelled)
                return;

            // Checks run only in the foreground; in the background the loop still stores a new
            // next-update time interval ms later.
            if (foreground) {
                NotificationCenter.postNotification("background_update.check");
                NotificationCenter.postNotification("content_update.check");

                cancelled = false;

                // Brackets the check with a shared environment flag that other code can read while
                // it runs.
                Environment.env.put("background_update_in_progress", true);
                boolean updateFound = checkForUpdate();
                Environment.env.put("background_update_in_progress", false);


                NotificationCenter.postNotification(
                        "background_update.check_end",
                        "update_available", updateFound);
            }

            // The next time is measured from the end of this pass, so a long update pushes later
            // checks back; finishing at 5,000,000 ms with an interval of 3,600,000 stores
            // 8,600,000.
            saveNextUpdate(System.currentTimeMillis() + interval);
        }
    }

    /**
     * Cleared by onExit, so the next scheduleUpdate builds and starts a fresh thread.
     */
    private static BackgroundUpdateThread instance;

    private BackgroundUpdateController controller;

    private int interval;
    private String baseUrl;
    private String versionUrls;

    /**
     * Set by cancelTask or onExit and polled by the run loop, the download loop and the
     * record-processing loop.
     */
    private boolean cancelled;
    private boolean foreground = true;
    /**
     * Monitor for the timed wait in run and the notify calls in the message handlers.
     */
    private final Object sync = new Object();

    private BackgroundUpdateThread() {
        super("bg_update");
        // Non-daemon, so the JVM does not treat this thread as disposable at exit.
        setDaemon(false);
        setPriority(MIN_PRIORITY + 1);
    }

    /**
     * Each entry of the version list is a plain URL string or an object with "url" and gating
     * "criteria". A problem with one entry only records an error and moves on, so the other
     * databases are still tried, and the last error string wins. The return value is true only
     * when the first-update flag is already persisted and a gated entry had a usable update path.
     */
    private boolean checkForUpdate() {
        ArrayList<Object> versionUrlsArray = Config.getArray(versionUrls);
        if (versionUrlsArray == null) {
            return false;
        }

        // Starts at -1 because it is incremented at the top of every iteration, so the first entry
        // is index 0 even when later entries exit early through continue.
        int offset = -1;
        boolean updateFound = false;
        String error = null;
        boolean blocked = false;
        boolean gatedUpdateCompleted = false;
        boolean updateCompleted = false;
        boolean codelessUpdate = false;
        int errorCode = 0;

        for (Object versionObject : versionUrlsArray) {
            offset++;

            String absoluteVersionUrl = Utils.realUrl(getUpdateUrl(versionObject), baseUrl);
            if (absoluteVersionUrl == null)
                continue;

            CacheResponse response = WebCache.getInstance().get(absoluteVersionUrl);

            // 304 means the cached version document is unchanged, so this database has nothing
            // new.
            if (response.getStatusCode() == 304) {
                continue;
            }
            // Status 450 is treated as a connection failure and recorded with errorCode 1, the
            // code also used when the internet is unreachable.
            if (response.getStatusCode() == 450) {
                error = "Connection Error";
                errorCode = 1;
                continue;
            }

            if (response.getStatusCode() != 200) {
                error = "Server Error";
                continue;
            }

            JSONObject updateJSON = response.getJSONResources();
            if (updateJSON == null) {
                // Drops the unparseable cached document so that a later check does not keep
                // reusing it.
                WebCache.getInstance().delete(absoluteVersionUrl);
                continue;
            }

            String dbName = (String) updateJSON.get("name");
            int currentDefaultVersion = WebCache.getInstance().getVersionOfDatabase(dbName);

            // -1 marks a version document without current_version, which is handled like an
            // unparseable one.
            int newDefaultVersion = updateJSON.optInt("current_version", -1);
            if (newDefaultVersion == -1) {
                WebCache.getInstance().delete(absoluteVersionUrl);
                continue;
            }

            if (currentDefaultVersion == newDefaultVersion)
                // database is up to date, proceed to the next one
                continue;

            JSONObject changesetsDict = updateJSON.getJSONObject("changesets");
            // Tries an incremental chain from the local version first, then a full chain from "0".
            // With a local version 3 and keys "0" and "5" only, the first call fails at "3" and
            // the fallback starts at "0".
            ArrayList<String> changesets = findUpdatePath(currentDefaultVersion, newDefaultVersion, changesetsDict);
            if (changesets == null) {
                changesets = findUpdatePath(0, newDefaultVersion, changesetsDict);
            }
            if (changesets == null) {
                continue;
            }

            updateFound = true;
            // Set for gated object entries that have an update path, even if their gating blocks
            // them just below.
            codelessUpdate |= versionObject instanceof JSONObject;

            // When the environment fails the criteria, a rendered message is shown in place of the
            // update, and blocked triggers the post-fail jump after the loop.
            if (!checkCriteria(versionObject)) {
                blocked = true;
                error = "Blocked by gating";
                if (Utils.isLoggingEnabled()) {
                    TropoLogger.e(TAG, "blocking criteria %s", versionObject);
                }
                String message = controller.getAddress("blocked_update_template");
                message = Config.getString(message);
                message = controller.renderTemplate(message, null);

                NotificationCenter.postNotification("basement_menu.display_message",
                        "rich_text", message);
                continue;
            }

            // Posted before each attempt until one database completes, so a database that succeeds
            // earlier keeps it from being posted again.
            if (!updateCompleted)
                NotificationCenter.postNotification("content_update.start");

            try {
                extra.put("database_index", offset);
                extra.put("databases_number", versionUrlsArray.size());
                // The total must be set before applyUpdate: DownloadHolder's constructor publishes
                // it as "size", and both progress computations divide by it.
                mTotalUpdateLenght = getTotalSize(changesets, changesetsDict);
                applyUpdate(changesets, changesetsDict, absoluteVersionUrl, newDefaultVersion, dbName);
                // Empties the changesets directory after each database is applied, including any
                // leftover .temp files.
                deleteChangesets();
                updateCompleted = true;
                gatedUpdateCompleted |= (versionObject instanceof JSONObject);
            } catch (OutOfMemoryError oom) {
                TropoLogger.d(TAG, "Out of memory, update failed.");
                // try to free some memory
                System.gc();
                error = "Out of memory";
            } catch (Throwable e) {
                TropoLogger.e(TAG, e, "Update failed");
                // With no internet the failure is reported with connection code 1 instead of 0.
                if (!Utils.isInternetAvailable())
                    errorCode = 1;
                error = "Unknown error";
            }
        }

        if (Utils.isLoggingEnabled()) {
            TropoLogger.d(TAG, "flags: error: %s, blocked: %b, found %b, gatedComplete: %b, updated: %b",
                    error, blocked, updateFound, gatedUpdateCompleted, updateCompleted);
        }

        // Stored in seconds; updateNextCheckTime multiplies by 1000 when it reads the value back.
        long now = System.currentTimeMillis() / 1000;
        JSONObject lastCheckDict = Utils.createDictFromPath("background_update.last_check_date", now);
        Environment.env.persist(lastCheckDict.toString());

        boolean res = false;
        if (error == null) {
            // no errors occurred

            // are we awaiting the gated content notification?
            boolean needCodelessUpdatePermission = Environment.env.search("persist.background_update.first_update_process_complete", false);
            // An available update is reported only once the first pass has finished and a gated
            // entry has a path; the flag is persisted for other readers.
            boolean updateAvailable = needCodelessUpdatePermission && codelessUpdate;
            if (updateAvailable) {
                JSONObject pushEnvUpdateAvailable = new JSONObject("background_update",
                        new JSONObject("update_available", true));

                Environment.env.persist(pushEnvUpdateAvailable.toString());

                res = true;
            }

            // no update found or a gated update has been applied
            if (!updateFound || gatedUpdateCompleted) {
                // Marks the first update process as complete, which enables the gated-update
                // reporting above on later checks.
                JSONObject pushEnvObj = new JSONObject("background_update",
                        new JSONObject("first_update_process_complete", true));
                Environment.env.persist(pushEnvObj.toString());
            }

            if (updateCompleted) {
                JSONObject dateJSON = Utils.createDictFromPath("background_update.last_update_date", now);
                Environment.env.persist(dateJSON.toString());

                NotificationCenter.postNotification("content_update.success");
                NotificationCenter.postNotification("background_update.success");
            }
        } else {
            // Any recorded error, even one next to databases that did update, yields fail
            // notifications and no success notifications.
            NotificationCenter.postNotification("content_update.fail", "reason", error);
            postError(errorCode);
        }

        // Handled outside the error branch, because gating also records an error.
        if (blocked && controller != null) {
            NotificationCenter.postNotification("background_update.blocked");
            controller.jumpToPostFailUrl();
        }

        return res;
    }

    /**
     * Adds the "size" fields of the chosen changesets, with a missing field counting as 0; sizes
     * 1200 and 800 give 2000.
     */
    private int getTotalSize(ArrayList<String> changesets,
                              JSONObject changesetsDict) {
        int size = 0;
        for (String offset : changesets) {
            JSONObject changesetDict = changesetsDict.getJSONObject(offset);
            size += changesetDict.optInt("size", 0);
        }

        return size;
    }

    /**
     * Recomputes the next check from the last persisted check date and returns true when it is
     * overdue. A last check at 1,000 s with an interval of 3,600,000 ms gives 4,600,000 ms; with
     * no stored date the result is just interval, which is nearly always past.
     */
    private boolean updateNextCheckTime() {
        int lastUpdateDate = Environment.env.searchInt("persist.background_update.last_check_date", 0);
        long dateMillis = (long) lastUpdateDate * 1000 + interval;
        saveNextUpdate(dateMillis);

        long currentMillis = System.currentTimeMillis();
        return currentMillis > dateMillis;
    }

    /**
     * Each key of changesetsDict is a starting version, and its "version" field is the version
     * after applying it. From 3 to 7 with {"3":{"version":5},"5":{"version":7}} the loop returns
     * ["3","5"]. A missing link at any step returns null.
     */
    private ArrayList<String> findUpdatePath(int currentVersion, int newVersion, JSONObject changesetsDict) {

        ArrayList<String> updatePath = new ArrayList<String>();
        int nextVersion = currentVersion;

        do {
            String versionString = Integer.toString(nextVersion);
            JSONObject nextChangeset = changesetsDict.optJSONObject(versionString);
            if (nextChangeset == null)
                return null;

            updatePath.add(versionString);
            nextVersion = nextChangeset.getInt("version");

        } while (nextVersion != newVersion);

        return (updatePath.isEmpty()) ? null : updatePath;
    }

    /**
     * Returns null for any entry that is neither a string nor an object; checkForUpdate skips such
     * entries.
     */
    private static String getUpdateUrl(Object versionObject) {
        if (versionObject instanceof String) {
            return (String) versionObject;
        }

        if (versionObject instanceof JSONObject) {
            return ((JSONObject) versionObject).getString("url");
        }

        return null;
    }

    /**
     * Plain string entries are ungated, object entries are tested against the environment, and any
     * other type fails.
     */
    private static boolean checkCriteria(Object versionObject) {
        if (versionObject instanceof String) {
            return true;
        }

        if (versionObject instanceof JSONObject) {
            JSONObject gating = ((JSONObject) versionObject).getJSONObject("criteria");

            return Environment.env.criteriaMet(gating);
        }

        return false;
    }

    /**
     * Deletes only the files directly inside the directory, and does nothing when the directory
     * does not exist.
     */
    private static void deleteChangesets() {
        File dir = new File(Utils.getChangesetsDir());
        if (!dir.exists())
            return;

        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    /**
     * The preferences hold a single url/etag pair, so a conditional request is sent only when a
     * local file exists and belongs to the most recently recorded changeset URL.
     */
    private void downloadFile(String absoluteChangesetUrl, String absoluteVersionUrl, DownloadHolder holder) throws IOException {
        String etag = null;
        String fileName = getFileName(absoluteChangesetUrl);
        File localFile = new File(Utils.getChangesetsDir() + fileName);

        if (localFile.exists()) {
            SharedPreferences prefs = controller.prefs();

            String eTagUrl = prefs.getString("url", null);
            if (eTagUrl != null && eTagUrl.equals(absoluteChangesetUrl)) {
                etag = prefs.getString("etag", null);
            }
        }

        // The changeset URL is resolved against the version URL, so relative paths in the version
        // document work.
        HttpURLConnection connection = WebCache.openConnection(new URL(Utils.realUrl(absoluteChangesetUrl, absoluteVersionUrl)));
        connection.setReadTimeout(5000);

        connection.setUseCaches(false);
        connection.addRequestProperty("Accept-Encoding", "gzip");

        if (etag != null) {
            connection.addRequestProperty("if-none-match", etag);

            int response = connection.getResponseCode();
            // On 304 the existing local file is kept as is and nothing is written.
            if (response == 304) {
                connection.disconnect();
                return;
            }
        }

        // Only this changeset's old copy is cleared before writing, since the parallel threads in
        // downloadFiles write the others.
        localFile.delete();
        (new File(Utils.getChangesetsDir())).mkdirs();

        InputStream stream = connection.getInputStream();
        // The counting wrapper sits under the gzip decoder, so it sees compressed bytes while the
        // loop reports decoded lengths.
        stream = new UpdateInputStream(stream);


        String encoding = connection.getContentEncoding();
        if (encoding != null) {
            if (encoding.equals("gzip")) {
                stream = new GZIPInputStream(stream);
            }
        }
        // Data goes to a .temp file that is renamed only after the full body is read, so a
        // download stopped by cancellation or an exception never leaves a file under the final
        // name.
        File tempLocalFile = new File(Utils.getChangesetsDir() + fileName + ".temp");
        OutputStream out = new FileOutputStream(tempLocalFile);

        try {
            byte[] buf = new byte[256000];
            int len;

            while (true) {
                if (cancelled) {
                    return;
                }
                len = stream.read(buf, 0, buf.length);
                if (len < 0) {
                    break;
                }
                out.write(buf, 0, len);
                // notify the download progress
                holder.dataDownloaded(len);
            }
        } finally {
            try {
                out.close();
                stream.close();
            } catch (Exception e) {
            }
        }

        // Drops the shared key; a later dataDownloaded call from another download thread puts it
        // back.
        extra.remove("downloaded");
        tempLocalFile.renameTo(localFile);

        // Overwrites the single stored url/etag pair with this changeset's.
        String newEtag = connection.getHeaderField("etag");
        if (newEtag != null) {
            controller.prefs()
                .edit()
                .putString("url", absoluteChangesetUrl)
                .putString("etag", newEtag)
                .apply();
        }

        connection.disconnect();
    }

    private String getFileName(String absoluteChangesetUrl) {
        String fileName;
        int indexOfSlash = absoluteChangesetUrl.lastIndexOf('/');

        if (indexOfSlash > 0) {
            fileName = absoluteChangesetUrl.substring(indexOfSlash + 1);
        } else {
            fileName = absoluteChangesetUrl;
        }

        return fileName;
    }

    /**
     * Publishes size 1 and processed -1 on the progress channel so listeners can tell a failure
     * apart from real progress, then posts the error code.
     */
    private void postError(int errorCode) {
        // TODO make it more specific
        extra.put("size", 1);
        extra.put("processed", -1);
        NotificationCenter.postNotification("background_update.process", extra);
        NotificationCenter.postNotification("background_update.error", "code", errorCode);
    }

    /**
     * The baseUrl parameter hides the field and receives the absolute version URL. One thread is
     * started per changeset that has a "url", and the semaphore counts their completions.
     */
    private void downloadFiles(final ArrayList<String> changesets, JSONObject changesetsDict, final String baseUrl) throws InterruptedException, IOException {
        final Semaphore done = new Semaphore(0);

        int num = 0;
        final DownloadHolder holder = new DownloadHolder();
        // download changesets in parallel,
        // the heavy work is handled in a single thread.
        for (final String offset : changesets) {
            JSONObject additionDict = changesetsDict.getJSONObject(offset);

            final String absoluteChangesetUrl = additionDict.optString("url", null);
            if (absoluteChangesetUrl == null)
                continue;

            new Thread() {
                @Override
                public void run() {
                    try {
                        downloadFile(absoluteChangesetUrl, baseUrl, holder);
                    } catch (IOException e) {
                        holder.error = e;
                    } finally {
                        // Released in finally, so acquire returns even when a thread ends with an
                        // unchecked exception.
                        done.release();
                    }
                }

            }.start();

            num++;
        }

        // Waits for exactly as many permits as threads were started; entries without a url are not
        // counted.
        done.acquire(num);
        // Only one IOException surfaces; when several threads fail, the last one to write error
        // wins.
        if (holder.error != null)
            throw holder.error;

        // The closing download notification reports the full expected total.
        extra.put("downloaded", mTotalUpdateLenght);
        NotificationCenter.postNotification("background_update.download", extra);
        extra.remove("downloaded");
    }

    /**
     * Applies the downloaded changesets as one cache transaction, so a database never ends up
     * half-updated.
     */
    private void applyUpdate(ArrayList<String> changesets, JSONObject changesetsDict,
                            String absoluteVersionUrl, int newDefaultVersion,
                            String dbName) throws IOException, InterruptedException {

        downloadFiles(changesets, changesetsDict, absoluteVersionUrl);

        int changesetCount = changesets.size();

        boolean res = true;

        // cache urls which were overwritten by the current script
        // always update to the latest version of the url
        TreeSet<String> urilist = new TreeSet<>();
        // A path starting at "0" is the full changeset rather than an incremental one.
        JSONObject data = new JSONObject(
                "is_full_changeset", changesets.get(0).equals("0"),
                "db_name", dbName);

        notifyUpdateStarted(data);

        WebCache.getInstance().getHelper().startTransaction();
        try {
            int processedLength = 0;
            // Walks newest changeset first; with urilist, each URL keeps the record from the
            // newest changeset, and older copies are skipped.
            for (int i = changesetCount - 1; i >= 0; --i) {
                JSONObject additionDict = changesetsDict.getJSONObject(changesets.get(i));
                String absoluteChangesetUrl = Utils.realUrl(additionDict.optString("url", null), absoluteVersionUrl);
                if (absoluteChangesetUrl == null)
                    continue;

                processedLength = processUpdate(absoluteChangesetUrl, newDefaultVersion, dbName, urilist, processedLength);
            }

            res = notifyUpdateEnded(true);
            // Commits only when not cancelled and every handler's end returned true; otherwise the
            // transaction is rolled back.
            WebCache.getInstance().getHelper().finishTransaction(!cancelled && res);

        } catch (Exception e) {
            // roll back the transaction, then report the failure to the caller
            e.printStackTrace();
            notifyUpdateEnded(false);
            WebCache.getInstance().getHelper().finishTransaction(false);
            throw new IOException(e);
        }
    }

    /**
     * Parses the BSON records of one downloaded changeset and returns the byte count so far, which
     * is carried across files so progress covers the whole update.
     */
    private int processUpdate(String absoluteUpdateUrl, int defaultVersion,
                             String dbName, TreeSet<String> seenUrls, int processedBytes) throws IOException {

        BSONParser bsonParser;
        UpdateInputStream inputStream = null;
        try {
            File updateFile = getUpdateFile(absoluteUpdateUrl);
            inputStream = new UpdateInputStream(new FileInputStream(updateFile));
            bsonParser = new BSONParser(inputStream);
            BSONParser.BSON bson;

            WebCache cache = WebCache.getInstance();

            // Record URLs are resolved against the URL that ".." gives relative to the changeset
            // URL.
            String baseUrl = Utils.realUrl("..", absoluteUpdateUrl);
            while (true) {
                if (cancelled)
                    return processedBytes;

                bson = bsonParser.getBSON();
                if (bson == null)
                    break;

                bson.url = Utils.realUrl(bson.url, baseUrl);

                // only save the latest version of the url,
                // all the older versions are unnecessary
                if (seenUrls.add(bson.url)) {
                    cache.updateWithBSON(bson);
                    notifyRecordUpdated(bson);
                }

                // Progress adds bytes from earlier changeset files to this file's bytes.
                postUpdateProgress(processedBytes + inputStream.getBytesRead());
            }

            // Set after each file inside the open transaction, so a rollback undoes it together
            // with the records.
            cache.setVersion(dbName, defaultVersion);

            updateFile.delete();

        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
        }

        return processedBytes + inputStream.getBytesRead();
    }

    private File getUpdateFile(String absoluteUpdateUrl) {
        String fileName = getFileName(absoluteUpdateUrl);
        return new File(Utils.getChangesetsDir(), fileName);
    }

    /**
     * Last posted percentage of record processing, and total expected bytes from the changesets'
     * "size" fields.
     */
    private int mUpdateProgress = 0;
    private int mTotalUpdateLenght = 0;

    /**
     * A total of 2000 with 500 processed gives 25; a notification goes out only when the
     * whole-number percentage changes, and a zero total turns reporting off.
     */
    private void postUpdateProgress(int processedBytes) {
        if (mTotalUpdateLenght == 0) return;

        int newUpdateProgress = (int) (100f * processedBytes / mTotalUpdateLenght);
        if (newUpdateProgress != mUpdateProgress) {
            mUpdateProgress = newUpdateProgress;
            extra.put("processed", processedBytes);
            NotificationCenter.postNotification("background_update.process", extra);
        }
    }

    private void notifyUpdateStarted(JSONObject data) {
        for (BackgroundUpdateHandler handler : getBackgroundUpdateHandlers()) {
            handler.start(data);
        }
    }

    private void notifyRecordUpdated(BSONParser.BSON bson) {
        for (BackgroundUpdateHandler handler : getBackgroundUpdateHandlers()) {
            handler.handleRecord(bson);
        }
    }

    /**
     * Uses &= rather than &&, so every handler's end is called even after one returns false.
     */
    private boolean notifyUpdateEnded(boolean result) {
        boolean allEnded = true;
        for (BackgroundUpdateHandler handler : getBackgroundUpdateHandlers()) {
            allEnded &= handler.end(result);
        }

        return allEnded;
    }

    private ArrayList<BackgroundUpdateHandler> getBackgroundUpdateHandlers() {
        return controller.manager.getBackgroundUpdateHandlers();
    }

    /**
     * Wakes a pending wait so a check starts at once; it has no effect if the thread is not
     * waiting.
     */
    @NotificationMethod(messages = "background_update.begin")
    public void onUpdateBegin() {
        synchronized (sync) {
            sync.notify();
        }
    }

    // handle app exit event properly
    @NotificationMethod(messages = "app.exit")
    public void onExit() {
        // Stops the loop, wakes it so it exits, and clears the singleton for a later
        // scheduleUpdate.
        foreground = false;

        cancelled = true;
        synchronized (sync) {
            sync.notify();
        }
        instance = null;
    }

    /**
     * Only stops future checks; a check already running continues.
     */
    @NotificationMethod(messages = "app.exit_to_background")
    public void onExitToBackground() {
        foreground = false;
    }

    @NotificationMethod(messages = {"app.launch", "app.launch_from_background"})
    public void onAppLaunch(NotificationCenter.AppMessage message) {
        foreground = true;

        ArrayList<Object> versionUrlsArray = Config.getArray(versionUrls);
        if (versionUrlsArray == null) {
            return;
        }

        for (Object versionObject : versionUrlsArray) {
            getUpdateUrl(versionObject);
        }

        // A cold launch relies on the run loop; only a return from the background with an overdue
        // check wakes it. updateNextCheckTime also rewrites the stored next_update from the last
        // check date.
        if (updateNextCheckTime() && message.name.equals("app.launch_from_background"))
            synchronized (sync) {
                sync.notify();
            }
    }

    /**
     * Epoch milliseconds, read back by getNextUpdate in the run loop.
     */
    private void saveNextUpdate(long nextUpdate) {
        controller.prefs(PREFERENCE_NAME).edit()
                .putLong("next_update", nextUpdate)
                .apply();
    }

    private long getNextUpdate() {
        return controller.prefs(PREFERENCE_NAME).getLong("next_update", 0);
    }

    /**
     * Shared notification payload, with keys such as size, downloaded, processed and the database
     * index, written by both the update thread and the download threads.
     */
    private final
    ConcurrentHashMap<String, Object> extra = new ConcurrentHashMap<>(2);

    /**
     * One per downloadFiles call; its constructor resets the payload and posts the starting
     * download notification, so mTotalUpdateLenght must already be set.
     */
    private class DownloadHolder {
        final private Object sync = new Object();
        int progress = 0;

        DownloadHolder() {
            extra.remove("processed");
            extra.put("size", mTotalUpdateLenght);
            extra.put("downloaded", 0);

            NotificationCenter.postNotification("background_update.download", extra);
        }


        int downloaded;
        IOException error;

        /**
         * Synchronized because several download threads report at once; 750 downloaded out of 3000
         * gives 25, and a notification goes out only when that number changes.
         */
        void dataDownloaded(final int len) {
            synchronized (sync) {
                downloaded += len;
                extra.put("downloaded", downloaded);

                if (mTotalUpdateLenght <= 0)
                    return;

                int newProgress = (int) (100f * downloaded / mTotalUpdateLenght);
                if (newProgress != progress) {
                    progress = newProgress;
                    NotificationCenter.postNotification("background_update.download", extra);
                }
            }
        }
    }

    /**
     * Counts bytes passed through the stream, used both for download wrapping and for processing
     * progress.
     */
    private class UpdateInputStream extends BufferedInputStream {

        UpdateInputStream(InputStream stream) {
            super(stream);
        }

        private int bytesRead = 0;

        @Override
        public synchronized int read() throws IOException {
            int res = super.read();
            if (res != -1) {
                bytesRead++;
            }
            return res;
        }

        @Override
        public int read(@NonNull byte[] buf) throws IOException {
            return read(buf, 0, buf.length);
        }

        @Override
        public synchronized int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
            int readBytes = super.read(buffer, offset, length);
            if (readBytes != -1) {
                bytesRead += readBytes;
            }
            return readBytes;
        }



        int getBytesRead() {
            return bytesRead;
        }
    }
}
