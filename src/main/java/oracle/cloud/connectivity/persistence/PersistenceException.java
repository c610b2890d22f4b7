package oracle.cloud.connectivity.persistence;

/**
 * Thrown by every DAO. The reason code tells failures apart, and the subject is the object or key
 * that the failed call was about.
 */
public class PersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum REASON_CODE {
        INVALID_DATA,
        UNIQUE_CONSTRAINT,
        NOT_FOUND,
        UNKOWN,
        CONNECTION_ERROR
    }

    private final transient Object subject;
    private final REASON_CODE reasonCode;

    public PersistenceException(Object subject, REASON_CODE reasonCode, String message) {
        this(subject, reasonCode, message, null);
    }

    public PersistenceException(Object subject, REASON_CODE reasonCode, String message, Throwable cause) {
        super(message, cause);
        this.subject = subject;
        this.reasonCode = reasonCode;
    }

    public REASON_CODE getReasonCode() {
        return reasonCode;
    }

    public Object getSubject() {
        return subject;
    }
}
