/*
 * Stand-in for the game's publisher, which cannot be had here. It describes an APK as a release (bytes and
 * SHA-256 computed from the file) and signs it with the stand-in update key stubs/update-private.pem.
 * Usage: java stubs/Publisher.java sign APK VERSION_CODE VERSION SEQUENCE [URL]  (prints the envelope)
 */
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

public class Publisher {
    /** The game's signing certificate (SHA-256), as the publisher states it in every release. */
    static final String GAME_CERTIFICATE = "fc871813fecb48fc5df6da711004d800a22c8c68d9b26b446dbce99a0ecb601c";

    public static void main(String[] args) throws Exception {
        String envelope = envelope(Path.of(args[1]), Long.parseLong(args[2]), args[3], Long.parseLong(args[4]),
                args.length > 5 ? args[5] : "");
        new PrintStream(System.out, true, StandardCharsets.UTF_8).println(envelope);
    }

    static String envelope(Path apk, long versionCode, String version, long sequence, String url) throws Exception {
        byte[] bytes = Files.readAllBytes(apk);
        String payload = "{\"sequence\":" + sequence + ",\"packageName\":\"com.velretec.fantasybenchmark\""
                + ",\"certificateSha256\":\"" + GAME_CERTIFICATE + "\",\"versionCode\":" + versionCode
                + ",\"version\":\"" + version + "\",\"minSdk\":26,\"url\":\"" + url + "\",\"bytes\":" + bytes.length
                + ",\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
                + "\",\"notes\":\"Velretec " + version + " voor de privéplaytest.\"}";
        String pem = Files.readString(Path.of("stubs/update-private.pem"));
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
