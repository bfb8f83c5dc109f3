/*
 * Runs an HttpServer on a free loopback port that records each request's method, URI, User-Agent
 * and Connection header. The path /stall sleeps 60 s, /moved answers 302 pointing at /here, and
 * every other path gets 200 with "hello". The tests check that script requests are POSTed with the
 * platform name as agent and Connection close, that redirects are followed, that a stalled request
 * is given up about 20 s later so the next one can go, that JAD properties fill string slots, and
 * that a URL handed to the platform shows up as an emulator message.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** HttpTask against a server on 127.0.0.1, MIDlet properties, platform requests. */
public class NetTest {
    TestGame g = new TestGame();
    /**
     * A Vector, whose methods are synchronized, because the handler threads append while the test
     * thread reads.
     */
    Vector requests = new Vector(); // "METHOD uri User-Agent Connection" as each arrived
    HttpServer server;

    String serve() throws IOException {
        // Port 0 lets the system pick a free port; serve returns the base URL to build on.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                requests.addElement(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                        + ex.getRequestHeaders().getFirst("User-Agent") + " " + ex.getRequestHeaders().getFirst("Connection"));
                String path = ex.getRequestURI().getPath();
                try {
                    if (path.equals("/stall"))
                        Thread.sleep(60000);
                } catch (InterruptedException e) {
                }
                if (path.equals("/moved"))
                    ex.getResponseHeaders().add("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/here");
                byte[] body = "hello".getBytes();
                ex.sendResponseHeaders(path.equals("/moved") ? 302 : 200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        // A cached pool gives each request its own thread, so a sleeping /stall does not hold up
        // /after.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Runs after every test, stopping the game loop and the server even when a test fails.
        CGame.running = false;
        if (server != null)
            server.stop(0);
    }

    void waitForRequests(final int n) throws Exception {
        TestGame.waitFor(n + " requests", new TestGame.Check() {
            public boolean done() {
                return requests.size() >= n;
            }
        });
    }

    @Test
    public void aUrlInASlotIsPostedAndItsRedirectFollowed() throws Exception {
        // The space in the query arrives as '+', and the 302 leads to a second POST to /here.
        g.slot(64, serve() + "/moved?name=a b").op(63, 240, 126, 2).at("idle").op(17).op(5).to("idle");
        g.start();
        waitForRequests(2);
        String agent = System.getProperty("microedition.platform");
        assertEquals("POST /moved?name=a+b " + agent + " Close", requests.elementAt(0));
        assertEquals("POST /here " + agent + " Close", requests.elementAt(1));
    }

    @Test
    public void aStalledRequestIsGivenUpAfterTwentySeconds() throws Exception {
        String host = serve();
        g.slot(64, host + "/stall").slot(64, host + "/after");
        // The second request is sent only after the key that ends the 52, 17 wait, so it shows
        // whether netActive has cleared.
        g.op(63, 240, 126, 2).op(52, 17).op(63, 240, 126, 3).at("idle").op(17).op(5).to("idle");
        g.start();
        waitForRequests(1);
        long start = System.currentTimeMillis();
        assertTrue(DataStreams.netActive);
        while (DataStreams.netActive && System.currentTimeMillis() - start < 30000)
            Thread.sleep(100);
        long waited = System.currentTimeMillis() - start;
        // 18 to 25 seconds brackets the twenty-second limit while allowing for polling delay.
        assertTrue("given up after " + waited + " ms", waited > 18000 && waited < 25000);
        TestGame.key('1', true);
        waitForRequests(2);
        assertTrue(((String) requests.elementAt(1)).startsWith("POST /after "));
    }

    @Test
    public void propertiesAreReadAndLocatorsHandedToThePlatform() throws Exception {
        final Vector messages = new Vector();
        // Platform requests surface as emulator messages, so this listener collects their text for
        // the check at the end.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                messages.addElement(text);
            }
        });
        File jad = new File(TestGame.folder(), "test.jad");
        TestGame.save(jad.getName(), "MIDlet-1: Engine,,AppManager\nGame-Server: example.org\n".getBytes());
        g.slot(32, "").slot(32, "none");
        g.op(63, 240, 125).text("Game-Server").op(2).op(21, 1).out(1, 0);
        g.op(63, 240, 125).text("Missing").op(3).op(21, 1).out(1, 1);
        g.op(63, 124).text("http://example.org/page").op(63, 24);
        g.start("--propertiesjad", jad.getPath());
        TestGame.waitForEnd();
        // The found property returns 1 and puts its value in slot 0; the missing one returns 0 and
        // leaves "none" in slot 1.
        assertEquals(1, TestGame.out(0));
        assertEquals(0, TestGame.out(1));
        assertEquals("example.org", DataStreams.getString(0));
        assertEquals("none", DataStreams.getString(1));
        TestGame.waitFor("the platform request", new TestGame.Check() {
            public boolean done() {
                return messages.toString().indexOf("http://example.org/page") >= 0;
            }
        });
    }
}
