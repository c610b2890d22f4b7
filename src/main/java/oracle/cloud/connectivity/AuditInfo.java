/*
 * A plain holder for the creator, the last updater and their times. ApplicationInstance reaches it
 * through SecuredAuditInfo, outside the XML.
 */
package oracle.cloud.connectivity;

import java.util.Date;

/**
 * Who created and last updated a stored object, and when.
 */
public class AuditInfo {
    private String createdBy;
    private String lastUpdatedBy;
    /**
     * The agent definition tests expect createdBy and lastUpdatedBy to be the context's user IDs,
     * and lastUpdatedDate to be no earlier than createdDate.
     */
    private Date createdDate;
    private Date lastUpdatedDate;

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }
}
