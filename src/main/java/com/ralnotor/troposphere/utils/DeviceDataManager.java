/*
 * Keeps a key/value record of device data and uploads changes to a configured server. Both the
 * pending values and the values the server last accepted are kept in shared preferences, so
 * pending data survives restarts. Callers, including the send action, merge values through send,
 * which drops values already accepted, saves, and schedules an upload thread after a short delay.
 * Each scheduling call stamps a new token, so only the most recently scheduled thread uploads. The
 * upload is a signed PUT: success moves values into the sent record, and failure reschedules after
 * three minutes. get reads the stored data back through the web cache using the same credentials.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

public class DeviceDataManager implements ActionHandler {
    public static final String TAG = "devdm";

    /**
     * Mixed into the password hash; the secret itself never appears in the request.
     */
    private static final byte[] SECRET = "SECRET_PLACEHOLDER".getBytes();

    private static final String PREF_NAME = "device_data_manager";
    private static final String TO_SEND_PREF = "device_data_manager.to_send";
    private static final String SENT_PREF = "device_data_manager.sent";
    private static final String DEVICE_DATA_ID_PREF = "device_data_manager.device_data_id";
    
    // delay for sending device data info (in milliseconds)
    private static final int SEND_DELAY = 3000;
    
    // delay for sending device data info on error (in milliseconds)
    private static final int ERROR_SEND_DELAY = 1000 * 60 * 3;

    /**
     * Values waiting for upload and values the server has acknowledged; save() writes both back as
     * JSON strings.
     */
    private final JSONObject to_send;
    private final JSONObject sent;
    /**
     * Template URL from config containing {{device_id}} and {{shortname}} markers; when it is
     * absent, defer_send returns early and nothing is uploaded.
     */
    private final String serverUrl;
    private String deviceDataId;
    /**
     * Stamp of the latest scheduling call; a SendThread carrying an older stamp does nothing.
     */
    private long token;
    
    private static DeviceDataManager instance;

    /**
     * On first run a device id is created and stored, and everything previously sent is queued
     * again so the server receives the full record under the new id. The database name list is
     * queued whenever it differs from the last list sent.
     */
    private DeviceDataManager() {
        to_send = load_preferences(TO_SEND_PREF);
        sent = load_preferences(SENT_PREF);
        serverUrl = Config.opt("device_data_manager.server_url");

        deviceDataId = prefs().getString(DEVICE_DATA_ID_PREF, null);
        if (deviceDataId == null) {
            deviceDataId = Utils.getVendorId();
            prefs().edit().putString(DEVICE_DATA_ID_PREF, deviceDataId).apply();
            to_send.putAll(sent);
            sent.clear();
            save();
        }

        ArrayList<String> dbNames = WebCache.getInstance().getHelper().getDatabaseNames();
        if (!dbNames.equals(sent.get("db_names"))) {
            to_send.put("db_names", dbNames);
        }

        defer_send();
    }

    /**
     * Reads the server URL through getString rather than opt, so a missing entry raises the config
     * error dialog.
     */
    public static void requireDeviceData() {
        Config.getString("device_data_manager.server_url");
    }

    private static SharedPreferences prefs() {
        return BaseApp.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing preference yields an empty object.
     */
    private static JSONObject load_preferences(String key) {
        SharedPreferences prefs = prefs();
        String json = prefs.getString(key, "{}");
        return new JSONObject(json);
    }

    private void save() {
        save_preferences(TO_SEND_PREF, to_send);
        save_preferences(SENT_PREF, sent);
    }

    private static void save_preferences(String key, JSONObject object) {
        SharedPreferences.Editor prefsWriter = prefs().edit();
        prefsWriter.putString(key, object.toString());
        prefsWriter.apply();

    }

    private void defer_send() {
        defer_send(SEND_DELAY);
    }

    /**
     * The token is renewed even when nothing is pending, which cancels any thread already waiting.
     */
    private synchronized void defer_send(int millis) {
        if (serverUrl == null) {
            return;
        }

        token = System.nanoTime();
        if (!to_send.isEmpty()) {
            new SendThread(millis, token).start();
        }
    }

    /**
     * For each key, a null or never-sent value is queued, a value equal to the sent one is taken
     * off the queue, and a changed value is queued. For example, if sent holds a=1,
     * send({a:1,b:2}) removes a from the queue and queues b.
     */
    public synchronized void send(JSONObject data) {
        for (String key : data.keySet()) {
            Object o = data.get(key);
            if (o == null || !sent.containsKey(key)) {
                to_send.put(key, o);
            } else if (o.equals(sent.get(key))) {
                to_send.remove(key);
            } else {
                to_send.put(key, o);
            }
        }
        save();
        defer_send();
    }

    /**
     * Holds the lock during the network call, so send and defer_send wait until the request
     * finishes. platform_id is added only while the acknowledged value differs from PLATFORM_ID. A
     * successful send records it in sent, so it goes out again only after that entry is reset.
     */
    private synchronized void _send_data(long token) throws JSONException,
            NoSuchAlgorithmException, IOException,
            InterruptedException, ExecutionException {
        if (to_send.isEmpty() || token != this.token) {
            return;
        }

        // Works on a copy so that adding platform_id does not put it into to_send.
        JSONObject data = Utils.deepCopy(to_send);
        if (sent.optInt("platform_id", 0) != Config.PLATFORM_ID) {
            data.put("platform_id", Config.PLATFORM_ID);
        }

        String body = data.toString();
        byte[] bytes = body.getBytes("utf-8");

        // The password is SHA-256 over the secret, the body bytes, the device id and the short
        // name, in that order. Reproducing it needs exactly these fields in this order and the
        // same body encoding.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(SECRET);
        digest.update(bytes);
        digest.update(deviceDataId.getBytes());
        digest.update(Config.getString("shortname").getBytes("utf-8"));
        byte[] signature = digest.digest();

        String shortname = Config.getString("shortname");
        String password = bin2hex(signature);

        String url = this.serverUrl
                .replace("{{device_id}}", deviceDataId)
                .replace("{{shortname}}", shortname);

        if (Utils.isLoggingEnabled()) {
            TropoLogger.d(TAG, "device url: %s\n%s", url, body);
        }
        URL deviceUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection)deviceUrl.openConnection();
        urlConnection
                .setRequestMethod("PUT");
        urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                Utils.format("%s:%s", shortname, password).getBytes(), Base64.NO_WRAP));

        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);

        try (OutputStream stream = urlConnection.getOutputStream()) {
            stream.write(bytes);
        }

        int responseCode = urlConnection.getResponseCode();
        urlConnection.disconnect();
        if (Utils.isLoggingEnabled()) {
            TropoLogger.d(TAG, "response code: %d", responseCode);
        }

        // Only 200 and 201 count as success; any other code reschedules after the error delay.
        if (responseCode == 200 || responseCode == 201) {
            _on_send_success(data);
        } else {
            _on_send_failure();
        }
    }

    /**
     * Pads to two hex digits per byte so leading zero bytes are kept: a 32-byte digest always
     * gives 64 characters.
     */
    private static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    /**
     * Every sent value is recorded as acknowledged, and a key leaves the queue only if its queued
     * value still equals the sent one.
     */
    private void _on_send_success(JSONObject data) {
        for (String key : data.keySet()) {
            Object o = data.get(key);
            sent.put(key, o);
            if ((o == null && to_send.get(key) == null) ||
                (o != null && o.equals(to_send.get(key)))) {
                to_send.remove(key);
            }
        }
        save();
    }

    /**
     * Retries through defer_send, which renews the token, so a later send call still replaces this
     * retry.
     */
    private void _on_send_failure() {
        if (Utils.isLoggingEnabled()) {
            TropoLogger.d(TAG, "send failure");
        }
        defer_send(ERROR_SEND_DELAY);
    }

    /**
     * Forgetting the acknowledged value means the next send of that key is queued even if the
     * value is unchanged.
     */
    public void reset(String key) {
        sent.remove(key);
        save();
    }

    /**
     * Returns the live object rather than a copy; changes made by callers are persisted only by
     * the next save.
     */
    public JSONObject getSent() {
        return sent;
    }

    public JSONObject getToSend() {
        return to_send;
    }

    /**
     * Returns null while the application instance is not available.
     */
    public static DeviceDataManager getInstance() {
        if (instance == null && BaseApp.getInstance() != null) {
            instance = new DeviceDataManager();
        }
        return instance;
    }

    private class SendThread extends Thread {
        private final int delay;
        private final long token;
        
        SendThread(int            millis,
                   long           t)
        {
            this.delay = millis;
            this.token = t;
        }

        /**
         * An interrupt during the sleep abandons this upload without rescheduling; exceptions
         * during the upload reschedule through _on_send_failure.
         */
        public void run() {
            try {
                sleep(delay);
            } catch (InterruptedException e) {
                return;
            }

            try {
                _send_data(token);
            } catch (Exception e) {
                TropoLogger.e(TAG, e, "Unable to send data");
                _on_send_failure();
            }
        }
    }

    /**
     * Only the send action is handled, and it replies ok at once without waiting for the upload;
     * any other action gets a not-found response.
     */
    @Override
    public void handleAction(String action, JSONObject args, Object tag,
            NavigationManager.ActionRequestListener listener) {
       if (action.equals("send")) {
           send(args);
           Utils.notifyAsyncListener(listener, CacheResponse.okResponse());
       } else {
           Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(action));
       }
    }

    /**
     * Builds the same Basic credentials as the upload, except that the hash leaves out the body,
     * and requests the URL through the web cache. Any local failure, such as a missing server URL,
     * answers the listener with a bad-request response.
     */
    public void get(WebCache.AsyncRequestListener listener) {
        try {
            String shortname = Config.getString("shortname");

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SECRET);
            digest.update(deviceDataId.getBytes());
            digest.update(shortname.getBytes("utf-8"));
            byte[] signature = digest.digest();
            String password = DeviceDataManager.bin2hex(signature);

            String url = serverUrl
                    .replace("{{device_id}}", deviceDataId)
                    .replace("{{shortname}}", shortname);

            String authHeader = "Basic " +
                    Base64.encodeToString(Utils.format("%s:%s", shortname, password).getBytes(), Base64.NO_WRAP);

            CacheRequest request = new CacheRequest(url, listener);
            request.addRequestHeader("Authorization", authHeader);

            WebCache.getInstance().get(request);
        } catch (Exception e) {
            Utils.notifyAsyncListener(listener, CacheResponse.badRequestResponse());
        }
    }
}
