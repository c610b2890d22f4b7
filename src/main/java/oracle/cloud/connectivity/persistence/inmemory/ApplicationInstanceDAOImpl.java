/*
 * Keeps application instances in memory, grouped in a map from application type ID to a list of
 * instances, and resolves application types by name from a second map. Both maps are held by
 * reference, so entries added or removed here are seen by whoever passed them in. Create and clone
 * resolve the instance's applicationTypeRef to a type, create that type's list on first use and
 * assign a random UUID as the ID. Lookups, update and deletes scan every list in turn. The lock,
 * audit, count and query methods do nothing and return null, false or nothing.
 */
package oracle.cloud.connectivity.persistence.inmemory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.InstanceStatus;
import oracle.cloud.connectivity.IntegrationRole;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.SecuredAuditInfo;
import oracle.cloud.connectivity.persistence.ApplicationInstanceDAO;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.ics.common.appconfig.AppInstanceCompletionCalculator;

/* In-memory persistence manager class for Application Instance */

public class ApplicationInstanceDAOImpl implements ApplicationInstanceDAO {

    /**
     * Searched by the name of each value; the keys of this map are never read, and the ID used to
     * group instances comes from the found type's getId().
     */
    private Map<String, ApplicationType> applicationTypes;
    /**
     * Key is an ApplicationType ID, value the list of that type's instances; lists are added on
     * first use and are never taken out of the map, even once empty.
     */
    private Map<String, List<ApplicationInstance>> applicationInstances;

    public ApplicationInstanceDAOImpl(Map<String, ApplicationType> applicationTypes,
                                      Map<String, List<ApplicationInstance>> applicationInstances) {
        // The maps are kept as given, not copied, so the caller and this DAO share the same
        // entries.
        this.applicationTypes = applicationTypes;
        this.applicationInstances = applicationInstances;
    }

    /**
     * Linear scan that returns the first type whose name equals ref, or null when none does; a
     * null ref matches nothing and so also gives null.
     */
    private ApplicationType getApplicationTypeByRef(String ref) {
        for (ApplicationType app : applicationTypes.values()) {
            if (app.getName().equals(ref))
                return app;
        }
        return null;
    }

    /**
     * Persist given ApplicationInstance, generate and assign it an ID
     * @param newInstance ApplicationInstance to persist
     * @return the ID of the new ApplicationInstance
     * @throws PersistenceException if applicationTypeRef is missing in the given instance
     * or no ApplicationType has that name
     */
    @Override
    public String createApplicationInstance(ApplicationInstance newInstance) throws PersistenceException {
        String applicationTypeRef = newInstance.getApplicationTypeRef();
        // Without this check a null ref would only surface as the vaguer "No ApplicationType
        // found" error below.
        if (applicationTypeRef == null)
            throw new PersistenceException(newInstance, PersistenceException.REASON_CODE.INVALID_DATA,
                                           "applicationTypeRef property is missing or null");
        ApplicationType at = getApplicationTypeByRef(applicationTypeRef);
        if (at == null)
            throw new PersistenceException(newInstance, PersistenceException.REASON_CODE.INVALID_DATA,
                                           "No ApplicationType found with name " + applicationTypeRef);
        // The first instance of a type creates and registers its list, so later calls find it
        // under the same type ID.
        List<ApplicationInstance> instances = applicationInstances.get(at.getId());
        if (instances == null) {
            instances = new ArrayList<ApplicationInstance>();
            applicationInstances.put(at.getId(), instances);
        }
        // A fresh random UUID replaces any ID already on the object, and the caller's object
        // itself is stored, so later changes to it show in the store.
        String instanceID = UUID.randomUUID().toString();
        newInstance.setId(instanceID);
        instances.add(newInstance);
        return instanceID;
    }


    @Override
    public List<ApplicationInstance> getAllApplicationInstances() throws PersistenceException {
        // Returns a new list, so changing it leaves the store alone, but its elements are the
        // stored objects; an empty store gives an empty list.
        List<ApplicationInstance> allInstances = new ArrayList<>();
        for (List<ApplicationInstance> instances : applicationInstances.values())
            allInstances.addAll(instances);
        return allInstances;
    }

    @Override
    public List<ApplicationInstance> getAllApplicationInstancesLiteObject() throws PersistenceException {
        // Here the lite variant returns the same full objects as getAllApplicationInstances.
        return getAllApplicationInstances();
    }

    @Override
    public ApplicationInstance getApplicationInstanceById(String id) throws PersistenceException {
        // Returns the first instance with an equal ID across all lists, or null when none matches.
        for (List<ApplicationInstance> instances : applicationInstances.values()) {
            for (ApplicationInstance instance : instances) {
                if (instance.getId().equals(id))
                    return instance;
            }
        }
        return null;
    }

    @Override
    public List<ApplicationInstance> getInstancesByApplicationType(String applicationTypeID) throws
        PersistenceException {
        // An unknown type ID gets an empty list put into the map, so this never returns null, and
        // a mere lookup adds a key that hasApplicationInstances then counts.
        List<ApplicationInstance> instances = applicationInstances.get(applicationTypeID);
        if (instances == null) {
            instances = new ArrayList<>();
            applicationInstances.put(applicationTypeID, instances);
        }
        // The returned list is the stored one, so adding to it adds to the store.
        return instances;
    }

    @Override
    public ApplicationInstance getApplicationInstanceByCode(String instanceCode) throws PersistenceException {
        // Matches the instance code exactly and returns the first hit across all lists, or null.
        for (List<ApplicationInstance> instances : applicationInstances.values()) {
            for (ApplicationInstance instance : instances) {
                if (instance.getInstanceCode().equals(instanceCode))
                    return instance;
            }
        }
        return null;
    }

    /**
     * DAO method for updating the given instance
     * @param instance given instance
     * @throws PersistenceException illegal applicationTypeRef or none existing instance with same ID
     */
    @Override
    public void updateApplicationInstance(ApplicationInstance instance) throws PersistenceException {
        // After the checks, a role default is set on the given object, which then replaces the
        // stored instance with the same ID.
        String applicationTypeRef = instance.getApplicationTypeRef();
        // A null ref finds no type and fails here with INVALID_DATA; the second test calls
        // getInstancesByApplicationType, which registers an empty list under the type's ID if none
        // exists.
        ApplicationType at = getApplicationTypeByRef(applicationTypeRef);
        if (at == null || getInstancesByApplicationType(at.getId()) == null)
            throw new PersistenceException(instance, PersistenceException.REASON_CODE.INVALID_DATA,
                                           "Invalid Data: No ApplicationType with name " + applicationTypeRef);
        // The ID must already be stored; otherwise the update fails with NOT_FOUND before the
        // given object is changed.
        if (getApplicationInstanceById(instance.getId()) == null)
            throw new PersistenceException(instance, PersistenceException.REASON_CODE.NOT_FOUND,
                                           "Cannot Update: No ApplicationInstance found with ID " + instance.getId());
        // The default role is written onto the caller's object, which is the object that gets
        // stored.
        if (instance.getIntegrationRole() == null)
            instance.setIntegrationRole(IntegrationRole.SOURCE_AND_TARGET);
        // The match stays in the list it is already in; for example, an instance stored under type
        // A and updated with a ref naming type B passes the checks but remains in A's list.
        for (List<ApplicationInstance> instances : applicationInstances.values())
            instances.replaceAll(stored -> stored.getId().equals(instance.getId()) ? instance : stored);
    }

    /**
     * DAO method for removing the given ApplicationInstance
     * @param id ID of the ApplicationInstance to remove
     * @throws PersistenceException if no ApplicationInstance is found with the given ID
     */
    @Override
    public ApplicationInstance deleteApplicationInstance(String id) throws PersistenceException {
        // The break leaves only the inner loop, so the scan goes on through the other lists and,
        // if an ID appears in more than one list, the last match found is the one removed.
        List<ApplicationInstance> instanceList = null;
        ApplicationInstance toRemove = null;
        for (List<ApplicationInstance> instances : applicationInstances.values()) {
            for (ApplicationInstance instance : instances) {
                if (instance.getId().equals(id)) {
                    instanceList = instances;
                    toRemove = instance;
                    break;
                }
            }
        }
        if (instanceList != null) {
            // Only that one entry is removed; its list stays in the map even when it becomes
            // empty.
            instanceList.remove(toRemove);
            return toRemove;
        }
        // No instance was found, so no entity is attached to the exception.
        throw new PersistenceException(null, PersistenceException.REASON_CODE.NOT_FOUND,
                                       "No ApplicationInstance with ID " + id + " found to delete");
    }

    @Override
    public List<ApplicationInstance> getInstancesByStatus(String status) throws PersistenceException {
        // Compares the enum constant's name exactly, so "CONFIGURED" matches
        // InstanceStatus.CONFIGURED but "configured" does not; instances with a null status are
        // skipped.
        List<ApplicationInstance> instances = new ArrayList<>();
        for (List<ApplicationInstance> appInstances : applicationInstances.values()) {
            for (ApplicationInstance instance : appInstances) {
                if (instance.getStatus() != null) {
                    if (instance.getStatus().name().equals(status))
                        instances.add(instance);
                }
            }
        }
        return instances;
    }

    @Override
    public Integer getApplicationInstancesCount(String searchName, Map<String, Object> filterParamMap) throws PersistenceException {
        // Returns null rather than a count, so callers must handle a null result.
        return null;
    }

    @Override
    public List<ApplicationInstance> findApplicationInstancesByQuery(String searchName, int startIndex, int range,
                                                                     Map<String, Object> filterParamMap) throws PersistenceException {
        // Returns null rather than a list, whatever the filter.
        return null;
    }

    @Override
    public AuditInfo getAuditInfo(String instanceID) throws PersistenceException {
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
        // Always false, whatever lock or unlock calls were made, since lock state is not recorded.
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
    public void deleteApplicationByInstanceCode(String instanceCode) throws PersistenceException {
        // Delegates with a null group ID, which the two-argument form never reads.
        deleteApplicationByInstanceCode(instanceCode, null);
    }

    /**
     * DAO method for removing the given ApplicationInstance
     * @param instanceCode Instance Code of the ApplicationInstance to remove
     * @param groupId group ID, not used by this in-memory implementation
     * @throws PersistenceException if no ApplicationInstance is found with the given instance code
     */
    @Override
    public void deleteApplicationByInstanceCode(String instanceCode, String groupId) throws PersistenceException {
        // Same scan as deleteApplicationInstance but by exact instance code: the last list holding
        // a match wins, only one entry is removed, and no match ends in NOT_FOUND.
        List<ApplicationInstance> instanceList = null;
        ApplicationInstance toRemove = null;
        for (List<ApplicationInstance> instances : applicationInstances.values()) {
            for (ApplicationInstance instance : instances) {
                if (instance.getInstanceCode().equals(instanceCode)) {
                    instanceList = instances;
                    toRemove = instance;
                    break;
                }
            }
        }
        if (instanceList != null) {
            instanceList.remove(toRemove);
            return;
        }
        throw new PersistenceException(null, PersistenceException.REASON_CODE.NOT_FOUND,
                                       "No ApplicationInstance with Instance Code " + instanceCode + " found to delete");
    }

    @Override
    public void unlockAllInstances() throws PersistenceException {
    }

    @Override
    public boolean hasApplicationInstances() throws PersistenceException {
        // True when the map has any key, even if every list is empty; after deleting the only
        // instance its empty list remains, so this still returns true.
        return applicationInstances.keySet().size() > 0;
    }

    @Override
    public LockInfo getLockInfo(String instanceID) throws PersistenceException {
        return null;
    }


    @Override
    public SecuredAuditInfo getSecuredAuditInfo(String instanceID) throws PersistenceException {
        return null;
    }

    /**
     * This method can be used to calculate and update the percentage completion and corresponding status of the new
     * primary Application type and return the updated Application instance.
     *
     * @param appInstance {@link ApplicationInstance} to be updated with percentage and status.
     * @param appType Primary application type for calculation of percent complete
     * @return - Returns the updated {@link ApplicationInstance} with completion percentage and status
     * @throws PersistenceException - if calculatePercentComplete fails
     */
    @Override
    public ApplicationInstance updateApplicationInstancePercentCompletionAndStatus(ApplicationInstance appInstance,
                                                                                   ApplicationType appType)
                                                                                    throws PersistenceException {
        try {
            // compareTo ignores scale, so a result of 100.00 also counts as CONFIGURED, where
            // equals would not.
            BigDecimal configuredValue = new BigDecimal("100");
            BigDecimal percentComplete =
                AppInstanceCompletionCalculator.calculatePercentComplete(appType, appInstance);
            // This exception is thrown inside the try, so the catch below wraps it again and the
            // caller gets an exception with a null entity and this message embedded.
            if (percentComplete == null) {
                throw new PersistenceException(percentComplete, PersistenceException.REASON_CODE.INVALID_DATA,
                                               "Failed to calculate percentage completion for application type " +
                                               appInstance.getApplicationTypeRef() + " and instance code " +
                                               appInstance.getInstanceCode());
            }
            // Only the given object is changed; the map is not touched, so the store sees the
            // change only when that object is the stored instance.
            appInstance.setPercentageComplete(percentComplete);
            if (percentComplete.compareTo(configuredValue) == 0) {
                appInstance.setStatus(InstanceStatus.CONFIGURED);
            } else {
                // Any other value, such as 99.5 or a result above 100, marks the instance
                // IN_PROGRESS.
                appInstance.setStatus(InstanceStatus.IN_PROGRESS);
            }
            return appInstance;
        } catch (Exception e) {
            // Every exception from the block, including the one thrown above, is rethrown as
            // INVALID_DATA with the cause kept.
            throw new PersistenceException(null,
                                           PersistenceException.REASON_CODE.INVALID_DATA,
                                           "Unable to update the ApplicationInstance with percent completion and status " +
                                           " due to [" + e.getMessage() + "]", e);
        }
    }

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.persistence.ApplicationInstanceDAO#cloneApplicationInstance(oracle.cloud.connectivity.ApplicationInstance)
     */
    @Override
    public String cloneApplicationInstance(ApplicationInstance newInstance) throws PersistenceException {
        // Validates the ref and prepares the type's list exactly as createApplicationInstance
        // does.
        String applicationTypeRef = newInstance.getApplicationTypeRef();
        if (applicationTypeRef == null)
            throw new PersistenceException(newInstance, PersistenceException.REASON_CODE.INVALID_DATA,
                                           "applicationTypeRef property is missing or null");
        ApplicationType at = getApplicationTypeByRef(applicationTypeRef);
        if (at == null)
            throw new PersistenceException(newInstance, PersistenceException.REASON_CODE.INVALID_DATA,
                                           "No ApplicationType found with name " + applicationTypeRef);
        List<ApplicationInstance> instances = applicationInstances.get(at.getId());
        if (instances == null) {
            instances = new ArrayList<ApplicationInstance>();
            applicationInstances.put(at.getId(), instances);
        }
        // Only the clone gets the new ID; the argument keeps its own ID and is not stored.
        String instanceID = UUID.randomUUID().toString();
        ApplicationInstance clonedApplicationInstance = new ApplicationInstance();
        clonedApplicationInstance.setId(instanceID);
        // The instance code is copied unchanged, so source and clone share it and
        // getApplicationInstanceByCode returns whichever it meets first.
        clonedApplicationInstance.setInstanceCode(newInstance.getInstanceCode());
        clonedApplicationInstance.setDisplayName(newInstance.getDisplayName());
        clonedApplicationInstance.setApplicationType(newInstance.getApplicationType());
        clonedApplicationInstance.setDescription(newInstance.getDescription());
        clonedApplicationInstance.setConnectionProperty(newInstance.getConnectionProperty());
        clonedApplicationInstance.setSecurityPolicy(newInstance.getSecurityPolicy());
        clonedApplicationInstance.setRevision(newInstance.getRevision());
        clonedApplicationInstance.setPluginVersion(newInstance.getPluginVersion());
        clonedApplicationInstance.setStatus(newInstance.getStatus());
        clonedApplicationInstance.setPercentageComplete(newInstance.getPercentageComplete());
        clonedApplicationInstance.setIntegrationRole(newInstance.getIntegrationRole());
        instances.add(clonedApplicationInstance);
        return instanceID;
    }
}
