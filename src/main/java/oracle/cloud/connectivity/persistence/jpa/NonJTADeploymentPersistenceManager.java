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
        EntityTransaction tx = begin();
        try {
            super.createAdapterDeployment(deployment);
            commit(tx, deployment);
        } finally {
            rollbackIfActive(tx);
        }
    }

    @Override
    public void updateAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
        EntityTransaction tx = begin();
        try {
            super.updateAdapterDeployment(deployment);
            commit(tx, deployment);
        } finally {
            rollbackIfActive(tx);
        }
    }

    @Override
    public void deleteAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
        EntityTransaction tx = begin();
        try {
            super.deleteAdapterDeployment(deployment);
            commit(tx, deployment);
        } finally {
            rollbackIfActive(tx);
        }
    }

    private EntityTransaction begin() {
        EntityTransaction tx = getEntityManager().getTransaction();
        tx.begin();
        return tx;
    }

    private void commit(EntityTransaction tx, AdapterDeploymentDAOImpl deployment) throws PersistenceException {
        try {
            tx.commit();
        } catch (javax.persistence.PersistenceException e) {
            throw new PersistenceException(deployment, PersistenceException.REASON_CODE.INVALID_DATA, e.getMessage(), e);
        }
    }

    private void rollbackIfActive(EntityTransaction tx) {
        if (tx.isActive()) {
            tx.rollback();
        }
    }
}
