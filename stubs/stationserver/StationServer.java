// A stand-in for a Shoutcast-style radio station server, which can't be had here. One station per
// port on the loopback address: any path but /7.html gets a live, endless sine tone (8 kHz 8-bit
// mono PCM in a WAV header of unbounded length, paced at the real byte rate); /7.html answers the
// status line CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE from the station's real state.
// Run: java stubs/stationserver/StationServer.java PORT "Song title" MAXLISTENERS [PORT TITLE MAX]...
package stationserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class StationServer {
    private static final int SAMPLE_RATE = 8000;            // 8-bit mono: one byte per sample
    private static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    private static final int CHUNK = SAMPLE_RATE / 20;      // 50 ms of audio
    private static final double TONE_HZ = 440;

    private final int requestedPort;
    private final String title;
    private final int maxListeners;
    private final Set<Listener> listeners = ConcurrentHashMap.newKeySet();
    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket serverSocket;
    private volatile Thread generator;
    private volatile boolean running;
    private int peakListeners;

    private static final class Listener {
        final Socket socket;
        final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(40);   // 2 s of audio
        Listener(Socket socket) { this.socket = socket; }
    }

    public StationServer(int port, String title, int maxListeners) {
        this.requestedPort = port;
        this.title = title != null ? title : "";
        this.maxListeners = maxListeners;
    }

    public synchronized void start() throws IOException {
        if (running) return;
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        running = true;
        generator = daemon(this::generate, "generator-" + getPort());
        daemon(this::accept, "accept-" + getPort());
    }

    public synchronized void stop() {
        running = false;
        closeQuietly(serverSocket);
        if (generator != null) generator.interrupt();
        for (Listener l : listeners) closeQuietly(l.socket);
        listeners.clear();
    }

    public int getPort() {
        ServerSocket s = serverSocket;
        return s != null ? s.getLocalPort() : requestedPort;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    /** Makes the tone at the real byte rate and hands each chunk to every listener. */
    private void generate() {
        long startNanos = System.nanoTime(), made = 0;
        try {
            while (running) {
                long due = (System.nanoTime() - startNanos) * SAMPLE_RATE / 1_000_000_000L;
                if (due - made < CHUNK) {
                    Thread.sleep(Math.max(1, (CHUNK - (due - made)) * 1000 / SAMPLE_RATE));
                    continue;
                }
                byte[] chunk = new byte[CHUNK];
                for (int i = 0; i < CHUNK; i++, made++)
                    chunk[i] = (byte) (128 + Math.round(96 * Math.sin(2 * Math.PI * TONE_HZ * (made % SAMPLE_RATE) / SAMPLE_RATE)));
                for (Listener l : listeners)
                    l.queue.offer(chunk);       // a listener too slow to keep up misses audio, as on air
            }
        } catch (InterruptedException ignored) {
            // stopped
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                daemon(() -> serve(socket), "client-" + getPort());
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            // Headers are read and dropped, so a client sending Icy-MetaData: 1 gets no
            // icy-metaint header and no song-title blocks inside the audio here, unlike a
            // Shoutcast server, which interleaves that metadata into the stream when asked.
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
            if (parts.length < 2) {
                respond(out, "400 Bad Request", "text/plain", "Bad request\n");
            } else if (parts[1].split("\\?")[0].equals("/7.html")) {
                respond(out, "200 OK", "text/html; charset=utf-8", "<html><body>" + statusLine() + "</body></html>");
            } else {
                stream(socket, out);
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away or the station stopped
        } finally {
            closeQuietly(socket);
        }
    }

    private String statusLine() {
        int peak;
        synchronized (this) { peak = peakListeners; }
        Thread g = generator;
        int status = running && g != null && g.isAlive() ? 1 : 0;
        String safeTitle = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("[\r\n]", " ");
        return listeners.size() + "," + status + "," + peak + "," + maxListeners + ","
                + uniqueAddresses.size() + "," + BITRATE_KBPS + "," + safeTitle;
    }

    private static void respond(OutputStream out, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException {
        Listener listener = new Listener(socket);
        boolean admitted;
        synchronized (this) {
            admitted = running && listeners.size() < maxListeners;
            if (admitted) {
                listeners.add(listener);
                peakListeners = Math.max(peakListeners, listeners.size());
                uniqueAddresses.add(socket.getInetAddress().getHostAddress());
            }
        }
        if (!admitted) {
            respond(out, "503 Service Unavailable", "text/plain", "Station full\n");
            return;
        }
        try {
            // The reply starts with an HTTP/1.0 status line, whereas a Shoutcast v1 server answers
            // a stream request with an ICY 200 OK line, so a client that checks for that line
            // behaves differently against this stub.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + title.replaceAll("[\r\n]", " ")
                    + "\r\nicy-br: " + BITRATE_KBPS + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(wavHeader());
            out.flush();
            while (running) {
                byte[] chunk = listener.queue.poll(1, TimeUnit.SECONDS);
                if (chunk != null) {
                    out.write(chunk);
                    out.flush();
                }
            }
        } finally {
            listeners.remove(listener);
        }
    }

    /** RIFF/WAVE header for 8 kHz 8-bit mono PCM; the sizes are 0xFFFFFFFF as the length is unbounded. */
    private static byte[] wavHeader() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args.length % 3 != 0) {
            System.err.println("Usage: java stubs/stationserver/StationServer.java PORT \"Song title\" MAXLISTENERS [PORT TITLE MAX]...");
            System.exit(2);
        }
        final java.util.List<StationServer> stations = new java.util.ArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { for (StationServer s : stations) s.stop(); }));
        for (int i = 0; i < args.length; i += 3) {
            StationServer station = new StationServer(Integer.parseInt(args[i]), args[i + 1], Integer.parseInt(args[i + 2]));
            station.start();
            stations.add(station);
            System.out.println("Station \"" + args[i + 1] + "\" on http://"
                    + InetAddress.getLoopbackAddress().getHostAddress() + ":" + station.getPort() + "/ (status: /7.html)");
        }
        System.out.println("Ctrl-C stops.");
        Thread.currentThread().join();
    }
}
