// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): the local file server behind IMGApplication.mZoneHttpDPort.
package kr.imgtech.lib.zoneplayer;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * Serves the files under one root folder on 127.0.0.1: GET or HEAD of the file's absolute path,
 * with a single byte range ("Range: bytes=a-b", "a-" or "-n"). One request per connection, each on
 * its own thread. Anything outside the root is 404.
 */
final class ZoneHttpD implements Runnable {
    private static ZoneHttpD running;

    private final ServerSocket serverSocket;
    private final File root;

    private ZoneHttpD(File root) throws IOException {
        this.root = root.getCanonicalFile();
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Replaces the server started before, if any, and returns the new one's port.
     */
    static synchronized int start(File root) throws IOException {
        if (running != null) running.serverSocket.close();
        running = new ZoneHttpD(root);
        Thread thread = new Thread(running, "ZoneHttpD");
        thread.setDaemon(true);
        thread.start();
        return running.serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return; // closed
            }
            Thread thread = new Thread(() -> serve(socket), "ZoneHttpD-client");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = reader.readLine();
            if (requestLine == null) return;
            String range = null;
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) range = line.substring(6).trim();
            }
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String[] parts = requestLine.split(" ");
            boolean head = parts[0].equals("HEAD");
            if (parts.length < 2 || !(head || parts[0].equals("GET"))) {
                writeHead(out, "405 Method Not Allowed", null, 0, null);
                out.flush();
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            File file = new File(Uri.decode(path)).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                writeHead(out, "404 Not Found", null, 0, null);
                out.flush();
                return;
            }

            long length = file.length();
            long start = 0;
            long end = length - 1;
            String status = "200 OK";
            String contentRange = null;
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split(",")[0].trim().split("-", 2);
                try {
                    if (bounds[0].isEmpty()) {
                        start = Math.max(0, length - Long.parseLong(bounds[1]));
                    } else {
                        start = Long.parseLong(bounds[0]);
                        if (bounds.length > 1 && !bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
                    }
                } catch (NumberFormatException e) {
                    start = length;
                }
                if (start >= length || start > end) {
                    writeHead(out, "416 Range Not Satisfiable", null, 0, "bytes */" + length);
                    out.flush();
                    return;
                }
                status = "206 Partial Content";
                contentRange = "bytes " + start + "-" + end + "/" + length;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            writeHead(out, status, type != null ? type : "application/octet-stream", end - start + 1, contentRange);
            if (!head) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(start);
                    byte[] buffer = new byte[64 * 1024];
                    long left = end - start + 1;
                    int n;
                    while (left > 0 && (n = raf.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // The player dropping a connection mid-body ends up here.
            Timber.d(e);
        }
    }

    private static void writeHead(OutputStream out, String status, String type, long contentLength, String contentRange) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (type != null) head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(contentLength).append("\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        if (contentRange != null) head.append("Content-Range: ").append(contentRange).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
