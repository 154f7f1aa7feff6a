/*
 * Runs the launcher server. startServer starts the discovery broadcaster, opens the server socket,
 * loads entries, starts a 5-second config watcher, and then starts this thread. Its loop accepts
 * clients and runs clientConnectedLoop for each one on a separate thread. That loop reads
 * single-character commands, requires AUTHENTICATE before any other command, and answers version,
 * entry-list, status and launch requests. The watcher timer and the client threads share
 * appEntries and configChanged. stopServer stops the helpers, sets quit and waits for the accept
 * loop, which then destroys the server and closes the shared log.
 */
package dalvedor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DalveDor extends Thread {
    private final int VERSION = 19;
    private final String VERSION_NAME = "0.2.15";
    private AppEntry[] appEntries;
    Config config;
    /**
     * Written by stopServer on the caller's thread and read by the accept loop and every client
     * loop, hence volatile.
     */
    private volatile boolean quit = false;
    private boolean configChanged;
    private String password = "mypass";
    /**
     * One Log for the whole process, created on first getLog and dropped by closeLog; a later
     * getLog creates a fresh one.
     */
    private static Log log = null;
    private Server server;
    private Timer configWatcherTimer;
    private BroadcastHandler broadcastHandler;

    public DalveDor() {
        config = new Config();
        quit = false;
        configChanged = false;
        getLog();
    }

    public static Log getLog() {
        if (log == null) {
            log = new Log();
        }

        return log;
    }

    public static void closeLog() {
        if (log != null) {
            log.close();
            log = null;
        }
    }

    public String getVersionName() {
        return VERSION_NAME;
    }

    public int getVersion() {
        return VERSION;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Launch the application described by appEntry
     * @param handler
     * @param appEntry
     * @throws IOException
     */
    public void launchApp(ClientHandler handler, AppEntry appEntry) throws IOException {
        // Success means only that Launcher.start returned without throwing; the exit status of the
        // started program is never checked.
        Launcher l = new Launcher();
        boolean success = false;
        try {
            l.start(appEntry.getPath());
            success = true;
        } catch (Exception e) {
            log.info("Failed to launch " + appEntry.getName() + ": " + e.getMessage());
        }

        if (success) {
            handler.sendInt(Protocol.LAUNCH_APPLICATION_OK);
        } else {
            handler.sendInt(Protocol.LAUNCH_APPLICATION_FAIL);
        }
    }

    public void run() {
        startServerLoop();
    }

    /**
     * True once more than 12000 ms have passed since the last command. With the 2000 ms read
     * timeout this is checked about every 2 seconds, so a silent client is dropped after roughly
     * 12 to 14 seconds.
     */
    private boolean hasTimedOut(long lastActionTime, long currentTime) {
        long timeDiff = currentTime - lastActionTime;
        if (timeDiff > 12000)
            return true;
        return false;
    }

    private void clientConnectedLoop(ClientHandler handler) throws IOException {
        boolean clientConnected = true;
        boolean authentication_ok = false;
        long lastActionTime = System.currentTimeMillis();
        // While client is connected
        while (clientConnected && !quit) {
            int cmd;
            try {
                cmd = handler.readCommand();
            } catch (SocketTimeoutException e) {
                long currentTime = System.currentTimeMillis();
                if (hasTimedOut(lastActionTime, currentTime)) {
                    log.info("Client timed out");
                    break;
                } else
                    continue;
            }
            // Any received value, including -1, resets the idle clock.
            lastActionTime = System.currentTimeMillis();
            
            // Before authentication, every command except AUTHENTICATE, including end of stream
            // (-1), gets only REQ_NOK_AUTH_REQUIRED. Otherwise REQ_OK is sent first, so every
            // handled command's reply follows a REQ_OK. For example, an unauthenticated GET_STATUS
            // (4) gets just 21.
            if (!authentication_ok && cmd != Protocol.AUTHENTICATE) {
                handler.sendInt(Protocol.REQ_NOK_AUTH_REQUIRED);
                if (cmd == -1) {
                    log.info("Client disconnected");
                    clientConnected = false;
                }
                continue;
            } else
                handler.sendInt(Protocol.REQ_OK);

            switch(cmd) {
                case Protocol.AUTHENTICATE: {
                    // The password arrives as a line right after the command; null means the
                    // stream ended.
                    String pass = handler.readLine();
                    if (pass == null) {
                        handler.sendInt(Protocol.AUTHENTICATION_NOK);
                    } else {
                        // The comparison is exact and case-sensitive; a wrong password is answered
                        // but the connection stays open, so the client may try again.
                        if (password.compareTo(pass) == 0) {
                            authentication_ok = true;
                            handler.sendInt(Protocol.AUTHENTICATION_OK);
                        } else
                            handler.sendInt(Protocol.AUTHENTICATION_NOK);
                    }
                    break;
                }
                case Protocol.GET_PROTOCOL_VERSION:
                    handler.sendInt(Protocol.getProtocolVersion());
                    break;
                case Protocol.GET_SERVER_VERSION:
                    handler.sendInt(getVersion());
                    break;
                // -1 reaches this case only after authentication and means the client closed its
                // side.
                case -1:
                    log.info("Client disconnected");
                    clientConnected = false;
                    break;
                case Protocol.GET_APP_ENTRIES:
                    // The flag is shared by all clients, so once any client fetches the list, a
                    // GET_STATUS from any other client reports no change.
                    configChanged = false;
                    handler.sendAppEntries(appEntries);
                    break;
                case Protocol.GET_STATUS:
                    if (configChanged)
                        handler.sendInt(Protocol.STATUS_CONFIG_CHANGED);
                    else
                        handler.sendInt(Protocol.STATUS_NO_CHANGE);
                    break;
                case Protocol.LAUNCH_APPLICATION:
                    // The index is a single character read from the stream; if it falls outside
                    // appEntries, the ArrayIndexOutOfBoundsException below becomes
                    // LAUNCH_APPLICATION_FAIL.
                    int appId = handler.readInt();
                    try {
                        launchApp(handler, appEntries[appId]);
                    } catch (ArrayIndexOutOfBoundsException ae) {
                        log.info("Invalid launcher id received: " + appId);
                        handler.sendInt(Protocol.LAUNCH_APPLICATION_FAIL);
                    }
                    break;
                default:
                    log.info("Unknown command: " + cmd);
            }
        }
        // Reached when the loop ends by timeout, disconnect or quit.
        handler.closeStreams();
    }

    /**
     * Runs on the watcher timer thread. It reloads the entries before setting the flag, so a
     * client polling GET_STATUS that then fetches the list gets the new entries.
     */
    public void configChanged() {
        log.info("Config changed");
        loadAppEntries();
        configChanged = true;
    }

    /**
     * Must come after startServer, which creates the broadcaster and the timer. It stops both,
     * sets quit, then blocks until this thread's run has returned; an interruption is logged and
     * the wait goes on.
     */
    public void stopServer() {
        broadcastHandler.quit();
        configWatcherTimer.cancel();
        quit = true;
        while (isAlive()) {
            try {
                sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                log.stackTrace(e);
            }
        }
    }

    public void destroyServer() {
        try {
            server.destroyServer();
        } catch (Exception e) {
            log.info("Unable to destroy server: " + e.getMessage());
            log.stackTrace(e);
            e.printStackTrace();
        }
    }

    /**
     * A missing file sets appEntries to null, which sendAppEntries reports as zero entries; on a
     * read error the previous entries are kept.
     */
    private void loadAppEntries() {
        try {
            if (config.readConfigFile())
                appEntries = config.getAppEntries();
            else
                appEntries = null;
        } catch (IOException e) {
            e.printStackTrace();
            log.info("Unable to load app entries: " + e.getMessage());
            System.out.println("Unable to load app entries: " + e.getMessage());
            log.stackTrace(e);
        }
    }

    public AppEntry[] getAppEntries() {
        return appEntries;
    }

    public void saveAppEntries(AppEntry[] appEntries) {
        config.saveAppEntries(appEntries);
    }

    private void startConfigFileWatcher() {
        // The override sends every change the watcher reports to configChanged.
        TimerTask task = new ConfigWatcher(config.getConfigFile()) {
            protected void onChange(File file) {
                // here we implement the onChange
		configChanged();
            }
        };
        configWatcherTimer = new Timer();
        // The first check runs at once, then every 5000 ms.
        configWatcherTimer.schedule(task , new Date(), 5000);
    }

    public void startServer() throws IOException {
        startServer(4444);
    }

    /**
     * The broadcaster, entries and watcher are started before setupServer. If setup throws, the
     * exception is rethrown and this thread is never started, but those helpers have already begun
     * running.
     */
    public void startServer(int port) throws IOException {
        getLog();
        broadcastHandler = new BroadcastHandler("Remote Launcher Server");
        broadcastHandler.start();
        server = new Server(port);
        loadAppEntries();
        startConfigFileWatcher();
        try {
            server.setupServer();
            log.info("Waiting for client to connect on port " + server.getPort());
            start(); // Only start server if setup is OK
        } catch (IOException e) {
            log.info("Error starting server: " + e.getMessage());
            e.printStackTrace();
            log.stackTrace(e);
            throw e;
        }
    }

    /**
     * The accept loop. Each client gets its own thread, and an IO error while accepting or
     * preparing a client is logged without ending the loop. Only the quit flag ends it, after
     * which the server is destroyed and the shared log closed.
     */
    private void startServerLoop() {
        while (!quit) {
            try {
                try {
                    Socket cSocket = server.waitForClient();
                    // This read timeout is what lets clientConnectedLoop wake up while a client is
                    // idle and apply the 12-second limit.
                    cSocket.setSoTimeout(2000);
                    final ClientHandler handler = new ClientHandler(cSocket);
                    handler.setupStreams();
                    Runnable runner = new Runnable() {
                        public void run() {
                            try {
                                clientConnectedLoop(handler);
                            } catch (IOException e) {
                                log.info("Client disconnected, " + e.getMessage());
                                log.stackTrace(e);
                                e.printStackTrace();
                                try {
                                    handler.closeStreams();
                                } catch (IOException ce) {
                                    log.stackTrace(ce);
                                }
                            }
                        }
                    };
                    (new Thread(runner)).start();
                } catch (SocketTimeoutException ste) {
                    // Just retry
                    continue;
                }
            } catch (SocketException e) {
                log.info("Client disconnected, " + e.getMessage());
                log.stackTrace(e);
                e.printStackTrace();
            } catch (IOException e) {
                log.info("Client disconnected, " + e.getMessage());
                log.stackTrace(e);
                e.printStackTrace();
            }
            if (!quit)
                log.info("Waiting for client to connect");
        }
        destroyServer();
        closeLog();
    }

    /**
     * startServer returns once the threads are running; the process stays alive through the
     * non-daemon threads it started.
     */
    public static void main(String args[]) throws IOException {
        DalveDor server = new DalveDor();
        server.startServer();
    }
}
