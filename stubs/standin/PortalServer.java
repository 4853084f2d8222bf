/*
 * Stand-in for the portal's HTTPS endpoints that the app calls, which can't be had here: the app
 * version (GET /mobile/appInfo.do), and the push users (POST /pushApp/installApp stores one,
 * POST /pushApp/unregUser removes one by phone number). It serves them on every port it is given
 * (the app uses 443 and 36001) with the self-signed certificate that the build makes
 * (target/portal.jks); the portal hostnames reach it through the test JVM's hosts file.
 */
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {
    public static final int[] PORTS = {443, 36001};

    private static final ObjectMapper mapper = new ObjectMapper();

    /** The app_version that appInfo.do answers. */
    public volatile int appVersion;
    /** Paths requested, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Users that installApp stored, by phone number (pn). */
    public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();

    private final List<HttpsServer> servers = new ArrayList<>();

    public PortalServer(int appVersion) {
        this.appVersion = appVersion;
    }

    public void start(String host, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        for (int port : PORTS) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", this::serve);
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        for (HttpsServer server : servers) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String answer = "{\"rc\":1}";
        int status = 200;
        if (path.equals("/mobile/appInfo.do")) {
            answer = "{\"android\":{\"app_version\":\"" + appVersion + "\"}}";
        } else if (path.equals("/pushApp/installApp") || path.equals("/pushApp/unregUser")) {
            Map<String, Object> body = mapper.readValue(exchange.getRequestBody(), new TypeReference<Map<String, Object>>() { });
            if (path.equals("/pushApp/installApp")) {
                body.keySet().retainAll(List.of("dRId", "pn", "auId", "n"));
                users.put((String) body.get("pn"), body);
            } else {
                users.remove((String) body.get("pn"));
            }
        } else {
            status = 404;
            answer = "{\"rc\":-1}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Started alone: PortalServer [app_version], on 127.0.0.1 (port 443 needs root). */
    public static void main(String[] args) throws Exception {
        PortalServer portal = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 1);
        portal.start("127.0.0.1", "target/portal.jks", "changeit");
        System.out.println("portal stand-in on 127.0.0.1, ports 443 and 36001, app_version " + portal.appVersion);
    }
}
