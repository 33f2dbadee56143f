// Stand-in for the protobuf-javame library (not served by any registry): reads the varint length before a delimited message.
package net.jarlehansen.protobuf.javame.input;

import com.google.protobuf.CodedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DelimitedSizeUtil {
    public static int readDelimitedSize(InputStream input) throws IOException {
        int first = input.read();
        if (first < 0) {
            throw new EOFException();
        }
        return CodedInputStream.readRawVarint32(first, input);
    }
}
