// STAND-IN: the symbol store that ProguardArtifactUploadTask uploads the ProGuard mapping to.
// A small HTTPS server for this machine: POST /v2/store/proguard takes the multipart fields
// app, token, id and file (mapping.txt) with the header X-EM-AID, stores the file as
// <dir>/<app>/<id>/mapping.txt and answers 200; a token that is not the app's own gets 403.
// Run by stubs/symbol-store.sh: java SymbolStore.java PORT KEYSTORE PASSWORD DIR APP=TOKEN...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SymbolStore {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final Path dir;
    private final Map<String, String> tokens = new HashMap<>();

    private SymbolStore(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        SymbolStore store = new SymbolStore(Paths.get(args[3]));
        for (int i = 4; i < args.length; i++) {
            String[] appAndToken = args[i].split("=", 2);
            store.tokens.put(appAndToken[0], appAndToken[1]);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v2/store/proguard", store::handle);
        server.start();
        System.out.println("Symbol store listening on https://localhost:" + args[0] + ", storing into " + args[3]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = store(exchange);
        } catch (RuntimeException e) {
            status = 400;
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private int store(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return 405;
        }
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            return 400;
        }
        Map<String, String> fields = parseMultipart(exchange.getRequestBody().readAllBytes(), boundary.group(1));
        String app = fields.get("app");
        String id = fields.get("id");
        if (app == null || id == null || fields.get("file") == null
                || !app.equals(exchange.getRequestHeaders().getFirst("X-EM-AID"))
                || !id.matches("[A-Za-z0-9-]+") || !app.matches("[A-Za-z0-9]+")) {
            return 400;
        }
        if (!tokens.containsKey(app) || !tokens.get(app).equals(fields.get("token"))) {
            return 403;
        }
        Path mapping = dir.resolve(app).resolve(id).resolve("mapping.txt");
        Files.createDirectories(mapping.getParent());
        Files.write(mapping, fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
        return 200;
    }

    /**
     * Form fields by name; ISO-8859-1 keeps every byte of a field as one char.
     */
    private static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            Matcher name = FIELD_NAME.matcher(part.substring(0, headersEnd));
            if (name.find()) {
                fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        return fields;
    }
}
