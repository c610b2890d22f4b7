/*
 * Keeps AgentDefinitions in a caller-supplied map keyed by id, and create, read, update and delete
 * all work directly on that map. The map is stored as given, not copied, so changes made here and
 * by anyone else holding it are visible to both. None of the lock or audit methods keep any state:
 * they return null or false, or do nothing. Nothing is synchronised here, so concurrent use
 * depends on the map passed in.
 */
package oracle.cloud.connectivity.persistence.inmemory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.persistence.AgentDefinitionDAO;
import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * In-memory AgentDefinitionDAO backed by a map keyed by id.
 */
public class AgentDefinitionDAOImpl implements AgentDefinitionDAO {
	private Map<String, AgentDefinition> agentDefinitions;

	public AgentDefinitionDAOImpl(Map<String, AgentDefinition> agentDefinitions) {
		super();
		this.agentDefinitions = agentDefinitions;
	}

	@Override
	public String createAgentDefinition(AgentDefinition agentDefinition)
			throws PersistenceException {
		// Validation rejects a null id and an id already present, so this put never overwrites an
		// entry.
		String id = agentDefinition.getId();
		validateAgentDefinition(agentDefinition);
		agentDefinitions.put(id, agentDefinition);
		return id;
	}

	/**
	 * Make sure there is a non-null id, and no conflicting id
	 * 
	 * @throws PersistenceException
	 *             if either of the above is invalid
	 */
	private void validateAgentDefinition(AgentDefinition agentDefinition)
			throws PersistenceException {
		if (agentDefinition.getId() == null) {
			throw new PersistenceException(agentDefinition,
					PersistenceException.REASON_CODE.INVALID_DATA,
					"Invalid data: id property of AgentDefinition cannot be null");
		}
		if (!isIdUnique(agentDefinition.getId())) {
			throw new PersistenceException(agentDefinition,
					PersistenceException.REASON_CODE.UNIQUE_CONSTRAINT,
					"Another AgentDefinition exists with the id "
							+ agentDefinition.getId());
		}
	}

	/**
	 * Compares the ids held inside the stored values rather than the map keys, one entry at a
	 * time. For example, with "a1" stored, creating another "a1" returns false here and fails with
	 * UNIQUE_CONSTRAINT.
	 */
	private boolean isIdUnique(String id) {
		boolean unique = true;
		for (AgentDefinition def : agentDefinitions.values()) {
			if (def.getId().equals(id)) {
				unique = false;
				break;
			}
		}
		return unique;
	}

	@Override
	public AgentDefinition getAgentDefinition(String id)
			throws PersistenceException {
		return agentDefinitions.get(id);
	}

	@Override
	public void updateAgentDefinition(AgentDefinition agentDefinition)
			throws PersistenceException {
		// An unknown id fails with NOT_FOUND rather than being inserted; a known id has its whole
		// object replaced.
		if (!agentDefinitions.containsKey(agentDefinition.getId())) {
			throw new PersistenceException(agentDefinition,
					PersistenceException.REASON_CODE.NOT_FOUND,
					"No AgentDefinition found with id "
							+ agentDefinition.getId());
		}

		agentDefinitions.put(agentDefinition.getId(), agentDefinition);
	}

	@Override
	public List<AgentDefinition> getAllAgentDefinitions()
			throws PersistenceException {
		// Returns a fresh list, so adding to it or removing from it leaves the map alone, though
		// the definitions inside are the same objects.
		List<AgentDefinition> agentDefinitionList = new ArrayList<AgentDefinition>();
		agentDefinitionList.addAll(agentDefinitions.values());
		return agentDefinitionList;
	}

	@Override
	public AgentDefinition removeAgentDefinition(String id)
			throws PersistenceException {
		// Delegates to the two-argument form with a null lock group.
		return removeAgentDefinition(id, null);
	}

	@Override
	public AgentDefinition removeAgentDefinition(String id, String lockGroupId)
			throws PersistenceException {

		// lockGroupId is not used; returns the removed definition, or null if the id was absent.
		return agentDefinitions.remove(id);
	}

	@Override
	public AuditInfo getAuditInfo(String instanceID)
			throws PersistenceException {
		// No audit data is kept, so this is always null.
		return null;
	}

	@Override
	public void lock(String instanceID) throws PersistenceException {
	}

	@Override
	public void unlock(String instanceID) throws PersistenceException {
	}

	@Override
	public boolean isLocked(String instanceID) throws PersistenceException {
		// Locks are never recorded, so every instance reports as unlocked.
		return false;
	}

	@Override
	public String lockedBy(String instanceID) throws PersistenceException {
		return null;
	}

	@Override
	public Date getLockedDate(String instanceID) throws PersistenceException {
		return null;
	}

	@Override
	public void unlockAllSessions() throws PersistenceException {
	}

	@Override
	public void unlockAllInstances() throws PersistenceException {
	}

	@Override
	public LockInfo getLockInfo(String instanceID) throws PersistenceException {
		return null;
	}

}
