/*
 * Exercises AgentDefinitionDAOImpl over a map that the test creates and hands in. Because the test
 * keeps that map, it can check the DAO's writes directly as well as through the DAO's own reads.
 * Definitions are keyed by their id, and a create, update or remove shows up in both views.
 */
package oracle.cloud.connectivity.persistence.inmemory;

import static oracle.cloud.connectivity.persistence.configfwk.ConfigFwkAgentDefinitionDAOTest.assertReason;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.persistence.PersistenceException.REASON_CODE;

import org.junit.jupiter.api.Test;

public class AgentDefinitionDAOImplTest {

    private static AgentDefinition definition(String id, String name) {
        AgentDefinition definition = new AgentDefinition();
        definition.setId(id);
        definition.setName(name);
        return definition;
    }

    @Test
    public void definitionsAreCreatedReadUpdatedListedAndRemoved() throws Exception {
        Map<String, AgentDefinition> store = new HashMap<>();
        // The test holds the backing map, so store.size() below sees what the DAO has written.
        AgentDefinitionDAOImpl dao = new AgentDefinitionDAOImpl(store);
        // Create returns the id the definition already carries.
        assertEquals("A", dao.createAgentDefinition(definition("A", "agent")));
        dao.createAgentDefinition(definition("B", "other"));
        AgentDefinition renamed = definition("A", "renamed");
        dao.updateAgentDefinition(renamed);
        // The stored object is the passed one itself, and update replaces the entry under the same
        // id.
        assertSame(renamed, dao.getAgentDefinition("A"));
        assertEquals(2, dao.getAllAgentDefinitions().size());
        assertSame(renamed, dao.removeAgentDefinition("A"));
        assertNull(dao.getAgentDefinition("A"));
        // Removing a missing id, here through the group-taking overload, gives null rather than an
        // error.
        assertNull(dao.removeAgentDefinition("A", "group"));
        // Only B remains after A is removed.
        assertEquals(1, store.size());

        // A null id is refused as INVALID_DATA, a repeated id as UNIQUE_CONSTRAINT, and an update
        // of an unknown id as NOT_FOUND.
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.createAgentDefinition(definition(null, "x")));
        assertReason(REASON_CODE.UNIQUE_CONSTRAINT, () -> dao.createAgentDefinition(definition("B", "x")));
        assertReason(REASON_CODE.NOT_FOUND, () -> dao.updateAgentDefinition(definition("unknown", "x")));
    }
}
