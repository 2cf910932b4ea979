// Stand-in for the SDK's report servers: the hosts under .example that ReportConfig,
// DeviceUtil.sendReport and AdServingSdk's error log post to. A run maps those names to this
// machine with -Djdk.net.hosts.file=stubs/hosts, and the https side serves the PKCS12 store named
// by -Djavax.net.ssl.trustStore (made here with keytool when missing; SAN = every host in the
// hosts file), which the client trusts. Runnable alone (as root, for ports 80 and 443):
//   java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub-servers.p12 \
//        -Djavax.net.ssl.trustStorePassword=stubpass stubs/server/reportserver/ReportServer.java
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportServer {
    /** Each request as printed: method, host, path and decoded body. */
    public static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private static HttpServer http;
    private static HttpsServer https;

    public static void main(String[] args) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        String store = System.getProperty("javax.net.ssl.trustStore", "target/stub-servers.p12");
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass");
        if (!new File(store).exists()) {
            List<String> names = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
                String[] fields = line.trim().split("\\s+");
                for (int i = 1; i < fields.length; i++) {
                    names.add("dns:" + fields[i]);
                }
            }
            new File(store).getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", store, "-storetype", "PKCS12",
                    "-storepass", password, "-keypass", password, "-alias", "stub", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=report.example", "-ext", "SAN=" + String.join(",", names)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", ReportServer::handle);
            server.start();
        }
        System.out.println("report servers listening on " + loopback.getHostAddress() + ":80 and :443");
    }

    public static synchronized void stop() {
        http.stop(0);
        https.stop(0);
        http = null;
        https = null;
    }

    private static void handle(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) {
                for (String pair : body.split("&")) {
                    if (pair.startsWith("data=")) {
                        body = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                    }
                }
            }
            String line = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI() + " " + body;
            System.out.println("[report server] " + line);
            received.add(line);

            byte[] answer = answer(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /**
     * A report (msgType 0 to 4) gets {"code":0,"msg":…}, routing "register" for a registration and
     * "infull" for a recharge; the update request (msgType 5) gets a URL made from its appId and
     * appVersion; anything else gets {"code":0}.
     */
    static String answer(String body) {
        String msgType = find(body, "\"msgType\":(\\d+)");
        if (msgType == null) {
            return "{\"code\":0}";
        }
        switch (msgType) {
            case "1":
                return "1".equals(find(body, "\"actionType\":(\\d+)")) ? "{\"code\":0,\"msg\":\"register\"}" : "{\"code\":0,\"msg\":\"\"}";
            case "2":
                return "{\"code\":0,\"msg\":\"infull\"}";
            case "5":
                return "{\"code\":0,\"url\":\"https://download.example/" + find(body, "\"appId\":\"([^\"]*)\"")
                        + "/" + find(body, "\"appVersion\":\"([^\"]*)\"") + ".apk\"}";
            default:
                return "{\"code\":0,\"msg\":\"\"}";
        }
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
