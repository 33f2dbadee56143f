// Tool beside the content server stand-in: makes a background update changeset, the BSON file
// BackgroundUpdateThread downloads and BSONParser reads. Each record is one BSON document with
// "r" (the URL), "s" (the status, 200), "h" (the headers, one "Name: value" line each) and "v"
// (the body, binary; its headers give it a Date and ten years of freshness); a record with no
// headers and no body deletes its page.
// Usage: ChangesetMaker <out.bson> <url>=<body file> ... (<url>= for a deletion)
package contentserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ChangesetMaker {
    private static final String HEADERS = "Content-Type: text/html; charset=utf-8\nCache-Control: max-age=315360000\nDate: ";

    public static void main(String[] args) throws IOException {
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            for (int i = 1; i < args.length; i++) {
                String[] record = args[i].split("=", 2);
                ByteArrayOutputStream elements = new ByteArrayOutputStream();
                string(elements, "r", record[0]);
                if (!record[1].isEmpty()) {
                    elements.write(0x10);
                    name(elements, "s");
                    elements.writeBytes(int32(200));
                    string(elements, "h", HEADERS + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
                    byte[] body = Files.readAllBytes(new File(record[1]).toPath());
                    elements.write(0x05);
                    name(elements, "v");
                    elements.writeBytes(int32(body.length));
                    elements.write(0);
                    elements.writeBytes(body);
                }
                elements.write(0);
                out.write(int32(4 + elements.size()));
                elements.writeTo(out);
            }
        }
    }

    private static void name(ByteArrayOutputStream out, String name) {
        out.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }

    private static void string(ByteArrayOutputStream out, String name, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(0x02);
        name(out, name);
        out.writeBytes(int32(bytes.length + 1));
        out.writeBytes(bytes);
        out.write(0);
    }

    private static byte[] int32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
