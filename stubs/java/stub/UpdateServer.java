/*
 * Runs a loopback HTTP server whose manifest path rereads the APK on every request to report its
 * size and SHA-256, or reports nothing available without a file, and whose download path returns
 * the whole file or, for a "bytes=start-end" Range header, the slice with its end clamped to the
 * last byte and status 206. A malformed range or a start past the last byte gives an empty 416.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the update server, which can't be had here. On 127.0.0.1:19390 it serves the
 * release manifest that UpdateActivity reads for one APK file (size and SHA-256 computed from the
 * file at each request; "available": false without a file) and that file, with Range support.
 * Alone: java -cp target/classes stub.UpdateServer [apk [versionCode [minimumVersion]]]
 */
public final class UpdateServer implements AutoCloseable {
    public static final int PORT = 19390;
    private static final String PACKAGE = "com.fazendotibia.client.voicelocal";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;

    public UpdateServer(final File apk, final long versionCode, final long minimumVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/manifest.json", exchange -> {
            final byte[] data = apk == null ? null : Files.readAllBytes(apk.toPath());
            final String body = data == null ? "{\"schema\":1,\"available\":false}" : String.format(Locale.ROOT,
                "{\"schema\":1,\"available\":true,\"package\":\"%s\",\"versionCode\":%d,\"minimumVersion\":%d,"
                + "\"size\":%d,\"sha256\":\"%s\",\"url\":\"http://127.0.0.1:%d/downloads/update.apk\"}",
                PACKAGE, versionCode, minimumVersion, data.length, sha256(data), PORT);
            send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/downloads/update.apk", exchange -> {
            final byte[] data = Files.readAllBytes(apk.toPath());
            final String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                send(exchange, 200, data);
                return;
            }
            final Matcher match = RANGE.matcher(range);
            final int start = match.matches() ? Integer.parseInt(match.group(1)) : data.length;
            final int end = match.matches() && !match.group(2).isEmpty()
                ? Math.min(Integer.parseInt(match.group(2)), data.length - 1) : data.length - 1;
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            send(exchange, 206, Arrays.copyOfRange(data, start, end + 1));
        });
        server.start();
    }

    private static void send(final HttpExchange exchange, final int code, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String sha256(final byte[] data) throws IOException {
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 255));
            }
            return hex.toString();
        } catch (final java.security.NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        new UpdateServer(args.length > 0 ? new File(args[0]) : null, args.length > 1 ? Long.parseLong(args[1]) : 2,
            args.length > 2 ? Long.parseLong(args[2]) : 0);
        System.out.println("Update server on http://127.0.0.1:" + PORT + "/manifest.json");
    }
}
