// Stand-in for YouTube's oEmbed title service (https://www.youtube.com/oembed), which these machines
// cannot reach: an HTTP server on 127.0.0.1 (ephemeral port) answering GET /oembed?url=...&format=json
// with {"title": ...} for the video ids listed in oembed-titles.txt (one "id<TAB>title" a line, on the
// test class path) and 404 for others; any other path is a plain page answering 200.
package com.dranolio.karaokemode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class OEmbedServer implements AutoCloseable {

    private final Map<String, String> titles = new HashMap<>();
    private final HttpServer server;

    OEmbedServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                OEmbedServer.class.getResourceAsStream("/oembed-titles.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split("\t", 2);
                if (parts.length == 2)
                    titles.put(parts[0], parts[1]);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the app's "oembed_endpoint" setting. */
    String endpoint() {
        return base() + "/oembed";
    }

    /** http://127.0.0.1:PORT, under which every other path answers 200. */
    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = "<html><body>page</body></html>";
        int status = 200;
        if (exchange.getRequestURI().getPath().equals("/oembed")) {
            String title = titles.get(videoId(param(exchange.getRequestURI().getRawQuery(), "url")));
            status = title == null ? 404 : 200;
            body = title == null ? "Not Found"
                    : "{\"title\": \"" + title.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String param(String query, String name) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    /** The path of a youtu.be link, else the v= value of the link's query. */
    private static String videoId(String url) {
        if (url == null)
            return null;
        URI uri = URI.create(url.trim());
        if ("youtu.be".equals(uri.getHost()))
            return uri.getPath().substring(1);
        return param(uri.getRawQuery(), "v");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
