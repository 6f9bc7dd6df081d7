/*
 * Replacement for the imaging server, for the one endpoint that the plugin calls: GET
 * /api/open/about answers JSON with analyzerVersion and analyzerMinVersion taken from the
 * arguments, and every other path answers 404. It listens on localhost only.
 *
 * Run as a single-file program: java stubs/ImagingServer.java <port> <analyzerVersion> <analyzerMinVersion>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ImagingServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String about = "{\"analyzerVersion\": \"" + args[1] + "\", \"analyzerMinVersion\": \"" + args[2] + "\"}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean found = "GET".equals(exchange.getRequestMethod())
                    && "/api/open/about".equals(exchange.getRequestURI().getPath());
            byte[] body = (found ? about : "{\"error\": \"not found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Imaging server replacement listening on http://localhost:" + port + "/");
    }
}
