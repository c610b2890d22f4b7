/*
 * A plain JAXB root bean with no XmlTransient members, so all five properties go into the XML.
 */
package oracle.cloud.connectivity;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An agent definition, stored by the DAOs as JAXB XML content and keyed by its id.
 */
@XmlRootElement
public class AgentDefinition {
    /**
     * The tests expect create and update to refuse a null id with INVALID_DATA, and create to
     * refuse an id already taken with UNIQUE_CONSTRAINT.
     */
    private String id;
    private String name;
    private String description;
    private AgentDefinitionStatus status;
    /**
     * The tests expect removal by id and lock group to fail with UNKOWN when the group given
     * differs from this one.
     */
    private String lockGroupId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AgentDefinitionStatus getStatus() {
        return status;
    }

    public void setStatus(AgentDefinitionStatus status) {
        this.status = status;
    }

    public String getLockGroupId() {
        return lockGroupId;
    }

    public void setLockGroupId(String lockGroupId) {
        this.lockGroupId = lockGroupId;
    }
}
