/*
 * Opens input for the app: HTTP GET streams, file streams, a UTF-8 reader that drops a leading
 * byte-order mark, and a splitter that turns a stream into its lines. readerFromFile chains
 * streamFromFile into fixBOM. toStrings reads back the line format that OutStream.fromStrings
 * writes. Streams are returned open and belong to the caller, except in toStrings, which closes
 * its input.
 */
package com.galleza.mlearningx.utils;

import com.galleza.mlearningx.data.consts.NETWORK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class InStream {

    /**
     * Thirty seconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 30 * 1000;

    private InStream() {
    }

    public static InputStream streamFromUrl(String url) throws IOException {
        // With an empty header map, the User-Agent is the only header this code sets.
        return streamFromUrl(url, Collections.emptyMap());
    }

    /**
     * GET url with the app's User-Agent and the given request headers. A status of 400 or above
     * throws.
     */
    public static InputStream streamFromUrl(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT);
        con.setReadTimeout(TIMEOUT);
        con.setRequestMethod("GET");
        // Set before the caller's headers, so a "User-Agent" entry in headers replaces it.
        con.setRequestProperty("User-Agent", NETWORK.USER_AGENT);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            con.setRequestProperty(header.getKey(), header.getValue());
        }
        // getResponseCode sends the request and waits for the status line, blocking for up to the
        // timeouts.
        int code = con.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            // The connection is dropped here because no stream is handed back for the caller to
            // close.
            con.disconnect();
            throw new IOException("HTTP " + code + " " + con.getResponseMessage() + ": " + url);
        }
        // The caller must close the returned stream.
        return con.getInputStream();
    }

    /**
     * A UTF-8 reader over in that skips a leading byte-order mark.
     */
    public static Reader fixBOM(InputStream in) throws IOException {
        // The pushback buffer is as large as the UTF-8 byte-order mark, so every byte read while
        // checking can be returned.
        PushbackInputStream pin = new PushbackInputStream(in, 3);
        byte[] bom = new byte[3];
        int read = 0;
        int n;
        // Loops because read may return fewer bytes than asked for, and stops at three bytes or at
        // end of stream; for example, a two-byte stream ends with read == 2.
        while (read < 3 && (n = pin.read(bom, read, 3 - read)) > 0) {
            read += n;
        }
        // EF BB BF is the UTF-8 byte-order mark.
        boolean hasBOM = read == 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF;
        // Without a mark, the bytes already read are pushed back so the reader starts at the first
        // byte. With a mark they stay consumed, and the reader begins after it.
        if (!hasBOM && read > 0) {
            pin.unread(bom, 0, read);
        }
        return new InputStreamReader(pin, StandardCharsets.UTF_8);
    }

    public static Reader readerFromFile(File file) throws IOException {
        return fixBOM(streamFromFile(file));
    }

    public static InputStream streamFromFile(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /**
     * Every line of in (UTF-8) as one string. The stream is closed.
     */
    public static String[] toStrings(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        // try-with-resources closes the reader, and with it in, even when reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // readLine strips the line terminators, so no string carries a trailing \n or \r.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines.toArray(new String[0]);
    }
}
