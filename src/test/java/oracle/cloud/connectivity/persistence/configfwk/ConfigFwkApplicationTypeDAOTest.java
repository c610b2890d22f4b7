/*
 * Exercises the ConfigFwkApplicationTypeDAO singleton: create, read by id or name, update, list
 * and remove. A random UUID prefix in each type name keeps this test's rows apart from those of
 * other tests, since the singleton keeps earlier tests' data. The static type() helper is shared
 * with the application instance test, which builds its own type through it.
 */
package oracle.cloud.connectivity.persistence.configfwk;

import static oracle.cloud.connectivity.persistence.configfwk.ConfigFwkAgentDefinitionDAOTest.assertReason;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.persistence.PersistenceException.REASON_CODE;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ConfigFwkApplicationTypeDAOTest {
    private final ConfigFwkApplicationTypeDAO dao = ConfigFwkApplicationTypeDAO.getInstance();
    private final String prefix = UUID.randomUUID().toString();

    @BeforeEach
    public void setUp() {
        // Sets alice and the prefix as the calling context, the same helper the other DAO tests
        // use.
        ConfigFwkAgentDefinitionDAOTest.setContext("alice", prefix);
    }

    @AfterEach
    public void tearDown() {
        ConnectivityServiceContextHolder.setContext(null);
    }

    /**
     * Package-private so that ConfigFwkApplicationInstanceDAOTest can build the type its instances
     * refer to; it sets no id.
     */
    static ApplicationType type(String name) {
        ApplicationType type = new ApplicationType();
        type.setName(name);
        type.setDisplayName("Display " + name);
        type.setRevision("1.0");
        return type;
    }

    private String create(String name) throws PersistenceException {
        return ConfigFwkApplicationTypeDAO.getInstance().createApplicationType(type(prefix + name));
    }

    @Test
    public void createGivesANewUuidAndRefusesANullName() throws Exception {
        ApplicationType type = type(prefix + "T");
        // The caller's id is discarded: create assigns a new id and writes it back into the passed
        // type.
        type.setId("caller-id");
        String id = dao.createApplicationType(type);
        // Parsing the id as a UUID and printing it again yields the same text only if it is a
        // canonical UUID.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, type.getId());
        // A type without a name is refused as INVALID_DATA.
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.createApplicationType(type(null)));
    }

    @Test
    public void readByIdOrByNameGivesStoredTypeOrNull() throws Exception {
        String id = create("T");
        assertEquals("Display " + prefix + "T", dao.getApplicationType(id).getDisplayName());
        assertEquals(id, dao.getApplicationTypeByName(prefix + "T").getId());
        assertNull(dao.getApplicationType(UUID.randomUUID().toString()));
        assertNull(dao.getApplicationTypeByName(prefix + "unknown"));
    }

    @Test
    public void updateStoresChangesAndRefusesUnknownOrNullId() throws Exception {
        ApplicationType type = dao.getApplicationType(create("T"));
        type.setDisplayName("changed");
        dao.updateApplicationType(type);
        assertEquals("changed", dao.getApplicationTypeByName(prefix + "T").getDisplayName());

        ApplicationType unknown = type(prefix + "U");
        unknown.setId(UUID.randomUUID().toString());
        // Update needs an existing id: an unknown one gives NOT_FOUND, and a type with no id gives
        // INVALID_DATA.
        assertReason(REASON_CODE.NOT_FOUND, () -> dao.updateApplicationType(unknown));
        assertReason(REASON_CODE.INVALID_DATA, () -> dao.updateApplicationType(type(prefix + "V")));
    }

    @Test
    public void listHoldsEveryStoredType() throws Exception {
        String first = create("A");
        String second = create("B");
        // containsAll rather than equality, because the list also holds types stored by other
        // tests.
        assertTrue(dao.getAllApplicationTypes().stream().map(ApplicationType::getId).toList()
            .containsAll(List.of(first, second)));
    }

    @Test
    public void removeByIdOrByNameReturnsRemovedType() throws Exception {
        String id = create("A");
        create("B");
        // Remove returns the type it removed, so its name can be checked, and a second remove
        // returns null instead of failing.
        assertEquals(prefix + "A", dao.removeApplicationType(id).getName());
        assertNull(dao.getApplicationType(id));
        assertNull(dao.removeApplicationType(id));
        assertEquals(prefix + "B", dao.removeApplicationTypeByName(prefix + "B").getName());
        assertNull(dao.getApplicationTypeByName(prefix + "B"));
        assertNull(dao.removeApplicationTypeByName(prefix + "B"));
    }
}
