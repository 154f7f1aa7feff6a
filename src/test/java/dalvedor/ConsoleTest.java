/*
 * Each test launches the program in a separate JVM, which makes the main classes' startup,
 * prompting and exit behaviour observable. Each run gets its own user.home, pre-written standard
 * input and a console.txt file that collects stdout and stderr. The assertions come from a socket
 * Client on port 4444 and from counting phrases in that console file. Because every test uses the
 * same port, a process has to be stopped before the next one binds it.
 */
package dalvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The program's starts, run as child processes on port 4444 with a home of their own under target/. */
class ConsoleTest {

    /**
     * Deletes any earlier directory tree bottom-up, since reverse path order puts children before
     * their parents, and then recreates it empty.
     */
    static Path home(String name) throws Exception {
        Path home = Path.of(System.getProperty("user.home"), name);
        if (Files.exists(home))
            try (var files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        return Files.createDirectories(home);
    }

    /**
     * The child sees the given home and the compiled classes. Its output is appended rather than
     * overwritten, so restarts that share a home add to the same console file.
     */
    static Process start(Path home, String mainClass, String input) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-cp", new File("target/classes").getAbsolutePath(), mainClass)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("console.txt").toFile()))
                .start();
        // Closing stdin after writing means the child reads end of input once the given lines are
        // used up.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        return p;
    }

    static int stop(Process p) throws Exception {
        // Asks the process to terminate, then waits and returns its exit status.
        p.destroy(); // SIGTERM
        return p.waitFor();
    }

    static int count(Path home, String text) throws Exception {
        // The limit -1 keeps trailing empty pieces, so a phrase at the very end still counts. For
        // example, "aXbX" split on X gives three pieces, which means two matches, while the
        // default limit would give two pieces.
        return Files.readString(home.resolve("console.txt")).split(Pattern.quote(text), -1).length - 1;
    }

    static int authenticate(String password) throws Exception {
        try (Client c = new Client(4444)) {
            return c.authenticate(password);
        }
    }

    @Test
    void firstStartAsksForThePasswordAndTheNextStartKeepsIt() throws Exception {
        Path home = home("console-first");
        // The two lines answer the password question and its confirmation.
        Process p = start(home, "dalvedor.ui.ServerCli", "secret\nsecret\n");
        assertEquals(Protocol.AUTHENTICATION_OK, authenticate("secret"));
        stop(p);
        p = start(home, "dalvedor.ui.ServerCli", ""); // a second question would read end of input
        assertEquals(Protocol.AUTHENTICATION_OK, authenticate("secret"));
        stop(p);
        // Only the first start printed the request, because the second one found the saved
        // password.
        assertEquals(1, count(home, "Please set a password."));
    }

    @Test
    void mismatchedPasswordsEndWithStatusOne() throws Exception {
        Process p = start(home("console-mismatch"), "dalvedor.ui.ServerCli", "one\ntwo\n");
        // Confirmation differs from the first answer, so the program exits with status 1 instead
        // of serving.
        assertEquals(1, p.waitFor());
    }

    @Test
    void restartsTheServerAfterAFailureInAClientThread() throws Exception {
        Path home = home("console-restart");
        Files.writeString(home.resolve(".dalvedor"), "Echo\nSays hi\n/bin/echo hi\n");
        Process p = start(home, "dalvedor.ui.ServerCli", "pw\npw\n");
        try (Client c = new Client(4444)) {
            c.authenticate("pw");
            assertEquals("Echo|Says hi|/bin/echo hi\n", c.entries());
            Files.delete(home.resolve(".dalvedor"));
            ServerTest.waitUntil("watcher saw the deletion", () -> count(home, "Config changed") == 1);
            c.send(Protocol.LAUNCH_APPLICATION, "\0"); // no entries left: the client's thread fails
        }
        // A second waiting message shows that the server loop was set up again after the client
        // thread failed.
        ServerTest.waitUntil("server restarted", () -> count(home, "Waiting for client to connect on port 4444") == 2);
        try (Client c = new Client(4444)) {
            assertEquals(Protocol.AUTHENTICATION_OK, c.authenticate("pw"));
            assertEquals("", c.entries()); // the restart wrote a new template file
        }
        stop(p);
    }

    @Test
    void bareServerServesWithTheDefaultPassword() throws Exception {
        // The bare main class asks nothing on stdin and serves with the default password mypass.
        Process p = start(home("bare"), "dalvedor.DalveDor", "");
        assertEquals(Protocol.AUTHENTICATION_OK, authenticate("mypass"));
        stop(p);
    }

    @Test
    void serverRunsWhenTheLogCannotBeOpened() throws Exception {
        Path home = home("log-unwritable");
        // A directory placed at the log file's path means the log cannot be opened as a file.
        Files.createDirectories(home.resolve("remotelauncherserverlog"));
        Process p = start(home, "dalvedor.DalveDor", "");
        assertEquals(Protocol.AUTHENTICATION_OK, authenticate("mypass"));
        stop(p);
    }
}
