/*
 * init binds the listening socket and must run before start and getPort. start runs the accept
 * loop on a daemon thread, and each accepted connection gets its own thread running serve. serve
 * reads the request head, decodes the target URL from the path and fetches it with
 * HttpURLConnection. It copies the status, a few headers and the body back, then closes the
 * socket. Open client sockets are tracked in mClients so stopStreaming can cut every transfer, and
 * mSpeedInBps holds the rate last computed by any transfer.
 */
package com.cyrilor.android.radio.util;

import android.util.Base64;

import com.android.myxer.core.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * A local HTTP proxy between the media player and the stream: it answers GET /<base64 of a URL> on 127.0.0.1 by
 * fetching that URL and streaming it back (a Range header is passed on), and measures the bytes per second.
 */
public class StreamProxy implements Runnable {

    private ServerSocket mServer;
    private final Set<Socket> mClients = new HashSet<Socket>();
    /**
     * Written by client threads and read from other threads, hence volatile.
     */
    private volatile long mSpeedInBps;

    public void init() throws IOException {
        // Port 0 lets the system choose a free port, read back through getPort; the backlog is 8
        // and only the loopback address is bound, so only this device can connect.
        mServer = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    }

    public void start() {
        Thread t = new Thread(this, "StreamProxy");
        // A daemon thread, so the accept loop alone does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public long getSpeedInBps() {
        return mSpeedInBps;
    }

    /** Ends the transfers in progress; the proxy keeps listening. */
    public void stopStreaming() {
        // Closing a socket makes its serving thread's next read or write throw, which ends serve;
        // its finally block also removes the socket under this same lock.
        synchronized (mClients) {
            for (Socket s : mClients) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            mClients.clear();
        }
    }

    public void cancelStreaming() {
        stopStreaming();
    }

    @Override
    public void run() {
        // An accept failure is logged and the loop goes on; it ends only once the server socket is
        // closed.
        while (!mServer.isClosed()) {
            try {
                final Socket client = mServer.accept();
                synchronized (mClients) {
                    mClients.add(client);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "StreamProxy-client").start();
            } catch (IOException e) {
                L.e("StreamProxy accept: " + e.getMessage());
            }
        }
    }

    private void serve(Socket client) {
        HttpURLConnection upstream = null;
        try {
            InputStream in = client.getInputStream();
            String[] request = readHead(in).split("\r\n");
            String range = null;
            for (String h : request) {
                // Header names match case-insensitively: for "Range: bytes=100-" the value passed
                // upstream is "bytes=100-". If the header repeats, the last one wins.
                if (h.toLowerCase().startsWith("range:")) {
                    range = h.substring(6).trim();
                }
            }
            // For "GET /abc HTTP/1.1" the path is "abc", the Base64 text of the target URL. A
            // malformed request line throws here and is caught below, closing the connection.
            String path = request[0].split(" ")[1].substring(1);
            URL url = new URL(new String(Base64.decode(path, Base64.DEFAULT), "UTF-8"));
            L.d("StreamProxy: " + url);
            upstream = (HttpURLConnection) url.openConnection();
            if (range != null) {
                upstream.setRequestProperty("Range", range);
            }
            int status = upstream.getResponseCode();
            // The upstream status and message are passed on unchanged, for example 206 for a
            // ranged reply.
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + upstream.getResponseMessage() + "\r\n");
            for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                String value = upstream.getHeaderField(name);
                if (value != null) {
                    head.append(name).append(": ").append(value).append("\r\n");
                }
            }
            // Only these headers are forwarded, and Connection: close tells the player the body
            // ends when the socket closes.
            head.append("Connection: close\r\n\r\n");
            OutputStream out = client.getOutputStream();
            out.write(head.toString().getBytes("UTF-8"));
            // From status 400 up the body comes from the error stream, which may be null; then
            // only the head is sent.
            InputStream body = status < 400 ? upstream.getInputStream() : upstream.getErrorStream();
            if (body != null) {
                byte[] buf = new byte[8192];
                long bytes = 0, start = System.currentTimeMillis();
                for (int n; (n = body.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    bytes += n;
                    // The rate covers this transfer so far: 64000 bytes after 500 ms gives 64000 *
                    // 1000 / 500 = 128000 B/s. The max(1, ...) avoids dividing by zero within the
                    // first millisecond.
                    mSpeedInBps = bytes * 1000 / Math.max(1, System.currentTimeMillis() - start);
                }
            }
            out.flush();
        } catch (Exception e) {
            // Any failure, including a socket closed by stopStreaming, ends the transfer with only
            // a debug log.
            L.d("StreamProxy transfer ended: " + e.getMessage());
        } finally {
            if (upstream != null) {
                upstream.disconnect();
            }
            synchronized (mClients) {
                mClients.remove(client);
            }
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /** The request line and headers, up to the blank line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, matched = 0;
        // matched counts how much of \r\n\r\n has been seen. '\r' at an even count or '\n' at an
        // odd count advances it; any other '\r' restarts it at 1 and anything else at 0. So
        // "\r\nX" goes 1, 2, 0, and "\r\n\r\n" reaches 4 and stops. End of stream also stops,
        // returning whatever was read.
        while (matched < 4 && (c = in.read()) != -1) {
            head.write(c);
            matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        return head.toString("UTF-8");
    }
}
