package oracle.cloud.connectivity;

/**
 * The audit and the lock details of a stored object together; either part may be null.
 */
public class SecuredAuditInfo {
    private final AuditInfo auditInfo;
    private final LockInfo lockInfo;

    public SecuredAuditInfo(AuditInfo auditInfo, LockInfo lockInfo) {
        this.auditInfo = auditInfo;
        this.lockInfo = lockInfo;
    }

    public AuditInfo getAuditInfo() {
        return auditInfo;
    }

    public LockInfo getLockInfo() {
        return lockInfo;
    }
}
