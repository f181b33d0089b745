// Stand-in for the vendor's licence activation server, which can't be had here. It serves the two paths that
// PremiumHelper posts to on 127.0.0.1 and always refuses: it never answers "success". Not packaged.
package example.vendor.activation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ActivationServer {
    private final HttpServer server;

    private ActivationServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free port of 127.0.0.1. */
    public static ActivationServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ActivationServer::handle);
        server.start();
        return new ActivationServer(server);
    }

    /** The address to give PremiumHelper in place of the vendor's. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean volume = path.equals("/app_resources/volume_activation.php");
        int status = 200;
        String answer;
        if (volume || path.equals("/app_resources/activate_product.php")) {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            answer = "Refused: product " + form.get("id") + " can't be activated here"
                    + (volume ? " (volume licence, phrase " + form.get("phrase") + ")" : "")
                    + "; this stand-in activates nothing.";
        } else {
            status = 404;
            answer = "Not found";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in until stopped, printing its address. */
    public static void main(String[] args) throws IOException {
        System.out.println(start().url());
    }
}
