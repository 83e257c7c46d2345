/*
 * Stand-in for IMS Connect and the mainframe's IMS transactions, which cannot be reached here.
 * It is not IMS Connect: it checks no RACF password and keeps no NR records. It reads each request
 * as IMSConnector writes it and answers with a reply built from that request: a *REQMOD* segment,
 * one output segment holding the transaction code and the message text, and *CSMOKY*. A request
 * for a datastore that it does not serve gets a *REQSTS* status segment instead.
 *
 * By hand: java stubs/IMSConnectStandIn.java PORT [DATASTORE]   (DATASTORE defaults to IMS)
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class IMSConnectStandIn implements Runnable {

    // The stand-in's own codes for a datastore that it does not serve.
    private static final int RETURN_CODE = 8;
    private static final int REASON_CODE = 40;

    private final ServerSocket serverSocket;
    private final String datastore;

    public IMSConnectStandIn(int port, String datastore) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.datastore = datastore;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Serves one connection after another until the process ends. */
    public void run() {
        while (true) {
            // This stub serves connections one at a time, each fully before the next accept,
            // whereas IMS Connect serves many clients at once.
            try (Socket socket = serverSocket.accept()) {
                serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
            } catch (IOException exception) {
                System.out.println("stand-in: " + exception);
            }
        }
    }

    private void serve(DataInputStream in, DataOutputStream out) throws IOException {
        in.readInt(); // total length
        byte[] header = new byte[80];
        in.readFully(header);
        String clientId = text(header, 20, 8);
        String tranCode = text(header, 32, 8);
        String requestDatastore = text(header, 40, 8);
        StringBuilder message = new StringBuilder();
        for (int length = in.readShort(); length != 4; length = in.readShort()) {
            in.readShort(); // ZZ
            byte[] segment = new byte[length - 4];
            in.readFully(segment);
            message.append(text(segment, 8, segment.length - 8));
        }
        in.readShort(); // the end segment's ZZ
        System.out.println("client " + clientId + " transaction " + tranCode.trim() + " datastore " + requestDatastore.trim()
                + " message |" + message + "|");

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (!requestDatastore.trim().equals(datastore)) {
            ByteArrayOutputStream codes = new ByteArrayOutputStream();
            DataOutputStream codesOut = new DataOutputStream(codes);
            codesOut.writeBytes("*REQSTS*");
            codesOut.writeInt(RETURN_CODE);
            codesOut.writeInt(REASON_CODE);
            segment(reply, codes.toByteArray());
        } else {
            segment(reply, ("*REQMOD*" + tranCode).getBytes(StandardCharsets.ISO_8859_1)); // mod name: the transaction
            segment(reply, (tranCode + message).getBytes(StandardCharsets.ISO_8859_1));
            segment(reply, "*CSMOKY*".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.writeInt(4 + reply.size());
        reply.writeTo(out);
        out.flush();
    }

    // A segment is its length, which counts the 4-byte prefix, ZZ and the data.
    private static void segment(ByteArrayOutputStream reply, byte[] data) throws IOException {
        DataOutputStream segmentOut = new DataOutputStream(reply);
        segmentOut.writeShort(4 + data.length);
        segmentOut.writeShort(0);
        segmentOut.write(data);
    }

    // One char per byte, as IMSConnector writes them.
    private static String text(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
    }

    /** Starts a stand-in on a daemon thread, so that tests can run it in-process on port 0. */
    public static IMSConnectStandIn start(int port, String datastore) throws IOException {
        IMSConnectStandIn standIn = new IMSConnectStandIn(port, datastore);
        Thread thread = new Thread(standIn, "ims-connect-stand-in");
        thread.setDaemon(true);
        thread.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        IMSConnectStandIn standIn = new IMSConnectStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "IMS");
        System.out.println("IMS Connect stand-in listening on port " + standIn.getPort() + ", datastore " + standIn.datastore);
        standIn.run();
    }
}
