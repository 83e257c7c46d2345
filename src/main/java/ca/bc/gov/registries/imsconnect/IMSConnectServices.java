/*
 * Turns name-request operations into IMS Connect request strings and sends each one through a new
 * IMSConnector. It returns the first string of the reply, or null on any failure. Connection
 * settings live in fields filled by the setters, and getIMSConnector reads them at call time, so
 * they must be set before deleteNR, updateExpiryDate or consumeNR is called. Each request method
 * builds the connector, connects, makes one request, logs the result and disconnects. consumeNR
 * also checks its inputs and lays them out in fixed-width fields before sending. The string
 * constants are configuration key names, two of which main reads as system properties.
 */
package ca.bc.gov.registries.imsconnect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connects to IMS via IMSConnector
 * 
 */
public class IMSConnectServices {

	// IMS Configuration properties - subseciton of env config properties
	public static final String IMS_RACF_USER = "IMS_UID";
    public static final String IMS_RACF_PWD = "IMS_PWD";
    public static final String IMS_RACF_GROUP = "IMS_RACF_GROUP";
    public static final String IMS_DATASTORE_ID = "IMS_DS";
    public static final String IMS_LTERM = "IMS_LTERM";
    public static final String IMS_PREFIX = "IMS_PFX";
    public static final String NR_DELETE_TRAN = "NR_DEL_TRAN"; 
    public static final String NR_UPDATE_EXP_TRAN = "NR_UPEXP_TRAN";
    public static final String IMS_HOSTNAME = "IMS_HOST";
    public static final String IMS_PORT_NUMBER = "IMS_PORT";
    public static final String IMS_TIMEOUT = "IMS_TOUT";
    public static final String IMS_SOCKET_TIMEOUT = "IMS_SOCK_TOUT";
    public static final String EMAIL_TO_ERROR = "EMAIL_TO_ERR";
	public static final String NR_CONSUME_TRAN = "NR_CONSUME_TRAN";
	public static final String IMS_CONSUME_PREFIX = "IMS_CONSUME_PFX";
	public static final String IMS_CONSUME_GROUP = "IMS_CONSUME_GRP";
	
    
    private static final Log log = LogFactory.getLog(IMSConnectServices.class);
  
    private String host;
    private int portNumber;
    private String username;
    private String pwd;
    private String transaction;
    /**
     * Defaults to empty rather than null so a connector can be built when no group is set;
     * IMSConnector pads the empty string to eight spaces.
     */
    private String group = "";
    private String datastoreId;
    private String lterm;
    private String clientIdPrefix;
    /**
     * Left null, these keep IMSConnector's own defaults of 0x40 for the IRM timer and 30000 ms for
     * the socket; getIMSConnector overrides only a value that was set.
     */
    private Byte imsTimeoutCode;
    private Integer socketTimeout;

    public IMSConnectServices() {
        if (log.isDebugEnabled()) {
            log.debug("create instance");
        }
    }
    
    /**
     * Builds a new, unconnected IMSConnector from the current fields on every call, so requests
     * never share a connection. The connector pads each text field to 8 characters and makes its
     * client ID from the first four characters of clientIdPrefix plus digits taken from the
     * current thread ID.
     */
    private IMSConnector getIMSConnector() {
        // when connected, it will connect to IMS mainframe via socket and makes request, 
    	// when disconnected, it would close the connection.
        log.info("host: " + host + "; portNumber: " + portNumber + "; datastore: " + datastoreId +
        		"; lterm: " + lterm + "; transaction: " + transaction + "; clientId: " + clientIdPrefix +
        		"; user: " + username + "; group: " + group +
                "; imsTimeoutCode: " + imsTimeoutCode + "; socketTimeout: " + socketTimeout);
        IMSConnector imsConnector = new IMSConnector(host, portNumber, datastoreId, lterm, transaction, clientIdPrefix, username, group, pwd);
        if (imsTimeoutCode != null) {
            imsConnector.setIMSTimeoutCode(imsTimeoutCode.byteValue());
        }
        if (socketTimeout != null) {
            imsConnector.setSocketTimeout(socketTimeout.intValue());
        }
        return imsConnector;
    }
    
    /*
     * Send the delete NR transaction request message as given.
     */
    public String deleteNR (String nrNumberText) {
        if (log.isDebugEnabled()) {
            log.debug("deleting " + nrNumberText);
        }
        // Declared outside the try so the finally block can tell whether a connector was created
        // before disconnecting it.
        IMSConnector imsConnector = null;
        try {
            imsConnector = getIMSConnector();
            imsConnector.connect();
            // Only the first reply string is returned. Any exception, including a status error
            // raised by the connector or an empty reply list, is logged by the catch and returned
            // as null, so callers must treat null as failure.
            String resultMsg = imsConnector.makeRequest(nrNumberText).get(0);
            log.info("Result: " + resultMsg);
            return resultMsg;                
        } catch (Exception exception) {
            log.error(nrNumberText + " could not be deleted due to a system exception", exception);
            return null;
        } finally {
            // Closes the socket whether the request returned or failed; disconnect logs close
            // errors instead of throwing them.
            if (imsConnector != null) {
                imsConnector.disconnect();
            }            
        }
    }

    /*
     * Send the update expiry date request message: the NR text followed by the new expiry date.
     */
    public String updateExpiryDate (String nrNumberText, String expiryDate) {
        if (log.isDebugEnabled()) {
            log.debug("Updating the expiry date for " + nrNumberText + " to " + expiryDate);
        }
        IMSConnector imsConnector = null;
        try {
            imsConnector = getIMSConnector();
            imsConnector.connect();
            // The date is appended with no separator, so its width and format must already match
            // what the transaction expects; a 7-character NR and an 8-character date give a
            // 15-character message.
            String resultMsg = imsConnector.makeRequest(nrNumberText + expiryDate).get(0);
            log.info("Result: " + resultMsg);
            return resultMsg;    
        } catch (Exception exception) {
            log.error("The expiry date of " + nrNumberText + " could not be updated to " + expiryDate + " due to a system exception", exception);
            return null;
        } finally {
            if (imsConnector != null) {
                imsConnector.disconnect();
            }
        }
    }
    
    /*-----------------------------------------------------------------------*/
    /*  consumeNr                                                            */
    /*-----------------------------------------------------------------------*/
    /*  request message, prefixed with C:                                    */
    /*                      NR Number 7,8,9,10 chars: ###NNNNNNN             */
    /*                      Request Type 2 char string: SO                   */
    /*                      XPro 1 char N or Y          N                    */
    /*              Date Of Registration    8 chars         20050215        */
    /*              Corp Num/CLIENT ID 7 or more chars      BC0135889       */
    /*                                                                      */
    public String consumeNR (String nrNumberText, String requestType, String xproFlag, String fedDate, String corpNum) {

        // Every consume request starts with C, and the fields below are appended in a fixed order
        // and width.
        String requestMsg = "C";
        String value;

        log.info("consumeNR nrNumber="+nrNumberText+" requestType="+requestType+" xproFlag="+xproFlag+" fedDate="+fedDate+" corpNum="+corpNum);

        // bounds check on inputs
        if (nrNumberText == null || nrNumberText.trim().length() < 7 || nrNumberText.trim().length() > 10) {
            // Each of these three checks returns null before any connection is made; xproFlag and
            // fedDate are never rejected but are defaulted further down.
            log.error("consumeNR invalid NR: " + nrNumberText);
            return null;
        }
        if (corpNum == null || corpNum.trim().length() < 7) {
            log.error("consumeNR invalid corpNum: " + corpNum);
            return null;
        }
        if (requestType == null || requestType.trim().length() != 2) {
            log.error("consumeNR invalid requestType: " + requestType);
            return null;
        }
       
        value = nrNumberText.trim();
        // Every accepted NR length becomes exactly 7 characters. For 8 characters the first two
        // are dropped and a zero is put in front, so NR123456 gives 0123456. For 9 the first two
        // are dropped and for 10 the first three, which leaves 7 characters.
        if (value.length() == 7) {
            requestMsg = requestMsg+value;
        }
        else if (value.length() == 8) {
            requestMsg = requestMsg+"0"+value.substring(2);  // requires a zero front-filler
        }
        else if (value.length() == 9) {
            requestMsg = requestMsg+value.substring(2);      // no front-filler required
        }
        else if (value.length() == 10) {
             requestMsg = requestMsg+value.substring(3);      // no front-filler required
        }
        
        requestMsg = requestMsg + requestType.trim();
        // Any value other than Y after trimming, including null, is sent as N.
        value = "N";
        if (xproFlag != null && "Y".equals(xproFlag.trim())) {
            value = "Y";
        }
        requestMsg = requestMsg + value;

        // A missing date, or one that is not exactly 8 characters long, is replaced by 8 spaces so
        // the corp number keeps its position.
        if (fedDate == null || fedDate.trim().length() != 8) {
            value = "        ";
        }
        else {
            value = fedDate.trim();
        }
        requestMsg = requestMsg + value;

        // Corp numbers of 7 to 9 characters are front-filled to 10: a 7-character value gets a
        // space and BC, 8 gets two spaces and 9 gets one. Values of 10 or more are sent as they
        // are, so the message can grow past its usual width.
        value = corpNum.trim();
        if (value.length() == 7) {  // prefix with BC and front-fill to 10
            requestMsg = requestMsg + " BC" + value;
        }
        else if (value.length() == 8) { // front-fill to 10
            requestMsg = requestMsg + "  " + value;
        }
        else if (value.length() == 9) { // front-fill to 10
            requestMsg = requestMsg + " " + value;
        }
        else {
            requestMsg = requestMsg + value;
        }

        // The bars make leading, trailing and padding spaces visible in the log.
        log.info("consumeNR build requestMsg=|" + requestMsg + "|");

        IMSConnector imsConnector = null;
        try {
            imsConnector = getIMSConnector();
            imsConnector.connect();
            log.info("requestMsg: " + requestMsg);
            String resultMsg = imsConnector.makeRequest(requestMsg).get(0);
            log.info("consumeNR Result message: " + resultMsg);
            return resultMsg;    
        } catch (Exception exception) {
            log.error(nrNumberText + " could not be consumed due to a system exception", exception);
            return null;
        } finally {
            if (imsConnector != null) {
                imsConnector.disconnect();
            }
        }        
    }
    
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDatastoreId() {
        return datastoreId;
    }

    public void setDatastoreId(String datastoreId) {
        this.datastoreId = datastoreId;
    }    

    public String getLterm() {
        return lterm;
    }

    public void setLterm(String lterm) {
        this.lterm = lterm;
    }

    public String getClientIdPrefix() {
        return clientIdPrefix;
    }

    public void setClientIdPrefix(String clientIdPrefix) {
        this.clientIdPrefix = clientIdPrefix;
    }    

    public Byte getIMSTimeoutCode() {
        return imsTimeoutCode;
    }

    public void setIMSTimeoutCode(Byte imsTimeoutCode) {
        this.imsTimeoutCode = imsTimeoutCode;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Runs a single consume request against the host and port given by system properties, then
     * prints the reply, or null if it failed.
     */
    public static void main(String args[]) throws Exception {
        IMSConnectServices services = new IMSConnectServices();

        services.setHost(System.getProperty(IMS_HOSTNAME, "ims-host.example"));
        // Integer.getInteger reads the IMS_PORT system property as an integer and falls back to
        // 7015 when it is absent or not a number.
        services.setPortNumber(Integer.getInteger(IMS_PORT_NUMBER, 7015));
        services.setUsername("IMSUSER1");
        services.setPwd("<password>");
        services.setDatastoreId("IMS");
        services.setLterm("");
        // This value has five characters, but IMSConnector keeps only OLWP and fills the other
        // four positions with digits from the thread ID.
        services.setClientIdPrefix("OLWP ");
        // 64 is 0x40, the same value IMSConnector uses when no timeout code is set.
        services.setIMSTimeoutCode((byte)64);
        services.setSocketTimeout(30000);

        // test consume transaction
        services.setTransaction("CRISTM1"); 
        String result = null;
        try {
            // With these arguments the message is C4420957SON, then 8 spaces for the missing date,
            // then two spaces and S1010101, which is 29 characters in total.
            result = services.consumeNR("4420957","SO","N",null,"S1010101");
            System.out.println(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }    
}
