package com.galleza.mlearningx.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

public final class OutStream {

    private OutStream() {
    }

    public static OutputStream streamFromFile(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    /**
     * Writes each string as one UTF-8 line (InStream.toStrings reads them back) and closes out.
     * A write error is only logged.
     */
    public static void fromStrings(OutputStream out, String[] strings) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
            for (String s : strings) {
                writer.write(s);
                writer.newLine();
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
