package com.galleza.mlearningx.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public final class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    public static void safeClose(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    /**
     * Copies source to target. An existing target is replaced only when overwrite; otherwise this
     * returns false.
     */
    public static boolean copyFile(File source, File target, boolean overwrite) throws IOException {
        if (target.exists() && !overwrite) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            copyStream(in, out, null);
            out.flush();
            return true;
        } finally {
            safeClose(in);
            safeClose(out);
        }
    }

    /**
     * Copies everything from in to out and returns the byte count. Neither stream is closed. buffer
     * may be null, then an 8 KB buffer is used.
     */
    public static long copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        if (buffer == null) buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Deletes file, and first everything inside it when it is a directory.
     */
    public static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

    /**
     * Creates dir and its parents when missing. True when it is a directory afterwards.
     */
    public static boolean ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory();
    }

    public static boolean ensureDir(String path) {
        return ensureDir(new File(path));
    }
}
