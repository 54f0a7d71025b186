/*
 * Stand-in for the remote media servers (podcast host, file host, SHOUTcast v1 radio) that the app's
 * network tracks point at, used by runs and tests. It binds to 127.0.0.1 only and serves, from the
 * .mp3 files of its media folder:
 *   /podcast.xml  an RSS 2.0 feed with one item per file (title from the file's ID3 tag)
 *   /audio/NAME   the file's bytes
 *   /stream       a live stream looping the files' audio, paced at 128 kbit/s
 *   /7.html       the SHOUTcast v1 status page, from the stream's clients and the file playing now
 *
 * Start it with: java stubs/server/MediaServer.java [port] [mediaDir]   (8868, stubs/media)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
    public static final int DEFAULT_PORT = 8868;
    /** Listener slots announced on the status page. */
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    private static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;

    private final File mediaDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Connected stream clients and their addresses. */
    private final Map<HttpExchange, String> streamClients = new LinkedHashMap<>();
    private int peakClients;
    private long startNanos = System.nanoTime();

    public MediaServer(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        startNanos = System.nanoTime();
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer mediaServer = new MediaServer(port, dir);
        mediaServer.start();
        System.out.println("MediaServer on http://127.0.0.1:" + mediaServer.getPort() + "/ serving " + dir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/podcast.xml")) {
                send(exchange, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/audio/")) {
                String name = path.substring("/audio/".length());
                File file = new File(mediaDir, name);
                if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || !file.isFile()) {
                    notFound(exchange);
                } else {
                    String type = URLConnection.getFileNameMap().getContentTypeFor(name);
                    send(exchange, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else {
                notFound(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
    }

    /** The .mp3 files of the media folder, by name. */
    private File[] mediaFiles() {
        File[] files = mediaDir.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private String feed() throws IOException {
        String base = "http://127.0.0.1:" + getPort() + "/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\">\n<channel>\n<title>Stand-in podcast</title>\n")
                .append("<link>").append(base).append("</link>\n")
                .append("<description>Episodes served by the stand-in media server</description>\n");
        for (File file : mediaFiles()) {
            Map<String, String> tags = readTags(Files.readAllBytes(file.toPath()));
            String url = escape(base + "audio/" + file.getName());
            List<String> about = new ArrayList<>();
            for (String id : new String[] {"TPE1", "TALB", "TYER"}) {
                if (tags.containsKey(id)) {
                    about.add(tags.get(id));
                }
            }
            String description = about.isEmpty() ? file.getName() : String.join(", ", about);
            xml.append("<item>\n<title>").append(escape(tags.getOrDefault("TIT2", file.getName())))
                    .append("</title>\n<description>").append(escape(description)).append("</description>\n")
                    .append("<enclosure url=\"").append(url).append("\" length=\"").append(file.length())
                    .append("\" type=\"audio/mpeg\"/>\n<guid>").append(url).append("</guid>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The text frames (TIT2, TPE1, ...) of a file's ID3v2.3/2.4 tag; empty when it has none. */
    static Map<String, String> readTags(byte[] data) {
        Map<String, String> tags = new HashMap<>();
        int end = 10 + tagSize(data);
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE,
                StandardCharsets.UTF_8};
        for (int p = 10; p + 10 <= end && data[p] != 0; ) {
            String id = new String(data, p, 4, StandardCharsets.ISO_8859_1);
            int size = data[3] == 4 ? syncsafe(data, p + 4) : (data[p + 4] & 0xff) << 24
                    | (data[p + 5] & 0xff) << 16 | (data[p + 6] & 0xff) << 8 | data[p + 7] & 0xff;
            if (id.startsWith("T") && size > 1) {
                String text = new String(data, p + 11, size - 1, charsets[data[p + 10] & 3]);
                tags.put(id, text.replace("\0", ""));
            }
            p += 10 + size;
        }
        return tags;
    }

    /** Size of the ID3v2 tag after its 10-byte header, -10 when the data has no tag. */
    private static int tagSize(byte[] data) {
        boolean tagged = data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3';
        return tagged ? syncsafe(data, 6) : -10;
    }

    private static int syncsafe(byte[] data, int p) {
        return (data[p] & 0x7f) << 21 | (data[p + 1] & 0x7f) << 14 | (data[p + 2] & 0x7f) << 7 | data[p + 3] & 0x7f;
    }

    /** The radio programme: the files' audio back to back, with where each file starts and its title. */
    private static final class Programme {
        final byte[] audio;
        final int[] starts;
        final String[] titles;

        Programme(File[] files) throws IOException {
            starts = new int[files.length];
            titles = new String[files.length];
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = 0; i < files.length; i++) {
                byte[] data = Files.readAllBytes(files[i].toPath());
                int skip = 10 + tagSize(data);
                starts[i] = all.size();
                titles[i] = readTags(data).getOrDefault("TIT2", files[i].getName());
                all.write(data, skip, data.length - skip);
            }
            audio = all.toByteArray();
        }

        String titleAt(long position) {
            int p = (int) (position % audio.length);
            int i = starts.length - 1;
            while (starts[i] > p) {
                i--;
            }
            return titles[i];
        }
    }

    /** How many stream bytes the radio has played since the server started. */
    private long airPosition() {
        return (System.nanoTime() - startNanos) * BYTES_PER_SECOND / 1_000_000_000L;
    }

    private void stream(HttpExchange exchange) throws IOException {
        Programme programme = new Programme(mediaFiles());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        // This stub answers with a plain HTTP 200 and ignores an Icy-MetaData request header, so
        // it never sends icy-metaint or in-band titles. A SHOUTcast v1 server answers ICY 200 OK
        // and, when asked, interleaves StreamTitle metadata blocks in the audio.
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            streamClients.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakClients = Math.max(peakClients, streamClients.size());
        }
        try {
            OutputStream out = exchange.getResponseBody();
            long sent = airPosition();
            while (true) {
                for (long target = airPosition(); sent < target; ) {
                    int p = (int) (sent % programme.audio.length);
                    int n = (int) Math.min(programme.audio.length - p, target - sent);
                    out.write(programme.audio, p, n);
                    sent += n;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the server stops
        } finally {
            synchronized (this) {
                streamClients.remove(exchange);
            }
        }
    }

    private String status() throws IOException {
        Programme programme = new Programme(mediaFiles());
        String title = programme.audio.length > 0 ? programme.titleAt(airPosition()) : "";
        synchronized (this) {
            int unique = new HashSet<>(streamClients.values()).size();
            // In this stub the second field is fixed at 1 (online), whereas a SHOUTcast v1 server
            // puts 0 there when no source is connected.
            return "<html><body>" + streamClients.size() + ",1," + peakClients + "," + MAX_LISTENERS + "," + unique
                    + "," + BITRATE + "," + title + "</body></html>";
        }
    }
}
