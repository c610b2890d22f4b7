/*
 * Stand-in for the ConfigFwk persistence API, which no registry serves. Written from the calls
 * that this library makes; it keeps everything in memory, in one store for the whole JVM.
 */
package com.oracle.ics.abstraction.api.common.resources;

import java.util.Set;

public class ICSAppInstance extends ICSResource {
    private String appTypeName;
    private Set<String> keywords;
    private String integrationRole;
    private byte[] sourceArtifacts;

    public String getAppTypeName() {
        return appTypeName;
    }

    public void setAppTypeName(String appTypeName) {
        this.appTypeName = appTypeName;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }

    public String getIntegrationRole() {
        return integrationRole;
    }

    public void setIntegrationRole(String integrationRole) {
        this.integrationRole = integrationRole;
    }

    public byte[] getSourceArtifacts() {
        return sourceArtifacts;
    }

    public void setSourceArtifacts(byte[] sourceArtifacts) {
        this.sourceArtifacts = sourceArtifacts;
    }
}
