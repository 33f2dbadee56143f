// Stand-in for the protobuf-javame library (not served by any registry): a message that lacks a required field.
package net.jarlehansen.protobuf.javame;

public class UninitializedMessageException extends RuntimeException {
    public UninitializedMessageException(String message) {
        super(message);
    }
}
