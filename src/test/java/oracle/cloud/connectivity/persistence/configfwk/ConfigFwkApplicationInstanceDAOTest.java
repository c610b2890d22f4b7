/*
 * Exercises the shared ConfigFwkApplicationInstanceDAO singleton through create, read, list,
 * query, update, delete, lock, completion and clone. Every test instance draws a fresh UUID prefix
 * and puts it in front of each instance code, display name and type name, so rows left by other
 * tests never match this test's lookups or its "prefix*" searches. setUp stores a new application
 * type with two connection property names before each test, and each instance built by instance()
 * points at it by name. The calling user set through setContext is recorded as creator, updater or
 * lock holder, and tearDown clears it after each test.
 */
package oracle.cloud.connectivity.persistence.configfwk;

import static oracle.cloud.connectivity.persistence.configfwk.ConfigFwkAgentDefinitionDAOTest.assertReason;
import static oracle.cloud.connectivity.persistence.configfwk.ConfigFwkAgentDefinitionDAOTest.setContext;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ics.abstraction.api.common.resources.ICSQueryInput;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.InstanceStatus;
import oracle.cloud.connectivity.IntegrationRole;
import oracle.cloud.connectivity.SecuredAuditInfo;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.persistence.PersistenceException.REASON_CODE;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ConfigFwkApplicationInstanceDAOTest {
    /**
     * Singleton, so data stored by earlier tests is still there; the random prefix below keeps
     * each test's rows apart.
     */
    private final ConfigFwkApplicationInstanceDAO dao = ConfigFwkApplicationInstanceDAO.getInstance();
    private final String prefix = UUID.randomUUID().toString();
    private ApplicationType type;

    @BeforeEach
    public void setUp() throws Exception {
        setContext("alice", prefix);
        // The type is made per test so that its name carries the prefix; its two property names
        // are the items the completion test counts.
        type = ConfigFwkApplicationTypeDAOTest.type(prefix + "type");
        type.setConnectionPropertyNames(List.of("url", "user"));
        ConfigFwkApplicationTypeDAO.getInstance().createApplicationType(type);
    }

    @AfterEach
    public void tearDown() {
        // Clearing the context keeps the user and prefix of this test from leaking into the next
        // one.
        ConnectivityServiceContextHolder.setContext(null);
    }

    /**
     * Builds an unsaved instance whose code and display name carry the prefix and whose type is
     * referenced by name, the usual route in create.
     */
    private ApplicationInstance instance(String code) {
        ApplicationInstance instance = new ApplicationInstance();
        instance.setInstanceCode(prefix + code);
        instance.setDisplayName(prefix + "name " + code);
        instance.setApplicationTypeRef(type.getName());
        return instance;
    }

    private String create(String code) throws PersistenceException {
        return dao.createApplicationInstance(instance(code));
    }

    private static List<String> codes(List<ApplicationInstance> instances) {
        return instances.stream().map(ApplicationInstance::getInstanceCode).collect(Collectors.toList());
    }

    @Test
    public void createFindsTypeByRefOrDeprecatedIdAndRefusesUnknownOrMissingType() throws Exception {
        String id = create("A");
        assertEquals(id, dao.getApplicationInstanceByCode(prefix + "A").getId());
        ApplicationInstance byTypeId = instance("B");
        // Clearing the name reference and setting only the type id checks that create still
        // resolves the type by its id.
        byTypeId.setApplicationTypeRef(null);
        byTypeId.setApplicationType(type.getId());
        assertNotNull(dao.getApplicationInstanceById(dao.createApplicationInstance(byTypeId)));

        ApplicationInstance unknownType = instance("C");
        unknownType.setApplicationTypeRef(prefix + "unknown");
        assertReason(REASON_CODE.NOT_FOUND, () -> dao.createApplicationInstance(unknownType));
        // With neither a name reference nor an id left, create is expected to refuse the instance
        // as INVALID_DATA, whereas an unknown name above gives NOT_FOUND.
        byTypeId.setApplicationType(null);
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.createApplicationInstance(byTypeId));
    }

    @Test
    public void readByIdOrCodeGivesInstanceWithAuditOrNull() throws Exception {
        String id = create("A");
        ApplicationInstance byId = dao.getApplicationInstanceById(id);
        assertEquals(prefix + "A", byId.getInstanceCode());
        // Audit data comes back with the read, and the creator is the user set in setUp.
        assertEquals("alice", byId.getSecuredAuditInfo().getAuditInfo().getCreatedBy());
        assertEquals(id, dao.getApplicationInstanceByCode(prefix + "A").getId());
        assertNull(dao.getApplicationInstanceById(UUID.randomUUID().toString()));
        // A blank id is expected to give null, not an error, unlike a blank search text in the
        // query test.
        assertNull(dao.getApplicationInstanceById(" "));
        assertNull(dao.getApplicationInstanceByCode(prefix + "unknown"));
    }

    @Test
    public void listGivesFullOrLiteInstances() throws Exception {
        ApplicationInstance full = instance("A");
        full.setIntegrationRole(IntegrationRole.SOURCE);
        full.setSecurityPolicy("BASIC");
        dao.createApplicationInstance(full);
        create("B");
        // Limiting the listing to this test's prefix is what makes the size check below equal 2
        // despite rows from other tests.
        setContext("alice", prefix).setContextObject("searchBy", prefix + "*");

        Map<String, ApplicationInstance> all = dao.getAllApplicationInstances().stream()
            .collect(Collectors.toMap(ApplicationInstance::getInstanceCode, i -> i));
        assertEquals("BASIC", all.get(prefix + "A").getSecurityPolicy());
        assertEquals(2, all.size());

        Map<String, ApplicationInstance> lite = dao.getAllApplicationInstancesLiteObject().stream()
            .collect(Collectors.toMap(ApplicationInstance::getInstanceCode, i -> i));
        // The lite listing leaves the security policy out but still carries role, status and audit
        // data.
        assertNull(lite.get(prefix + "A").getSecurityPolicy());
        assertEquals(IntegrationRole.SOURCE, lite.get(prefix + "A").getIntegrationRole());
        // B never had a role set, so SOURCE_AND_TARGET is the role given to instances stored
        // without one.
        assertEquals(IntegrationRole.SOURCE_AND_TARGET, lite.get(prefix + "B").getIntegrationRole());
        // Newly created instances start IN_PROGRESS; the PersistedState filter below relies on
        // that.
        assertEquals(InstanceStatus.IN_PROGRESS, lite.get(prefix + "B").getStatus());
        assertEquals("alice", lite.get(prefix + "B").getSecuredAuditInfo().getAuditInfo().getCreatedBy());
    }

    @Test
    public void queryCountsAndPagesBySearchNameAndFilters() throws Exception {
        create("C");
        create("A");
        create("B");
        Map<String, Object> byName = new HashMap<>();
        byName.put("Sort", ICSQueryInput.Sort.Name);
        // Created in the order C, A, B, but sorted by name, so the pages below come out A, B and
        // then C.
        assertEquals(3, dao.getApplicationInstancesCount(prefix + "*", byName));
        // The search text is matched against display names: "name B" hits only B, and a null
        // filter map is accepted.
        assertEquals(1, dao.getApplicationInstancesCount(prefix + "name B", null));
        assertEquals(List.of(prefix + "A", prefix + "B"),
            codes(dao.findApplicationInstancesByQuery(prefix + "*", 0, 2, byName)));
        // Paging is by offset and size: offset 2 in the sorted list A, B, C leaves only C, though
        // the size allows two.
        assertEquals(List.of(prefix + "C"), codes(dao.findApplicationInstancesByQuery(prefix + "*", 2, 2, byName)));
        byName.put("PersistedState", ICSQueryInput.persistedStates.CONFIGURED);
        // All three are still IN_PROGRESS, so asking for CONFIGURED counts none.
        assertEquals(0, dao.getApplicationInstancesCount(prefix + "*", byName));

        // A blank search text, a negative offset and an unknown filter key are each refused as
        // INVALID_DATA.
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.getApplicationInstancesCount(" ", null));
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.findApplicationInstancesByQuery(prefix + "*", -1, 2, null));
        assertReason(REASON_CODE.INVALID_DATA,
            () -> dao.getApplicationInstancesCount(prefix + "*", Map.of("Unknown", "x")));
    }

    @Test
    public void updateStoresContentGroupAndSourceArtifacts() throws Exception {
        ApplicationInstance instance = dao.getApplicationInstanceById(create("A"));
        instance.setDescription("changed");
        // getConnectionProperty gives a map that is changed in place, and the update stores
        // whatever it then holds.
        instance.getConnectionProperty().put("url", "http://localhost");
        instance.setGroupId("group-1");
        instance.setSourceArtifacts(new byte[] {1, 2, 3});
        dao.updateApplicationInstance(instance);
        ApplicationInstance read = dao.getApplicationInstanceByCode(prefix + "A");
        assertEquals("changed", read.getDescription());
        assertEquals(Map.of("url", "http://localhost"), read.getConnectionProperty());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getSourceArtifacts());

        // Update checks that the id parses as a UUID before writing anything.
        instance.setId("not-a-uuid");
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.updateApplicationInstance(instance));
    }

    @Test
    public void deleteByCodeWithOrWithoutGroupOrByDeprecatedId() throws Exception {
        create("A");
        String b = create("B");
        ApplicationInstance grouped = dao.getApplicationInstanceById(create("C"));
        // Only C is put into a group, so it can be removed with the group-taking delete while A
        // uses the plain one.
        grouped.setGroupId("group-1");
        dao.updateApplicationInstance(grouped);

        dao.deleteApplicationByInstanceCode(prefix + "A");
        assertNull(dao.getApplicationInstanceByCode(prefix + "A"));
        // Deleting by id returns null even when a row was removed.
        assertNull(dao.deleteApplicationInstance(b));
        assertNull(dao.getApplicationInstanceById(b));
        dao.deleteApplicationByInstanceCode(prefix + "C", "group-1");
        assertNull(dao.getApplicationInstanceByCode(prefix + "C"));

        // A second delete of the same code fails with UNKOWN, while a second delete by id fails
        // with NOT_FOUND.
        assertReason(REASON_CODE.UNKOWN, () -> dao.deleteApplicationByInstanceCode(prefix + "A"));
        assertReason(REASON_CODE.NOT_FOUND, () -> dao.deleteApplicationInstance(b));
    }

    @Test
    public void auditAndSecuredAuditTellCreatorUpdaterAndLockHolder() throws Exception {
        ApplicationInstance instance = dao.getApplicationInstanceById(create("A"));
        // Switching to bob before the update makes him the last updater while alice stays the
        // creator.
        setContext("bob", prefix);
        dao.updateApplicationInstance(instance);
        assertEquals("bob", dao.getAuditInfo(prefix + "A").getLastUpdatedBy());
        // The lock is taken as bob, so the secured audit shows bob as lock holder beside alice as
        // creator.
        dao.lock(prefix + "A");
        SecuredAuditInfo secured = dao.getSecuredAuditInfo(prefix + "A");
        assertEquals("alice", secured.getAuditInfo().getCreatedBy());
        assertEquals("bob", secured.getLockInfo().getLockedBy());
        // Releases the lock taken above.
        dao.unlock(prefix + "A");
    }

    @Test
    public void locksAreReleasedByUnlockSessionAndAllSessions() throws Exception {
        create("A");
        create("B");
        String a = prefix + "A";
        String b = prefix + "B";
        dao.lock(a);
        assertTrue(dao.isLocked(a));
        assertEquals("alice", dao.getLockInfo(a).getLockedBy());
        assertNotNull(dao.getLockedDate(a));
        // While alice holds the lock, bob with a null second context value is expected to fail
        // with CONNECTION_ERROR.
        setContext("bob", null);
        assertReason(REASON_CODE.CONNECTION_ERROR, () -> dao.lock(a));
        setContext("alice", prefix);
        dao.unlock(a);
        assertFalse(dao.isLocked(a));

        dao.lock(a);
        dao.lock(b);
        // Releases both locks held under the same context in a single call.
        dao.unlockAllInstances();
        assertFalse(dao.isLocked(a) || dao.isLocked(b));

        dao.lock(a);
        // Changing the second context value makes B's lock belong to a different value than A's,
        // and unlockAllSessions is expected to release both.
        setContext("alice", prefix + "-other");
        dao.lock(b);
        dao.unlockAllSessions();
        assertNull(dao.lockedBy(a));
        assertNull(dao.lockedBy(b));
    }

    @Test
    public void hasInstancesOnceOneIsStored() throws Exception {
        create("A");
        assertTrue(dao.hasApplicationInstances());
    }

    @Test
    public void completionSetsPercentageAndStatusOrFailsWithoutType() throws Exception {
        ApplicationInstance instance = dao.getApplicationInstanceById(create("A"));
        instance.getConnectionProperty().put("url", "http://localhost");
        // The type names two properties, and the security policy counts as a third item, so one of
        // three filled gives 33.33.
        dao.updateApplicationInstancePercentCompletionAndStatus(instance, type);
        assertEquals(new BigDecimal("33.33"), instance.getPercentageComplete());
        assertEquals(InstanceStatus.IN_PROGRESS, instance.getStatus());

        instance.getConnectionProperty().put("user", "scott");
        // "other" is not one of the type's property names and does not count; with url, user and
        // policy filled it is three of three, 100.00 and CONFIGURED.
        instance.getConnectionProperty().put("other", "x");
        instance.setSecurityPolicy("BASIC");
        assertEquals(InstanceStatus.CONFIGURED,
            dao.updateApplicationInstancePercentCompletionAndStatus(instance, type).getStatus());
        assertEquals(new BigDecimal("100.00"), instance.getPercentageComplete());

        // A blank value counts as missing, so the status drops back to IN_PROGRESS.
        instance.getConnectionProperty().put("user", " ");
        assertEquals(InstanceStatus.IN_PROGRESS,
            dao.updateApplicationInstancePercentCompletionAndStatus(instance, type).getStatus());
        // Completion cannot be computed without a type and is refused as INVALID_DATA.
        assertReason(REASON_CODE.INVALID_DATA,
            () -> dao.updateApplicationInstancePercentCompletionAndStatus(instance, null));
    }

    @Test
    public void cloneStoresACopyUnderANewId() throws Exception {
        String id = create("A");
        ApplicationInstance copy = dao.getApplicationInstanceById(id);
        // The copy still carries the original id; clone gives it a new one and leaves the original
        // row under code A.
        copy.setInstanceCode(prefix + "B");
        String cloneId = dao.cloneApplicationInstance(copy);
        assertNotEquals(id, cloneId);
        assertEquals(prefix + "B", dao.getApplicationInstanceById(cloneId).getInstanceCode());
        assertEquals(id, dao.getApplicationInstanceByCode(prefix + "A").getId());
    }
}
