/*
 * Stand-in for the product's config API, which can't be had here. It listens where the app's
 * api_url points on this machine (http://127.0.0.1:8080/config, see src/main/res/values/strings.xml)
 * and answers each GET of that path with
 * {"status":"SUCCESS","data":{"websiteApkWebsiteURL": HOME_URL}}.
 *
 * Run with the JDK alone: java stubs/ConfigServer.java HOME_URL
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ConfigServer {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java stubs/ConfigServer.java HOME_URL");
            System.exit(2);
        }
        String home = args[0].replace("\\", "\\\\").replace("\"", "\\\"");
        byte[] body = ("{\"status\":\"SUCCESS\",\"data\":{\"websiteApkWebsiteURL\":\"" + home + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/config", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("config API stand-in on http://127.0.0.1:8080/config -> " + args[0]);
    }
}
