package com.velretec.launcher.core;

import static com.velretec.launcher.core.Signed.CERTIFICATE;
import static com.velretec.launcher.core.Signed.GAME;
import static com.velretec.launcher.core.Signed.envelope;
import static com.velretec.launcher.core.Signed.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.IOException;
import java.security.KeyPairGenerator;

public class ReleaseVerifierTest {
    private static final byte[] APK = {1, 2, 3};

    static void refused(String message, ThrowingRunnable action) {
        assertEquals(message, assertThrows(IOException.class, action).getMessage());
    }

    @Test public void onlyTheUpdateKeysSignatureOverThisGameAndCertificateVerifies() throws Exception {
        ReleaseVerifier verifier = new ReleaseVerifier(Signed.publicKey(), GAME, CERTIFICATE);
        String payload = payload(4, GAME, CERTIFICATE, "0.4.0", "https://localhost/game.apk", APK);
        ReleaseVerifier.Release release = verifier.verify(envelope(payload));
        assertEquals(4, release.sequence);
        assertEquals("0.4.0", release.version);
        assertEquals(3, release.bytes);
        assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81", release.sha256);

        String notSigned = "Het updatebericht is ongeldig of niet door Velretec ondertekend.";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        refused(notSigned, () -> verifier.verify(envelope(generator.generateKeyPair().getPrivate(), payload)));
        refused(notSigned, () -> verifier.verify(envelope(payload).replace("0.4.0", "0.5.0")));
        refused(notSigned, () -> verifier.verify("not json"));
        refused("Het updatebericht is voor een ander spel.",
                () -> verifier.verify(envelope(payload(4, "com.other.game", CERTIFICATE, "0.4.0", "", APK))));
        refused("Het updatebericht noemt een andere ondertekening dan die van Velretec.",
                () -> verifier.verify(envelope(payload(4, GAME, "00", "0.4.0", "", APK))));
    }

    @Test public void onlyHttpsAddressesWithAHostAreAccepted() throws Exception {
        ReleaseVerifier.checkUrl("https://localhost:8443/latest.json");
        for (String bad : new String[] {"http://localhost/latest.json", "https:///latest.json", "localhost", "https://a b"}) {
            refused("Vul een geldig https-adres in, bijvoorbeeld https://server/latest.json.", () -> ReleaseVerifier.checkUrl(bad));
        }
    }

    @Test public void olderSequencesAndAnotherPayloadUnderTheSameSequenceAreRefused() throws Exception {
        ReleaseVerifier verifier = new ReleaseVerifier(Signed.publicKey(), GAME, CERTIFICATE);
        ReleaseVerifier.Release release = verifier.verify(envelope(payload(4, GAME, CERTIFICATE, "0.4.0", "", APK)));
        ReleaseVerifier.checkSequence(release, 3, "other");
        ReleaseVerifier.checkSequence(release, 4, release.payloadHash);
        ReleaseVerifier.checkSequence(release, 4, "");
        refused("Deze update is ouder dan een eerder ontvangen versie.", () -> ReleaseVerifier.checkSequence(release, 5, ""));
        refused("Dit updatebericht wijkt af van een eerder bericht met hetzelfde volgnummer.",
                () -> ReleaseVerifier.checkSequence(release, 4, "other"));
    }
}
