/*
 * Drives the server over one socket, as the tests see it: every request writes a command byte plus
 * its argument characters and then reads single-character answers. The tests share this class, so
 * its reading order has to match how the server answers.
 */
package dalvedor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/** Test client that speaks the one-character protocol of Protocol.java. */
class Client implements AutoCloseable {
    final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;

    /** Connects, retrying while the server comes up. */
    Client(int port) throws Exception {
        Socket s = null;
        // This makes at most 101 attempts 100 ms apart, about ten seconds in all, and then
        // rethrows the last connect failure.
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
        socket = s;
        // With this 20-second read timeout, a server that stops answering makes a read throw
        // instead of blocking forever.
        socket.setSoTimeout(20000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = socket.getOutputStream();
    }

    /** Sends a command (and any extra characters) and returns the first answer. */
    int send(int cmd, String extra) throws IOException {
        out.write(cmd);
        out.write(extra.getBytes());
        out.flush();
        return read();
    }

    int read() throws IOException {
        return in.read();
    }

    String readLine() throws IOException {
        return in.readLine();
    }

    /** AUTHENTICATE with the password; returns AUTHENTICATION_OK or AUTHENTICATION_NOK. */
    int authenticate(String password) throws IOException {
        // send returns the first answer, which is dropped here, and the next character is the
        // authentication result.
        send(Protocol.AUTHENTICATE, password + "\n");
        return read();
    }

    /** GET_APP_ENTRIES as "name|description|path" lines. */
    String entries() throws IOException {
        send(Protocol.GET_APP_ENTRIES, "");
        StringBuilder sb = new StringBuilder();
        // The first character is the entry count, and each entry is three lines. n > 0 also ends
        // the loop at end of stream, where read gives -1.
        for (int n = read(); n > 0; n--)
            sb.append(readLine()).append('|').append(readLine()).append('|').append(readLine()).append('\n');
        return sb.toString();
    }

    public void close() throws IOException {
        socket.close();
    }
}
