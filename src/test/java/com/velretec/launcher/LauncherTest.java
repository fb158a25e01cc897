/*
 * Checks what the launcher shows and stores at start and in its settings dialog on Robolectric,
 * with a Start host performing steps and reading the screen text. The tests cover the bundled
 * release and default preferences, a cached feed that must verify after a restart, validation of
 * the feed address, and an x86_64 device that may only check for updates.
 */
package com.velretec.launcher;

import static com.velretec.launcher.core.Signed.CERTIFICATE;
import static com.velretec.launcher.core.Signed.GAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.velretec.launcher.core.Signed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    final Start host = new Start();
    LauncherApp app;

    /**
     * Each test starts as arm64; the x86_64 test overrides this before launch.
     */
    @Before public void arm64Device() {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        app = (LauncherApp) RuntimeEnvironment.getApplication();
    }

    @Test public void opensWithTheBundledReleaseAndWritesTheDefaults() throws Exception {
        host.launch();
        assertTrue(host.screen(), host.screen().contains("Velretec 0.3.0\nAndroid • 0 MB\nVelretec 0.3.0 voor de privéplaytest.\n"
                + "Installeer Velretec om te beginnen\nDe downloadserver volgt later. Je kunt nu het lokale spel-APK kiezen.\n"
                + "[Kies spel-APK]\n[Start geïnstalleerd spel: uit]\n[Controleer updates]\n[Kies lokaal APK]\n"));
        // The default is written as a stored key holding an empty string.
        assertTrue(app.getSharedPreferences("launcher", 0).contains("feedUrl"));
        assertEquals("", app.feedUrl());
    }

    @Test public void aCachedFeedReplacesTheBundledReleaseAfterARestartOnlyWhenItVerifies() throws Exception {
        host.launch();
        Path cache = new File(app.getFilesDir(), "latest.json").toPath();
        // This envelope names sequence 2 and version 0.4.0 and is signed by Signed's default key,
        // so after a restart it verifies and replaces the bundled 0.3.0.
        Files.writeString(cache, Signed.envelope(Signed.payload(2, GAME, CERTIFICATE, "0.4.0", "", new byte[] {1})));
        host.step("restart");
        assertTrue(host.screen(), host.screen().contains("Velretec 0.4.0\n"));
        // "{}" has neither payload nor signature, so verification fails and the launcher falls
        // back to the bundled release with a prompt to check again.
        Files.writeString(cache, "{}");
        host.step("restart");
        assertTrue(host.screen(), host.screen().contains("Velretec 0.3.0\n"));
        assertTrue(host.screen().contains("Het bewaarde updatebericht kon niet worden gelezen. Controleer opnieuw op updates.\n"));
    }

    @Test public void settingsStoreAnHttpsAddressAndCheckKeepAnEmptyOneAndRefuseABadOne() throws Exception {
        host.launch();
        host.step("click settings");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = settings.findViewById(R.id.feed_url);
        // ReleaseVerifier.checkUrl refuses http; the dialog stays open with its message and the
        // stored address is unchanged.
        address.setText("http://localhost/latest.json");
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settings.isShowing());
        assertEquals("Vul een geldig https-adres in, bijvoorbeeld https://server/latest.json.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", app.feedUrl());

        // Surrounding spaces are trimmed before the address is checked and stored.
        address.setText(" https://localhost:1/latest.json ");
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(settings.isShowing());
        assertEquals("https://localhost:1/latest.json", app.feedUrl());
        host.step("wait");
        assertTrue(host.screen(), host.screen().contains("Dit lukte nog niet\n")); // the check ran: nothing serves there

        host.step("click settings");
        // An empty address is stored as an empty string rather than refused, and the feedUrl key
        // stays present.
        host.step("type ");
        host.step("dialog Opslaan");
        assertEquals("", app.feedUrl());
        assertTrue(app.getSharedPreferences("launcher", 0).contains("feedUrl"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void aDeviceWithoutArm64CanOnlyCheckForUpdates() throws Exception {
        // Replaces the arm64 default before launch; the game actions and the settings dialog's
        // neutral button end up disabled, leaving only the update check.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        host.launch();
        assertTrue(host.screen(), host.screen().contains("Het spel vereist een ARM64-toestel. Deze launcher kan wel updates controleren.\n"
                + "[Kies spel-APK: uit]\n[Start geïnstalleerd spel: uit]\n[Controleer updates]\n[Kies lokaal APK: uit]\n"));
        host.step("click settings");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
    }
}
