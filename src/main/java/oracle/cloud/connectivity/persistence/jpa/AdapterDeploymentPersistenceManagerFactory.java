/*
 * Builds AdapterDeploymentPersistenceManager instances, either around an EntityManager the caller
 * supplies or around one it creates from a named persistence unit.
 */
package oracle.cloud.connectivity.persistence.jpa;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class AdapterDeploymentPersistenceManagerFactory {
    
    public AdapterDeploymentPersistenceManagerFactory(){
        super();
    }

    /**
     * Persistence unit name used by the no-argument createNonJTAPersistenceManager.
     */
    public static final String NON_JTA_ENTITY_MANAGER_NAME = "soa_local_adapter_deployment_persistence_unit";
    
    /**
     * createNonJTAPersistenceManager 
     * @return AdapterDeploymentPersistenceManager */
    public AdapterDeploymentPersistenceManager createNonJTAPersistenceManager(EntityManager em) {
        return new NonJTADeploymentPersistenceManager(em);
    }
    
    /**
     * createJTAPersistenceManager 
     * @return AdapterDeploymentPersistenceManager */
    public AdapterDeploymentPersistenceManager createJTAPersistenceManager(EntityManager em) {
        return new JTADeploymentPersistenceManager(em);
    }
    
    public AdapterDeploymentPersistenceManager createNonJTAPersistenceManager() {
        // Each call builds a new EntityManagerFactory and EntityManager, and neither is closed
        // here.
        EntityManagerFactory emFactory =
        Persistence.createEntityManagerFactory (NON_JTA_ENTITY_MANAGER_NAME);
        EntityManager em = emFactory.createEntityManager();
        em.setProperty( "javax.persistence.retrieveMode","BYPASS" );
        return new NonJTADeploymentPersistenceManager(em);
    }
}
