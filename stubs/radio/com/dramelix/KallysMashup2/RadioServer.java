package com.dramelix.KallysMashup2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the internet radio station's server (not part of the app): on localhost port 8765 it
 * serves the SHOUTCAST status page /7.html, a live stream /stream, a remote track /remote.mp3 and an
 * HTML page /page.html; anything else is 404. It runs on daemon threads.
 */
public final class RadioServer {
    public static final int PORT = 8765;
    public static final String STATUS_BODY = "2,1,5,32,2,128,Test Song Title";

    private static ServerSocket serverSocket;

    private RadioServer() {
    }

    /**
     * Starts the server once; later calls do nothing. A port already taken is taken by this server,
     * loaded by another test class loader or another test run: it is used as it is.
     */
    public static synchronized void start() {
        if (serverSocket != null) {
            return;
        }
        try {
            serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    daemon(() -> handle(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "RadioServer");
        t.setDaemon(true);
        t.start();
    }

    private static void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // skip the request headers
            }
            String path = request == null ? "" : request.split(" ")[1].split("\\?")[0];
            OutputStream out = s.getOutputStream();
            if (path.equals("/7.html")) {
                send(out, "200 OK", "text/html", ("<html><body>" + STATUS_BODY + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                send(out, "200 OK", "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/remote.mp3")) {
                send(out, "200 OK", "audio/mpeg", new byte[64 * 1024]);
            } else if (path.equals("/stream")) {
                // A live stream has no length: a few chunks of bytes, then the connection closes.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                for (int i = 0; i < 16; i++) {
                    out.write(new byte[4096]);
                }
                out.flush();
            } else {
                send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no proper request
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
