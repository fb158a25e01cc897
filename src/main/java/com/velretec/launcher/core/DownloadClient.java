package com.velretec.launcher.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Fetches the update feed and the game's APK over HTTPS, and keeps an APK only once it matches its release. */
public final class DownloadClient {
    private static final int CHUNK = 64 * 1024;

    public interface Progress { void update(String phase, long done, long total); }

    /** Thrown by {@link Cancellation#check()} once the job is cancelled. */
    public static final class Cancelled extends IOException {
        Cancelled() { super("Gepauzeerd"); }
    }

    /** A job's pause token; chunked work checks it between chunks. */
    public static final class Cancellation {
        private volatile boolean cancelled;

        public void cancel() { cancelled = true; }

        public void check() throws Cancelled { if (cancelled) throw new Cancelled(); }
    }

    public String feed(String url, Cancellation cancellation) throws IOException {
        HttpURLConnection connection = open(url, 0);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            for (int count; (count = input.read(bytes)) != -1;) {
                cancellation.check();
                if (output.size() + count > 128 * 1024) throw new IOException("Updatebestand is te groot.");
                output.write(bytes, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads release.url, resuming a partial file from an earlier pause with an HTTP Range request. */
    public File download(ReleaseVerifier.Release release, File directory, Progress progress,
                         Cancellation cancellation) throws IOException {
        File partial = path(directory, release.sha256 + ".part");
        long have = partial.isFile() ? partial.length() : 0;
        // Paused while checking a complete file: nothing is left to fetch.
        if (have == release.bytes) return keep(partial, release, progress, cancellation);
        HttpURLConnection connection = open(release.url, have);
        try (InputStream input = connection.getInputStream()) {
            // A server that ignores the range sends the whole file, which then starts over.
            boolean resumed = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            return save(input, partial, resumed ? have : 0, release, "Downloaden", progress, cancellation);
        } finally {
            connection.disconnect();
        }
    }

    /** Copies a picked file and keeps it the same way as a download. */
    public File importApk(InputStream input, ReleaseVerifier.Release release, File directory, Progress progress,
                          Cancellation cancellation) throws IOException {
        return save(input, path(directory, release.sha256 + ".part"), 0, release, "Kopiëren", progress, cancellation);
    }

    /** Hashes a kept file again; a wrong length or hash throws IOException. */
    public static void verify(File file, ReleaseVerifier.Release release, Progress progress,
                              Cancellation cancellation) throws IOException {
        if (file.length() != release.bytes) throw new IOException("Het spelbestand heeft niet de verwachte grootte.");
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException missing) { throw new IOException(missing); }
        try (InputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[CHUNK];
            long done = 0;
            for (int count; (count = input.read(bytes)) != -1;) {
                cancellation.check();
                digest.update(bytes, 0, count);
                done += count;
                progress.update("Controleren", done, release.bytes);
            }
        }
        if (!ReleaseVerifier.hex(digest.digest()).equalsIgnoreCase(release.sha256)) {
            throw new IOException("Het spelbestand is beschadigd of hoort niet bij deze release.");
        }
    }

    /** A file directly inside directory; a name that leads anywhere else is refused. */
    public static File path(File directory, String name) throws IOException {
        File file = new File(directory, name);
        if (!directory.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
            throw new IOException("Ongeldige bestandsnaam: " + name);
        }
        return file;
    }

    private static HttpURLConnection open(String url, long from) throws IOException {
        ReleaseVerifier.checkUrl(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new IOException("De downloadserver antwoordde met code " + code + ".");
        }
        return connection;
    }

    /** Appends to partial from have on; reading stops before the file would pass the release's length. */
    private static File save(InputStream input, File partial, long have, ReleaseVerifier.Release release,
                             String phase, Progress progress, Cancellation cancellation) throws IOException {
        long done = have;
        try (OutputStream output = new FileOutputStream(partial, have > 0)) {
            byte[] bytes = new byte[CHUNK];
            for (int count; (count = input.read(bytes)) != -1 && done + count <= release.bytes;) {
                cancellation.check();
                output.write(bytes, 0, count);
                done += count;
                progress.update(phase, done, release.bytes);
            }
        }
        return keep(partial, release, progress, cancellation);
    }

    /** Checks the finished partial file and renames it to sha256.apk; a bad one is deleted. */
    private static File keep(File partial, ReleaseVerifier.Release release, Progress progress,
                             Cancellation cancellation) throws IOException {
        File apk = path(partial.getParentFile(), release.sha256 + ".apk");
        try {
            verify(partial, release, progress, cancellation);
        } catch (Cancelled paused) {
            throw paused;
        } catch (IOException bad) {
            Files.deleteIfExists(partial.toPath());
            throw bad;
        }
        if (!partial.renameTo(apk)) throw new IOException("Het spelbestand kon niet worden bewaard.");
        return apk;
    }
}
