// Stand-in for the protobuf-javame library (not served by any registry): the default handler, which passes unknown fields over.
package net.jarlehansen.protobuf.javame.input.taghandler;

public class DefaultUnknownTagHandlerImpl implements UnknownTagHandler {
    public static UnknownTagHandler newInstance() {
        return new DefaultUnknownTagHandlerImpl();
    }

    @Override
    public void unknownTag(int fieldNumber) {
    }
}
