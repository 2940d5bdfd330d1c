// Stand-in for the radio station and the remote-track host that the app's playlist names
// (http://localhost:8000/...). Run on its own: java stubs/station/StationServer.java [port].
// It serves the audio files beside it, an endless /stream of one of them, and SHOUTcast's /7.html
// status line computed from its own live state.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {
    static final int MAX_LISTENERS = 32;
    static final Path DIR = Path.of(System.getProperty("station.dir", "stubs/station"));
    static final Path STREAM_FILE = DIR.resolve("remote.wav");
    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> addresses = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StationServer::serveFile);
        server.createContext("/stream", StationServer::serveStream);
        server.createContext("/7.html", StationServer::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Station on http://localhost:" + port + "/ serving " + DIR.toAbsolutePath());
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        Path file = DIR.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(DIR) || !file.toString().endsWith(".wav") || !Files.isRegularFile(file)) {
            byte[] body = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the stream file over and over, in real time, until the listener leaves. */
    static void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(STREAM_FILE);
        int bytesPerSecond = Math.max(byteRate(audio), 1);
        addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        // Any Icy-MetaData request header is ignored, so no song titles are interleaved in the
        // stream, unlike SHOUTcast, which sends them when a client asks.
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", STREAM_FILE.getFileName().toString());
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(audio, 0, 44);
            for (int pos = 44; ; pos = pos + bytesPerSecond / 10 >= audio.length ? 44 : pos + bytesPerSecond / 10) {
                out.write(audio, pos, Math.min(bytesPerSecond / 10, audio.length - pos));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    /** SHOUTcast's status line: current,status,peak,max,unique,bitrate,title. */
    static void serveStatus(HttpExchange exchange) throws IOException {
        int kbps = byteRate(Files.readAllBytes(STREAM_FILE)) * 8 / 1000;
        // The status field is fixed at 1 here, whereas a SHOUTcast server reports 0 while no
        // source feeds it. The title is the stream file's name, and the maximum is the fixed
        // MAX_LISTENERS.
        String line = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + addresses.size() + ","
                + kbps + "," + STREAM_FILE.getFileName();
        byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The byte rate a WAV file's header gives. */
    static int byteRate(byte[] wav) {
        return ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
