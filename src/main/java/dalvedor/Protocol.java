/*
 * Holds the integer codes, ports and token shared by the server and its clients. Command and reply
 * codes travel as single characters through ClientHandler, and the ports and token are used by
 * BroadcastHandler for UDP discovery.
 */
package dalvedor;

public class Protocol {
    /**
     * Codes 1 to 4, 7 and 10 are requests read by clientConnectedLoop; the others are replies.
     */
    public static final int GET_PROTOCOL_VERSION = 1;
    public static final int GET_SERVER_VERSION = 2;
    public static final int GET_APP_ENTRIES = 3;
    public static final int GET_STATUS = 4;
    public static final int STATUS_NO_CHANGE = 5;
    public static final int STATUS_CONFIG_CHANGED = 6;
    public static final int AUTHENTICATE = 7;
    public static final int AUTHENTICATION_OK = 8;
    public static final int AUTHENTICATION_NOK = 9;
    public static final int LAUNCH_APPLICATION = 10;
    public static final int LAUNCH_APPLICATION_OK = 11;
    public static final int LAUNCH_APPLICATION_FAIL = 12;
    /**
     * Sent ahead of handling a command: either permission to proceed or a demand to authenticate
     * first.
     */
    public static final int REQ_OK = 20;
    public static final int REQ_NOK_AUTH_REQUIRED = 21;

    public static final int CLIENT_BROADCAST_PORT = 55556;
    public static final int SERVER_BROADCAST_PORT = 55557;
    public static final String BROADCAST_SERVER_INFO = "broadcastserverinfo";

    /**
     * Sent in reply to GET_PROTOCOL_VERSION.
     */
    private static final int protocolVersion = 2;

    public static int getProtocolVersion() {
        return protocolVersion;
    }
}
