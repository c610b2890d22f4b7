/*
 * Adds nothing to the base class; the factory returns it from createJTAPersistenceManager.
 */
package oracle.cloud.connectivity.persistence.jpa;

import javax.persistence.EntityManager;

public class JTADeploymentPersistenceManager extends AbstractDeploymentPersistenceManager {

    public JTADeploymentPersistenceManager(EntityManager em) {
        super(em);
    }

}
