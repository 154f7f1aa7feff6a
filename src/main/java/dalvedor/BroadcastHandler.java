/*
 * Runs a UDP discovery responder on its own thread. It waits for client datagrams and, when one
 * contains the server-info token, broadcasts the server's name, address and MAC on every interface
 * that has a broadcast address. run loops on getClientBroadcast, which opens the listening socket
 * lazily and turns each receive outcome into a status code. A valid request starts a
 * sendServerInfo burst, and a socket error calls quit. The quit flag and the shared listening
 * socket let quit() stop both the receive loop and a burst that is in progress.
 */
package dalvedor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;

public class BroadcastHandler extends Thread {
    /**
     * Status codes returned by getClientBroadcast and switched on in run; timeouts and invalid
     * requests match no case there, so the loop just listens again.
     */
    public final static int SOCKET_TIME_OUT = 0;
    public final static int SOCKET_ERROR = 1;
    public final static int VALID_BROADCAST_RECV = 2;
    public final static int INVALID_BROADCAST_RECV = 3;
    private String serverName;
    /**
     * Set by quit, which may run on another thread, and polled by run and by each send step in
     * sendServerInfo.
     */
    private boolean quit;
    private Log log;
    /**
     * Created on the first receive and reused for later ones; quit closes it and sets it back to
     * null.
     */
    private DatagramSocket socket;

	public BroadcastHandler(String serverName) {
        this.serverName = serverName;
        quit = false;
        log = DalveDor.getLog();
        socket = null;
	}

    /**
     * The flag is set before the socket closes, so a receive blocked in run fails, returns
     * SOCKET_ERROR, and the loop then ends instead of reopening the socket.
     */
    public void quit() {
        quit = true;
        if (socket != null) {
            socket.disconnect();
            socket.close();
            socket = null;
        }
    }

    private int getClientBroadcast() {
        try {
            if (socket == null) {
                // The 2000 ms timeout makes receive return regularly, so run can recheck quit even
                // when no client ever sends anything.
                socket = new DatagramSocket(Protocol.CLIENT_BROADCAST_PORT);
                socket.setSoTimeout(2000);
            }
            // Only the first 64 bytes of a datagram are kept; longer requests are cut off at that
            // length.
            byte[] buf = new byte[64];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            // The string is built from the whole 64-byte buffer rather than the packet length, so
            // a short request carries trailing NUL characters; contains still finds the token
            // anywhere in it.
            String msg = new String(packet.getData());
            log.info("Received: " + msg);
            if (msg.contains(Protocol.BROADCAST_SERVER_INFO)) {
                log.info("Got broadcast request from client: " + packet.getAddress());
                return VALID_BROADCAST_RECV;
            } else {
                log.info("Got invalid broadcast request from client: " + packet.getAddress());
                return INVALID_BROADCAST_RECV;
            }
        } catch (SocketTimeoutException ste) {
            return SOCKET_TIME_OUT;
        } catch (Exception e) {
            e.printStackTrace();
            log.stackTrace(e);
            return SOCKET_ERROR;
        }
    }

    /**
     * For each broadcast-capable interface address, builds one message and sends it five times,
     * 500 ms apart, to that interface's broadcast address on SERVER_BROADCAST_PORT. For example,
     * two interfaces give 10 packets over about 5 seconds. Any exception ends the rest of the
     * burst and is only logged.
     */
    private void sendServerInfo() {
        try (DatagramSocket broadcastSocket = new DatagramSocket()) {

            ArrayList<InterfaceAddress> broadcastList = getBroadcastAddress();

            // Prepare the broadcast packet
            for (int i = 0; i < broadcastList.size(); i++) {
                InetAddress address = broadcastList.get(i).getAddress();
                String msg = "name=" + serverName
                             + ",serveraddress=" + address.getHostAddress()
                             + ",macaddress=" + macAddress(NetworkInterface.getByInetAddress(address).getHardwareAddress());
                byte[] buf = msg.getBytes();
                // Checking quit before every send lets a shutdown cut a burst short within about
                // one 500 ms sleep.
                for (int j = 0; j < 5; j++) {
                    if (quit)
                        return;
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, broadcastList.get(i).getBroadcast(), Protocol.SERVER_BROADCAST_PORT);
                    System.out.println("Broadcasted: " + msg);
                    broadcastSocket.send(packet);
                    sleep(500);
                }
            }
            broadcastSocket.disconnect();
            broadcastSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
            log.stackTrace(e);
        }
    }

    /**
     * Only a valid request or a socket error leads to any action; every other result goes straight
     * back to waiting.
     */
    public void run() {
        while (!quit) {
            switch (getClientBroadcast()) {
                case VALID_BROADCAST_RECV: sendServerInfo(); break;
                case SOCKET_ERROR: quit(); break;
            }
        }
    }

    /**
     * Turns each byte into two lowercase hex digits joined by colons. For example, {0x0a,
     * (byte)0xff} gives "0a:ff"; a negative byte prints its unsigned value because %x formats a
     * Byte as two's complement.
     */
    private String macAddress(byte[] mac) {
        String[] pairs = new String[mac.length];
        for (int i = 0; i < mac.length; i++)
            pairs[i] = String.format("%02x", mac[i]);
        return String.join(":", pairs);
    }

    /**
     * Gathers, across all interfaces, every address whose broadcast address is not null. Loopback
     * interfaces are only reported, not skipped. If nothing qualifies, the list is empty and
     * sendServerInfo sends nothing.
     */
    private ArrayList<InterfaceAddress> getBroadcastAddress() throws SocketException {
        ArrayList<InterfaceAddress> broadcastList = new ArrayList<InterfaceAddress>();
        Enumeration<NetworkInterface> interfaces =
                NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (networkInterface.isLoopback())
                System.out.println("Found the loopback interface");
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                InetAddress broadcast = interfaceAddress.getBroadcast();
                if (broadcast == null) {
                    System.out.println("Found a null broadcast");
                    continue;
                } else {
                    System.out.println("Found a real broadcast! " + broadcast);
                }

                // Use this address
                broadcastList.add(interfaceAddress);
            }
        }
        return broadcastList;
    }
}
