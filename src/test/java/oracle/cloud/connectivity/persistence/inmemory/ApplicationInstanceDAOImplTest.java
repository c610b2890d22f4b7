/*
 * Exercises ApplicationInstanceDAOImpl over two maps passed in by the test: one of types keyed by
 * id and one, empty at first, for instances. Instances name their type by its name, here "REST",
 * while lookups by type use the type id "type-1". The stored objects are the ones passed in, so
 * the tests compare with assertSame and see fields that the DAO fills in on the caller's object.
 * Completion is checked against the single-property type built in setUp.
 */
package oracle.cloud.connectivity.persistence.inmemory;

import static oracle.cloud.connectivity.persistence.configfwk.ConfigFwkAgentDefinitionDAOTest.assertReason;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.InstanceStatus;
import oracle.cloud.connectivity.IntegrationRole;
import oracle.cloud.connectivity.persistence.PersistenceException.REASON_CODE;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ApplicationInstanceDAOImplTest {
    private ApplicationType type;
    private ApplicationInstanceDAOImpl dao;

    @BeforeEach
    public void setUp() {
        type = new ApplicationType();
        type.setId("type-1");
        type.setName("REST");
        type.setConnectionPropertyNames(List.of("url"));
        Map<String, ApplicationType> types = new HashMap<>();
        types.put(type.getId(), type);
        // The only known type has id "type-1" and name "REST"; the instance map starts empty.
        dao = new ApplicationInstanceDAOImpl(types, new HashMap<>());
    }

    private ApplicationInstance instance(String code, String typeRef) {
        ApplicationInstance instance = new ApplicationInstance();
        instance.setInstanceCode(code);
        // The reference is resolved against type names, so "REST" is accepted and "SOAP" is
        // refused.
        instance.setApplicationTypeRef(typeRef);
        return instance;
    }

    @Test
    public void instancesAreCreatedReadListedUpdatedAndDeleted() throws Exception {
        ApplicationInstance a = instance("A", "REST");
        String id = dao.createApplicationInstance(a);
        dao.createApplicationInstance(instance("B", "REST"));
        assertSame(a, dao.getApplicationInstanceById(id));
        assertSame(a, dao.getApplicationInstanceByCode("A"));
        // This lookup takes the type id, not the name used when creating.
        assertEquals(2, dao.getInstancesByApplicationType("type-1").size());
        assertEquals(2, dao.getAllApplicationInstances().size());

        ApplicationInstance changed = instance("A", "REST");
        changed.setId(id);
        changed.setDisplayName("changed");
        dao.updateApplicationInstance(changed);
        // Update sets the default role on the caller's object as it stores it.
        assertEquals(IntegrationRole.SOURCE_AND_TARGET, changed.getIntegrationRole());
        assertEquals("changed", dao.getApplicationInstanceById(id).getDisplayName());
        assertEquals(2, dao.getAllApplicationInstances().size());
        // Delete returns the stored object, which after the update is changed rather than a.
        assertSame(changed, dao.deleteApplicationInstance(id));
        dao.deleteApplicationByInstanceCode("B");
        assertEquals(0, dao.getAllApplicationInstances().size());

        // A missing or unknown type is refused here as INVALID_DATA, where the ConfigFwk DAO
        // reports an unknown type as NOT_FOUND.
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.createApplicationInstance(instance("C", null)));
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.createApplicationInstance(instance("C", "SOAP")));
        // After deletion, update and both kinds of delete report NOT_FOUND.
        assertReason(REASON_CODE.NOT_FOUND, () -> dao.updateApplicationInstance(changed));
        assertReason(REASON_CODE.NOT_FOUND, () -> dao.deleteApplicationInstance(id));
        assertReason(REASON_CODE.NOT_FOUND, () -> dao.deleteApplicationByInstanceCode("B"));
    }

    @Test
    public void instancesAreFoundByStatusName() throws Exception {
        ApplicationInstance configured = instance("A", "REST");
        configured.setStatus(InstanceStatus.CONFIGURED);
        dao.createApplicationInstance(configured);
        dao.createApplicationInstance(instance("B", "REST"));
        // Status is matched by the enum constant's name; B was stored without a status and is not
        // returned for IN_PROGRESS.
        assertEquals(List.of(configured), dao.getInstancesByStatus("CONFIGURED"));
        assertEquals(List.of(), dao.getInstancesByStatus("IN_PROGRESS"));
    }

    @Test
    public void cloneIsStoredUnderANewId() throws Exception {
        ApplicationInstance a = instance("A", "REST");
        a.setSecurityPolicy("BASIC");
        String id = dao.createApplicationInstance(a);
        // Cloning the stored object gives a second entry with a new id that carries the same
        // security policy and type.
        String cloneId = dao.cloneApplicationInstance(a);
        assertNotEquals(id, cloneId);
        assertEquals("BASIC", dao.getApplicationInstanceById(cloneId).getSecurityPolicy());
        assertEquals(2, dao.getInstancesByApplicationType("type-1").size());
    }

    @Test
    public void completionSetsPercentageAndStatusOrFailsWithoutType() throws Exception {
        ApplicationInstance a = instance("A", "REST");
        a.setSecurityPolicy("BASIC");
        // a was never stored; completion works on the object alone, and with url missing and the
        // policy set it is one of two items, 50.00.
        dao.updateApplicationInstancePercentCompletionAndStatus(a, type);
        assertEquals(new BigDecimal("50.00"), a.getPercentageComplete());
        assertEquals(InstanceStatus.IN_PROGRESS, a.getStatus());
        a.getConnectionProperty().put("url", "http://localhost");
        // Filling url makes two of two, so the status turns CONFIGURED.
        assertEquals(InstanceStatus.CONFIGURED, dao.updateApplicationInstancePercentCompletionAndStatus(a, type).getStatus());
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.updateApplicationInstancePercentCompletionAndStatus(a, null));
        assertNull(dao.getSecuredAuditInfo("A"));
    }
}
