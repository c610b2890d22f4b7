/*
 * Carries one configured application instance: its codes and names, its type, its status and
 * completion, its connection properties and its security policy. Most properties go to and from
 * XML through toContentString and fromContentString, which use JaxbContent's shared per-class
 * JAXBContext. The getters marked XmlTransient keep the source artifacts and the audit details out
 * of that XML. As a result, both come back null from parsing and must be set separately.
 */
package oracle.cloud.connectivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An instance of an application type. The DAOs store it as its JAXB XML content, and keep its
 * source artifacts and its audit and lock details beside that content, so those two stay out of
 * the XML.
 */
@XmlRootElement
public class ApplicationInstance {
    private String id;
    private String instanceCode;
    private String displayName;
    private String description;
    private String applicationTypeRef;
    private String applicationType;
    private String keywords;
    private String revision;
    private String pluginVersion;
    private InstanceStatus status;
    /**
     * AppInstanceCompletionCalculator produces this at scale 2, from 0.00 to 100.00; for example,
     * one of three steps filled gives 33.33.
     */
    private BigDecimal percentageComplete;
    private IntegrationRole integrationRole;
    /**
     * Starts empty rather than null, so the getter gives a map until a setter passes null.
     * AppInstanceCompletionCalculator treats a null map as having no property filled.
     */
    private Map<String, String> connectionProperty = new HashMap<>();
    /**
     * A non-blank value counts as one filled step toward percentageComplete in
     * AppInstanceCompletionCalculator.
     */
    private String securityPolicy;
    private String groupId;
    private byte[] sourceArtifacts;
    private SecuredAuditInfo securedAuditInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInstanceCode() {
        return instanceCode;
    }

    public void setInstanceCode(String instanceCode) {
        this.instanceCode = instanceCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the name of the application type
     */
    public String getApplicationTypeRef() {
        return applicationTypeRef;
    }

    public void setApplicationTypeRef(String applicationTypeRef) {
        this.applicationTypeRef = applicationTypeRef;
    }

    /**
     * @return the id of the application type
     * @deprecated use getApplicationTypeRef, the type's name
     */
    @Deprecated
    public String getApplicationType() {
        return applicationType;
    }

    @Deprecated
    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    /**
     * @return the keywords, separated by commas
     */
    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public InstanceStatus getStatus() {
        return status;
    }

    public void setStatus(InstanceStatus status) {
        this.status = status;
    }

    public BigDecimal getPercentageComplete() {
        return percentageComplete;
    }

    public void setPercentageComplete(BigDecimal percentageComplete) {
        this.percentageComplete = percentageComplete;
    }

    public IntegrationRole getIntegrationRole() {
        return integrationRole;
    }

    public void setIntegrationRole(IntegrationRole integrationRole) {
        this.integrationRole = integrationRole;
    }

    /**
     * @return the connection properties, property name to value
     */
    public Map<String, String> getConnectionProperty() {
        // Returns the live map, not a copy, so changes made through it change this instance. If an
        // immutable map such as a singletonMap was set, puts through it throw.
        return connectionProperty;
    }

    public void setConnectionProperty(Map<String, String> connectionProperty) {
        // Holds the given map as it is, so later changes the caller makes to that map show here.
        this.connectionProperty = connectionProperty;
    }

    /**
     * @return the name of the security policy
     */
    public String getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSecurityPolicy(String securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * XmlTransient on the getter drops this property from the JAXB mapping, so the bytes never
     * enter the content string. The array itself is returned.
     */
    @XmlTransient
    public byte[] getSourceArtifacts() {
        return sourceArtifacts;
    }

    public void setSourceArtifacts(byte[] sourceArtifacts) {
        this.sourceArtifacts = sourceArtifacts;
    }

    /**
     * Also left out of the XML, so parsed content has null here until the audit and lock details
     * are attached.
     */
    @XmlTransient
    public SecuredAuditInfo getSecuredAuditInfo() {
        return securedAuditInfo;
    }

    public void setSecuredAuditInfo(SecuredAuditInfo securedAuditInfo) {
        this.securedAuditInfo = securedAuditInfo;
    }

    /**
     * Each call makes a new marshaller on the shared context for ApplicationInstance.
     */
    public String toContentString() throws JAXBException {
        return JaxbContent.toXml(this);
    }

    /**
     * Fails with JAXBException on malformed XML. The result has null source artifacts and audit
     * details.
     */
    public static ApplicationInstance fromContentString(String content) throws JAXBException {
        return JaxbContent.fromXml(ApplicationInstance.class, content);
    }
}
