package testsupport;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS server on this machine's port 443 for the placeholder hosts the code names
 * (src/test/resources/hosts points them at 127.0.0.1). Tests say what each path answers;
 * the JVM is made to trust the server's self-signed certificate. Start one per test, close it after.
 */
public final class LocalHttpsServer implements AutoCloseable {
    public static final String[] HOSTS = {"cdn.configs.example", "cdn-prod.ads-host.example", "t.tracking.example",
            "cdn.vendor.example", "analytics.vendor.example", "popup.vendor.example"};
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** One request as received: method, host, path with query, body. */
    public static final class Request {
        public final String method, host, pathAndQuery, body;

        Request(String method, String host, String pathAndQuery, String body) {
            this.method = method;
            this.host = host;
            this.pathAndQuery = pathAndQuery;
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private LocalHttpsServer(HttpsServer server) {
        this.server = server;
    }

    public static LocalHttpsServer start() throws Exception {
        SSLContext ssl = sslContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((h, s) -> true);
        HttpsServer https = bind443();
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        LocalHttpsServer local = new LocalHttpsServer(https);
        https.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            local.requests.add(new Request(exchange.getRequestMethod(),
                    exchange.getRequestHeaders().getFirst("Host"), path, body));
            Object[] answer = local.find(path);
            byte[] out = answer == null ? new byte[0] : ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            if (answer != null && answer.length > 2) {
                String[] headers = (String[]) answer[2];
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
                }
            }
            exchange.sendResponseHeaders(answer == null ? 404 : (Integer) answer[0], out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        https.start();
        return local;
    }

    /** Port 443 may be held a while by another test run on this machine: wait for it. */
    private static HttpsServer bind443() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
            } catch (java.net.BindException taken) {
                if (attempt > 600) {
                    throw taken;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Answers requests whose path (with query) starts with pathPrefix; the longest prefix wins. */
    public LocalHttpsServer answer(String pathPrefix, int status, String body) {
        answers.put(pathPrefix, new Object[]{status, body});
        return this;
    }

    /** Same, with response headers given as name, value, name, value… (e.g. a redirect's Location). */
    public LocalHttpsServer answer(String pathPrefix, int status, String body, String... headers) {
        answers.put(pathPrefix, new Object[]{status, body, headers});
        return this;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private Object[] find(String path) {
        String best = null;
        for (String prefix : answers.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : answers.get(best);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static synchronized SSLContext sslContext() throws Exception {
        File store = new File("target/test-https.jks");
        if (!store.exists()) {
            StringBuilder san = new StringBuilder("san=dns:localhost");
            for (String host : HOSTS) {
                san.append(",dns:").append(host);
            }
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", san.toString(), "-keystore", store.getPath(),
                    "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            readAll(keytool.getInputStream());
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
