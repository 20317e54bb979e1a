/*
 * STAND-IN, not part of the app: a small stream server for runs of the live-stream jobs on this
 * machine. It plays a SHOUTcast v1 server's part on localhost: /stream sends an endless WAV stream
 * (a shipped audio file looped at its own pace), /7.html the status figures computed from its own
 * state (open /stream connections, their peak, its slots, the bitrate of the file), and it serves
 * the playlists' static data: /remote.mp3 (the file) and /feed.rss (a podcast feed whose episodes
 * are the file again, served here as /episode1.wav and /episode2.wav).
 *
 * Run: java -cp target/classes com.mivorio.dev455392.app946063.stubs.StreamServer [port [audio.wav]]
 * The port also comes from -Dstreamserver.port (default 8765); the file defaults to the first .wav
 * under src/main/assets.
 */
package com.mivorio.dev455392.app946063.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

public class StreamServer {
    /** The listener slots; a listener beyond them is refused as by a full server. */
    static final int MAX_LISTENERS = 32;

    private final byte[] file;
    private final String title;
    /** The file's header up to its samples, with the sizes of an endless stream. */
    private final byte[] streamHeader;
    private final int samplesStart;
    private final int samplesEnd;
    private final int byteRate;
    /** The address of each open /stream connection. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    StreamServer(File audio) throws IOException {
        file = Files.readAllBytes(audio.toPath());
        String name = audio.getName();
        int dot = name.lastIndexOf('.');
        title = dot > 0 ? name.substring(0, dot) : name;
        int rate = 0;
        int pos = 12;
        while (pos + 8 <= file.length && !chunkIs(pos, "data")) {
            if (chunkIs(pos, "fmt ")) {
                rate = littleEndian(pos + 16);
            }
            int size = littleEndian(pos + 4);
            pos += 8 + size + (size & 1);
        }
        if (!chunkIs(0, "RIFF") || pos + 8 >= file.length || rate <= 0) {
            throw new IOException(audio + " is not a WAV file");
        }
        byteRate = rate;
        samplesStart = pos + 8;
        samplesEnd = (int) Math.min(file.length, samplesStart + (littleEndian(pos + 4) & 0xffffffffL));
        streamHeader = Arrays.copyOf(file, samplesStart);
        putLittleEndian(streamHeader, 4, Integer.MAX_VALUE);
        putLittleEndian(streamHeader, pos + 4, Integer.MAX_VALUE - samplesStart + 8);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("streamserver.port", "8765"));
        File audio = args.length > 1 ? new File(args[1]) : firstWav(new File("src/main/assets"));
        if (audio == null) {
            throw new FileNotFoundException("No .wav under src/main/assets: name the audio file");
        }
        new StreamServer(audio).start(port);
        System.out.println("Stand-in stream server on http://localhost:" + port + "/ playing " + audio);
    }

    HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if ("/stream".equals(path)) {
                    stream(exchange);
                } else if ("/7.html".equals(path)) {
                    send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.ISO_8859_1));
                } else if ("/remote.mp3".equals(path) || path.matches("/episode[12]\\.wav")) {
                    send(exchange, 200, "audio/wav", file);
                } else if ("/feed.rss".equals(path)) {
                    send(exchange, 200, "application/rss+xml",
                            feed(exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** SHOUTcast v1: current listeners, stream status, peak, max, unique listeners, bitrate, song title. */
    synchronized String statusPage() {
        // The second field, the stream status, is fixed at 1 here, whereas a SHOUTcast v1 server
        // reports 0 there while no source is connected.
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<>(listeners).size() + "," + byteRate * 8 / 1000 + "," + title + "</body></html>";
    }

    private String feed(String host) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
                + "<title>Stand-in podcast</title><link>http://" + host + "/</link>"
                + "<description>Episodes served by the stand-in stream server</description>\n");
        for (int episode = 1; episode <= 2; episode++) {
            rss.append("<item><title>Episode ").append(episode).append("</title><description>Episode ")
                    .append(episode).append(" of the stand-in podcast</description><enclosure url=\"http://")
                    .append(host).append("/episode").append(episode).append(".wav\" length=\"").append(file.length)
                    .append("\" type=\"audio/wav\"/></item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
            // A plain HTTP 200 with chunked WAV data and no icy-metaint, so no titles are
            // interleaved even when a client sends Icy-MetaData; a SHOUTcast v1 server answers ICY
            // 200 OK and can interleave title metadata into the stream.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(streamHeader);
            // A tenth of a second of sound every tenth of a second, from the start again at the end.
            int step = Math.max(1, byteRate / 10);
            int pos = samplesStart;
            while (true) {
                int n = Math.min(step, samplesEnd - pos);
                out.write(file, pos, n);
                out.flush();
                pos = pos + n < samplesEnd ? pos + n : samplesStart;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners.remove(listener);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static File firstWav(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File f : files) {
            File wav = f.isDirectory() ? firstWav(f) : f.getName().toLowerCase().endsWith(".wav") ? f : null;
            if (wav != null) {
                return wav;
            }
        }
        return null;
    }

    private boolean chunkIs(int pos, String id) {
        return pos + 4 <= file.length && new String(file, pos, 4, StandardCharsets.ISO_8859_1).equals(id);
    }

    private int littleEndian(int pos) {
        return (file[pos] & 0xff) | (file[pos + 1] & 0xff) << 8 | (file[pos + 2] & 0xff) << 16 | (file[pos + 3] & 0xff) << 24;
    }

    private static void putLittleEndian(byte[] bytes, int pos, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[pos + i] = (byte) (value >>> (8 * i));
        }
    }
}
