package com.ralnotor.troposphere.logger;

import com.android.volley.Request;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.utils.IOUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jsonmap.JSONObject;

/**
 * Sends feedback to a URL as a JSON POST through the app's request path: {"data": the given
 * data, "logs": {file name: its text}} with each file of the "logs" document folder.
 */
public class LogFeedbackRequest {
    private final String url;
    private final JSONObject data;
    private final FeedbackRequestListener listener;

    public LogFeedbackRequest(String url, JSONObject data, FeedbackRequestListener listener) {
        this.url = url;
        this.data = data;
        this.listener = listener;
    }

    public CacheRequest execute() {
        JSONObject logs = new JSONObject();
        // getDocumentDir makes the folder. listFiles gives null only when the folder cannot be
        // listed, and that case is sent as no logs.
        File[] files = IOUtil.getDocumentDir(BaseApp.getInstance(), "logs").listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                // Each file is read whole into memory as UTF-8. A file that cannot be read is left
                // out instead of failing the request.
                logs.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
        // E.g. {"data": {...}, "logs": {"app.log": "..."}}.
        byte[] body = new JSONObject("data", data, "logs", logs).getBytes();
        return new CacheRequest(url, listener, Request.Method.POST, body, "application/json").execute();
    }
}
