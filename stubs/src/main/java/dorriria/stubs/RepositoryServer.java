package dorriria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the public repository server, which can't be had here: serves a directory tree as
 * HttpRepository reads it. GET of a file gives its bytes; "?command=list" on a directory gives a
 * JSON array of its entries, directories ending in '/'; "?command=isDir" gives true or false.
 * A doubled '/' in a path is taken as one.
 *
 * <pre>java -cp dorriria-stubs-0.7.jar dorriria.stubs.RepositoryServer DIRECTORY PORT</pre>
 */
public class RepositoryServer {

    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(root, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String query = exchange.getRequestURI().getQuery();
        File f = new File(root, path);
        if ("command=isDir".equals(query)) {
            reply(exchange, 200, Boolean.toString(f.isDirectory()).getBytes(StandardCharsets.UTF_8));
        } else if ("command=list".equals(query) && f.isDirectory()) {
            StringBuilder json = new StringBuilder("[");
            String[] names = f.list();
            Arrays.sort(names);
            for (String name : names) {
                json.append(json.length() == 1 ? "" : ",").append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\""))
                        .append(new File(f, name).isDirectory() ? "/" : "").append('"');
            }
            reply(exchange, 200, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        } else if (query == null && f.isFile()) {
            reply(exchange, 200, Files.readAllBytes(f.toPath()));
        } else {
            reply(exchange, 404, ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " at http://localhost:" + args[1] + "/");
    }
}
