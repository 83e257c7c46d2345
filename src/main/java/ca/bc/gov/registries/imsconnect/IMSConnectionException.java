/*
 * Carries the return and reason codes of an IMS Connect request status reply, both shown in the
 * exception message.
 */
package ca.bc.gov.registries.imsconnect;

/**
 * Thrown when IMS Connect answers a request with a *REQSTS* status segment.
 */
public class IMSConnectionException extends Exception {

    public IMSConnectionException(int returnCode, int reasonCode) {
        super("IMS Connect request status: returnCode " + returnCode + ", reasonCode " + reasonCode);
    }
}
