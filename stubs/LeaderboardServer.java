// Stand-in for the game's world record table server (the real one cannot be had).
// It speaks the protocol that LeaderboardCanvas uses and keeps its tables in memory:
//   GET <path>?data=<0 normal, 1 timed>&name=<name, percent-encoded UTF-8>&number=<score>
// name=GetTable only reads. The answer is "<place>\r" and then "<score> <name>\r" for each
// row, best first, in UTF-8; the place of a sent score counts from 1, for GetTable it is 0.
// Start: java stubs/LeaderboardServer.java [port]   (8765 by default, as in 3cardsummit.jad)
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardServer {
    private final Map<String, List<Object[]>> tables = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Leaderboard stand-in on http://localhost:" + port + "/");
            LeaderboardServer board = new LeaderboardServer();
            while (true) {
                try (Socket socket = server.accept()) {
                    board.serve(socket);
                } catch (Exception e) {
                    System.out.println("Request failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        while (!readLine(in).isEmpty()) {
            // headers are not needed
        }
        int end = requestLine.lastIndexOf(" HTTP/");
        String target = requestLine.substring(requestLine.indexOf(' ') + 1, end < 0 ? requestLine.length() : end);
        Map<String, String> query = new HashMap<>();
        int q = target.indexOf('?');
        for (String pair : (q < 0 ? "" : target.substring(q + 1)).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String name = query.getOrDefault("name", "GetTable");
        List<Object[]> table = tables.computeIfAbsent(query.getOrDefault("data", "0"), k -> new ArrayList<>());
        int place = 0;
        if (!name.equals("GetTable")) {
            int score = Integer.parseInt(query.get("number").trim());
            while (place < table.size() && (Integer) table.get(place)[0] >= score) {
                place++;
            }
            table.add(place, new Object[] {score, name});
            place++;
        }
        StringBuilder body = new StringBuilder().append(place).append('\r');
        for (Object[] row : table) {
            body.append(row[0]).append(' ').append(row[1]).append('\r');
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
