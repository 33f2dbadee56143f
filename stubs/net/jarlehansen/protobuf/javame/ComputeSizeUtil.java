// Stand-in for the protobuf-javame library (not served by any registry): encoded field sizes, by protobuf-java's CodedOutputStream.
package net.jarlehansen.protobuf.javame;

import com.google.protobuf.CodedOutputStream;

public final class ComputeSizeUtil {
    public static int computeIntSize(int fieldNumber, int value) {
        return CodedOutputStream.computeInt32Size(fieldNumber, value);
    }

    public static int computeStringSize(int fieldNumber, String value) {
        return CodedOutputStream.computeStringSize(fieldNumber, value);
    }
}
