package com.ralnotor.troposphere.utils.bson;

/** A BSON document that cannot be read. */
public class BSONException extends Exception {
    /**
     * Carries only a message, with no cause attached.
     */
    public BSONException(String message) {
        super(message);
    }
}
