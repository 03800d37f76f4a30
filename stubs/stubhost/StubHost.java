/*
 * Stand-in for YouTube and for the song-DB file host, neither of which can be reached here: a
 * small web server over one folder.
 *
 * - GET /streams/ID describes video ID from ID/streams.txt: a line "title TEXT", an optional line
 *   "restricted", and a line per stream "ITAG CONTAINER HEIGHT AUDIO_BITRATE FILE" (-1 where the
 *   stream has no video or no audio). It answers "title\tTEXT" and a line per stream
 *   "ITAG\tCONTAINER\tHEIGHT\tAUDIO_BITRATE\tURL". An unknown ID is 404; a restricted video is 403
 *   unless the request is logged in (an Authorization header).
 * - Any other GET serves the folder's plain file at that path with its Content-Length: the stream
 *   files and the song-DB host's files.
 *
 * Run: java -cp target/classes stubhost.StubHost FOLDER [PORT]; it prints its address.
 */
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class StubHost {

    private final HttpServer server;
    private final File folder;

    public StubHost(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/streams/")) {
                describe(exchange, path.substring("/streams/".length()));
            } else {
                File file = new File(folder, path).getCanonicalFile();
                if (file.isFile() && file.getPath().startsWith(folder.getPath())) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void describe(HttpExchange exchange, String id) throws IOException {
        File description = new File(new File(folder, id), "streams.txt");
        if (id.isEmpty() || id.contains("/") || id.contains("..") || !description.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + id + "/";
        StringBuilder answer = new StringBuilder();
        boolean restricted = false;
        for (String line : Files.readAllLines(description.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("title ")) {
                answer.append("title\t").append(line.substring(6).trim()).append('\n');
            } else if (line.equals("restricted")) {
                restricted = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                String[] cells = line.split("\\s+");
                answer.append(cells[0]).append('\t').append(cells[1]).append('\t').append(cells[2]).append('\t')
                        .append(cells[3]).append('\t').append(base).append(cells[4]).append('\n');
            }
        }
        if (restricted && exchange.getRequestHeaders().getFirst("Authorization") == null) {
            send(exchange, 403, new byte[0]);
            return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StubHost host = new StubHost(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(host.address());
    }
}
