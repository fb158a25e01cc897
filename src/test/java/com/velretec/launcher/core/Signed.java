package com.velretec.launcher.core;

import com.velretec.launcher.BuildConfig;

import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import javax.net.ssl.HttpsURLConnection;

/** Test helper: release envelopes signed like the publisher's (by default with the stand-in update key), served over HTTPS. */
public final class Signed {
    public static final String GAME = BuildConfig.GAME_PACKAGE, CERTIFICATE = BuildConfig.GAME_CERTIFICATE;

    /** Serves HTTPS for localhost with a new certificate, which the app's connections then trust. */
    public static void useHttps(MockWebServer server) throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        server.start();
    }

    public static String publicKey() throws Exception { return Files.readString(Path.of("src/main/assets/update-public.pem")); }

    public static PrivateKey standInKey() throws Exception {
        String pem = Files.readString(Path.of("stubs/update-private.pem"));
        pem = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END"));
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
    }

    public static String payload(long sequence, String packageName, String certificate, String version, String url,
                                 byte[] apk) throws Exception {
        return "{\"sequence\":" + sequence + ",\"packageName\":\"" + packageName + "\",\"certificateSha256\":\""
                + certificate + "\",\"versionCode\":3,\"version\":\"" + version + "\",\"minSdk\":26,\"url\":\"" + url
                + "\",\"bytes\":" + apk.length + ",\"sha256\":\""
                + ReleaseVerifier.hex(MessageDigest.getInstance("SHA-256").digest(apk)) + "\",\"notes\":\"Test\"}";
    }

    public static String envelope(PrivateKey key, String payload) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        return "{\"payload\":\"" + payload.replace("\"", "\\\"") + "\",\"signature\":\""
                + Base64.getEncoder().encodeToString(signature.sign()) + "\"}";
    }

    public static String envelope(String payload) throws Exception { return envelope(standInKey(), payload); }
}
