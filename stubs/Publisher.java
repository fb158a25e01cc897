/*
 * Stand-in for the game's publisher and its download server, which cannot be had here. It describes an APK as
 * a release (bytes and SHA-256 computed from the file) and signs it with the stand-in update key
 * stubs/update-private.pem, or with the PEM private key given as -Dkey=FILE.
 * Usage: java stubs/Publisher.java sign APK VERSION_CODE VERSION SEQUENCE [URL]   prints the envelope
 *        java stubs/Publisher.java serve PORT APK VERSION_CODE VERSION SEQUENCE   serves over HTTPS on localhost
 *            (key stubs/localhost.p12): /latest.json, the envelope with url https://localhost:PORT/game.apk, and
 *            /game.apk, resuming with HTTP Range (206). Trust stubs/localhost-trust.p12 (password stand-in).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Publisher {
    /** The game's signing certificate (SHA-256), as the publisher states it in every release. */
    static final String GAME_CERTIFICATE = "fc871813fecb48fc5df6da711004d800a22c8c68d9b26b446dbce99a0ecb601c";

    public static void main(String[] args) throws Exception {
        if (args[0].equals("sign")) {
            new PrintStream(System.out, true, StandardCharsets.UTF_8).println(envelope(Path.of(args[1]),
                    Long.parseLong(args[2]), args[3], Long.parseLong(args[4]), args.length > 5 ? args[5] : ""));
            return;
        }
        int port = Integer.parseInt(args[1]);
        Path apk = Path.of(args[2]);
        byte[] feed = envelope(apk, Long.parseLong(args[3]), args[4], Long.parseLong(args[5]),
                "https://localhost:" + port + "/game.apk").getBytes(StandardCharsets.UTF_8);
        char[] password = "stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(Path.of("stubs/localhost.p12")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/latest.json", exchange -> send(exchange, 200, feed, 0));
        server.createContext("/game.apk", exchange -> {
            byte[] bytes = Files.readAllBytes(apk);
            String range = exchange.getRequestHeaders().getFirst("Range");
            System.out.println("GET /game.apk" + (range == null ? "" : " Range: " + range));
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(exchange, from > 0 ? 206 : 200, bytes, from);
        });
        server.start();
        System.out.println("Serving https://localhost:" + port + "/latest.json");
    }

    /** Sends 1 KiB at a time with a short pause, so that a download of the small stand-in APK can be paused. */
    static void send(HttpExchange exchange, int code, byte[] bytes, int from) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = from; at < bytes.length; at += 1024) {
                out.write(bytes, at, Math.min(1024, bytes.length - at));
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    static String envelope(Path apk, long versionCode, String version, long sequence, String url) throws Exception {
        byte[] bytes = Files.readAllBytes(apk);
        String payload = "{\"sequence\":" + sequence + ",\"packageName\":\"com.velretec.fantasybenchmark\""
                + ",\"certificateSha256\":\"" + GAME_CERTIFICATE + "\",\"versionCode\":" + versionCode
                + ",\"version\":\"" + version + "\",\"minSdk\":26,\"url\":\"" + url + "\",\"bytes\":" + bytes.length
                + ",\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
                + "\",\"notes\":\"Velretec " + version + " voor de privéplaytest.\"}";
        String pem = Files.readString(Path.of(System.getProperty("key", "stubs/update-private.pem")));
        pem = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END"));
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        return "{\"payload\":\"" + payload.replace("\"", "\\\"") + "\",\"signature\":\""
                + Base64.getEncoder().encodeToString(signature.sign()) + "\"}";
    }
}
