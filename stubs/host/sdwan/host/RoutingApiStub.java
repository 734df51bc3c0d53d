/*
 * Stand-in for the routing API server (HTTP): serves the list files of a folder
 * (direct-cidrs.txt, cn-ip.txt, policy-domains.txt, gfwlist.txt) at /v1/routing/<list>, with
 * /v1/routing/<list>/meta giving updated_unix, etag and the entry count, an ETag header, 304 for a
 * matching If-None-Match, and 404 for a list with no file.
 */
package sdwan.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class RoutingApiStub implements Closeable {
    private final HttpServer server;

    public RoutingApiStub(int port, File folder, PrintStream out) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/routing/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath().substring("/v1/routing/".length());
                boolean meta = path.endsWith("/meta");
                String list = meta ? path.substring(0, path.length() - 5) : path;
                File file = new File(folder, list + ".txt");
                if (list.contains("/") || !file.isFile()) {
                    out.println("api GET " + exchange.getRequestURI() + " -> 404");
                    send(exchange, 404, "not found");
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                String etag = etag(body);
                if (meta) {
                    int count = 0;
                    for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                        if (!line.trim().isEmpty() && !line.trim().startsWith("#")) count++;
                    }
                    String countKey = list.equals("direct-cidrs") || list.equals("cn-ip") ? "cidr_count" : "domain_count";
                    out.println("api GET " + exchange.getRequestURI() + " -> 200 etag=" + etag + " " + countKey + "=" + count);
                    send(exchange, 200, "{\"updated_unix\":" + file.lastModified() / 1000 + ",\"etag\":\"" + etag + "\",\"" + countKey + "\":" + count + "}");
                    return;
                }
                String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
                if (ifNoneMatch != null && ifNoneMatch.replace("\"", "").equals(etag)) {
                    out.println("api GET " + exchange.getRequestURI() + " -> 304");
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
                out.println("api GET " + exchange.getRequestURI() + " -> 200 (" + body.length + " bytes)");
                exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            } catch (Exception e) {
                out.println("api: " + e);
                send(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
    }

    private static String etag(byte[] body) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b));
        return hex.substring(0, 16);
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
