/*
 * Runs the server inside the test JVM on a free port, with a config file written into user.home
 * beforehand. One Client per test then checks authentication, versions, entry parsing, change
 * reports, launching, logging, idle timeout and the UDP discovery answer. Server and client are
 * kept in fields so that the AfterEach method can close both, whatever the outcome of the test.
 * waitUntil turns asynchronous effects, such as the file watcher or launched programs, into
 * bounded polls.
 */
package dalvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the server does, through DalveDor.startServer(port) and a socket client. */
class ServerTest {
    /**
     * Tests read and write the config and log files in this directory, so it is the same one the
     * server uses.
     */
    static final File HOME = new File(System.getProperty("user.home"));
    DalveDor server;
    Client client;

    Client start(String config) throws Exception {
        HOME.mkdirs();
        Files.writeString(new File(HOME, ".dalvedor").toPath(), config);
        int port;
        // Binding port 0 gets a free port from the system, and the socket is closed again so the
        // server can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new DalveDor();
        server.startServer(port);
        client = new Client(port);
        return client;
    }

    @AfterEach
    void stop() throws Exception {
        client.close();
        server.stopServer();
    }

    /**
     * Polls up to 100 times, 100 ms apart, so about ten seconds, and then evaluates once more so
     * the assertion reports the final state.
     */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call(), what);
    }

    @Test
    void commandsNeedAuthentication() throws Exception {
        Client c = start("");
        // Before authentication every command gets REQ_NOK_AUTH_REQUIRED, and a wrong password
        // leaves the client unauthenticated.
        assertEquals(Protocol.REQ_NOK_AUTH_REQUIRED, c.send(Protocol.GET_APP_ENTRIES, ""));
        assertEquals(Protocol.AUTHENTICATION_NOK, c.authenticate("wrong"));
        assertEquals(Protocol.REQ_NOK_AUTH_REQUIRED, c.send(Protocol.GET_STATUS, ""));
        assertEquals(Protocol.AUTHENTICATION_OK, c.authenticate("mypass"));
        assertEquals(Protocol.REQ_OK, c.send(Protocol.GET_STATUS, ""));
        assertEquals(Protocol.STATUS_NO_CHANGE, c.read());
        // A second connection starts unauthenticated even while the first one is logged in.
        try (Client other = new Client(c.socket.getPort())) {
            assertEquals(Protocol.REQ_NOK_AUTH_REQUIRED, other.send(Protocol.GET_STATUS, "")); // each client authenticates itself
        }
    }

    @Test
    void answersVersions() throws Exception {
        Client c = start("");
        c.authenticate("mypass");
        assertEquals(Protocol.REQ_OK, c.send(Protocol.GET_PROTOCOL_VERSION, ""));
        // Each version is a single character that follows REQ_OK.
        assertEquals(2, c.read());
        assertEquals(Protocol.REQ_OK, c.send(Protocol.GET_SERVER_VERSION, ""));
        assertEquals(19, c.read());
    }

    @Test
    void listsEntriesSkippingCommentsBlankLinesAndAnIncompleteLastEntry() throws Exception {
        // The config mixes comments and a blank line between List and its description, and both
        // are skipped. Half has only two lines before the file ends, so it yields no entry.
        Client c = start("# comment\n\nEcho\nSays hi\n/bin/echo hi\n# between\nList\n\nShows files\n/bin/ls -l\nHalf\nno path\n");
        c.authenticate("mypass");
        assertEquals("Echo|Says hi|/bin/echo hi\nList|Shows files|/bin/ls -l\n", c.entries());
    }

    @Test
    void reportsAndServesSavedEntries() throws Exception {
        Client c = start("Echo\nSays hi\n/bin/echo hi\n");
        c.authenticate("mypass");
        // The pause gives the saved file a modification time that differs from the one written by
        // start, and the watcher compares only that time.
        Thread.sleep(50); // a new modification time
        server.saveAppEntries(new AppEntry[] {new AppEntry("Date", "Prints the date", "/bin/date")});
        waitUntil("config change reported", () -> {
            c.send(Protocol.GET_STATUS, "");
            return c.read() == Protocol.STATUS_CONFIG_CHANGED;
        });
        assertEquals("Date|Prints the date|/bin/date\n", c.entries());
        // The change is reported once, so the next status query is back to no change.
        c.send(Protocol.GET_STATUS, "");
        assertEquals(Protocol.STATUS_NO_CHANGE, c.read());
    }

    @Test
    void launchesEntriesAndFailsForMissingOnes() throws Exception {
        // The copied program sits in a directory whose name contains a space, so its path must be
        // taken whole.
        Path bin = Files.createDirectories(HOME.toPath().resolve("my bin"));
        Files.copy(Path.of("/usr/bin/touch"), bin.resolve("touch"), StandardCopyOption.REPLACE_EXISTING);
        Path a = HOME.toPath().resolve("launched-a"), b = HOME.toPath().resolve("launched-b");
        Path redirected = HOME.toPath().resolve("launched-redirect");
        for (Path p : new Path[] {a, b, redirected})
            Files.deleteIfExists(p);
        // Entry 0 runs that program with two file arguments, entry 1 relies on shell redirection,
        // and entry 2 names a program that does not exist.
        Client c = start("Touch\nTwo files\n" + bin.resolve("touch") + " " + a + " " + b + "\n"
                + "Shell\nRedirect\n/bin/echo hi > " + redirected + "\n"
                + "Missing\nNo such program\n/no/such/program\n");
        c.authenticate("mypass");
        assertEquals(Protocol.REQ_OK, c.send(Protocol.LAUNCH_APPLICATION, "\0"));
        assertEquals(Protocol.LAUNCH_APPLICATION_OK, c.read());
        c.send(Protocol.LAUNCH_APPLICATION, "\1");
        assertEquals(Protocol.LAUNCH_APPLICATION_OK, c.read());
        c.send(Protocol.LAUNCH_APPLICATION, "\2");
        assertEquals(Protocol.LAUNCH_APPLICATION_FAIL, c.read());
        // Index 3 is past the three entries, so it fails as well.
        c.send(Protocol.LAUNCH_APPLICATION, "\3");
        assertEquals(Protocol.LAUNCH_APPLICATION_FAIL, c.read());
        waitUntil("both files touched", () -> Files.exists(a) && Files.exists(b));
        waitUntil("output redirected", () -> Files.exists(redirected) && Files.readString(redirected).equals("hi\n"));
    }

    @Test
    void logGetsServerMessagesAndLauncherOutput() throws Exception {
        Client c = start("Echo\nSays hi\n/bin/echo written by the launched program\n");
        // Launcher output only reaches the log once this is switched on.
        DalveDor.getLog().setLogLauncherOutput(true);
        c.authenticate("mypass");
        c.send(Protocol.LAUNCH_APPLICATION, "\0");
        c.read();
        Path log = HOME.toPath().resolve("remotelauncherserverlog");
        // The log lives at ~/remotelauncherserverlog, and the launched program's line appears
        // there on a line of its own.
        waitUntil("launcher output logged", () -> Files.readString(log).contains("\nwritten by the launched program\n"));
        assertTrue(Files.readString(log).contains("Waiting for client to connect on port " + c.socket.getPort()));
    }

    @Test
    void dropsASilentClientAfterTwelveSeconds() throws Exception {
        Client c = start("");
        long started = System.currentTimeMillis();
        // The client sends nothing, so read blocks until the server closes the connection, which
        // shows up as -1.
        assertEquals(-1, c.read());
        long waited = System.currentTimeMillis() - started;
        // The window allows for the 12 seconds plus scheduling delay, and stays under the client's
        // 20-second read timeout.
        assertTrue(waited >= 12000 && waited < 17000, "dropped after " + waited + " ms");
    }

    @Test
    void answersDiscoveryWithTheInterfaceAddressAndMac() throws Exception {
        start("");
        // The expected MAC address is read from the interface with ip, so the reply can be
        // compared exactly.
        Process ip = new ProcessBuilder("ip", "-o", "link", "show", "lan0").start();
        Matcher mac = Pattern.compile("link/ether (\\S+)").matcher(new String(ip.getInputStream().readAllBytes()));
        assertTrue(mac.find(), "lan0 of the test network namespace");
        // Replies arrive on SERVER_BROADCAST_PORT, while requests go out from an ephemeral port.
        try (DatagramSocket replies = new DatagramSocket(Protocol.SERVER_BROADCAST_PORT);
             DatagramSocket requests = new DatagramSocket()) {
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            replies.setSoTimeout(1000);
            String received = null;
            // the handler binds its port in its own thread: ask again until it answers
            for (int i = 0; received == null && i < 10; i++) {
                request(requests, Protocol.BROADCAST_SERVER_INFO);
                try {
                    replies.receive(reply);
                    received = new String(reply.getData(), 0, reply.getLength());
                } catch (SocketTimeoutException e) {
                    // not bound yet
                }
            }
            assertEquals("name=Remote Launcher Server,serveraddress=10.77.0.1,macaddress=" + mac.group(1), received);
            // Any further replies are drained until three silent seconds pass, so they cannot be
            // mistaken for an answer to the next request.
            replies.setSoTimeout(3000);
            assertThrows(SocketTimeoutException.class, () -> {
                while (true)
                    replies.receive(reply); // the rest of the five replies
            });
            // Text other than BROADCAST_SERVER_INFO gets no answer at all.
            request(requests, "whoisthere");
            assertThrows(SocketTimeoutException.class, () -> replies.receive(reply));
        }
    }

    static void request(DatagramSocket socket, String text) throws Exception {
        // Requests are sent to CLIENT_BROADCAST_PORT on loopback. The length is text.length(),
        // which equals the byte count only for single-byte characters.
        socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), Protocol.CLIENT_BROADCAST_PORT));
    }
}
