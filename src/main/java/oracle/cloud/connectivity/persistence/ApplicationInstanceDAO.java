/*
 * Declares the persistence contract for application instances: creating, cloning, reading,
 * counting, paged querying, updating and deleting them, plus code-keyed locking and audit lookups.
 * Only method signatures are declared, so storage and locking behaviour rest with implementations,
 * and every method may throw PersistenceException.
 */
package oracle.cloud.connectivity.persistence;

import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.SecuredAuditInfo;

public interface ApplicationInstanceDAO {
	/**
	 * Returns a String for the stored instance, as cloneApplicationInstance also does.
	 */
	public String createApplicationInstance(ApplicationInstance applicationInstance) throws PersistenceException;
        
        public List<ApplicationInstance> getAllApplicationInstances() throws PersistenceException;
        public List<ApplicationInstance> getAllApplicationInstancesLiteObject() throws PersistenceException;
        
	public ApplicationInstance getApplicationInstanceById(String id) throws PersistenceException;
	public List<ApplicationInstance> getInstancesByApplicationType(String appType) throws PersistenceException;
        public List<ApplicationInstance> getInstancesByStatus(String status) throws PersistenceException;
        /**
         * Takes the same query string and parameter map as findApplicationInstancesByQuery, so the
         * two can be paired to report a total beside one page of results.
         */
        public Integer getApplicationInstancesCount(String query, Map<String, Object> parameters) throws PersistenceException;
        /**
         * Page and size select the slice of matches to return; the parameter map supplies the
         * query's parameter values.
         */
        public List<ApplicationInstance> findApplicationInstancesByQuery(String query, int page, int size, Map<String, Object> parameters) throws PersistenceException;
        
        public ApplicationInstance getApplicationInstanceByCode(String code) throws PersistenceException;
	public void updateApplicationInstance(ApplicationInstance applicationInstance)  throws PersistenceException;
        
        /**
         * Marked deprecated; it is keyed by id and returns an instance, while the code-keyed
         * deletes below return nothing.
         */
        @Deprecated
        public ApplicationInstance deleteApplicationInstance(String id)  throws PersistenceException;
        /**
         * Same delete as the overload below but without a lock group argument.
         */
        public void deleteApplicationByInstanceCode(String instanceCode)  throws PersistenceException;
        /**
         * Deletes an application instance by its instance code within the given lock group.
         * 
         * @param instanceCode
         * @param groupId
         * @throws PersistenceException
         */
        public void deleteApplicationByInstanceCode(String instanceCode, String groupId)
            throws PersistenceException;

    /**
     * Get the audit info for an object.
     * 
     * @param code code to query on
     * @return audit info containing information on the last modifier
     * @throws PersistenceException
     */
    public AuditInfo getAuditInfo(final String code) throws PersistenceException;
	
	/**
	 * Lock operations are keyed by instance code; isLocked, lockedBy and getLockedDate report the
	 * current lock state for that code.
	 */
	public void lock(String code) throws PersistenceException;	
	public void unlock(String code) throws PersistenceException;	
	public boolean isLocked(String code) throws PersistenceException;	
    public String lockedBy(String code) throws PersistenceException;
    public Date getLockedDate(String code) throws PersistenceException;
    /**
     * The bulk unlock methods take no code and act across instances rather than on one.
     */
    public void unlockAllSessions() throws PersistenceException;
    public void unlockAllInstances() throws PersistenceException;
    public boolean hasApplicationInstances() throws PersistenceException;
	public LockInfo getLockInfo(final String code) throws PersistenceException;

    public SecuredAuditInfo getSecuredAuditInfo(final String code) throws PersistenceException;

    /**
     * Takes the application type alongside the instance and returns an ApplicationInstance rather
     * than nothing.
     */
    public ApplicationInstance updateApplicationInstancePercentCompletionAndStatus(ApplicationInstance instance,
            ApplicationType appType) throws PersistenceException;
	public String cloneApplicationInstance(ApplicationInstance applicationInstance)
			throws PersistenceException;
}
