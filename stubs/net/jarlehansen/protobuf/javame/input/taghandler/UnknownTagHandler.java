// Stand-in for the protobuf-javame library (not served by any registry): told of each field that a message does not know.
package net.jarlehansen.protobuf.javame.input.taghandler;

public interface UnknownTagHandler {
    void unknownTag(int fieldNumber);
}
