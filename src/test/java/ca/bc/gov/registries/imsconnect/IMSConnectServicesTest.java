/*
 * Runs IMSConnectServices and IMSConnector over real sockets against IMSConnectStandIn, which is
 * started once on a free port and serves datastore IMS. The services helper gives each test a
 * fully set instance aimed at that port, and a test changes one setting to reach a failure case.
 * The server replies with the padded transaction code followed by the message it received, so each
 * expected answer shows exactly what was sent.
 */
package ca.bc.gov.registries.imsconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.IMSConnectStandIn;

public class IMSConnectServicesTest {

    private static int port;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, and the server runs on a daemon thread, so it
        // does not keep the test JVM alive.
        port = IMSConnectStandIn.start(0, "IMS").getPort();
    }

    private static IMSConnectServices services(String transaction) {
        IMSConnectServices services = new IMSConnectServices();
        services.setHost("localhost");
        services.setPortNumber(port);
        services.setDatastoreId("IMS");
        services.setLterm("");
        services.setClientIdPrefix("TEST");
        services.setUsername("USER");
        services.setPwd("PWD");
        services.setTransaction(transaction);
        return services;
    }

    @Test
    public void mainPrintsTheConsumeAnswer() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty(IMSConnectServices.IMS_HOSTNAME, "localhost");
        System.setProperty(IMSConnectServices.IMS_PORT_NUMBER, String.valueOf(port));
        System.setOut(new PrintStream(printed, true));
        // Output and properties are restored in finally, so a failure here does not leak into
        // later tests.
        try {
            IMSConnectServices.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty(IMSConnectServices.IMS_HOSTNAME);
            System.clearProperty(IMSConnectServices.IMS_PORT_NUMBER);
        }
        // The server logs to the same redirected System.out, so the text holds its request line,
        // with a client ID of OLWP and four digits, before the answer that main prints.
        assertTrue(printed.toString(), printed.toString().matches(
                "(?s)client OLWP\\d{4} .*\nCRISTM1 C4420957SON {10}S1010101\\R"));
    }

    @Test
    public void deleteNRAnswersTheNR() {
        // The transaction code comes back padded to 8 characters because the server echoes the
        // header field untrimmed.
        assertEquals("NRDEL   NR 1234567", services("NRDEL").deleteNR("NR 1234567"));
    }

    @Test
    public void updateExpiryDateSendsNRThenDate() {
        assertEquals("NRUPEXP NR 123456720270131", services("NRUPEXP").updateExpiryDate("NR 1234567", "20270131"));
    }

    @Test
    public void consumeNRFormatsTheMessage() {
        IMSConnectServices services = services("CRISTM1");
        // NR 1234567 becomes C1234567 and corp number 0135889 gets a BC prefix; NR123456 is
        // zero-padded to C0123456, a 7-character date becomes 10 blanks, and S1010101 is kept as
        // given.
        assertEquals("CRISTM1 C1234567CRY20270131 BC0135889", services.consumeNR("NR 1234567", "CR", "Y", "20270131", "0135889"));
        assertEquals("CRISTM1 C0123456SON          S1010101", services.consumeNR("NR123456", "SO", "N", "2027013", "S1010101"));
    }

    @Test
    public void consumeNRRefusesInvalidInput() {
        IMSConnectServices services = services("CRISTM1");
        // Each call has one bad field: a null NR, an NR without its prefix, a six-digit corp
        // number, and a one-letter type.
        assertNull(services.consumeNR(null, "SO", "N", null, "S1010101"));
        assertNull(services.consumeNR("123456", "SO", "N", null, "S1010101"));
        assertNull(services.consumeNR("4420957", "SO", "N", null, "101010"));
        assertNull(services.consumeNR("4420957", "S", "N", null, "S1010101"));
    }

    @Test
    public void requestStatusAnswerGivesNull() throws Exception {
        IMSConnectServices services = services("NRDEL");
        // The server does not serve XYZ and answers with a *REQSTS* segment carrying 8 and 40;
        // deleteNR turns that into null, while makeRequest throws.
        services.setDatastoreId("XYZ");
        assertNull(services.deleteNR("NR 1234567"));

        IMSConnector connector = new IMSConnector("localhost", port, "XYZ", "", "CRISTM1", "TEST", "USER", "", "PWD");
        connector.connect();
        try {
            connector.makeRequest("ABC");
            fail("no IMSConnectionException");
        } catch (IMSConnectionException exception) {
            assertTrue(exception.getMessage(), exception.getMessage().matches(".*8.*40.*"));
        } finally {
            connector.disconnect();
        }
    }

    @Test
    public void unsetSettingGivesNull() {
        IMSConnectServices services = services("NRDEL");
        services.setLterm(null);
        assertNull(services.deleteNR("NR 1234567"));
    }

    @Test(timeout = 10000)
    public void silentServerGivesNullWithinSocketTimeout() throws Exception {
        // This socket accepts connections into its backlog but never replies, so the read can end
        // only by the 500 ms socket timeout; the 10 s test timeout catches a read that blocks
        // forever.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        try {
            IMSConnectServices services = services("NRDEL");
            services.setPortNumber(silent.getLocalPort());
            services.setSocketTimeout(500);
            assertNull(services.deleteNR("NR 1234567"));
        } finally {
            silent.close();
        }
    }
}
