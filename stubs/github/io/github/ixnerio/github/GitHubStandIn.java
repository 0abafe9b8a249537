/*
 * Stand-in for GitHub's API (which can't be reached here), for the tests: a small HTTP server on
 * 127.0.0.1 holding one repository's commit history and its latest release. It answers
 * /releases/latest, /compare/BASE...HEAD and the download of the release's asset; anything else
 * is 404. The system property gr2port.github points the app at address().
 */
package io.github.ixnerio.github;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GitHubStandIn implements AutoCloseable {
    private final HttpServer server;
    /** The commits, oldest first. */
    private final List<String> history = new ArrayList<>();
    private String tag, commit, name, notes, asset;
    private byte[] zip;
    /** While set, a download sends its headers and waits for it before the body, as a slow network does. */
    public volatile CountDownLatch gate;

    public GitHubStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public GitHubStandIn commit(String id) {
        history.add(id);
        return this;
    }

    /** Tags the latest commit as the release, with one asset. */
    public GitHubStandIn release(String tag, String name, String notes, String asset, byte[] zip) {
        this.tag = tag;
        this.commit = history.get(history.size() - 1);
        this.name = name;
        this.notes = notes;
        this.asset = asset;
        this.zip = zip;
        return this;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (tag != null && path.equals("/releases/latest")) {
                send(exchange, new JSONObject().put("tag_name", tag).put("name", name)
                    .put("body_html", notes).put("assets", new JSONArray().put(new JSONObject()
                        .put("name", asset).put("browser_download_url", address() + "/download/" + asset))));
            } else if (path.startsWith("/compare/") && path.contains("...")) {
                String[] ends = path.substring("/compare/".length()).split("\\.\\.\\.", 2);
                int base = history.indexOf(ends[0]);
                int head = history.indexOf(ends[1].equals(tag) ? commit : ends[1]);
                if (base < 0 || head < 0) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, new JSONObject().put("status", head > base ? "ahead"
                        : head == base ? "identical" : "behind"));
                }
            } else if (asset != null && path.equals("/download/" + asset)) {
                exchange.sendResponseHeaders(200, zip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    CountDownLatch wait = gate;
                    if (wait != null) wait.await();
                    out.write(zip);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
