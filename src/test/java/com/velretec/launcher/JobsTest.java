/*
 * Runs launcher jobs end to end on Robolectric: a Start host performs text steps and reads back
 * the screen, while a MockWebServer answers feed and APK requests in the order they were queued.
 * Each test starts on an arm64 device with the game APK bytes from stubs/game and signs feeds with
 * Signed's helpers. Assertions match screen text, files under the app's files directory, stored
 * preferences and the requests the server received.
 */
package com.velretec.launcher;

import static com.velretec.launcher.core.Signed.CERTIFICATE;
import static com.velretec.launcher.core.Signed.GAME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;

import com.velretec.launcher.core.Signed;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.concurrent.TimeUnit;

/** Update checks, downloads, imports, installs and game starts, driven through MainActivity's views with the stand-in game APK. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Where a good download or pick ends: length and hash pass, the signer check then fails for
     * this APK, and an install button follows.
     */
    private static final String SIGNER = "Dit lukte nog niet\nDe ondertekening van dit spel komt niet overeen met Velretec.\n";
    private final Start host = new Start();
    private final MockWebServer server = new MockWebServer();
    private LauncherApp app;
    private SharedPreferences prefs;
    private byte[] game;
    private File kept;

    /**
     * An arm64 ABI keeps the pick and install actions enabled; LauncherTest shows them switched
     * off on x86_64.
     */
    @Before public void arm64DeviceAndServer() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        app = (LauncherApp) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("launcher", 0);
        game = Files.readAllBytes(Path.of("stubs/game/velretec-game.apk"));
        // The name DownloadClient.keep gives a verified APK: the release hash plus .apk under
        // downloads.
        kept = new File(app.getFilesDir(), "downloads/" + app.available.sha256 + ".apk");
        // ReleaseVerifier.checkUrl accepts only https, so the server's URLs must be https for any
        // feed or download here to get past it.
        Signed.useHttps(server);
    }

    @After public void stopServer() { server.close(); }

    /**
     * Queues one signed feed whose release points at /game.apk and is built from game, so a
     * download of exactly those bytes can pass the length and hash checks.
     */
    private String serveFeed(long sequence, PrivateKey key) throws Exception {
        String feed = Signed.envelope(key, Signed.payload(sequence, GAME, CERTIFICATE, "0.3.0",
                server.url("/game.apk").toString(), game));
        server.enqueue(new MockResponse.Builder().body(feed).build());
        return feed;
    }

    /** Links the server and opens the launcher, which checks it once on open. */
    private void openLinked() throws Exception {
        // Queued before launch because the check on open consumes the first queued response.
        serveFeed(2, Signed.standInKey());
        app.setFeedUrl(server.url("/latest.json").toString());
        host.launch();
        host.step("wait");
    }

    private void assertShows(String text) {
        String screen = host.screen();
        assertTrue(screen, screen.contains(text));
    }

    @Test public void checkingVerifiesCachesAndShowsTheFeedAndRefusesBadOnes() throws Exception {
        host.launch();
        host.step("click check");
        assertShows("Er is nog geen downloadserver gekoppeld\n");
        String feed = serveFeed(2, Signed.standInKey());
        app.setFeedUrl(server.url("/latest.json").toString());
        host.step("click check");
        host.step("wait");
        assertShows("Velretec 0.3.0 staat voor je klaar\nDe update is gecontroleerd.\n[Downloaden]\n");
        // The cache holds the raw envelope, so a restart can verify it again.
        assertEquals(feed, Files.readString(new File(app.getFilesDir(), "latest.json").toPath()));

        // A fresh P-256 key yields a well-formed signature the launcher's key rejects, so sequence
        // 3 is refused before any sequence check.
        KeyPairGenerator other = KeyPairGenerator.getInstance("EC");
        other.initialize(256);
        serveFeed(3, other.generateKeyPair().getPrivate());
        host.step("click check");
        host.step("wait");
        assertShows("Het updatebericht is ongeldig of niet door Velretec ondertekend.\n");
        serveFeed(1, Signed.standInKey());
        host.step("click check");
        host.step("wait");
        assertShows("Deze update is ouder dan een eerder ontvangen versie.\n");
    }

    @Test public void downloadingKeepsTheCheckedApkThenChecksItsSigner() throws Exception {
        openLinked();
        // Queued after openLinked's feed was consumed, so the download request receives the APK.
        server.enqueue(new MockResponse.Builder().body(new Buffer().write(game)).build());
        host.step("click primary");
        host.step("wait");
        assertShows(SIGNER + "[Installeren]\n");
        // The .part file was verified and renamed, so the kept file holds exactly the served
        // bytes.
        assertArrayEquals(game, Files.readAllBytes(kept.toPath()));
    }

    @Test public void aPickedApkIsCheckedAWrongOneRefusedAndACancelledPickIgnored() throws Exception {
        host.launch();
        host.step("click primary");
        assertShows("opened: android.intent.action.OPEN_DOCUMENT\n");
        host.step("pick");
        assertShows("Installeer Velretec om te beginnen\n");
        host.step("click local_apk");
        host.screen();
        // The manifest's length differs from the release's, so DownloadClient.verify refuses it
        // before hashing.
        host.step("pick stubs/game/AndroidManifest.xml");
        host.step("wait");
        assertShows("Het spelbestand heeft niet de verwachte grootte.\n[Kies spel-APK]\n");
        host.step("click local_apk");
        host.screen();
        host.step("pick stubs/game/velretec-game.apk");
        host.step("wait");
        assertShows(SIGNER + "[Installeren]\n");
    }

    @Test public void pausingStopsADownloadThatResumesWithARangeRequest() throws Exception {
        openLinked();
        server.enqueue(new MockResponse.Builder().body(new Buffer().write(game))
                .throttleBody(1024, 100, TimeUnit.MILLISECONDS).build());
        host.step("click primary");
        // Waits up to about 10 seconds, 1000 tries of 10 ms, for the first progress, so the pause
        // lands with bytes on disk.
        for (int i = 0; app.done == 0 && i < 1000; i++) Thread.sleep(10);
        host.step("click pause");
        host.step("wait");
        assertShows("Gepauzeerd\n");
        long have = new File(app.getFilesDir(), "downloads/" + app.available.sha256 + ".part").length();
        // The .part file survives the pause with a length strictly between zero and the full APK.
        assertTrue(have > 0 && have < game.length);

        // A 206 carrying only the remaining bytes makes DownloadClient append from have; a 200
        // would restart the file at zero.
        server.enqueue(new MockResponse.Builder().code(206).body(new Buffer().write(game, (int) have, game.length - (int) have)).build());
        host.step("click primary");
        host.step("wait");
        // The first two requests are the feed on open and the paused download; the third is the
        // resume, whose Range must name the bytes already held.
        server.takeRequest();
        server.takeRequest();
        assertEquals("bytes=" + have + "-", server.takeRequest().getHeaders().get("Range"));
        assertShows(SIGNER);
    }

    @Test public void installingReverifiesTheKeptApkOnceInstallsAreAllowed() throws Exception {
        host.launch();
        Files.createDirectories(kept.toPath().getParent());
        Files.write(kept.toPath(), game);
        // A restart lets the launcher find the APK written straight into downloads.
        host.step("restart");
        host.step("click primary");
        host.step("dialog Instellingen openen");
        assertShows("opened: android.settings.MANAGE_UNKNOWN_APP_SOURCES\n");
        host.step("allow");
        host.step("wait");
        assertShows(SIGNER + "[Installeren]\n");

        // One changed byte keeps the length, so the length check passes and the SHA-256 comparison
        // fails; the kept file is then removed.
        game[100]++;
        Files.write(kept.toPath(), game);
        host.step("click primary");
        host.step("wait");
        assertShows("Het spelbestand is beschadigd of hoort niet bij deze release.\n[Kies spel-APK]\n");
        assertFalse(kept.exists());
    }

    @Test public void installResultsShowTheirStatusAndStaleOnesAreIgnored() throws Exception {
        host.launch();
        // With no install session stored, this result is ignored and the install prompt stays.
        host.step("result " + PackageInstaller.STATUS_SUCCESS);
        assertShows("Installeer Velretec om te beginnen\n");

        // A stored installSession and installNonce make the next result count.
        prefs.edit().putInt("installSession", 7).putString("installNonce", "n").commit();
        host.step("result " + PackageInstaller.STATUS_PENDING_USER_ACTION);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Bevestig de installatie\n") && screen.contains("opened: android.content.pm.action.CONFIRM_INSTALL\n"));
        // Redrawing after the pending-action result does not open the confirmation again.
        app.notifyChanged();
        Start.idle();
        assertFalse(host.screen().contains("opened:"));

        Object[][] results = {
                {PackageInstaller.STATUS_FAILURE_ABORTED, "Installatie geannuleerd\n"},
                {PackageInstaller.STATUS_FAILURE_STORAGE, "Er is onvoldoende opslagruimte op dit toestel.\n"},
                {PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "Dit APK is niet geschikt voor dit toestel.\n"},
                {PackageInstaller.STATUS_FAILURE_BLOCKED, "Android of de toestelbeheerder blokkeert de installatie.\n"},
                {PackageInstaller.STATUS_FAILURE, "Controleer het APK en probeer opnieuw. Android-code: 1\n"},
                {PackageInstaller.STATUS_SUCCESS, "Velretec is geïnstalleerd\nJe kunt het spel nu starten.\n"}};
        // Each terminal status shows its own text and clears installSession; STATUS_FAILURE is 1,
        // which appears as the Android code.
        for (Object[] result : results) {
            prefs.edit().putInt("installSession", 7).putString("installNonce", "n").commit();
            host.step("result " + result[0]);
            assertShows((String) result[1]);
            assertFalse(prefs.contains("installSession"));
        }
    }

    @Test public void theGameStartsOnlyWhenInstalledWithVelretecsSigner() throws Exception {
        host.launch();
        host.step("click play");
        assertShows("Installeer eerst het spel.\n");
        PackageInfo foreign = new PackageInfo();
        foreign.packageName = GAME;
        foreign.setLongVersionCode(3);
        // A package under GAME signed with arbitrary bytes is found installed but with the wrong
        // signer, so play is refused.
        foreign.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app.getPackageManager()).installPackage(foreign);
        host.step("click play");
        assertShows("De ondertekening van dit spel komt niet overeen met Velretec.\n[OK]\n");
    }

    @Test public void reinstallingMarksTheRequestAndGoesToThePicker() throws Exception {
        host.launch();
        host.step("click settings");
        host.step("dialog Spel opnieuw installeren");
        assertTrue(prefs.getBoolean("installRequested", false));
        assertShows("opened: android.intent.action.OPEN_DOCUMENT\n");
    }
}
