/*
 * Tests the shared ConfigFwkAgentDefinitionDAO instance end to end: create, read, update, filtered
 * and sorted listing, removal with and without a lock group, audit details and session locks.
 * Before each test a context for alice is put on the thread, with this test's prefix as the
 * session ID. After each test the thread's context is cleared. Ids and names carry the prefix, and
 * the helpers strip it again so expectations can name plain values.
 */
package oracle.cloud.connectivity.persistence.configfwk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ics.abstraction.api.common.resources.ICSQueryInput;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentDefinitionStatus;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.QueryFilter;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.persistence.PersistenceException.REASON_CODE;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class ConfigFwkAgentDefinitionDAOTest {
    private final ConfigFwkAgentDefinitionDAO dao = ConfigFwkAgentDefinitionDAO.getInstance();
    /** Every code and name of a test starts with this, as the store is shared by the whole JVM. */
    private final String prefix = UUID.randomUUID().toString();

    /**
     * Replaces the thread's context. A null session ID leaves the sessionID key unset, because
     * setContextObject removes the key on null.
     */
    static ConnectivityServiceContext setContext(String user, String sessionID) {
        ConnectivityServiceContext context = new ConnectivityServiceContext(user, Logger.getLogger("test"));
        context.setContextObject("sessionID", sessionID);
        ConnectivityServiceContextHolder.setContext(context);
        return context;
    }

    /**
     * Fails unless the call throws PersistenceException, then compares that exception's reason
     * code.
     */
    public static void assertReason(REASON_CODE reason, Executable call) {
        assertEquals(reason, assertThrows(PersistenceException.class, call).getReasonCode());
    }

    @BeforeEach
    public void setUp() {
        setContext("alice", prefix);
    }

    @AfterEach
    public void tearDown() {
        // Clears the thread-local so a context does not carry over to a later test on the same
        // thread.
        ConnectivityServiceContextHolder.setContext(null);
    }

    private AgentDefinition definition(String id, String name) throws PersistenceException {
        AgentDefinition definition = new AgentDefinition();
        // Nulls stay null, so a missing id or name reaches the DAO as it is.
        definition.setId(id == null ? null : prefix + id);
        definition.setName(name == null ? null : prefix + name);
        return definition;
    }

    private String create(String id, String name) throws PersistenceException {
        return dao.createAgentDefinition(definition(id, name));
    }

    private List<String> listedNames() throws PersistenceException {
        // substring assumes each listed name begins with this test's prefix, so it is used only
        // while a search on the prefix is in place.
        return dao.getAllAgentDefinitions().stream().map(d -> d.getName().substring(prefix.length()))
            .collect(Collectors.toList());
    }

    @Test
    public void createStoresAvailableDefinitionAndRefusesNullOrTakenId() throws Exception {
        assertEquals(prefix + "A", create("A", "agent"));
        assertReason(REASON_CODE.INVALID_DATA, () -> create(null, "agent"));
        // A second create with the same id and a new name is refused, so uniqueness is checked on
        // the id.
        assertReason(REASON_CODE.UNIQUE_CONSTRAINT, () -> create("A", "other"));
    }

    @Test
    public void readGivesStoredDefinitionOrNull() throws Exception {
        create("A", "agent");
        AgentDefinition read = dao.getAgentDefinition(prefix + "A");
        assertEquals(prefix + "agent", read.getName());
        assertEquals(AgentDefinitionStatus.AVAILABLE, read.getStatus());
        // An unknown id reads as null rather than throwing NOT_FOUND.
        assertNull(dao.getAgentDefinition(prefix + "unknown"));
    }

    @Test
    public void updateStoresNewContentAndRefusesNullOrUnknownId() throws Exception {
        create("A", "agent");
        AgentDefinition changed = definition("A", "renamed");
        dao.updateAgentDefinition(changed);
        assertEquals(prefix + "renamed", dao.getAgentDefinition(prefix + "A").getName());
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.updateAgentDefinition(definition(null, "x")));
        // An unknown id on update is also INVALID_DATA, not NOT_FOUND.
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.updateAgentDefinition(definition("unknown", "x")));
    }

    @Test
    public void listIsFilteredAndSortedByQueryFilterOrLegacyKeys() throws Exception {
        create("1", "beta");
        create("2", "alpha");
        create("3", "delta");
        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        // Of beta, alpha and delta, only beta and delta match '*ta' after the prefix, and they
        // come back sorted by name.
        context.setContextObject("queryFilter",
            new QueryFilter(ICSQueryInput.Sort.Name, QueryFilter.SortByType.SORT, prefix + "*ta"));
        assertEquals(List.of("beta", "delta"), listedNames());

        // Filtering by the persisted state CONFIGURED yields none of the three definitions.
        context.setContextObject("queryFilter", new QueryFilter(ICSQueryInput.persistedStates.CONFIGURED,
            QueryFilter.SortByType.PERSISTED_STATE, prefix + "*"));
        assertEquals(List.of(), listedNames());

        // With queryFilter removed, the legacy sortBy and searchBy keys apply. '*' after the
        // prefix keeps all three, sorted alpha, beta, delta.
        context.setContextObject("queryFilter", null);
        context.setContextObject("sortBy", "Name");
        context.setContextObject("searchBy", prefix + "*");
        assertEquals(List.of("alpha", "beta", "delta"), listedNames());
    }

    @Test
    public void removeReturnsRemovedDefinitionWithOrWithoutLockGroup() throws Exception {
        create("A", "agent");
        AgentDefinition grouped = definition("B", "grouped");
        dao.createAgentDefinition(grouped);
        // The lock group is set through update, after create.
        grouped.setLockGroupId("group-1");
        dao.updateAgentDefinition(grouped);

        assertEquals(prefix + "agent", dao.removeAgentDefinition(prefix + "A").getName());
        assertNull(dao.getAgentDefinition(prefix + "A"));
        // Removing an id that is already gone returns null rather than throwing.
        assertNull(dao.removeAgentDefinition(prefix + "A"));
        // A different group fails with UNKOWN and leaves B stored, which lets the next line remove
        // it.
        assertReason(REASON_CODE.UNKOWN, () -> dao.removeAgentDefinition(prefix + "B", "group-2"));
        assertEquals(prefix + "grouped", dao.removeAgentDefinition(prefix + "B", "group-1").getName());
        assertNull(dao.getAgentDefinition(prefix + "B"));
    }

    @Test
    public void auditTellsWhoCreatedAndLastUpdated() throws Exception {
        create("A", "agent");
        // bob takes over on the same session, so the update below is his.
        setContext("bob", prefix);
        dao.updateAgentDefinition(definition("A", "renamed"));
        AuditInfo audit = dao.getAuditInfo(prefix + "A");
        assertEquals("alice", audit.getCreatedBy());
        assertEquals("bob", audit.getLastUpdatedBy());
        assertNotNull(audit.getCreatedDate());
        // Equal dates pass; only an update time earlier than the create time fails.
        assertFalse(audit.getLastUpdatedDate().before(audit.getCreatedDate()));
    }

    @Test
    public void locksAreReleasedByUnlockSessionAndAllSessions() throws Exception {
        String a = create("A", "a");
        String b = create("B", "b");
        dao.lock(a);
        assertTrue(dao.isLocked(a));
        assertEquals("alice", dao.lockedBy(a));
        assertNotNull(dao.getLockedDate(a));
        assertEquals("alice", dao.getLockInfo(a).getLockedBy());
        dao.unlock(a);
        assertFalse(dao.isLocked(a));

        dao.lock(a);
        dao.lock(b);
        // Releases both locks taken in this session.
        dao.unlockAllInstances();
        assertFalse(dao.isLocked(a) || dao.isLocked(b));

        dao.lock(a);
        // Same user, new session: B is locked under another session ID, which unlockAllSessions
        // must also release.
        setContext("alice", prefix + "-other");
        dao.lock(b);
        dao.unlockAllSessions();
        assertFalse(dao.isLocked(a) || dao.isLocked(b));
    }

    @Test
    public void lockHeldByAnotherUserOrUnknownCodeIsAConnectionError() throws Exception {
        String a = create("A", "a");
        dao.lock(a);
        // bob has no session ID. The three calls below each fail with CONNECTION_ERROR, and alice
        // keeps her lock.
        setContext("bob", null);
        assertReason(REASON_CODE.CONNECTION_ERROR, () -> dao.lock(a));
        assertReason(REASON_CODE.CONNECTION_ERROR, () -> dao.unlock(a));
        assertReason(REASON_CODE.CONNECTION_ERROR, () -> dao.lock(prefix + "unknown"));
        assertEquals("alice", dao.lockedBy(a));

        // With no context on the thread, lock returns without throwing, and isLocked and
        // getLockInfo report no lock even though alice's lock was in place. Audit info can still
        // be read.
        ConnectivityServiceContextHolder.setContext(null);
        dao.lock(a);
        assertFalse(dao.isLocked(a));
        assertNull(dao.getLockInfo(a));
        assertNotNull(dao.getAuditInfo(a));
    }
}
