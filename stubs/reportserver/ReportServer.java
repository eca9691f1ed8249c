/*
 * Stand-in for the app's report server, which can't be had here. JDK only: it listens on
 * 127.0.0.1, takes the POSTed JSON arrays at any path, keeps and prints each record, and
 * answers 200. Start it with: java stubs/reportserver/ReportServer.java [port]
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReportServer {

    private final HttpServer server;
    /** Each entry is {path, record}. */
    private final List<String[]> records = new ArrayList<>();

    /** Port 0 takes any free port. */
    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public ReportServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The records posted to the given path, oldest first. */
    public synchronized List<String> records(String path) {
        List<String> found = new ArrayList<>();
        for (String[] entry : records) {
            if (entry[0].equals(path)) {
                found.add(entry[1]);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        for (String record : split(body)) {
            synchronized (this) {
                records.add(new String[]{path, record});
            }
            System.out.println(path + " " + record);
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The top-level elements of a JSON array, as text. */
    static List<String> split(String array) {
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                if (++depth == 2 && start < 0) {
                    start = i;
                }
            } else if (c == ']' || c == '}') {
                if (--depth == 1 && start >= 0) {
                    elements.add(array.substring(start, i + 1));
                    start = -1;
                }
            }
        }
        return elements;
    }

    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("report server on http://127.0.0.1:" + server.getPort() + "/");
    }
}
