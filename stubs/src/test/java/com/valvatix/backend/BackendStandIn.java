// Stand-in for the app's backend, which can't be had here: a small HTTP server on loopback that
// answers the two calls of ApiService from a JSON data file of users. Used by the start command
// and the tests only.
package com.valvatix.backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackendStandIn implements AutoCloseable {
    /** One user of the data file: the times of their posts and their daily follower totals. */
    static final class User {
        List<String> scheduledPosts = Collections.emptyList();
        List<Integer> dailyFollowers = Collections.emptyList();
    }

    private final Gson gson = new Gson();
    private final Map<String, User> users;
    private final HttpServer server;
    /** How many requests have arrived. */
    public final AtomicInteger requests = new AtomicInteger();

    /** Starts on 127.0.0.1 and a free port, serving the users of the given JSON, keyed by user id. */
    public BackendStandIn(String usersJson) throws IOException {
        users = gson.fromJson(usersJson, new TypeToken<Map<String, User>>() { }.getType());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to store as the widget's _baseurl; any base path works. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        List<String> path = Arrays.asList(exchange.getRequestURI().getPath().split("/"));
        int posts = path.indexOf("getCurrentlyScheduledPostsCount");
        int analytics = path.indexOf("getFollowersAnalytics");
        Object answer = null;
        if (posts >= 0 && posts == path.size() - 2 && users.containsKey(path.get(posts + 1))) {
            answer = Collections.singletonMap("currentlyScheduledPostsCount",
                    users.get(path.get(posts + 1)).scheduledPosts.stream()
                            .filter(time -> Instant.parse(time).isAfter(Instant.now())).count());
        } else if (analytics >= 0 && analytics == path.size() - 3 && "1".equals(path.get(analytics + 2))
                && users.containsKey(path.get(analytics + 1))) {
            List<Integer> totals = users.get(path.get(analytics + 1)).dailyFollowers;
            List<Integer> differences = new ArrayList<>();
            for (int i = 1; i < totals.size(); i++) {
                differences.add(totals.get(i) - totals.get(i - 1));
            }
            answer = Collections.singletonMap("dailyDifference", differences);
        }
        byte[] body = (answer == null ? "{\"error\":\"not found\"}" : gson.toJson(answer))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
