/*
 * Maps one row of CA_DEPENDENCY: a named binary dependency that belongs to one adapter deployment.
 * IDs come from a table generator that shares the CA_SDK_SEQ table with the deployment generator
 * under its own row key, AD_DEPENDENCY_ID_SEQ. The adapterDeployment field holds the DEPLOYMENT_ID
 * foreign key, and the deployment's dependencies list is mapped by it.
 */
package oracle.cloud.connectivity.persistence.jpa;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name="CA_DEPENDENCY")
public class AdapterDeploymentDependencyDAOImpl {
    /**
     * allocationSize 100 reserves IDs in blocks of 100 per read of the sequence row; the primitive
     * long holds 0 until the entity is persisted.
     */
    @TableGenerator(name = "dependencySequence",
                    table = "CA_SDK_SEQ",
                    pkColumnName = "SEQ_NAME",
                    pkColumnValue="AD_DEPENDENCY_ID_SEQ",
                    valueColumnName="SEQ_COUNT",
                    allocationSize = 100, initialValue = 0)
    @Id
    @Column(name="DEPENDENCY_ID")
    @GeneratedValue(strategy = GenerationType.TABLE,  generator="dependencySequence")
    private long dependencyId;
    /**
     * LAZY is only a hint for a basic field, so the bytes may still be loaded with the row.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name="DEPENDENCY")
    private byte[] dependencyData;
    @Column(name="DEPENDENCY_NAME")
    private String dependencyName;
    
    /**
     * The owning side of the link: adding a dependency to the deployment's list without setting
     * this field leaves DEPLOYMENT_ID empty.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="DEPLOYMENT_ID")
    private AdapterDeploymentDAOImpl adapterDeployment;

    /**
     * JPA needs this no-argument constructor to build instances from rows.
     */
    public AdapterDeploymentDependencyDAOImpl() {
        super();
    }

    public AdapterDeploymentDAOImpl getAdapterDeployment() {
        return adapterDeployment;
    }

    public void setAdapterDeployment(AdapterDeploymentDAOImpl adapterDeployment) {
        this.adapterDeployment = adapterDeployment;
    }

    /**
     * @return the dependencyData
     */
    public byte[] getDependencyData() {
        return dependencyData;
    }

    /**
     * @param dependencyData the dependencyData to set
     */
    public void setDependencyData(byte[] dependencyData) {
        this.dependencyData = dependencyData;
    }

    /**
     * @return the dependencyName
     */
    public String getDependencyName() {
        return dependencyName;
    }

    /**
     * @param dependencyName the dependencyName to set
     */
    public void setDependencyName(String dependencyName) {
        this.dependencyName = dependencyName;
    }

    public void setDependencyId(long dependencyId) {
        this.dependencyId = dependencyId;
    }

    public long getDependencyId() {
        return dependencyId;
    }
    }
