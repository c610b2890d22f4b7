/*
 * Provides adapter deployment persistence over one JPA EntityManager supplied at construction and
 * shared by all methods. Reads use a JPQL string or the named queries declared on the
 * AdapterDeploymentDAOImpl entity, and writes call persist, merge or remove directly. No method
 * here begins or commits a transaction, so that is left to the caller or the subclass in use.
 */
package oracle.cloud.connectivity.persistence.jpa;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import oracle.cloud.connectivity.persistence.PersistenceException;

public abstract class AbstractDeploymentPersistenceManager implements AdapterDeploymentPersistenceManager {
    
    /**
     * Subclasses reach this manager only through getEntityManager.
     */
    private EntityManager entityManager;
    
    /**
     * AbstractDeploymentPersistenceManager 
     * @param em - this is the entity manager needed by the persistence manager */
    public AbstractDeploymentPersistenceManager(EntityManager em) {
        entityManager = em;
    }
    
    protected EntityManager getEntityManager() {
        return entityManager;
    }
    /**
     * getAdapterDeployment - gets a list of adapter deployments from the database
     * @return List of Adapter adapterDeployment  */
    @Override
    public List<AdapterDeploymentDAOImpl> getAdapterDeployments() throws PersistenceException {
        // Unfiltered query returning every deployment row as an unchecked list.
        Query query = entityManager.createQuery( "select d from AdapterDeploymentDAOImpl d" );
        return query.getResultList();
    }

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentPersistenceManager#createAdapterDeployment(oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentDAOImpl)
     */
    @Override
    public void createAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
        try {
            // Only persist failures are converted to the project's PersistenceException with the
            // deployment attached; JPA exceptions from the other methods propagate unchanged.
            entityManager.persist(deployment);
        }catch(javax.persistence.PersistenceException e) {
            throw new PersistenceException(deployment, PersistenceException.REASON_CODE.INVALID_DATA,e.getMessage(), e);
        }
    }

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentPersistenceManager#updateAdapterDeployment(oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentDAOImpl)
     */
    @Override
    public void updateAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
        // The managed copy that merge returns is discarded, so the argument itself stays detached
        // and later edits to it are not tracked.
        entityManager.merge(deployment);
        
    }

    /**
     * findAdapterDeployment - find a list of adapter deployments for the artifact id
     * @param artifactID - id to find adapters
     * @return List of Adapters  
     */             
        @SuppressWarnings("unchecked")
    @Override
    public List<AdapterDeploymentDAOImpl> findDeploymentsByArtifactID(String artifactID) throws PersistenceException {
        Query query = entityManager.createNamedQuery("findDeploymentByArtifactID");
        query.setParameter("id",artifactID);
        return query.getResultList();
    }
    
    /**
     * deleteAdapterDeployment 
     * @param deployment 
     */
    @Override
    public void deleteAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
        // JPA rejects remove on a detached entity; with cascade ALL and orphanRemoval on the
        // dependencies mapping, its dependency rows are removed too.
        entityManager.remove(deployment);
    }
    
    /**
     * findActiveDeployment - find the active deployment
     * @param artifactID - unique Id
     * @return the active deployment  */
    @Override
    public AdapterDeploymentDAOImpl findActiveDeployment(String artifactID) throws PersistenceException {
        AdapterDeploymentDAOImpl retVal = null;
        // The named query keeps rows whose active flag is 1.
        Query query = entityManager.createNamedQuery("findActiveDeployments");
        query.setParameter("id",artifactID);
        List<AdapterDeploymentDAOImpl> deployments = query.getResultList();
        // No active row gives null; with several, the first in result order is returned, and the
        // query sets no order.
        if (deployments.size() < 1) {
            retVal = null;
        }else {
            retVal = deployments.get(0);
        }
        return retVal;
    }

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentPersistenceManager#findAdapterByVersion(java.lang.String, java.lang.String)
     */
    @Override
    public AdapterDeploymentDAOImpl findAdapterByVersion(String deploymentID, String version) throws
            PersistenceException {
        AdapterDeploymentDAOImpl retVal = null;
        // Matches artifact ID and version string exactly.
        Query query = entityManager.createNamedQuery("findDeploymentByArtifactIDAndVersion");
        query.setParameter("id", deploymentID);
        query.setParameter("version", version);
        List<AdapterDeploymentDAOImpl> deployments = query.getResultList();
        if (deployments.size() < 1) {
            retVal = null;
        }else {
            retVal = deployments.get(0);
        }
        return retVal;
    }
}
