/*
 * Stand-in for the GitHub releases API (api.github.com) that GitHubReleaseChecker reads.
 * Serves GET /repos/example-dev/Motorola-Tweak-Mod/releases on 127.0.0.1 with the JSON array
 * (tag_name, draft, prerelease) in the file it is given, read on each request; 500 while that
 * file is missing, 400 when a header the checker sends is missing.
 * Start: java -cp <classes> releases.ReleaseServer <releases.json> [port]   (prints the URL)
 * and point the checker at it: -Daltarex.release_api_url=<that URL>
 */
package releases;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ReleaseServer implements AutoCloseable {
    private static final String PATH = "/repos/example-dev/Motorola-Tweak-Mod/releases";
    private static final String[] HEADERS = {"Accept", "Cache-Control", "X-GitHub-Api-Version", "User-Agent"};

    private final HttpServer server;
    private final Path file;

    public ReleaseServer(Path file, int port) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The URL to give the checker. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?per_page=100";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String missing = null;
        for (String header : HEADERS) {
            if (exchange.getRequestHeaders().getFirst(header) == null) missing = header;
        }
        if (missing != null) {
            code = 400;
            body = ("{\"message\":\"missing " + missing + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (!Files.exists(file)) {
            code = 500;
            body = "{\"message\":\"Server Error\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReleaseServer server = new ReleaseServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.url());
    }
}
