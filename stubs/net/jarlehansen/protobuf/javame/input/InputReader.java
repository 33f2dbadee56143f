// Stand-in for the protobuf-javame library (not served by any registry): reads proto2 fields, by protobuf-java's CodedInputStream.
package net.jarlehansen.protobuf.javame.input;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;

import java.io.IOException;
import java.io.InputStream;

public class InputReader {
    private final CodedInputStream in;
    private final UnknownTagHandler unknownTagHandler;
    private int previousTag;

    public InputReader(byte[] data, UnknownTagHandler unknownTagHandler) {
        this(CodedInputStream.newInstance(data), unknownTagHandler);
    }

    public InputReader(InputStream input, UnknownTagHandler unknownTagHandler) {
        this(CodedInputStream.newInstance(input), unknownTagHandler);
    }

    private InputReader(CodedInputStream in, UnknownTagHandler unknownTagHandler) {
        this.in = in;
        this.unknownTagHandler = unknownTagHandler;
    }

    /** The next field's number, 0 at the end of the input. */
    public int getNextFieldNumber() throws IOException {
        previousTag = in.readTag();
        return WireFormat.getTagFieldNumber(previousTag);
    }

    public int readInt(int fieldNumber) throws IOException {
        return in.readInt32();
    }

    public String readString(int fieldNumber) throws IOException {
        return in.readString();
    }

    /** Passes over the content of the field just read, told to the unknown tag handler. */
    public void getPreviousTagDataTypeAndReadContent() throws IOException {
        unknownTagHandler.unknownTag(WireFormat.getTagFieldNumber(previousTag));
        in.skipField(previousTag);
    }
}
