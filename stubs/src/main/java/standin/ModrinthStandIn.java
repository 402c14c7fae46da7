// Stand-in for Modrinth's version endpoint, the one that qRTP's update check asks: an HTTPS server
// on 127.0.0.1 answering GET /v2/project/{project}/version with the versions it is given, newest
// first. Its certificate (stubs/modrinth/keystore.p12) names api.modrinth.com.
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Answers GET on one project's version path with the given versions as JSON objects holding only
 * version_number, whereas Modrinth sends whole version objects with ids, files and dates; the
 * query string is ignored, so filters such as loaders or game_versions change nothing here, unlike
 * on Modrinth.
 */
public class ModrinthStandIn {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final String project;
    private final List<String> versions;

    public ModrinthStandIn(int port, String keystore, String project, List<String> versions) throws IOException, GeneralSecurityException {
        this.project = project;
        this.versions = versions;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        System.out.println("[modrinth] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        boolean known = exchange.getRequestMethod().equals("GET") && path.equals("/v2/project/" + project + "/version");
        String body = known
                ? versions.stream().map(version -> "{\"version_number\":\"" + version + "\"}").collect(Collectors.joining(",", "[", "]"))
                : "{\"error\":\"not_found\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(known ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * java -cp standin-server.jar standin.ModrinthStandIn PROJECT VERSION... (newest first); the
     * keystore is stubs/modrinth/keystore.p12 unless -Dkeystore names another, the port 443 unless
     * -Dport does.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -cp standin-server.jar standin.ModrinthStandIn PROJECT VERSION...");
            System.exit(2);
        }
        new ModrinthStandIn(Integer.getInteger("port", 443), System.getProperty("keystore", "stubs/modrinth/keystore.p12"),
                args[0], Arrays.asList(args).subList(1, args.length));
        System.out.println("[modrinth] Serving " + args[0] + " versions " + String.join(", ", Arrays.asList(args).subList(1, args.length)) + " on 127.0.0.1");
    }
}
