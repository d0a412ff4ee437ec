/*
 * Checks, prepares, downloads and installs game resources, with the file work done by native code
 * in the dorsaria library. download fetches an archive from a URL the native side supplies and
 * passes the stream to the same private install step that the public install uses. That step
 * copies the stream to a temporary zip in the target directory and then lets installPath process
 * it. Native calls report failure as a non-null message, which the Java side throws as an
 * IOException.
 */
package com.dorsaria.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class GameFiles {
    static {
        // The library is loaded when the class initializes, before any native method below can
        // run.
        System.loadLibrary("dorsaria");
    }

    static boolean valid(File directory) {
        return validPath(directory.getAbsolutePath());
    }

    static void prepare(File directory) throws IOException {
        String error = preparePath(directory.getAbsolutePath());
        if (error != null) throw new IOException(error);
    }

    static void download(File targetDirectory) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(downloadURL()).openConnection();
        // Connecting may take up to 20 s, and each read may wait up to 30 s.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream()) {
                install(input, targetDirectory, true);
            }
        } finally {
            connection.disconnect();
        }
    }

    static void install(InputStream input, File targetDirectory) throws IOException {
        install(input, targetDirectory, false);
    }

    private static void install(
            InputStream input, File targetDirectory, boolean downloaded) throws IOException {
        // The temporary zip is created inside the target directory and deleted in finally, whether
        // installing succeeds or throws.
        File temporary = File.createTempFile("game-import-", ".zip", targetDirectory);
        try {
            try (OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Reading stops once more than 10 MiB have arrived, before the chunk that
                    // crossed the limit is written.
                    if (total > 10L * 1024 * 1024) {
                        throw new IOException("Resource archive too large");
                    }
                    output.write(buffer, 0, read);
                }
            }
            String error = installPath(targetDirectory.getAbsolutePath(),
                    temporary.getAbsolutePath(), downloaded);
            if (error != null) throw new IOException(error);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
        }
    }

    private static native boolean validPath(String path);

    private static native String preparePath(String path);

    private static native String downloadURL();

    private static native String installPath(
            String targetPath, String archivePath, boolean downloaded);
}
