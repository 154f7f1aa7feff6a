/*
 * Wraps one accepted client socket in buffered character streams and offers the small read and
 * write steps the server's command loop uses: integers sent as single characters, and
 * newline-terminated strings. setupStreams must run before any read or send.
 */
package dalvedor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class ClientHandler {
    private Socket cSocket;
    private BufferedReader reader;
    private BufferedWriter writer;

    public ClientHandler(Socket cSocket) {
        this.cSocket = cSocket;
    }

    public void setupStreams() throws IOException {
        reader = new BufferedReader(new InputStreamReader(cSocket.getInputStream()));
        writer = new BufferedWriter(new OutputStreamWriter(cSocket.getOutputStream()));
    }

    public void closeStreams() throws IOException {
        reader.close();
        writer.close();
    }

    /**
     * Returns one character code, or -1 at end of stream; when the socket has a read timeout, a
     * SocketTimeoutException reaches the caller.
     */
    public int readCommand() throws IOException {
        return reader.read();
    }

    /**
     * Sends the entry count, then three lines per entry; a null array is sent as a count of 0 with
     * no lines.
     */
    public void sendAppEntries(AppEntry[] appEntries) throws IOException {
        if (appEntries == null) {
            sendInt(0);
            return;
        }
        sendInt(appEntries.length);
        for (int i = 0; i < appEntries.length; i++){
            sendLine(appEntries[i].getName());
            sendLine(appEntries[i].getDescription());
            sendLine(appEntries[i].getPath());
        }
    }

    public int readInt() throws IOException {
        return reader.read();
    }

    /**
     * Writes data as a single character, so only its low 16 bits reach the client; the flush makes
     * each reply visible at once.
     */
    public void sendInt(int data) throws IOException {
        writer.write(data);
        writer.flush();
    }

    public void sendLine(String line) throws IOException {
        writer.write(line);
        writer.newLine();
        writer.flush();
    }

    public String readLine() throws IOException {
        return reader.readLine();
    }
}
