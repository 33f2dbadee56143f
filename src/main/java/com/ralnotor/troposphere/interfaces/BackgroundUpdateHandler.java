package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.utils.bson.BSONParser;

import org.jsonmap.JSONObject;

/** Takes part in a background content update: its start, each record and its end. */
public interface BackgroundUpdateHandler {
    void start(JSONObject data);

    /**
     * Each record comes on its own as BSON, after start and before end.
     */
    void handleRecord(BSONParser.BSON record);

    /** @return whether this handler is done with the update */
    boolean end(boolean success);
}
