/*
 * Keeps the single, process-wide state for checking, fetching, importing and installing the
 * Velretec game APK, so a recreated Activity reads the same status it left. Release metadata comes
 * from a bundled signed feed, which a cached or freshly fetched feed replaces once it passes the
 * verifier and sequence checks. Each long operation runs through run(), which serializes jobs on
 * one background thread, hands them a cancellation token and finally recomputes readyApk.
 * Installation hands verified bytes to a PackageInstaller session whose id and nonce are stored in
 * preferences, so installationResult() can match Android's broadcast to that attempt and ignore
 * stale ones. UI code listens through a single Observer that is always called on the main thread.
 */
package com.velretec.launcher;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import com.velretec.launcher.core.DownloadClient;
import com.velretec.launcher.core.ReleaseVerifier;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Owns update state so Activity recreation has one source of truth. */
public final class LauncherApp extends Application {
    /**
     * Only one observer is held at a time; changed() carries no data, so the listener reads the
     * volatile fields below.
     */
    interface Observer { void changed(); }
    /**
     * Work submitted to run(); any exception it throws becomes the status and error text instead
     * of escaping the executor.
     */
    private interface Job { void run(DownloadClient.Cancellation cancellation) throws Exception; }

    /**
     * Every observer callback is posted here, so listeners never run on the executor thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread plus the busy flag in run() means at most one job touches files, preferences and
     * the installer at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DownloadClient downloads = new DownloadClient();
    private SharedPreferences prefs;
    private ReleaseVerifier verifier;
    private AtomicFile cachedFeed;
    /**
     * Token of the most recently started job; pause() cancels through it.
     */
    private DownloadClient.Cancellation cancellation;
    private Observer observer;
    private File downloadDirectory;
    /**
     * Confirmation intent Android supplied with STATUS_PENDING_USER_ACTION, handed out once by
     * takeConfirmation().
     */
    private Intent pendingConfirmation;
    /**
     * Time of the last published progress update; run() resets it so the first update of a new job
     * is never throttled.
     */
    private long lastProgress;

    /**
     * These fields are written on the executor thread and read on the main thread, hence volatile.
     */
    volatile ReleaseVerifier.Release available;
    volatile File readyApk;
    volatile boolean installRequested;
    volatile boolean busy;
    volatile boolean downloading;
    volatile String status = "Even laden…";
    volatile String detail = "";
    volatile String error = "";
    volatile long done;
    volatile long total;

    /**
     * The bundled release is the baseline; a cached feed replaces it only if it verifies and
     * passes the sequence check, and a bad cache only sets error while the bundled release stays
     * available.
     */
    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        downloadDirectory = new File(getFilesDir(), "downloads");
        cachedFeed = new AtomicFile(new File(getFilesDir(), "latest.json"));
        try {
            if (!downloadDirectory.isDirectory() && !downloadDirectory.mkdirs()) {
                throw new IOException("De downloadmap kon niet worden gemaakt.");
            }
            verifier = new ReleaseVerifier(asset("update-public.pem"), BuildConfig.GAME_PACKAGE,
                    BuildConfig.GAME_CERTIFICATE);
            available = verifier.verify(asset("bundled-release.json"));
            if (cachedFeed.getBaseFile().exists()) {
                try (InputStream input = cachedFeed.openRead()) {
                    ReleaseVerifier.Release cached = verifier.verify(text(input));
                    checkSequence(cached);
                    available = cached;
                } catch (Exception cacheProblem) {
                    error = "Het bewaarde updatebericht kon niet worden gelezen. Controleer opnieuw op updates.";
                }
            }
            // The default feed address is seeded only when the key is absent, so an address the
            // user deliberately cleared to empty stays empty.
            if (!prefs.contains("feedUrl")) {
                JsonObject defaults = JsonParser.parseString(asset("launcher-defaults.json")).getAsJsonObject();
                prefs.edit().putString("feedUrl", defaults.get("feedUrl").getAsString()).apply();
            }
            // Needs available to be set, since the expected file name and size come from it.
            refreshReady();
            installRequested = prefs.getBoolean("installRequested", false);
            status = installedVersion() > 0 ? "Klaar voor je volgende avontuur" : "Installeer Velretec om te beginnen";
            detail = feedUrl().isEmpty()
                    ? "De downloadserver volgt later. Je kunt nu het lokale spel-APK kiezen."
                    : "Tik op Controleer updates voor de nieuwste versie.";
        } catch (Exception problem) {
            error = problem.getMessage();
            status = "De launcher kon niet laden";
        }
    }

    /**
     * Goes through text(), so assets share the same 128 KiB limit as feeds.
     */
    String asset(String path) throws IOException {
        try (InputStream input = getAssets().open(path)) { return text(input); }
    }

    private static String text(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        for (int count; (count = input.read(bytes)) != -1;) {
            // The limit is checked before writing: with 130000 bytes already buffered, a further
            // 8192-byte read gives 138192 > 131072 and fails instead of growing the buffer.
            if (output.size() + count > 128 * 1024) throw new IOException("Updatebestand is te groot.");
            output.write(bytes, 0, count);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Notifies at once so a newly attached observer renders the current state without waiting for
     * the next change.
     */
    void observe(Observer nextObserver) { observer = nextObserver; notifyChanged(); }
    /**
     * Clears only if the caller is still the registered observer, so an old Activity detaching
     * after its replacement attached does not silence the new one.
     */
    void detach(Observer current) { if (observer == current) observer = null; }
    /**
     * The observer is read when the post runs, not when it is queued, so a callback posted before
     * detach is dropped.
     */
    void notifyChanged() { main.post(() -> { Observer current = observer; if (current != null) current.changed(); }); }

    String feedUrl() { return prefs.getString("feedUrl", ""); }

    /**
     * An empty value is allowed and stored, which later makes checkUpdates report that no server
     * is linked; a non-empty value must pass ReleaseVerifier.checkUrl before it is stored.
     */
    void setFeedUrl(String value) throws IOException {
        String clean = value.trim();
        if (!clean.isEmpty()) ReleaseVerifier.checkUrl(clean);
        // commit() so the address is stored before this returns.
        if (!prefs.edit().putString("feedUrl", clean).commit()) throw new IOException("Instellingen konden niet worden opgeslagen.");
    }

    /**
     * An empty required ABI means any device qualifies.
     */
    boolean supportedDevice() { return BuildConfig.REQUIRED_ABI.isEmpty() || Arrays.asList(Build.SUPPORTED_ABIS).contains(BuildConfig.REQUIRED_ABI); }

    /**
     * Compares a release against the highest accepted sequence and payload hash stored by
     * accept().
     */
    private void checkSequence(ReleaseVerifier.Release release) throws IOException {
        ReleaseVerifier.checkSequence(release, prefs.getLong("highestSequence", 0),
                prefs.getString("payloadHash", ""));
    }

    /**
     * Order matters: the sequence check comes first, then the envelope is written through
     * AtomicFile, which keeps the previous cached feed if writing fails, and only after the
     * sequence and hash are committed does available switch to the new release.
     */
    private void accept(ReleaseVerifier.Release release) throws IOException {
        checkSequence(release);
        FileOutputStream output = null;
        try {
            output = cachedFeed.startWrite();
            output.write(release.envelope.getBytes(StandardCharsets.UTF_8));
            cachedFeed.finishWrite(output);
        } catch (IOException ex) {
            if (output != null) cachedFeed.failWrite(output);
            throw ex;
        }
        if (!prefs.edit().putLong("highestSequence", release.sequence).putString("payloadHash", release.payloadHash).commit()) {
            throw new IOException("Versiegegevens konden niet worden opgeslagen.");
        }
        available = release;
        refreshReady();
    }

    /**
     * The expected file is named after the release's SHA-256 and counts as ready on length alone;
     * a 40 MB partial file for a 100 MB release yields null. Content hashing happens later, in
     * install().
     */
    private void refreshReady() throws IOException {
        File apk = DownloadClient.path(downloadDirectory, available.sha256 + ".apk");
        readyApk = apk.isFile() && apk.length() == available.bytes ? apk : null;
    }

    /**
     * Calls made while a job runs, or when no release is known, are silently ignored; otherwise
     * all progress fields reset before the job is queued.
     */
    private void run(String label, boolean mayDownload, Job job) {
        if (busy || available == null) return;
        busy = true; downloading = mayDownload; error = ""; status = label; total = 0; done = 0; lastProgress = 0;
        // The job keeps its own token, so a later job replacing the cancellation field cannot
        // cancel or un-cancel it.
        DownloadClient.Cancellation owned = cancellation = new DownloadClient.Cancellation();
        notifyChanged();
        executor.execute(() -> {
            try {
                job.run(owned);
            } catch (DownloadClient.Cancelled cancelled) {
                status = "Gepauzeerd";
                detail = "Een internetdownload kun je later hervatten. Een lokaal bestand kies je opnieuw.";
            } catch (Exception problem) {
                status = "Dit lukte nog niet";
                error = problem.getMessage() == null ? "Probeer opnieuw." : problem.getMessage();
            } finally {
                // readyApk is always recomputed, so a cancelled or failed job cannot leave it
                // pointing at a stale or partial file.
                try { refreshReady(); } catch (IOException ignored) { readyApk = null; }
                busy = false; downloading = false; notifyChanged();
            }
        });
    }

    private void progress(String phase, long bytes, long all) {
        long now = System.currentTimeMillis();
        // Updates closer than 100 ms are dropped unless bytes equals all; at 1000 ms last and 1050
        // ms now, 5 of 10 MB is skipped, yet 10 of 10 MB is always shown.
        if (now - lastProgress < 100 && bytes != all) return;
        lastProgress = now; status = phase; done = bytes; total = all; detail = "";
        notifyChanged();
    }

    /**
     * Does nothing when no job has ever started; cancelling an already finished job's token has no
     * visible effect.
     */
    void pause() { DownloadClient.Cancellation current = cancellation; if (current != null) current.cancel(); }

    /**
     * Persisted so the install prompt survives a restart; only STATUS_SUCCESS in
     * installationResult() clears it.
     */
    void requestInstallation() {
        installRequested = true;
        prefs.edit().putBoolean("installRequested", true).apply();
        notifyChanged();
    }

    void checkUpdates() {
        if (feedUrl().isEmpty()) { status = "Er is nog geen downloadserver gekoppeld"; notifyChanged(); return; }
        // The address is read on the calling thread, so the job uses the value current at the tap,
        // even if setFeedUrl changes it afterwards.
        String url = feedUrl();
        run("Zoeken naar updates…", false, cancellationToken -> {
            String feed = downloads.feed(url, cancellationToken);
            ReleaseVerifier.Release release = verifier.verify(feed);
            // Checked after verification so a pause during the fetch never records the new
            // release.
            cancellationToken.check();
            accept(release);
            status = installedVersion() >= release.versionCode
                    ? "Je hebt de nieuwste spelversie"
                    : "Velretec " + release.version + " staat voor je klaar";
            detail = "De update is gecontroleerd.";
        });
    }

    void download() {
        // Snapshot of the release at tap time; the job validates, downloads and checks exactly
        // this one.
        ReleaseVerifier.Release release = available;
        run("Download voorbereiden…", true, cancellationToken -> {
            // Device checks precede accept(), so a release this device cannot install is not
            // recorded as the accepted feed.
            checkDevice(release);
            accept(release);
            File apk = downloads.download(release, downloadDirectory, this::progress, cancellationToken);
            // The downloaded file must also match the release's package name, version and signing
            // certificate before it is offered.
            checkApk(apk, release);
            readyApk = apk;
            requestInstallation();
            status = "Klaar om te installeren";
            detail = "Tik op Installeren. Android vraagt je om bevestiging.";
        });
    }

    void importApk(Uri source) {
        ReleaseVerifier.Release release = available;
        run("Spelpakket openen…", true, cancellationToken -> {
            checkDevice(release);
            accept(release);
            try (InputStream input = getContentResolver().openInputStream(source)) {
                // ContentResolver can return null instead of throwing, so that case is turned into
                // an error here.
                if (input == null) throw new IOException("Het gekozen bestand kon niet worden geopend.");
                File apk = downloads.importApk(input, release, downloadDirectory, this::progress, cancellationToken);
                checkApk(apk, release);
                readyApk = apk;
                requestInstallation();
            }
            status = "Spelpakket gecontroleerd";
            detail = "Tik op Installeren om het spel toe te voegen of bij te werken.";
        });
    }

    /**
     * An equal installed versionCode passes, allowing a reinstall; only a strictly newer installed
     * version blocks. installedVersion() itself throws if the installed game has another signer.
     */
    private void checkDevice(ReleaseVerifier.Release release) throws IOException {
        if (!supportedDevice()) throw new IOException("Het spel heeft een Android-toestel met een ARM64-processor nodig.");
        if (Build.VERSION.SDK_INT < release.minSdk) throw new IOException("Deze spelversie vereist een nieuwere Android-versie.");
        if (installedVersion() > release.versionCode) throw new IOException("Er staat al een nieuwere spelversie op dit toestel. Controleer updates.");
    }

    /**
     * From Android P the signing-certificate flag is used; older releases only offer the
     * signatures field.
     */
    private int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    private long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Exactly one signer is required; its certificate bytes are hashed with SHA-256, and the hex
     * text must equal GAME_CERTIFICATE, so multiple signers, none, or another key are all
     * rejected.
     */
    private void checkCertificate(PackageInfo info) throws IOException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            // For APKs with signer rotation this is exactly one signer, not the rotation history.
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        try {
            if (signatures == null || signatures.length != 1 || !ReleaseVerifier.hex(
                    MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))
                    .equals(BuildConfig.GAME_CERTIFICATE)) {
                throw new IOException("De ondertekening van dit spel komt niet overeen met Velretec.");
            }
        } catch (NoSuchAlgorithmException missing) { throw new IOException(missing); }
    }

    /**
     * Returns 0 only when the package is absent; an installed game with the wrong signer throws
     * instead of reporting a version.
     */
    long installedVersion() throws IOException {
        try {
            PackageInfo current = getPackageManager().getPackageInfo(BuildConfig.GAME_PACKAGE, signatureFlags());
            checkCertificate(current);
            return versionCode(current);
        } catch (PackageManager.NameNotFoundException notInstalled) { return 0; }
    }

    private void checkApk(File apk, ReleaseVerifier.Release release) throws IOException {
        // getPackageArchiveInfo returns null for a file Android cannot parse as an APK, which is
        // rejected along with any mismatch in package name, versionCode or versionName.
        PackageInfo info = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags());
        if (info == null || !release.packageName.equals(info.packageName)
                || versionCode(info) != release.versionCode
                || !release.version.equals(info.versionName)) {
            throw new IOException("Dit APK hoort niet bij de verwachte Velretec-release.");
        }
        checkCertificate(info);
        // A missing applicationInfo is treated the same as a minSdkVersion above this device's API
        // level.
        if (info.applicationInfo == null || info.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("Dit APK vereist een nieuwere Android-versie.");
        }
    }

    void install() {
        ReleaseVerifier.Release release = available;
        File apk = readyApk;
        // Without a ready file no job starts; the user only sees a status message.
        if (apk == null) { status = "Download of kies eerst het spel-APK"; notifyChanged(); return; }
        run("Installatie voorbereiden…", false, cancellationToken -> {
            checkDevice(release);
            // Rechecked because a feed accepted since the tap may have raised the stored sequence.
            checkSequence(release);
            try {
                // Install only bytes that are verified immediately before and during Android handoff.
                DownloadClient.verify(apk, release, this::progress, cancellationToken);
            } catch (DownloadClient.Cancelled cancelled) {
                throw cancelled;
            } catch (IOException corrupted) {
                // Deleting the bad file keeps refreshReady() from offering it again.
                Files.deleteIfExists(apk.toPath());
                readyApk = null;
                throw corrupted;
            }
            checkApk(apk, release);
            // Without the user's permission for this app to install packages, the session would
            // not be allowed, so the job stops first.
            if (!getPackageManager().canRequestPackageInstalls()) {
                throw new IOException("Sta eerst installeren vanuit Velretec Launcher toe.");
            }
            // A 128 MiB margin is kept beyond the APK: a 200 MiB file needs at least 328 MiB free.
            if (getFilesDir().getUsableSpace() < apk.length() + 128 * 1024 * 1024L) {
                throw new IOException("Maak eerst opslagruimte vrij voor de Android-installatie.");
            }
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            // Only one session is tracked, so any earlier attempt and its stored nonce are cleared
            // before a new session is created.
            abandonPrevious(installer);
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(release.packageName);
            params.setSize(apk.length());
            params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
            int id = installer.createSession(params);
            String nonce = UUID.randomUUID().toString();
            // Persist the attempt before returning control to Android; this enables crash-safe cleanup.
            if (!prefs.edit().putInt("installSession", id).putString("installNonce", nonce).commit()) {
                installer.abandonSession(id);
                throw new IOException("Installatiegegevens konden niet worden opgeslagen.");
            }
            boolean committed = false;
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // The APK streams are closed before the session is committed.
                try (InputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                    // Cancellation is checked before every 128 KiB chunk, and each chunk reports
                    // progress, which the throttle thins out.
                    byte[] bytes = new byte[128 * 1024];
                    long written = 0;
                    for (int count; (count = input.read(bytes)) != -1;) {
                        cancellationToken.check();
                        output.write(bytes, 0, count);
                        written += count;
                        progress("Doorgeven aan Android", written, apk.length());
                    }
                    // fsync makes the written bytes durable in the session before the streams
                    // close and commit follows.
                    session.fsync(output);
                }
                cancellationToken.check();
                // The nonce in the data URI makes every attempt's PendingIntent distinct, and the
                // extras let installationResult() tie the broadcast to this session.
                Intent result = new Intent(this, InstallReceiver.class)
                        .setAction(getPackageName() + ".INSTALL_RESULT")
                        .setData(Uri.parse("velretec-install://session/" + nonce))
                        .putExtra("expectedSession", id).putExtra("nonce", nonce);
                // Mutable on Android S and later because the installer fills status and session
                // extras into this intent.
                int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0;
                PendingIntent callback = PendingIntent.getBroadcast(this, id, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | mutable);
                status = "Wachten op Android";
                detail = "Bevestig de installatie in het Android-venster.";
                session.commit(callback.getIntentSender());
                // Set only after commit() returns, so an exception or cancellation before or
                // during commit abandons the session in the finally block.
                committed = true;
            } finally {
                // Also removes the stored id and nonce so a late broadcast for the abandoned
                // session is ignored.
                if (!committed) {
                    installer.abandonSession(id);
                    prefs.edit().remove("installSession").remove("installNonce").commit();
                }
            }
        });
    }

    private void abandonPrevious(PackageInstaller installer) {
        int old = prefs.getInt("installSession", -1);
        // The old session may already be finished or gone, so failures here are ignored.
        if (old >= 0) try { installer.abandonSession(old); } catch (Exception ignored) { }
        pendingConfirmation = null;
        prefs.edit().remove("installSession").remove("installNonce").commit();
    }

    /** Updates install-button state without waiting for Activity recreation. */
    void installationResult(Intent data) {
        // A broadcast counts only if both session ids and the nonce match the stored attempt; the
        // different defaults (-2, -3) ensure missing extras can never match.
        int active = prefs.getInt("installSession", -1);
        if (active < 0 || data.getIntExtra("expectedSession", -2) != active
                || data.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -3) != active
                || !prefs.getString("installNonce", "").equals(data.getStringExtra("nonce"))) return;
        int code = data.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The session stays tracked while Android waits for the user; the stored intent is what
        // takeConfirmation() hands to the UI.
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            pendingConfirmation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? data.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : data.getParcelableExtra(Intent.EXTRA_INTENT);
            status = "Bevestig de installatie";
            detail = "Android vraagt toestemming om Velretec te installeren.";
        } else {
            // Any final status ends the attempt, so the stored session and nonce are removed and
            // later broadcasts for it are ignored.
            prefs.edit().remove("installSession").remove("installNonce").commit();
            pendingConfirmation = null;
            if (code == PackageInstaller.STATUS_SUCCESS) {
                installRequested = false;
                prefs.edit().putBoolean("installRequested", false).apply();
                status = "Velretec is geïnstalleerd";
                detail = "Je kunt het spel nu starten.";
                error = "";
            } else {
                // A user cancel gets its own status and leaves error untouched; other failures get
                // a reason, with unknown codes showing the raw number.
                status = code == PackageInstaller.STATUS_FAILURE_ABORTED
                        ? "Installatie geannuleerd"
                        : "Android kon het spel niet installeren";
                detail = "Je bestaande spelgegevens worden niet verwijderd.";
                if (code == PackageInstaller.STATUS_FAILURE_STORAGE) {
                    error = "Er is onvoldoende opslagruimte op dit toestel.";
                } else if (code == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
                    error = "Dit APK is niet geschikt voor dit toestel.";
                } else if (code == PackageInstaller.STATUS_FAILURE_BLOCKED) {
                    error = "Android of de toestelbeheerder blokkeert de installatie.";
                } else if (code != PackageInstaller.STATUS_FAILURE_ABORTED) {
                    error = "Controleer het APK en probeer opnieuw. Android-code: " + code;
                }
            }
        }
        notifyChanged();
    }

    Intent takeConfirmation() {
        // One-shot: a second call returns null, so the confirmation screen cannot be launched
        // twice for one result.
        Intent result = pendingConfirmation;
        pendingConfirmation = null;
        return result;
    }

    void startGame() throws IOException {
        // installedVersion() also enforces the signer check, so a wrongly signed package is never
        // launched.
        if (installedVersion() == 0) throw new IOException("Installeer eerst het spel.");
        Intent launch = getPackageManager().getLaunchIntentForPackage(BuildConfig.GAME_PACKAGE);
        if (launch == null) throw new IOException("Android kan het spel nog niet openen.");
        // NEW_TASK is needed because the activity is started from the Application context rather
        // than an Activity.
        startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
