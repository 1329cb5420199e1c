// TEST/TRY-ONLY stand-in for the app's update host (https://updates.example). Not for production.
// Serves one manifest, GET /downloads/app-android.json, in the form AppRelease.parse reads; 404 otherwise.
// Run: java stubs/update-server/UpdateServer.java --port 0 --keystore stub-tls.p12 --password changeit
//        --version 0.9.1 --code 901 --apk FILE [--notes-en TEXT] [--notes-ru TEXT] [--min-sdk 26]
// Prints one line "listening on PORT"; stops when stdin closes or on SIGTERM.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import javax.net.ssl.*;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>(Map.of("--port", "0", "--min-sdk", "26", "--notes-en", "", "--notes-ru", ""));
        for (int i = 0; i + 1 < args.length; i += 2) a.put(args[i], args[i + 1]);
        for (String k : List.of("--keystore", "--password", "--version", "--code", "--apk"))
            if (!a.containsKey(k)) { System.err.println("missing " + k); System.exit(2); }
        byte[] apk = Files.readAllBytes(Path.of(a.get("--apk")));
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        String v = a.get("--version");
        byte[] body = ("{\"schemaVersion\":1,\"applicationId\":\"link.gaudiya.sandhya\""
                + ",\"versionCode\":" + Long.parseLong(a.get("--code"))
                + ",\"versionName\":" + q(v)
                + ",\"apkUrl\":" + q("https://apk-host.example/Sandhya-" + v + ".apk")
                + ",\"bytes\":" + apk.length + ",\"sha256\":\"" + sha + "\""
                + ",\"minSdk\":" + Integer.parseInt(a.get("--min-sdk"))
                + ",\"notes\":{\"ru\":" + q(a.get("--notes-ru")) + ",\"en\":" + q(a.get("--notes-en")) + "}}\n")
                .getBytes(StandardCharsets.UTF_8);

        char[] pw = a.get("--password").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a.get("--keystore"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), Integer.parseInt(a.get("--port"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            try (ex) {
                boolean ok = ex.getRequestURI().getPath().equals("/downloads/app-android.json");
                boolean get = ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD");
                byte[] out = ok && get ? body : (ok ? "method not allowed\n" : "not found\n").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", ok && get ? "application/json" : "text/plain; charset=utf-8");
                boolean head = ex.getRequestMethod().equals("HEAD");
                ex.sendResponseHeaders(ok ? (get ? 200 : 405) : 404, head ? -1 : out.length);
                if (!head) ex.getResponseBody().write(out);
            }
        });
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
        try { while (System.in.read() != -1) { } } catch (IOException ignored) { }
        System.exit(0);
    }

    /** JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
