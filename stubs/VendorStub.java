// Stand-in for the vendor's update and licence server (not the vendor's code): a small local
// HTTPS server for trying ABSuite here. It serves the update file from stubs/absuite.properties
// and refuses every licence request: it never hands out a licence.
// Start (root, for port 443): java stubs/VendorStub.java [keystore] [password]
// The keystore is made by stubs/keygen.sh; the hosts file stubs/hosts points the names here.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorStub {

    private static final Path UPDATE_FILE = Path.of("stubs", "absuite.properties");

    public static void main(String[] args) throws Exception {
        String store = args.length > 0 ? args[0] : "target/stub.p12";
        char[] password = (args.length > 1 ? args[1] : "changeit").toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/absuite/", VendorStub::update);
        server.createContext("/license/", exchange -> reply(exchange, 403,
                "License refused: this is a local stand-in of the license server"));
        server.start();
        System.out.println("vendor stand-in listening on https://127.0.0.1:443");
    }

    private static void update(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/absuite/absuite.properties") || path.equals("/absuite/absuite-win.properties")) {
            reply(exchange, 200, Files.readString(UPDATE_FILE));
        } else {
            reply(exchange, 404, "Not found");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
