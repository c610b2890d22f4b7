/*
 * Declares the operations for storing and finding adapter deployments by artifact ID, version and
 * active flag; implementations come from AdapterDeploymentPersistenceManagerFactory.
 */
package oracle.cloud.connectivity.persistence.jpa;

import java.util.List;

import oracle.cloud.connectivity.persistence.PersistenceException;

public interface AdapterDeploymentPersistenceManager {

    public List<AdapterDeploymentDAOImpl> getAdapterDeployments() throws PersistenceException;
    
    public void createAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException;

    public List<AdapterDeploymentDAOImpl> findDeploymentsByArtifactID(String adapterId) throws PersistenceException;

    public void updateAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException;

    public void deleteAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException;

    /**
     * Returns a single deployment, or null when none is active.
     */
    public AdapterDeploymentDAOImpl findActiveDeployment(String adapterId) throws PersistenceException;

    /**
     * Returns the first deployment matching both values, or null.
     */
    public AdapterDeploymentDAOImpl findAdapterByVersion(String artifactID, String version) throws PersistenceException;

}
