// Stand-in for the protobuf-javame library (not served by any registry): writes proto2 fields, by protobuf-java's CodedOutputStream.
package net.jarlehansen.protobuf.javame.output;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class OutputWriter {
    private final CodedOutputStream out;

    public OutputWriter(OutputStream out) {
        this.out = CodedOutputStream.newInstance(out);
    }

    public void writeInt(int fieldNumber, int value) throws IOException {
        out.writeInt32(fieldNumber, value);
    }

    public void writeString(int fieldNumber, String value) throws IOException {
        out.writeString(fieldNumber, value);
    }

    public void flush() throws IOException {
        out.flush();
    }
}
