/*
 * Stand-in for the anonymous usage statistics server (http://stats.example/gamestats/submit, which
 * is gone). It listens on 127.0.0.1, keeps the query of every GET to /gamestats/submit and answers
 * 200 with the client id: the one the GET carries, or a new one for a client that has none. Other
 * paths answer 404. Point the game at it with the system property bdtc.stats.url = getAddress().
 */
package net.norvalix.bdtc.stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class StatsServer implements HttpHandler {

    private final HttpServer server;
    private final List<String> queries = new ArrayList<String>();
    private int clientCount;

    /**
     * @param port 0 for any free port
     */
    public StatsServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gamestats/submit", this);
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gamestats/submit";
    }

    /**
     * The decoded queries received so far, oldest first.
     */
    public synchronized List<String> getQueries() {
        return new ArrayList<String>(queries);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final String query = exchange.getRequestURI().getRawQuery();
        String clientId = null;
        synchronized (this) {
            queries.add(URLDecoder.decode(query == null ? "" : query, "UTF-8"));
            for (final String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("clientId=")) {
                    clientId = URLDecoder.decode(pair.substring(9), "UTF-8");
                }
            }
            if (clientId == null) {
                clientId = "client" + (++clientCount);
            }
        }
        final byte[] body = clientId.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
