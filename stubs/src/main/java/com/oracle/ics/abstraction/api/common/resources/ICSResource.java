/*
 * Stand-in for the ConfigFwk persistence API, which no registry serves. Written from the calls
 * that this library makes; it keeps everything in memory, in one store for the whole JVM.
 */
package com.oracle.ics.abstraction.api.common.resources;

import java.util.Date;
import java.util.UUID;

/**
 * A stored resource. Its UUID is made with the object.
 */
public class ICSResource {
    public enum PersistedState {
        CONFIGURED,
        INPROGRESS
    }

    private UUID uuid = UUID.randomUUID();
    private String code;
    private String name;
    private String description;
    private String content;
    private String version;
    private String groupId;
    private String createdBy;
    private Date createdDate;
    private String updatedBy;
    private Date updatedDate;
    private String lockedBy;
    private Date lockedDate;
    private PersistedState persistedState = PersistedState.INPROGRESS;

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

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

    /**
     * @return the name of the resource's PersistedState
     */
    public String getPersistedState() {
        return persistedState.name();
    }
}
