package com.velretec.launcher.core;

import static com.velretec.launcher.core.ReleaseVerifierTest.refused;
import static com.velretec.launcher.core.Signed.CERTIFICATE;
import static com.velretec.launcher.core.Signed.GAME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

public class DownloadClientTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final DownloadClient client = new DownloadClient();
    private final DownloadClient.Cancellation running = new DownloadClient.Cancellation();
    private final byte[] apk = new byte[200_000];

    @Before public void startHttps() throws Exception {
        new Random(1).nextBytes(apk);
        Signed.useHttps(server);
    }

    @After public void stop() { server.close(); }

    private ReleaseVerifier.Release release() throws Exception {
        return new ReleaseVerifier(Signed.publicKey(), GAME, CERTIFICATE).verify(Signed.envelope(
                Signed.payload(1, GAME, CERTIFICATE, "0.3.0", server.url("/game.apk").toString(), apk)));
    }

    private void serve(int code, byte[] body, int from) {
        server.enqueue(new MockResponse.Builder().code(code).body(new Buffer().write(body, from, body.length - from)).build());
    }

    @Test public void theFeedIsFetchedOverHttpsUpTo128KiB() throws Exception {
        server.enqueue(new MockResponse.Builder().body("{\"payload\":1}").build());
        assertEquals("{\"payload\":1}", client.feed(server.url("/latest.json").toString(), running));
        serve(200, new byte[128 * 1024 + 1], 0);
        refused("Updatebestand is te groot.", () -> client.feed(server.url("/latest.json").toString(), running));
        server.enqueue(new MockResponse.Builder().code(404).build());
        refused("De downloadserver antwoordde met code 404.", () -> client.feed(server.url("/latest.json").toString(), running));
        refused("Vul een geldig https-adres in, bijvoorbeeld https://server/latest.json.",
                () -> client.feed("http://localhost/latest.json", running));
    }

    @Test public void aPausedDownloadStopsAtTheNextChunkAndResumesWithARangeRequest() throws Exception {
        ReleaseVerifier.Release release = release();
        File directory = folder.getRoot(), partial = new File(directory, release.sha256 + ".part");
        serve(200, apk, 0);
        assertThrows(DownloadClient.Cancelled.class,
                () -> client.download(release, directory, (phase, done, total) -> running.cancel(), running));
        long have = partial.length();
        assertTrue(have > 0 && have < apk.length);

        serve(206, apk, (int) have);
        File kept = client.download(release, directory, (phase, done, total) -> { }, new DownloadClient.Cancellation());
        server.takeRequest();
        assertEquals("bytes=" + have + "-", server.takeRequest().getHeaders().get("Range"));
        assertEquals(new File(directory, release.sha256 + ".apk"), kept);
        assertArrayEquals(apk, Files.readAllBytes(kept.toPath()));
        assertEquals(1, directory.list().length);
    }

    @Test public void aFileOfAnotherLengthOrHashIsRefusedAndDeleted() throws Exception {
        ReleaseVerifier.Release release = release();
        File directory = folder.getRoot();
        byte[] changed = apk.clone();
        changed[7]++;
        serve(200, changed, 0);
        refused("Het spelbestand is beschadigd of hoort niet bij deze release.",
                () -> client.download(release, directory, (phase, done, total) -> { }, running));
        byte[] longer = Arrays.copyOf(apk, apk.length + 10);
        refused("Het spelbestand heeft niet de verwachte grootte.", () -> client.importApk(
                new ByteArrayInputStream(longer), release, directory, (phase, done, total) -> { }, running));
        assertEquals(0, directory.list().length);
    }

    @Test public void aNameThatLeavesTheDirectoryIsRefused() throws Exception {
        File directory = folder.getRoot();
        assertEquals(new File(directory, "a.apk"), DownloadClient.path(directory, "a.apk"));
        refused("Ongeldige bestandsnaam: ../a.apk", () -> DownloadClient.path(directory, "../a.apk"));
    }
}
