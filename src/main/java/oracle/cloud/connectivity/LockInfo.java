package oracle.cloud.connectivity;

import java.util.Date;

/**
 * Who holds the lock on a stored object, and since when.
 */
public class LockInfo {
    private String lockedBy;
    private Date lockedDate;

    public String getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    public Date getLockedDate() {
        return lockedDate;
    }

    public void setLockedDate(Date lockedDate) {
        this.lockedDate = lockedDate;
    }
}
