package ca.bc.gov.registries.imsconnect;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class connects to IMS via IMSConnect.
 * Use socket to send request message and receive results.
 * 
 */
public class IMSConnector {
    private static final Log log = LogFactory.getLog(IMSConnector.class);

    private static final byte IRM_ARCH_BASE_SUPPORT = 0x00;
    private static final byte IRM_F1_MFSREQ = (byte) 0x80;
    private static final byte IRM_F2_CM1 = 0x20;
    private static final byte IRM_F3_SYNC_LEVEL_NONE = 0x00;
    private static final byte IRM_F4_BLANK = 0x40;
    private static final byte IRM_F5_NO_OPTION_FLOW = 0x00;
    private static final String IRM_ID_HWSSAMPL1 = "*SAMPL1*";
    private static final byte IRM_SOCT_TRANSACTION = 0x00;
    private static final String IMS_STATUS_CSM = "*CSMOKY*";    
    private static final String IMS_STATUS_RMM = "*REQMOD*";    
    private static final String IMS_STATUS_RSM = "*REQSTS*";

    private Socket socket;
    private String hostName;
    private int portNumber;
    private String txName;
    private String datastoreID;
    private String ltermName;
    private String clientID;
    private String racfUserID;
    private String racfGroupName;
    private String password;
    /**
     * These defaults apply when no override is set. socketTimeout is in milliseconds.
     */
    private byte imsTimeoutCode = 0x40;
    private int socketTimeout = 30000;
    
    public IMSConnector(String hostName, int portNumber, String datastoreID, String ltermName, String tranCode, String clientIDPrefix,
            String racfUserID, String racfGroupName, String password) {

        // Every header field is forced to exactly 8 chars because the request header is a fixed 80
        // bytes. Longer values are cut, shorter ones are blank-padded, and a null throws.
        super();
        
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.datastoreID = stringPad(datastoreID, ' ', 8);
        this.ltermName = stringPad(ltermName, ' ', 8);
        this.txName = stringPad(tranCode, ' ', 8);
        this.clientID = stringPad(getClientId(clientIDPrefix), ' ', 8);
        this.racfUserID = stringPad(racfUserID, ' ', 8);
        this.racfGroupName = stringPad(racfGroupName, ' ', 8);
        this.password = stringPad(password, ' ', 8);
    }
    
    public void setIMSTimeoutCode(byte imsTimeoutCode) {
        if (log.isDebugEnabled()) {
            log.debug("IMS connect's IRM_TIMER timeout code is: " + imsTimeoutCode); 
        }
        this.imsTimeoutCode = imsTimeoutCode;
    }

    public void setSocketTimeout(int socketTimeout) {
        if (log.isDebugEnabled()) {
            log.debug("IMS connection's socket timeout is: " + socketTimeout + " milliseconds");
        }
        this.socketTimeout = socketTimeout;
    }

    public void connect() throws UnknownHostException, IOException {
        // The timeout is set after the socket has connected, so it bounds each read but not the
        // connect itself.
        socket = new Socket(hostName, portNumber);
        socket.setSoTimeout(socketTimeout); 
    }

    public void disconnect() {
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException exception) {
                log.info("Exception closing IMS socket.", exception);
            }
        }
        // Clearing the reference makes repeated calls harmless.
        socket = null;
    }

    public List<String> makeRequest(String requestMessage) throws IOException, IMSConnectionException {
        // This requires connect() first, otherwise socket is null. Both the write and the read use
        // the same socket.
        sendMessage(requestMessage);
        return readMessage();
    }

    private void sendMessage(String inputMessage) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(inputMessage);
        }
        // Example: a 29-char message gives 88 + (12 + 29) = 129. Lengths count chars, and
        // writeBytes sends one low byte per char.
        int totalLength = 88; // length field, 80-byte header and 4-byte end segment
        // add additional length if input message exists
        if (inputMessage.length() != 0) {
            // The 12 bytes are a 2-byte length, 2 flag bytes and the 8-byte transaction name ahead
            // of the text. An empty message sends no data segment, only the header and the end
            // segment.
            totalLength += 12 + inputMessage.length();
        }
        socket.setSendBufferSize(totalLength);
        // get output stream
        DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
        // write to buffer
        dataOutputStream.writeInt(totalLength);
        // The 80 bytes are made up of 2 length + 2 + 8 ID + 4 sequence + 4 single bytes + 8 client
        // ID + 4 flag bytes + six 8-byte fields. A field that is not exactly 8 bytes shifts
        // everything after it.
        dataOutputStream.writeShort(0x0050); // length 80, header segment only
        dataOutputStream.writeByte(IRM_ARCH_BASE_SUPPORT); // Base Level Architecture Support...C0 on responses, 00 on requests
        dataOutputStream.writeByte(IRM_ARCH_BASE_SUPPORT); // header segment ID, 00 -hex, Request header...01 -hex, response header record
        dataOutputStream.writeBytes(IRM_ID_HWSSAMPL1); // Identifier of Request, *SAMPL1*,
        dataOutputStream.writeInt(IRM_ARCH_BASE_SUPPORT); // Sequence number of request, 00000000,
        dataOutputStream.writeByte(IRM_ARCH_BASE_SUPPORT); // XCF message flow control, 00 -hex,
        dataOutputStream.writeByte(imsTimeoutCode); // IMS connect's IRM_TIMER timeout value
        dataOutputStream.writeByte(IRM_SOCT_TRANSACTION); // IRM socket id, x'80' ~ non-Blank ~ session, x'00' ~ blank ~ transaction
        dataOutputStream.writeByte(IRM_ARCH_BASE_SUPPORT); // IMS driver level supplied by IMS Connect...00 -hex, No Response Records on Fast Path Requests
        dataOutputStream.writeBytes(clientID); // Identification of the client back-end application program for IMS Control Region in case of trouble
        dataOutputStream.writeByte(IRM_F1_MFSREQ); // Flags byte 1, x'80', Bit0 = 1, MFSREQ request message-switch supported
        dataOutputStream.writeByte(IRM_F2_CM1); // Flags byte 2, x'20', CM1 (commit mode 1) supported
        dataOutputStream.writeByte(IRM_F3_SYNC_LEVEL_NONE); // Flags byte 3, sync level none
        dataOutputStream.writeByte(IRM_F4_BLANK); // MESSAGE_FLOW...blank for single stand-alone...x'80' for first of multi sequence
        dataOutputStream.writeBytes(txName); // 8-byte transaction name
        dataOutputStream.writeBytes(datastoreID);
        dataOutputStream.writeBytes(ltermName);
        dataOutputStream.writeBytes(racfUserID); // RACFID, IMS will uppercase the string passed in. If CL/SEC is present, RACF id can be anything non-blank.
        dataOutputStream.writeBytes(racfGroupName);
        dataOutputStream.writeBytes(password); // RACF Password, unnecessary if CL/SEC is not present.
        // write the input message
        if (inputMessage.length() != 0) {
            int inputLength = 12 + inputMessage.length();
            dataOutputStream.writeShort(inputLength); // input message segment length
            dataOutputStream.writeShort(IRM_F5_NO_OPTION_FLOW); // 00 - Terminate flow, should be used with IRM_F4_BLANK. 

            // IMS transaction name
            dataOutputStream.writeBytes(txName); // 8-byte transaction name

            // input message
            dataOutputStream.writeBytes(inputMessage);
        }

        // The end segment is always written, even when there is no data segment.
        dataOutputStream.writeShort(4); // end of message segment, length 4
        dataOutputStream.writeShort(IRM_ARCH_BASE_SUPPORT); // 00 - Normal flow, should be used with IRM_F4_BLANK.

        dataOutputStream.flush();
    }

    private List<String> readMessage() throws IOException, IMSConnectionException {
        // get input stream
        DataInputStream dataIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // variable for total message length, header and all segments
        int messagelength = dataIn.readInt();
        if (log.isDebugEnabled()) {
            log.debug("Total message length: " + messagelength);
        }
        // The total counts its own 4 bytes. After each segment's full length is also subtracted,
        // what remains is the number of bytes still to read.
        messagelength -= 4; // decrement our message length by the bytes that make the length;

        // variable for the first segment length
        int firstSegmentLength = dataIn.readShort();
        if (log.isDebugEnabled()) {
            log.debug("first segment length: " + firstSegmentLength);
        }
        // variable for the first segment number
        dataIn.readShort();
        // The segment length includes its own 4-byte prefix.
        messagelength -= firstSegmentLength; // decrement message to account for first segment

        // The list gets one string for the first segment, unless it was a mod-name segment, and
        // then one string per later segment.
        List<String> returnMsgs = new ArrayList<String>();
        byte[] identifierBytes;
        // A first segment shorter than 12 bytes holds fewer than 8 identifier bytes, so only the
        // bytes after the prefix are read. Example: a length of 10 reads 6 bytes.
        if (firstSegmentLength < 12) {
            identifierBytes = new byte[firstSegmentLength - 4];
        } else {
            identifierBytes = new byte[8];
        }
        // read segment name. could be string or error code bytes
        dataIn.readFully(identifierBytes);
        // The bytes are decoded with the platform default charset. The same applies to the other
        // segments below.
        String identifier = new String(identifierBytes);

        // check for possible messages in first segment
        if (identifier.equals(IMS_STATUS_RMM)) { // Request Modname Message
            // The mod name is only logged and nothing is added to the list, so the result can end
            // up empty.
            byte[] modBytes = new byte[8];
            dataIn.readFully(modBytes);
            String modName = new String(modBytes);
            if (log.isDebugEnabled()) {
                log.debug(modName);
            }
        } else if (identifier.equals(IMS_STATUS_RSM)) { // Request Status Message
            // The codes are raised as IMSConnectionException and the rest of the reply is left
            // unread. The caller closes the socket afterwards.
            int returnCode = dataIn.readInt();
            int reasonCode = dataIn.readInt();
            if (log.isDebugEnabled()) {
                log.debug("returnCode: " + returnCode + ", reasonCode: " + reasonCode);
            }
            throw new IMSConnectionException(returnCode, reasonCode);
        }
        // read in normal message
        else {
            // The identifier already holds the first 8 data bytes, and the remaining
            // firstSegmentLength − 12 bytes are appended to it. Example: a length of 30 gives 8 + 18 bytes.
            if (firstSegmentLength <= 12) {
                returnMsgs.add(identifier);
            } else {
                byte[] segmentBytes = new byte[firstSegmentLength - 12];
                dataIn.readFully(segmentBytes);
                returnMsgs.add(identifier + new String(segmentBytes));
            }

        }

        // varible for subsequent segment strings
        String segmentData = "";
        // variable for segment count
        int segno = 0;
        // continue reading subsequent segments, if there are any
        while (messagelength > 0) {

            // this segment's length
            short recordLength = dataIn.readShort();
            // this segment's number
            dataIn.readShort();
            if (log.isDebugEnabled()) {
                log.debug("segment(" + segno + ") length: " + recordLength);
            }
            // segment counter
            segno++;
            // decrement the remaining total message length
            messagelength -= recordLength;

            // gather bytes
            byte[] segmentBytes = new byte[recordLength - 4];
            // read bytes
            dataIn.readFully(segmentBytes);

            // covert bytes to string
            segmentData = new String(segmentBytes);

            // check for special IMS messages
            if (segmentData.equals(IMS_STATUS_CSM)) { // CSMOKY
                // A *CSMOKY* segment ends the read and is not returned, and any bytes after it are
                // left unread.
                break;
            }
            // add the return message to the list of strings
            returnMsgs.add(segmentData);
        }

        if (log.isDebugEnabled()) {
            log.debug("return message: " + returnMsgs);
        }

        return returnMsgs;
    }
    
    /**
     * Pads to len and then cuts to len: "IMS" → "IMS     ", and a 10-char value keeps its first 8.
     * A null s throws.
     */
    private String stringPad(String s, char padChar, int len) {
        StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < len - s.length(); i++) {
            sb.append(padChar);
        }
        return sb.substring(0, len);
    }

    /**
     * The prefix is kept to at most 4 chars, and the rest is zero-filled digits of the thread ID
     * mod 10^(8 − prefix length). Example: "OLWP" with thread ID 123456 gives 123456 % 10000 =
     * 3456, so the ID is "OLWP3456". Connectors built on one thread share an ID, as do threads
     * whose IDs agree in those digits.
     */
    private String getClientId(String clientPrefix) {
        // need to take into account upper bonds of characters and digits per client name
        if (clientPrefix.length() > 4) {
            clientPrefix = clientPrefix.substring(0, 4);
            if (log.isDebugEnabled()) {
                log.debug("Trimming client prefix to 4 characters: " + clientPrefix);
            }            
        }
        
        // An empty prefix gives 8 digits and a modulus of 100000000, which still fits in an int.
        int suffixLength = 8 - clientPrefix.length();
        int suffixModulus = (int) Math.pow(10, suffixLength);
        int suffix = (int) (Thread.currentThread().getId() % suffixModulus);

        String clientSuffix = suffix + "";
        while (clientSuffix.length() < suffixLength) {
            clientSuffix = "0" + clientSuffix;
        }

        String clientId = clientPrefix + clientSuffix;
        if (log.isDebugEnabled()) {
            log.debug("Generated client identifier: " + clientId);
        }
        return clientId;
    }
}
