/*
 * Exercises the JPA-backed adapter deployment managers from
 * AdapterDeploymentPersistenceManagerFactory. The non-JTA manager commits each call itself, so
 * helpers read results through a new manager or a new EntityManager to see committed rows. Each
 * test instance uses a random artifact id, so finds by artifact see only this test's deployments.
 * The last test instead drives a JTA manager inside transactions that the test begins and commits
 * on its own EntityManager.
 */
package oracle.cloud.connectivity.persistence.jpa;

import static oracle.cloud.connectivity.persistence.configfwk.ConfigFwkAgentDefinitionDAOTest.assertReason;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

import oracle.cloud.connectivity.persistence.PersistenceException.REASON_CODE;

import org.junit.jupiter.api.Test;

public class AdapterDeploymentPersistenceManagerTest {
    private final AdapterDeploymentPersistenceManagerFactory factory = new AdapterDeploymentPersistenceManagerFactory();
    private final AdapterDeploymentPersistenceManager manager = factory.createNonJTAPersistenceManager();
    /**
     * Random per test instance, so artifact lookups ignore rows left by other tests in the same
     * database.
     */
    private final String artifact = UUID.randomUUID().toString();

    /**
     * Builds an unsaved deployment of this artifact with the given version and active flag; each
     * dependency name is prefixed with the artifact id and points back at the deployment.
     */
    private AdapterDeploymentDAOImpl deployment(String version, int active, String... dependencyNames) {
        AdapterDeploymentDAOImpl deployment = new AdapterDeploymentDAOImpl();
        deployment.setArtifactID(artifact);
        deployment.setVersion(version);
        // The entity holds the flag as a short; the tests use 1 for active and 0 for inactive.
        deployment.setActive((short) active);
        deployment.setArtifactData(new byte[] {1, 2});
        List<AdapterDeploymentDependencyDAOImpl> dependencies = new ArrayList<>();
        for (String name : dependencyNames) {
            AdapterDeploymentDependencyDAOImpl dependency = new AdapterDeploymentDependencyDAOImpl();
            dependency.setDependencyName(artifact + name);
            // Each dependency carries the back reference to its deployment, as well as being in
            // the deployment's list.
            dependency.setAdapterDeployment(deployment);
            dependencies.add(dependency);
        }
        deployment.setDependencies(dependencies);
        return deployment;
    }

    /**
     * Reads through a new manager, so it reports what was committed; it gives the first deployment
     * found or null when there is none.
     */
    private AdapterDeploymentDAOImpl readBack() throws Exception {
        List<AdapterDeploymentDAOImpl> found =
            factory.createNonJTAPersistenceManager().findDeploymentsByArtifactID(artifact);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Counts dependency rows with a query on a new EntityManager from the non-JTA unit, so it
     * shows whether the rows themselves are gone after a delete.
     */
    private static long dependencyRows(String name) {
        EntityManager em = Persistence.createEntityManagerFactory(
            AdapterDeploymentPersistenceManagerFactory.NON_JTA_ENTITY_MANAGER_NAME).createEntityManager();
        return em.createQuery("select count(d) from AdapterDeploymentDependencyDAOImpl d where d.dependencyName = :n",
            Long.class).setParameter("n", name).getSingleResult();
    }

    @Test
    public void createdDeploymentWithDependenciesIsReadByAnotherManager() throws Exception {
        manager.createAdapterDeployment(deployment("1.0", 1, "a.jar", "b.jar"));
        // A separate manager finds the deployment with both dependencies, so they were stored with
        // it in the same create.
        AdapterDeploymentDAOImpl read = readBack();
        assertEquals("1.0", read.getVersion());
        assertEquals(2, read.getDependencies().size());
    }

    @Test
    public void failedCreateIsRolledBackAsInvalidData() throws Exception {
        AdapterDeploymentDAOImpl first = deployment("1.0", 1);
        manager.createAdapterDeployment(first);
        AdapterDeploymentPersistenceManager other = factory.createNonJTAPersistenceManager();
        // Creating the already stored object again from another manager is expected to fail as
        // INVALID_DATA.
        assertReason(REASON_CODE.INVALID_DATA, () -> other.createAdapterDeployment(first));
        // The same manager can still create afterwards, and the count of two (1.0 and 2.0) shows
        // the failed create added nothing.
        other.createAdapterDeployment(deployment("2.0", 0));
        assertEquals(2, other.findDeploymentsByArtifactID(artifact).size());
    }

    @Test
    public void listHoldsStoredDeployments() throws Exception {
        manager.createAdapterDeployment(deployment("1.0", 1));
        assertTrue(factory.createNonJTAPersistenceManager().getAdapterDeployments().stream()
            .anyMatch(d -> artifact.equals(d.getArtifactID())));
    }

    @Test
    public void findsByArtifactActiveAndVersion() throws Exception {
        // With nothing stored, or only the inactive 1.0, there is no active deployment.
        assertNull(manager.findActiveDeployment(artifact));
        manager.createAdapterDeployment(deployment("1.0", 0));
        assertNull(manager.findActiveDeployment(artifact));
        manager.createAdapterDeployment(deployment("2.0", 1));
        assertEquals(2, manager.findDeploymentsByArtifactID(artifact).size());
        assertEquals("2.0", manager.findActiveDeployment(artifact).getVersion());
        // Version lookup finds a deployment whether or not it is active, and an unknown version
        // gives null.
        assertEquals((short) 0, manager.findAdapterByVersion(artifact, "1.0").getActive());
        assertNull(manager.findAdapterByVersion(artifact, "3.0"));
    }

    @Test
    public void updateIsStored() throws Exception {
        manager.createAdapterDeployment(deployment("1.0", 1));
        AdapterDeploymentDAOImpl read = readBack();
        read.setVersion("1.1");
        // The object read through another manager can be passed to update, and the new version is
        // then what a fresh read sees.
        manager.updateAdapterDeployment(read);
        assertEquals("1.1", readBack().getVersion());
    }

    @Test
    public void deleteRemovesDeploymentAndItsDependencies() throws Exception {
        manager.createAdapterDeployment(deployment("1.0", 1, "a.jar"));
        assertEquals(1, dependencyRows(artifact + "a.jar"));
        // Deleting the deployment also removes its dependency row, as the count dropping from 1 to
        // 0 shows.
        manager.deleteAdapterDeployment(manager.findActiveDeployment(artifact));
        assertNull(readBack());
        assertEquals(0, dependencyRows(artifact + "a.jar"));
    }

    @Test
    public void jtaManagerWorksInTheCallersTransaction() throws Exception {
        // The EntityManager comes from the non-JTA unit, so its transactions are begun and
        // committed by hand around each manager call.
        EntityManager em = Persistence.createEntityManagerFactory(
            AdapterDeploymentPersistenceManagerFactory.NON_JTA_ENTITY_MANAGER_NAME).createEntityManager();
        // This manager uses the caller's EntityManager and does not commit, so nothing is visible
        // to readBack until the commit that follows.
        AdapterDeploymentPersistenceManager jta = factory.createJTAPersistenceManager(em);
        em.getTransaction().begin();
        jta.createAdapterDeployment(deployment("1.0", 1, "a.jar"));
        em.getTransaction().commit();
        assertEquals(1, readBack().getDependencies().size());

        em.getTransaction().begin();
        // The find and update run in the same transaction, and the version change shows up only
        // after the commit.
        AdapterDeploymentDAOImpl stored = jta.findActiveDeployment(artifact);
        stored.setVersion("1.1");
        jta.updateAdapterDeployment(stored);
        em.getTransaction().commit();
        assertEquals("1.1", readBack().getVersion());

        em.getTransaction().begin();
        // Looked up by the updated version 1.1, then deleted and committed, so readBack finds no
        // deployment.
        jta.deleteAdapterDeployment(jta.findAdapterByVersion(artifact, "1.1"));
        em.getTransaction().commit();
        assertNull(readBack());
    }
}
