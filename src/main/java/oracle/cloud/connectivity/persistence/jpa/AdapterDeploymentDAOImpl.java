package oracle.cloud.connectivity.persistence.jpa;

import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Active is stored as a Short, and findActiveDeployments only matches rows where it is 1.
 */
@Entity
@NamedQueries( {
    @NamedQuery(name="findDeploymentByArtifactID",
                query="SELECT dep FROM AdapterDeploymentDAOImpl dep WHERE dep.artifactID = :id"),
    @NamedQuery(name="findActiveDeployments",
                query="SELECT dep FROM AdapterDeploymentDAOImpl dep WHERE dep.artifactID = :id AND dep.active = 1"),
        @NamedQuery(name="findDeploymentByArtifactIDAndVersion",
                    query="SELECT dep FROM AdapterDeploymentDAOImpl dep WHERE dep.artifactID = :id AND dep.version = :version")
})
@Table(name="CA_DEPLOYMENT")
public class AdapterDeploymentDAOImpl {
        public AdapterDeploymentDAOImpl() {
        super();
    }
    // IDs come from the AD_DEPLOYMENT_ID_SEQ row of the shared CA_SDK_SEQ table. Blocks of 100 are
    // reserved, so IDs can jump, for example from 1..100 to 101..200, and leave gaps.
    @TableGenerator(name = "deploymentSequence",
                    table = "CA_SDK_SEQ",
                    pkColumnName = "SEQ_NAME",
                    pkColumnValue="AD_DEPLOYMENT_ID_SEQ",
                    valueColumnName="SEQ_COUNT",
                    allocationSize = 100, initialValue = 0)
                @Id
                @Column(name="DEPLOYMENT_ID")
                 @GeneratedValue(strategy = GenerationType.TABLE,  generator="deploymentSequence")
                private Long deploymentID;
    @Column(name="ARTIFACT_ID")
    private String artifactID;
    @Column(name="TYPE")
    private Short type;
    // Lazy loading of the LOB is only a hint, and the provider may still load it eagerly.
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name="ARTIFACT")
    private byte[] artifactData;
    @Column(name="ARTIFACT_NAME")
    private String artifactName;
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="LAST_MODIFIED")
    private Date lastModified;
    @Column(name="VERSION")
    private String version;
    @Column(name="DEVELOPER_KEY")
    private String developerKey;
    @Column(name="DEPLOYED_BY")
    private String deployedBy;
    // Null or any value other than 1 is treated as inactive by findActiveDeployments.
    @Column(name="IS_ACTIVE")
    private Short active;
    @Column(name="TENANT_ID")
    private String tenantID;
    @Column(name="SIGNATURE")
    private String signature;
    // The deployment owns its dependencies. Persist, merge and remove cascade to them, and a
    // dependency dropped from this list is deleted. DEPLOYMENT_ID is written from each
    // dependency's adapterDeployment field.
    @OneToMany(cascade=CascadeType.ALL, mappedBy="adapterDeployment", orphanRemoval=true)  
    private List<AdapterDeploymentDependencyDAOImpl> dependencies;
    
    public void setSignature(String sig) {
        signature = sig;
    }
    
    public String getSignature() {
        return signature;
    }
    
    // The list is stored as given. Each entry still needs its adapterDeployment set to this
    // deployment.
    public void setDependencies(List<AdapterDeploymentDependencyDAOImpl> deps) {
        dependencies = deps;
        
    }
    
    public List<AdapterDeploymentDependencyDAOImpl> getDependencies() {
        return dependencies;
    }

    /**
     * @return the tenantID
     */
    public String getTenantID() {
        return tenantID;
    }

    /** Set the ID of the tenent who owns the artifact
     * @param tenantID the tenantID to set
     */
    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    /**
     * @return the artifactID
     */
    public String getArtifactID() {
        return artifactID;
    }

    /** Sets the ID of the artifact
     * @param artifactID the artifactID to set
     */
    public void setArtifactID(String artifactID) {
        this.artifactID = artifactID;
    }

    /**
     * @return the type
     */
    public Short getType() {
        return type;
    }

    /** Sets the type of artifact
     * @param type the type to set
     */
    public void setType(Short type) {
        this.type = type;
    }

    /**
     * @return the artifactData
     */
    public byte[] getArtifactData() {
        // Returns the stored array itself, so changes the caller makes to it change this entity.
        return artifactData;
    }

    /** Sets the data of the deployed artifact
     * @param artifactData the artifactData to set
     */
    public void setArtifactData(byte[] artifactData) {
        this.artifactData = artifactData;
    }

    /**
     * @return the artifactName
     */
    public String getArtifactName() {
        return artifactName;
    }

    /**Sets the file name of the artifact
     * @param artifactName the name to set
     */
    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    /**Get the date of last modification to the deployment
     * @return the lastModified
     */
    public Date getLastModified() {
        return lastModified;
    }

    /** Set the date of last modification
     * @param lastModified the lastModified to set
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /** Sets the version number of the artifact
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the developerKey
     */
    public String getDeveloperKey() {
        return developerKey;
    }

    /** Sets the key of the developer that created the artifact
     * @param developerKey the developerKey to set
     */
    public void setDeveloperKey(String developerKey) {
        this.developerKey = developerKey;
    }

    /**
     * @return the deployedBy
     */
    public String getDeployedBy() {
        return deployedBy;
    }

    /** The user that created the deployment
     * @param deployedBy the deployedBy to set
     */
    public void setDeployedBy(String deployedBy) {
        this.deployedBy = deployedBy;
    }

    /**
     * @return the active
     */
    public Short getActive() {
        return active;
    }

    /** Is this the active deployment?
     * @param active the active to set
     */
    public void setActive(Short active) {
        this.active = active;
    }

    public Long getDeploymentID() {
        return deploymentID;
    }
    public void setDeploymentID(Long deploymentID) {
        this.deploymentID = deploymentID;
    }
}
