// Stand-in for the protobuf-javame library (not served by any registry): a message that knows its size and writes its fields.
package net.jarlehansen.protobuf.javame;

import net.jarlehansen.protobuf.javame.output.OutputWriter;

import java.io.IOException;

public abstract class AbstractOutputWriter {
    public abstract int computeSize();

    public abstract void writeFields(OutputWriter output) throws IOException;
}
