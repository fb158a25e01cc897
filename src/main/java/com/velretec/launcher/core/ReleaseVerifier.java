/*
 * Turns a signed update envelope into a Release only after its ECDSA signature verifies against
 * the launcher's key, then holds it to the expected package name and certificate hash. The payload
 * stays a string until the signature over its exact UTF-8 bytes verifies, so every field read
 * afterwards is covered by it. checkSequence compares a release against a caller-supplied highest
 * sequence and payload hash; checkUrl and hex serve the download code too.
 */
package com.velretec.launcher.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks a signed update envelope: {"payload": "&lt;release JSON&gt;", "signature": "&lt;base64&gt;"}, where the
 * signature is SHA256withECDSA over the payload's UTF-8 bytes.
 */
public final class ReleaseVerifier {
    /** A release whose envelope verified. */
    public static final class Release {
        public final String envelope, payloadHash, packageName, version, url, sha256, notes;
        public final long sequence, versionCode, bytes;
        public final int minSdk;

        /**
         * Gson's get returns null for an absent field and the getAs methods throw on a wrong kind,
         * so a payload missing any field fails here with a RuntimeException that verify turns into
         * its refusal.
         */
        Release(String envelope, String payloadHash, JsonObject payload) {
            this.envelope = envelope;
            this.payloadHash = payloadHash;
            sequence = payload.get("sequence").getAsLong();
            packageName = payload.get("packageName").getAsString();
            versionCode = payload.get("versionCode").getAsLong();
            version = payload.get("version").getAsString();
            minSdk = payload.get("minSdk").getAsInt();
            url = payload.get("url").getAsString();
            bytes = payload.get("bytes").getAsLong();
            sha256 = payload.get("sha256").getAsString();
            notes = payload.get("notes").getAsString();
        }
    }

    private final PublicKey key;
    private final String packageName, certificateSha256;

    public ReleaseVerifier(String publicKeyPem, String packageName, String certificateSha256) throws IOException {
        try {
            // Strips the PEM armour lines and all whitespace, leaving base64 of an X.509
            // SubjectPublicKeyInfo.
            String base64 = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (GeneralSecurityException | IllegalArgumentException problem) {
            // Bad base64 arrives as IllegalArgumentException and gets the same message as a bad
            // key format.
            throw new IOException("De updatesleutel van de launcher is ongeldig.", problem);
        }
        this.packageName = packageName;
        this.certificateSha256 = certificateSha256;
    }

    public Release verify(String envelope) throws IOException {
        Release release;
        String certificate;
        try {
            JsonObject outer = JsonParser.parseString(envelope).getAsJsonObject();
            String payload = outer.get("payload").getAsString();
            byte[] signed = payload.getBytes(StandardCharsets.UTF_8);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(signed);
            // A false result is turned into an exception so it takes the same path as malformed
            // input.
            if (!signature.verify(Base64.getDecoder().decode(outer.get("signature").getAsString()))) {
                throw new SignatureException("signature");
            }
            JsonObject fields = JsonParser.parseString(payload).getAsJsonObject();
            certificate = fields.get("certificateSha256").getAsString();
            // payloadHash is the lowercase hex SHA-256 of exactly the bytes the signature covered.
            release = new Release(envelope, hex(MessageDigest.getInstance("SHA-256").digest(signed)), fields);
        } catch (GeneralSecurityException | RuntimeException refused) {
            // RuntimeException covers bad JSON, missing fields and bad base64, so all give this
            // one message.
            throw new IOException("Het updatebericht is ongeldig of niet door Velretec ondertekend.", refused);
        }
        // These checks run after the try so they keep their own messages; the certificate hash
        // must match exactly, case included.
        if (!packageName.equals(release.packageName)) throw new IOException("Het updatebericht is voor een ander spel.");
        if (!certificateSha256.equals(certificate)) {
            throw new IOException("Het updatebericht noemt een andere ondertekening dan die van Velretec.");
        }
        return release;
    }

    /** Accepts only an https address with a host. */
    public static void checkUrl(String url) throws IOException {
        URI uri;
        try { uri = new URI(url); } catch (URISyntaxException invalid) { uri = null; }
        // A syntax error, a scheme other than https in any letter case, or an address with no
        // host, such as https:/latest.json, all give the same message.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new IOException("Vul een geldig https-adres in, bijvoorbeeld https://server/latest.json.");
        }
    }

    /** Refuses a release older than the highest seen, and another payload under the same sequence. */
    public static void checkSequence(Release release, long highestSequence, String payloadHash) throws IOException {
        // Example with highest 5: sequence 4 is refused, 6 passes, and 5 passes only when the
        // given hash is empty or equals the release's payloadHash.
        if (release.sequence < highestSequence) throw new IOException("Deze update is ouder dan een eerder ontvangen versie.");
        if (release.sequence == highestSequence && !payloadHash.isEmpty() && !payloadHash.equals(release.payloadHash)) {
            throw new IOException("Dit updatebericht wijkt af van een eerder bericht met hetzelfde volgnummer.");
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        // %02x on a byte prints its unsigned value as two lowercase digits, so -1 becomes ff.
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }
}
