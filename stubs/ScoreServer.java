/*
 * A stand-in for the game's online score server (router.gamehub.example and
 * scores.gamehub.example), which can't be had here. It is not the real server: it keeps what it is
 * sent in memory and answers ScoreClient's requests in the reply format that ScoreClient.request
 * parses, each reply computed from the query it decoded. The program reaches it as its HTTP proxy,
 * so the host names in ScoreClient stay as written:
 *
 *   java stubs/ScoreServer.java PORT
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT ...
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("unchecked")
public class ScoreServer implements HttpHandler {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private Hashtable sessions = new Hashtable(); // session id -> the ID it was issued for
    private Hashtable scores = new Hashtable(); // score ID -> Vector of the scores sent for it
    private Random random = new Random();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        System.out.println("Score server stand-in on 127.0.0.1:" + args[0]);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the whole URL; only its path and query count.
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getRawQuery();
        String reply;
        if (path.endsWith("/router.aspx/auth")) {
            reply = authenticate(fields(decodeQuery(query)));
        } else if (path.endsWith("/router.aspx/select")) {
            reply = select(fields(decodeQuery(query)));
        } else if (path.endsWith("/scores.aspx/u")) {
            reply = submit(fields(decodeQuery(query)));
        } else {
            reply = page(query == null ? path : decodeQuery(query));
        }
        byte[] body = reply.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // ── Replies: '|' ends an int, '~' a plain string, '`' an encrypted one, '^' a base64 PNG ──

    private String authenticate(Hashtable query) {
        String id = (String) query.get("ID");
        if (id == null || id.length() == 0) {
            return "1|No player ID given.~";
        }
        String session = id + "-" + (sessions.size() + 1);
        sessions.put(session, id);
        return "0|" + session + "~";
    }

    private String select(Hashtable query) {
        String session = (String) query.get("SessionID");
        if (session == null || !sessions.containsKey(session)) {
            return "2|Unknown session.~";
        }
        return "0|";
    }

    /*
    Ranks the score among all those sent for its ID. Values from the seventh on are the client's;
    before them come where values, strings and images start, then the rank and the count.
    */
    private String submit(Hashtable query) {
        String id = (String) query.get("ID");
        int score = Integer.parseInt((String) query.get("X"));
        Vector sent = (Vector) scores.get(id);
        if (sent == null) {
            sent = new Vector();
            scores.put(id, sent);
        }
        sent.addElement(Integer.valueOf(score));
        int rank = 1;
        for (int i = 0; i < sent.size(); i++) {
            if (((Integer) sent.elementAt(i)).intValue() > score) {
                rank++;
            }
        }
        return "0|6|1|0|" + rank + "|" + sent.size() + "|" + encodeQuery("Rank " + rank + " of " + sent.size()) + "`";
    }

    /*
    Any other page: its text as the title, and an image as wide as the text.
    */
    private String page(String text) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, text.length()), 1, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "0|4|1|0|" + text + "~" + Base64.getEncoder().encodeToString(png.toByteArray()) + "^";
    }

    private static Hashtable fields(String query) {
        Hashtable fields = new Hashtable();
        int start = 0;
        while (start < query.length()) {
            int end = query.indexOf('&', start);
            if (end == -1) {
                end = query.length();
            }
            int equals = query.indexOf('=', start);
            if (equals != -1 && equals < end) {
                fields.put(query.substring(start, equals), query.substring(equals + 1, end));
            }
            start = end + 1;
        }
        return fields;
    }

    // ── The query encryption: XXTEA under an 8-character key spliced around the base64 text ──

    private static String decodeQuery(String raw) {
        int index = raw.length() - 1;
        while (index >= 0 && raw.charAt(index) == '=') {
            index--;
        }
        String key = raw.substring(0, 2) + raw.substring(index - 1, index + 1) + raw.substring(2, 4) + raw.substring(index - 3, index - 1);
        int[] v = toInts(Base64.getDecoder().decode(raw.substring(4, index - 3) + raw.substring(index + 1)));
        xxtea(v, toInts(key(key)), false);
        StringBuffer plain = new StringBuffer();
        for (int i = 0; i < v.length * 4; i++) {
            char c = (char) ((v[i / 4] >>> (8 * (i % 4))) & 0xff);
            if (c != 0) {
                plain.append(c);
            }
        }
        return plain.toString();
    }

    private String encodeQuery(String plain) {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            key.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        byte[] data = new byte[Math.max(8, (plain.length() + 3) / 4 * 4)];
        for (int i = 0; i < plain.length(); i++) {
            data[i] = (byte) plain.charAt(i);
        }
        int[] v = toInts(data);
        xxtea(v, toInts(key(key.toString())), true);
        byte[] crypt = new byte[v.length * 4];
        for (int i = 0; i < crypt.length; i++) {
            crypt[i] = (byte) (v[i / 4] >>> (8 * (i % 4)));
        }
        String cipher = Base64.getEncoder().encodeToString(crypt);
        int end = cipher.indexOf('=') == -1 ? cipher.length() : cipher.indexOf('=');
        return key.substring(0, 2) + key.substring(4, 6) + cipher.substring(0, end) + key.substring(6, 8) + key.substring(2, 4) + cipher.substring(end);
    }

    // the key, padded with spaces to 16 characters
    private static byte[] key(String key) {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) (i < key.length() ? key.charAt(i) : ' ');
        }
        return bytes;
    }

    // four bytes to an int, lowest first
    private static int[] toInts(byte[] bytes) {
        int[] v = new int[bytes.length / 4];
        for (int i = 0; i < bytes.length; i++) {
            v[i / 4] |= (bytes[i] & 0xff) << (8 * (i % 4));
        }
        return v;
    }

    private static void xxtea(int[] v, int[] k, boolean encrypt) {
        int n = v.length;
        int rounds = 6 + 52 / n;
        int delta = 0x9e3779b9;
        int sum = encrypt ? 0 : rounds * delta;
        int y = v[0];
        int z = v[n - 1];
        while (rounds-- > 0) {
            if (encrypt) {
                sum += delta;
                for (int p = 0; p < n; p++) {
                    y = v[(p + 1) % n];
                    z = v[p] += mx(sum, y, z, k[(p & 3) ^ ((sum >>> 2) & 3)]);
                }
            } else {
                for (int p = n - 1; p >= 0; p--) {
                    z = v[(p + n - 1) % n];
                    y = v[p] -= mx(sum, y, z, k[(p & 3) ^ ((sum >>> 2) & 3)]);
                }
                sum -= delta;
            }
        }
    }

    private static int mx(int sum, int y, int z, int k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k ^ z));
    }
}
