/*
 * Wraps a listening socket on a fixed port and hands out accepted client sockets one at a time.
 */
package dalvedor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Server {
    private int port;
    private ServerSocket serverSocket;

    public Server(int port) {
        this.port = port;
    }

    /**
     * Must be called before waitForClient or destroyServer, because until then serverSocket is
     * null.
     */
    public void setupServer() throws IOException {
        serverSocket = new ServerSocket(port);
        // accept() gives up after this wait, so the server loop can see that it should quit
        serverSocket.setSoTimeout(1000);
    }

    public int getPort() {
        return port;
    }

    /**
     * After setupServer this throws SocketTimeoutException when no client connects within the
     * one-second wait.
     */
    public Socket waitForClient() throws IOException {
        return serverSocket.accept();
    }

    public void destroyServer() throws IOException {
        serverSocket.close();
    }
}
