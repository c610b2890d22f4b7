package oracle.cloud.connectivity.persistence.jpa;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * For a resource-local EntityManager: create, update and delete each run in a transaction of
 * their own, rolled back when they fail. Reads are the base class's.
 */
public class NonJTADeploymentPersistenceManager extends AbstractDeploymentPersistenceManager {

    public NonJTADeploymentPersistenceManager(EntityManager em) {
        super(em);
    }

    @Override
    public void createAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
        inTransaction(deployment, () -> super.createAdapterDeployment(deployment));
    }

    @Override
    public void updateAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
        inTransaction(deployment, () -> super.updateAdapterDeployment(deployment));
    }

    @Override
    public void deleteAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
        inTransaction(deployment, () -> super.deleteAdapterDeployment(deployment));
    }

    private interface Work {
        void run() throws PersistenceException;
    }

    /**
     * Begins a transaction, does the work and commits; a failure rolls the transaction back, and a
     * failed commit is reported as INVALID_DATA.
     */
    private void inTransaction(AdapterDeploymentDAOImpl deployment, Work work) throws PersistenceException {
        EntityTransaction tx = getEntityManager().getTransaction();
        tx.begin();
        try {
            work.run();
            try {
                tx.commit();
            } catch (javax.persistence.PersistenceException e) {
                throw new PersistenceException(deployment, PersistenceException.REASON_CODE.INVALID_DATA,
                    e.getMessage(), e);
            }
        } finally {
            if (tx.isActive()) {
                tx.rollback();
            }
        }
    }
}
