// Tool beside the content server stand-in: makes the bundled web cache that the app ships
// (assets/database/webcache_urls.bin, webcache_meta.bin, webcache_data.bin), the form BundleCache
// reads. It fetches each URL through a ContentServer, as the app would, and keeps its status,
// headers and body. Each file is a FastVector: "FAST", its length, the record count, count + 1
// big-endian record offsets, then the records; the URLs are sorted, each record i of the meta file
// is the WebCacheMetadata of URL i and record i of the data file its body.
// Usage: BundleMaker <content folder> <signing key> <output folder> <url>...
package contentserver;

import com.ralnotor.troposphere.cache.WebCacheMetadata;

import net.jarlehansen.protobuf.javame.output.OutputWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BundleMaker {
    public static void main(String[] args) throws Exception {
        ContentServer server = new ContentServer(new File(args[0]), new File(args[1]));
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.start()));
        String[] urls = Arrays.copyOfRange(args, 3, args.length);
        Arrays.sort(urls);
        List<byte[]> keys = new ArrayList<>();
        List<byte[]> metas = new ArrayList<>();
        List<byte[]> bodies = new ArrayList<>();
        for (String url : urls) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            int status = connection.getResponseCode();
            StringBuilder headers = new StringBuilder();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.append(header.getKey()).append(": ").append(String.join(", ", header.getValue())).append('\n');
                }
            }
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            }
            ByteArrayOutputStream meta = new ByteArrayOutputStream();
            OutputWriter writer = new OutputWriter(meta);
            WebCacheMetadata.newBuilder().setStatusCode(status).setDate((int) (System.currentTimeMillis() / 1000))
                    .setFlags(0).setHeaders(headers.toString()).setFreshnessLifetime(0).build().writeFields(writer);
            writer.flush();
            keys.add(url.getBytes(StandardCharsets.UTF_8));
            metas.add(meta.toByteArray());
            bodies.add(body);
        }
        server.stop();
        File out = new File(args[2]);
        out.mkdirs();
        write(new File(out, "webcache_urls.bin"), keys);
        write(new File(out, "webcache_meta.bin"), metas);
        write(new File(out, "webcache_data.bin"), bodies);
    }

    private static void write(File file, List<byte[]> records) throws IOException {
        int start = 12 + 4 * (records.size() + 1);
        int length = start + records.stream().mapToInt(r -> r.length).sum();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("FAST");
            out.writeInt(length);
            out.writeInt(records.size());
            int offset = start;
            out.writeInt(offset);
            for (byte[] record : records) {
                offset += record.length;
                out.writeInt(offset);
            }
            for (byte[] record : records) {
                out.write(record);
            }
        }
    }
}
