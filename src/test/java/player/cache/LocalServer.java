package player.cache;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves a short mono 16-bit WAV at /clip.wav on 127.0.0.1; any other path answers 404. */
public final class LocalServer implements AutoCloseable {
    /**
     * 8000 Hz with 4000 samples is half a second of audio: 44 + 8000 = 8044 bytes.
     */
    public final byte[] wav = wav(8000, 4000);
    /**
     * Counted before the path check, so 404 responses count too.
     */
    public final AtomicInteger requests = new AtomicInteger();
    /** Delay between 1 KiB chunks of the body, to keep a transfer running. */
    public volatile long chunkDelayMs;
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (!exchange.getRequestURI().getPath().endsWith("clip.wav")) {
                // A length of -1 means no response body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The exact length is declared up front, so clients know the size before reading.
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 8044 bytes go out as seven full 1024-byte chunks and one of 876.
                for (int i = 0; i < wav.length; i += 1024) {
                    out.write(wav, i, Math.min(1024, wav.length - i));
                    out.flush();
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A WAV of the given sample rate and sample count, a quiet saw wave. */
    static byte[] wav(int rate, int samples) {
        // A 44-byte header, then 2 bytes per sample.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes());
        // The fmt chunk: size 16, PCM format 1, one channel, the sample rate, a byte rate of rate
        // * 2, block align 2 and 16 bits per sample.
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        // Samples rise by 50 each step and wrap every 100, so they stay between 0 and 4950.
        for (int i = 0; i < samples; i++) b.putShort((short) ((i % 100) * 50));
        return b.array();
    }
}
