package oracle.cloud.connectivity.persistence;

import java.util.Date;
import java.util.List;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.LockInfo;

/**
 * Persistence contract for agent definitions keyed by code; every operation reports storage
 * failures as PersistenceException.
 */
public interface AgentDefinitionDAO {
	public String createAgentDefinition(AgentDefinition agentDefinition)  throws PersistenceException ;
	public AgentDefinition getAgentDefinition(String code)  throws PersistenceException ;
	public void updateAgentDefinition(AgentDefinition agentDefinition)  throws PersistenceException ;
	public List<AgentDefinition> getAllAgentDefinitions() throws PersistenceException ;
    /**
     * Remove agent definition by agent code
     * @param agentCode
     * @return AgentDefinition that was removed
     * @throws PersistenceException
     */
	public AgentDefinition removeAgentDefinition(String agentCode) throws PersistenceException ;
	
    /**
     * Remove single agent from an agent definition
     * @param agentCode that needs to be removed from
     * @param agentInstanceCode that needs to be removed
     * @return the remaining agent instances within the agent definition
     * @throws PersistenceException
     */
	public AgentDefinition removeAgentDefinition(String agentCode, String agentInstanceCode) throws PersistenceException ;

    /**
     * Get the audit information for an object
     * @param code code to query on
     * @return the audit info for the object
     * @throws PersistenceException
     */
    public AuditInfo getAuditInfo(final String code) throws PersistenceException;
	
	//locking operations
	public void lock(String code) throws PersistenceException ;	
	/**
	 * The lock methods take the same code that getAgentDefinition uses, so lock state is tracked
	 * per definition.
	 */
	public void unlock(String code) throws PersistenceException ;	
	public boolean isLocked(String code) throws PersistenceException ;	
    public String lockedBy(String code) throws PersistenceException;
    public Date getLockedDate(String code) throws PersistenceException;
    /**
     * unlockAllSessions and unlockAllInstances take no code and act across all definitions rather
     * than on one.
     */
    public void unlockAllSessions() throws PersistenceException;
    /**
     * Remove all locks for instances
     * @throws PersistenceException
     */
    public void unlockAllInstances() throws PersistenceException;

    public LockInfo getLockInfo(final String code) throws PersistenceException;
}
