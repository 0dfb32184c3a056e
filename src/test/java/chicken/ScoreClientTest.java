/*
 * Runs ScoreClient against a score server started from stubs/ScoreServer.java in a separate JVM.
 * The server listens on a free loopback port, and this JVM then uses that port as its HTTP proxy,
 * so requests for any host reach it. Each test checks a result code, 0 on success, and what the
 * client kept from the reply. Two tests point the proxy elsewhere to make requests fail and then
 * restore it, since the test order is not fixed. The last test runs Share on the high-score screen
 * through the whole MIDlet.
 */
package chicken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScoreClient against the stand-in score server of stubs/, started on a free loopback port and
 * reached as the HTTP proxy, as README's start command does.
 */
public class ScoreClientTest {
    private static Process server;
    private static String port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = String.valueOf(freePort());
        // The java launcher runs the source file directly, with the port as its argument, and
        // inheritIO sends the server's output to the test's console.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/ScoreServer.java", port).inheritIO().start();
        // Polls up to 300 times, 100 ms apart, until the server accepts a connection.
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("127.0.0.1", Integer.parseInt(port)).close();
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        // The MIDlet starts only after the proxy is set, ready for the Share test.
        Phone.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, which is read and then released.
        ServerSocket socket = new ServerSocket(0);
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }

    @Test
    public void authenticateIssuesASession() {
        ScoreClient client = new ScoreClient();
        assertEquals(0, client.authenticate("hen", Chicken.token, "boot", "secret", "user", 1, 2, "o"));
        // The session that comes back starts with the player ID and a dash.
        assertTrue(client.nextString().startsWith("hen-"));
    }

    @Test
    public void selectGameTakesAnIssuedSession() {
        ScoreClient client = new ScoreClient();
        client.authenticate("rooster", Chicken.token, "boot", "secret", "user", 1, 2, "o");
        assertEquals(0, client.selectGame(client.nextString(), "game"));
    }

    @Test
    public void fetchEncodedSendsSessionAndGame() {
        ScoreClient client = new ScoreClient();
        // The title echoes session and game joined, and the image is 11 pixels wide, the length of
        // sessiongame.
        assertEquals(0, client.fetchEncoded("http://scores.gamehub.example/page.aspx?", "session", "game"));
        assertEquals("sessiongame", client.getTitle());
        assertEquals(11, client.getImage().getWidth());
    }

    @Test
    public void fetchReadsThePage() {
        ScoreClient client = new ScoreClient();
        assertEquals(0, client.fetch("http://scores.gamehub.example/news"));
        assertEquals("/news", client.getTitle());
        // The width is 5 here, the length of the path /news.
        assertEquals(5, client.getImage().getWidth());
    }

    @Test
    public void submitScoreRanksAmongTheScoresSent() {
        ScoreClient client = new ScoreClient();
        assertEquals(0, client.submitScore("ranked", 900, 2, Chicken.token, "hen", "secret", "user"));
        assertEquals(0, client.submitScore("ranked", 400, 1, Chicken.token, "?", "", "user"));
        // With two scores under one ID, 400 comes second of the two.
        assertEquals(2, client.getRank());
        assertEquals(2, client.getExtraValue());
        assertEquals("Rank 2 of 2", client.getTitle());
    }

    @Test
    public void aResultCodeBringsTheServersMessage() {
        ScoreClient client = new ScoreClient();
        assertEquals(1, client.authenticate("", Chicken.token, "boot", "secret", "user", 1, 2, "o"));
        assertEquals("No player ID given.", client.getErrorMessage());
        // A session ID the server never issued gives code 2 and the server's message.
        assertEquals(2, client.selectGame("nobody-1", "game"));
        assertEquals("Unknown session.", client.getErrorMessage());
    }

    @Test
    public void noServerAnsweringIsAnError() throws Exception {
        // A port freed just now has no listener, so the request fails with -1 and the client's own
        // message.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        try {
            ScoreClient client = new ScoreClient();
            assertEquals(-1, client.fetch("http://scores.gamehub.example/news"));
            assertEquals("Problem talking to server.  Please try again.", client.getErrorMessage());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void anEmptyReplyAfterARankedOneIsAnError() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 sends the 200 status with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        empty.start();
        ScoreClient client = new ScoreClient();
        assertEquals(0, client.submitScore("stale", 300, 1, Chicken.token, "?", "", "user"));
        System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
        try {
            // The empty reply fails even though the client still holds the rank from the first
            // submit.
            assertEquals(-1, client.submitScore("stale", 200, 1, Chicken.token, "?", "", "user"));
            assertEquals("Problem talking to server.  Please try again.", client.getErrorMessage());
        } finally {
            System.setProperty("http.proxyPort", port);
            empty.stop(0);
        }
    }

    @Test
    public void sanitizeKeepsEveryLetterAndDigit() {
        // Dash, space, underscore and '!' are dropped, and letters keep their case.
        assertEquals("Rex09xyz", new ScoreClient().sanitize("R-ex 0_9!xyz"));
    }

    @Test
    public void shareShowsTheOnlineRankOfTheBestScore() throws Exception {
        Phone.waitForMenu();
        Phone.chicken.recordScore(2000L, 4, 5, 1);
        Phone.pressAction(Canvas.DOWN);
        Phone.command(Phone.canvas.SELECT_COMMAND);
        // Opening the table cleared shareText; Share sets Sending... and wakes the menu thread,
        // which clears sharing once the server answers.
        Phone.command(Phone.canvas.SHARE_COMMAND);
        assertTrue(Phone.menu.text.startsWith("Sending..."));
        for (int i = 0; i < 100 && Phone.menu.sharing; i++) {
            Thread.sleep(100);
        }
        // 2000 is the best entry and the only score sent under the game's ID, so it ranks first.
        assertEquals("Online rank: 1", Phone.menu.shareText);
    }
}
