/*
 * Stores agent definitions in the configuration framework. Each AgentDefinition is marshalled to
 * XML with JAXB and saved as the content of an ICSAgentDefinition through one persistence manager,
 * and that content is unmarshalled again on reads and searches. Backend and XML conversion
 * failures are turned into PersistenceException with a reason code. Locks go through the session
 * manager. When the service context carries a sessionID, locked instance IDs are also recorded per
 * user and per session in a static map, so unlockAllInstances and unlockAllSessions can release
 * them later. Reading a resource puts its audit fields in the service context, and getAuditInfo
 * returns them from there.
 */
package oracle.cloud.connectivity.persistence.configfwk;

import com.oracle.ics.abstraction.api.common.ICSAbstractionException;
import com.oracle.ics.abstraction.api.common.ICSLockedException;
import com.oracle.ics.abstraction.api.common.resources.ICSAgentDefinition;
import com.oracle.ics.abstraction.api.common.resources.ICSQueryInput;
import com.oracle.ics.abstraction.api.common.resources.ICSResource;
import com.oracle.ics.abstraction.api.common.resources.ResourceTypes;
import com.oracle.ics.abstraction.api.persistence.ICSPersistenceManager;
import com.oracle.ics.abstraction.api.persistence.ICSPersistenceManagerFactory;
import com.oracle.ics.abstraction.api.persistence.ICSSessionManager;
import com.oracle.ics.abstraction.api.persistence.ICSSessionManagerFactory;
import com.oracle.ics.abstraction.api.persistence.icssession.Lock;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentDefinitionStatus;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.persistence.AgentDefinitionDAO;
import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * Used as a singleton: the constructor is private and the only instance comes from the holder
 * class through getInstance.
 */
public class ConfigFwkAgentDefinitionDAO extends AbstractConfigFwkDAO implements AgentDefinitionDAO {

    /**
     * Canonical class name, computed once and used as the prefix of the log messages.
     */
    private final String className;
    /**
     * Static map from user to remote session ID to the instance IDs locked in that session. The
     * outer map is concurrent (initial capacity 10, load factor 0.9, concurrency level 1). The
     * inner HashMaps and HashSets are not, so every change to them is made under the write lock of
     * readWriteLock.
     */
    private static Map<String, Map<String, Set<String>>> sessionMap = new ConcurrentHashMap<>(10, 0.9f, 1);
    /**
     * Only its write lock is ever taken in this class; it serializes the changes to the inner maps
     * and sets of sessionMap.
     */
    private static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Context key under which saveAuditInfo stores, and getAuditInfo reads, the audit fields of
     * the last resource read.
     */
    private static final String AUDIT_INFO = "auditInfo";
    /**
     * Built once for AgentDefinition. A new marshaller or unmarshaller is created from it on each
     * call, since a JAXB context may be shared across threads but its marshallers may not.
     */
    private JAXBContext jaxbContext;
    private ICSPersistenceManager persistenceManager;

    /**
     * Creates the JAXB context and obtains the V2 persistence manager. Any failure is logged as
     * SEVERE and rethrown unchecked, so a half-initialized instance is never handed out.
     */
    private ConfigFwkAgentDefinitionDAO() {
        Logger logger = getLogger();
        try {
            className = this.getClass().getCanonicalName();
            jaxbContext = JAXBContext.newInstance(AgentDefinition.class);
            persistenceManager = ICSPersistenceManagerFactory.getPersistenceManagerV2();

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during setup of AgentDefinition DAO : "
                    + e.getMessage());
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the single instance; the holder class is initialized, and the constructor run, on
     * the first call.
     */
    public static ConfigFwkAgentDefinitionDAO getInstance() {
        return ConfigFwkAgentDefinitionDAOHolder.instance;
    }
    
    /**
     * Validates the definition: the id must be non-null and not already stored. It then copies id,
     * name and description into an ICSAgentDefinition and stores the whole object as XML content
     * under the current user. Returns the code of the created resource; a backend error becomes
     * INVALID_DATA and a null result NOT_FOUND.
     */
    @Override
    public String createAgentDefinition(AgentDefinition agentDefinition) throws PersistenceException {
        Logger logger = getLogger();
        logger.log(Level.FINE, className + " createAgentDefinition.");
        
        validateAgentDefinition(agentDefinition);
        logger.log(Level.FINE, className + " setting up ICSAgentDefinition for ConfigFwk.");
        ICSAgentDefinition agentDef = null;
        try {
            agentDef = new ICSAgentDefinition();
            agentDef.setCode(agentDefinition.getId());
            agentDef.setName(agentDefinition.getName());
            agentDef.setDescription(agentDefinition.getDescription());
            // Status is set on the caller's object before marshalling. Both the stored XML and the
            // passed-in definition therefore end up AVAILABLE, whatever status they had before.
            agentDefinition.setStatus(AgentDefinitionStatus.AVAILABLE);
            String xmlString = getContentAsString(agentDefinition);
                agentDef.setContent(xmlString);
        } catch (Exception e) {
            throw new PersistenceException(agentDefinition,
                    PersistenceException.REASON_CODE.INVALID_DATA,
                    "Unable to marshall the AgentDefinition into an xmlString.");
        }

        logger.log(Level.FINE, className + " creating AgentDefinition in ConfigFwk...");
        ICSResource res = null;
        try {
                String currentUser = getCurrentUser();
                res = persistenceManager.createAgentDefinition(agentDef, currentUser);
            logger.log(Level.FINE, className + " AgentDefinition created in ConfigFwk!");
        } catch (ICSAbstractionException e) {
            throw new PersistenceException(agentDefinition, PersistenceException.REASON_CODE.INVALID_DATA,
                    e.getMessage());
        }

        if (res == null) {
            throw new PersistenceException(agentDefinition, PersistenceException.REASON_CODE.NOT_FOUND,
                    "AgentDefinition not created or found.");
        }
        return res.getCode();
    }
    
    /**
     * The uniqueness check is a full read of the id through getAgentDefinition. A read failure
     * there therefore surfaces from create as a PersistenceException before anything is written.
     * Example: creating id A twice makes the second call find A and throw UNIQUE_CONSTRAINT.
     */
    private void validateAgentDefinition(AgentDefinition agentDefinition) throws PersistenceException {
        String agentId = agentDefinition.getId();
        
        // ensure id is not null
        if (agentId == null) {
            throw new PersistenceException(agentDefinition,
                PersistenceException.REASON_CODE.INVALID_DATA,
                "Invalid data: id property of AgentDefinition cannot be null");
        }
        
        // ensure id is unique
        if (getAgentDefinition(agentId) != null) {
            throw new PersistenceException(agentDefinition,
                PersistenceException.REASON_CODE.UNIQUE_CONSTRAINT,
                "Another AgentDefinition exists with the Id " + agentId);
        }
    }

    private String getContentAsString(AgentDefinition agentDef) throws Exception {
        Marshaller marshaller = jaxbContext.createMarshaller();
        StringWriter sw = new StringWriter();
        marshaller.marshal(agentDef, sw);
        return sw.toString();
    }

    /**
     * Throws when the XML root maps to a type other than AgentDefinition; callers wrap this in a
     * PersistenceException.
     */
    private AgentDefinition getObjectFromContent(String xmlContent) throws Exception {
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

        StringReader sr = new StringReader(xmlContent);
        Object appDefObj = unmarshaller.unmarshal(sr);

        if (appDefObj instanceof AgentDefinition) {
            return (AgentDefinition) appDefObj;
        } else {
            throw new Exception("Cannot unmarshall xmlContent into AgentDefinition.");
        }
    }

    /**
     * Returns null when the backend gives back null or a resource that is not an
     * ICSAgentDefinition; otherwise the stored XML content is unmarshalled. Backend read errors
     * become INVALID_DATA and unmarshalling errors UNKOWN, both with the cause attached.
     */
    @Override
    public AgentDefinition getAgentDefinition(String id) throws PersistenceException {
        Logger logger = getLogger();
        AgentDefinition agentDef = null;

        logger.log(Level.FINE, className + " Attempting to retrieve AgentDefinition with code {0}", id);
        try {
            ICSResource res = persistenceManager.readAgentDefinition(id, getCurrentUser());

            if (res instanceof ICSAgentDefinition) {
                String content = res.getContent();
                try {
                    agentDef = getObjectFromContent(content);
                } catch (Exception e) {
                    throw new PersistenceException(null,
                            PersistenceException.REASON_CODE.UNKOWN,
                            "Unable to convert the resource to AgentDefinition",
                            e);
                }
            }
            return agentDef;
        } catch (ICSAbstractionException e) {

            throw new PersistenceException(null,
                    PersistenceException.REASON_CODE.INVALID_DATA,
                    "Unable to retrieve AgentDefinition",
                    e);
        }
        
    }
    
    /**
     * Rebuilds the resource from the given object and sends name, description and the full XML
     * content to the backend update under the same code. The status is left as the caller set it,
     * unlike in create.
     */
    @Override
    public void updateAgentDefinition(AgentDefinition agentDefinition) throws PersistenceException {
        String agentDefId = agentDefinition.getId();
        Logger logger = getLogger();
        logger.log(Level.FINE, className + " update AgentDefinition : " + agentDefId);
        
        if (agentDefId == null) {
            throw new PersistenceException(agentDefinition,
                    PersistenceException.REASON_CODE.INVALID_DATA,
                    "Invalid data: AgentDefinition id cannot be null");
        }
        
        logger.log(Level.FINE, className + " setting up AgentDefinition to update for ConfigFwk.");
        ICSAgentDefinition agentDefObj = new ICSAgentDefinition();
        try {
            agentDefObj.setCode(agentDefId);
            agentDefObj.setName(agentDefinition.getName());
            agentDefObj.setDescription(agentDefinition.getDescription());
            // An empty lock group id is treated like null, so no group id is set on the resource.
            if (agentDefinition.getLockGroupId() != null
                    && !agentDefinition.getLockGroupId().isEmpty()) {
                agentDefObj.setGroupId(agentDefinition.getLockGroupId());
            }
            agentDefObj.setContent(getContentAsString(agentDefinition));
        } catch (Exception e) {
            throw new PersistenceException(agentDefinition,
                    PersistenceException.REASON_CODE.INVALID_DATA,
                    "Unable to marshall the AgentDefinition into an xmlString.");
        }

        logger.log(Level.FINE, className + " updating AgentDefinition in ConfigFwk...");
        try {
                String currentUser = getCurrentUser();
                persistenceManager.updateAgentDefinition(agentDefObj, currentUser);
            logger.log(Level.FINE, className + " AgentDefinition updated in ConfigFwk!");
        } catch (ICSAbstractionException e) {
            throw new PersistenceException(agentDefinition,
                    PersistenceException.REASON_CODE.INVALID_DATA, e.getMessage());
        }
    }

    /**
     * The query is built by buildQueryInput for the agent definition type, and every match is
     * converted by searchAgentDefinitions.
     */
    @Override
    public List<AgentDefinition> getAllAgentDefinitions() throws PersistenceException {
        Logger logger = getLogger();
        logger.log(Level.INFO, className + " retrieving all AgentDefinitions...");
        ICSQueryInput icsQueryInput = buildQueryInput(ICSQueryInput.Types.ICS_AgentDefinition);
        return searchAgentDefinitions(icsQueryInput);
    }

    /**
     * Runs the query as the current user and unmarshals each ICSAgentDefinition in the result;
     * other resource types are skipped. One bad content aborts the whole search, so the caller
     * gets either every definition or an exception.
     */
    private List<AgentDefinition> searchAgentDefinitions(ICSQueryInput icsQueryInput) throws PersistenceException {
        Logger logger = getLogger();
        logger.log(Level.FINE, className + " Attempting to search & retrieve AgentDefinitions");

        List<AgentDefinition> agentDefs = new ArrayList<AgentDefinition>();
        List<ICSResource> resources = new ArrayList<>();
        try {
                String currentUser = getCurrentUser();
                resources = persistenceManager.searchResources(icsQueryInput, currentUser);
            for (ICSResource obj : resources) {
                if (obj instanceof ICSAgentDefinition) {
                    try {
                        ICSAgentDefinition resource = (ICSAgentDefinition) obj;
                        logger.log(Level.FINE,
                                className + " Converting retrieved resource into an AgentDefinition.");

                        String content = resource.getContent();

                        AgentDefinition agentDef = getObjectFromContent(content);

                        agentDefs.add(agentDef);
                        logger.log(Level.FINE, className + " Conversion to AgentDefinition complete.");

                    } catch (Exception e) {
                        throw new PersistenceException(null,
                                PersistenceException.REASON_CODE.INVALID_DATA,
                                "Unable to convert retrieved resource into an agentDefinition. " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            throw new PersistenceException(null,
                    PersistenceException.REASON_CODE.INVALID_DATA,
                    "Unable to convert retrieved resource into an agentDefinition. " + e.getMessage());
        }
        return agentDefs;
    }

    /**
     * Same as the two-argument form with no lock group, so the type-specific delete is used.
     */
    @Override
    public AgentDefinition removeAgentDefinition(String id) throws PersistenceException {
        return removeAgentDefinition(id, null);
    }

    /**
     * Reads the definition first and returns null without deleting when it is not found. With a
     * non-empty lock group id the generic deleteResource is called with that group; otherwise
     * deleteAgentDefinition is used. Returns the definition as read before deletion; backend
     * errors become UNKOWN.
     */
    @Override
    public AgentDefinition removeAgentDefinition(String id, String lockGroupId) throws PersistenceException {
        Logger logger = getLogger();
        logger.log(Level.FINE, className + " Deleting AgentDefinition resource from configFwk...");
        AgentDefinition agentDef = getAgentDefinition(id);
        if (agentDef == null) {
            return null;
        } else {
            try {
                    String currentUser = getCurrentUser();
                    if (lockGroupId != null && !lockGroupId.isEmpty()) {
                        persistenceManager.deleteResource(id, null,
                                ResourceTypes.ICS_AgentDefinition, currentUser, lockGroupId);
                    } else {
                        persistenceManager.deleteAgentDefinition(id, currentUser);
                    }
                logger.log(Level.FINE, className + " AgentDefinition resource deleted from configFwk!");
                return agentDef;
            } catch (ICSAbstractionException e) {
                throw new PersistenceException(id, PersistenceException.REASON_CODE.UNKOWN, e.getMessage());
            }
        }
    }

    /**
     * Without a service context an empty AuditInfo is returned, not null. With a context,
     * readResource stores the resource's audit fields in the context and they are read back from
     * there; a resource that does not exist gives null.
     */
    @Override
    public AuditInfo getAuditInfo(String instanceID) throws PersistenceException {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
            AuditInfo info = new AuditInfo();
            if (serviceContext != null) {
                Logger logger = serviceContext.getLogger();
                logger.info("Attempting to get audit info for " + instanceID);
                ICSResource resource = readResource(instanceID, getCurrentUser());
                // Relies on readResource having just called saveAuditInfo for this same resource,
                // which is why the value under AUDIT_INFO can be cast to AuditInfo.
                info = resource != null ? (AuditInfo) serviceContext.getContextObject(AUDIT_INFO) : null;
		    }
            return info;
    }

    /**
     * Read errors are logged and thrown; a resource that is not there gives null. A found resource
     * also has its audit fields stored in the service context, which getAuditInfo relies on.
     */
    private ICSResource readResource(String code, String user) throws PersistenceException {
        Logger logger = getLogger();
        ICSResource resource = null;

        try {
            resource = persistenceManager.readAgentDefinition(code, user);
        } catch (ICSAbstractionException e) {
            logger.log(Level.INFO, className + " PersistenceManager is not able to read the AgentDefinition in ConfigFwk!" + e.getMessage());
            throw new PersistenceException(code, PersistenceException.REASON_CODE.UNKOWN, e.getMessage(), e);
        }
        if (resource == null) {
            logger.log(Level.INFO,
                    className + " AgentDefinition with instancecode "
                    + code + " not found in resources.");
        }
        if (resource != null) {
            saveAuditInfo(resource);
        }
        return resource;
    }

    /**
     * Copies creator, last updater and both dates into a new AuditInfo under AUDIT_INFO, replacing
     * any earlier value in the same context. Does nothing without a context.
     */
    private void saveAuditInfo(ICSResource resource) {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null && resource != null) {
            AuditInfo auditInfo = new AuditInfo();

            auditInfo.setCreatedBy(resource.getCreatedBy());
            auditInfo.setLastUpdatedBy(resource.getUpdatedBy());
            auditInfo.setCreatedDate(resource.getCreatedDate());
            auditInfo.setLastUpdatedDate(resource.getUpdatedDate());
            serviceContext.setContextObject(AUDIT_INFO, auditInfo);
        }
    }
    
    /**
     * Does nothing without a service context. The backend lock is taken first, so a failure there
     * leaves sessionMap unchanged. The instance ID is recorded only when the context has a
     * sessionID; otherwise the lock is held but the unlock-all methods do not know about it.
     * Example: user u locking X then Y in session s leaves u→{s→{X,Y}}.
     */
    @Override
    public void lock(String instanceID) throws PersistenceException {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            String currentUser = getCurrentUser();
            ICSSessionManager sessionManager = ICSSessionManagerFactory.getICSSessionManagerV2();
            String remoteSessionID = (String) serviceContext.getContextObject("sessionID");
            Logger logger = serviceContext.getLogger();
            logger.info("Attempting to lock resource " + instanceID + " by user " + currentUser);

            lock(sessionManager, currentUser, instanceID);
            if (remoteSessionID != null) {
                Map<String, Set<String>> idMap = sessionMap.get(currentUser);
                // computeIfAbsent on the concurrent outer map keeps a single inner map per user,
                // even if two threads both saw null here.
                if (idMap == null) {
                    WriteLock wl = readWriteLock.writeLock();
                    try {
                        // The unlock inside the try, together with the isHeldByCurrentThread check
                        // in finally, releases the lock once whether or not the block throws.
                        wl.lock();
                        idMap = sessionMap.computeIfAbsent(currentUser, k -> new HashMap<>());
                        wl.unlock();
                    } finally {
                        if (wl.isHeldByCurrentThread()) {
                            wl.unlock();
                        }
                    }
                }

                WriteLock wl = readWriteLock.writeLock();
                try {
                    wl.lock();
                    // The set for a new session is created under the same write lock as the add,
                    // so two threads cannot each create one and lose an entry.
                    Set<String> instanceIDs = idMap.get(remoteSessionID);
                    if (instanceIDs == null) {
                        instanceIDs = new HashSet<>();
                        idMap.put(remoteSessionID, instanceIDs);
                    }
                    instanceIDs.add(instanceID);
                    wl.unlock();
                } finally {
                    if (wl.isHeldByCurrentThread()) {
                        wl.unlock();
                    }
                }
            }
        }
    }

    /**
     * Reads the resource as the given user and asks the session manager to release its lock. A
     * lock conflict and any other backend error are both reported as CONNECTION_ERROR, while a
     * failed read comes through readResource as UNKOWN.
     */
    private void unlock(ICSSessionManager manager, String currentUser, String instanceCode) throws PersistenceException{

            try {
                ICSResource resource = readResource(instanceCode, currentUser);
                manager.unlock(resource, currentUser);

            } catch (ICSLockedException e) {
                throw new PersistenceException(instanceCode,
                        PersistenceException.REASON_CODE.CONNECTION_ERROR,
                        e.getMessage(),
                        e);
            } catch (ICSAbstractionException e) {
                throw new PersistenceException(instanceCode,
                        PersistenceException.REASON_CODE.CONNECTION_ERROR,
                        e.getMessage(),
                        e);
            }
    }

    /**
     * Called by the public lock before any session bookkeeping, so a failure here leaves
     * sessionMap untouched.
     */
    private void lock(ICSSessionManager manager, String currentUser, String instanceCode) throws PersistenceException {
            // Lock conflicts and other errors of the backend lock are both reported as
            // CONNECTION_ERROR. A failed read is reported as UNKOWN.
            try {
                ICSResource resource = readResource(instanceCode, currentUser);
                manager.lock(resource, currentUser);
            } catch (ICSLockedException e) {
                throw new PersistenceException(instanceCode,
                        PersistenceException.REASON_CODE.CONNECTION_ERROR,
                        e.getMessage(),
                        e);
            } catch (ICSAbstractionException e) {
                throw new PersistenceException(instanceCode,
                        PersistenceException.REASON_CODE.CONNECTION_ERROR,
                        e.getMessage(),
                        e);
            }
    }

    /**
     * Does nothing without a service context. The backend unlock is attempted in every branch. The
     * instance ID is removed from the session record only when the current user has an entry for
     * this sessionID, and only after the backend unlock succeeded, so a failed unlock stays
     * recorded for the unlock-all methods.
     */
    @Override
    public void unlock(String instanceID) throws PersistenceException {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            String currentUser = getCurrentUser();
            ICSSessionManager sessionManager = ICSSessionManagerFactory.getICSSessionManagerV2();
            String remoteSessionID = (String) serviceContext.getContextObject("sessionID");
            Logger logger = serviceContext.getLogger();
            logger.info("Attempting to unlock resource " + instanceID + " by user " + getCurrentUser());

            if (remoteSessionID != null) {
                Map<String, Set<String>> sessionInstances = sessionMap.get(currentUser);
                if (sessionInstances != null && sessionInstances.containsKey(remoteSessionID)) {
                    unlock(sessionManager, currentUser, instanceID);
                    WriteLock wl = readWriteLock.writeLock();
                    Set<String> instances = sessionInstances.get(remoteSessionID);
                    try {
                        wl.lock();
                        instances.remove(instanceID);
                        wl.unlock();
                    } finally {
                        if (wl.isHeldByCurrentThread()) {
                            wl.unlock();
                        }
                    }
                } else {
                    unlock(sessionManager, currentUser, instanceID);
                }
            } else {
                unlock(sessionManager, currentUser, instanceID);
            }
        }
    }

    /**
     * False when there is no context, no such resource, or no lock on it.
     */
    @Override
    public boolean isLocked(String instanceID) throws PersistenceException {
        Lock lock = getInstanceLock(instanceID);
        return lock != null ? lock.isLocked() : false;
    }

    /**
     * Returns null without a service context or when the resource does not exist. The read goes
     * through readResource, so it also refreshes the audit info in the context; a getLock failure
     * is reported as UNKOWN.
     */
    private Lock getInstanceLock(String instanceCode) throws PersistenceException {
        Lock lock = null;
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            ICSSessionManager sessionManager = ICSSessionManagerFactory.getICSSessionManagerV2();
            ICSResource resource = readResource(instanceCode, getCurrentUser());
            if (resource != null) {
                try {
                    lock = sessionManager.getLock(resource);
                } catch (ICSAbstractionException e) {
                    throw new PersistenceException(instanceCode,
                            PersistenceException.REASON_CODE.UNKOWN,
                            e.getMessage(),
                            e);
                }
            }
        }
        return lock;
    }

    /**
     * The user name held in the lock, or null when getInstanceLock finds none.
     */
    @Override
    public String lockedBy(String instanceID) throws PersistenceException {
        Lock lock = getInstanceLock(instanceID);
        return lock != null ? lock.getUserName() : null;
    }

    /**
     * Null under the same conditions as lockedBy.
     */
    @Override
    public Date getLockedDate(String instanceID) throws PersistenceException  {
        Lock lock = getInstanceLock(instanceID);
        if (lock != null) {
            return lock.getLockedDate();
        }
        return null;
    }

    /**
     * Releases every instance recorded for the current user across all of that user's sessions,
     * then drops the user's entry from sessionMap, with the whole loop under the write lock. If
     * one backend unlock throws, the method exits before clear and remove, so every record stays,
     * even for instances already released. Does nothing without a service context.
     */
    @Override
    public void unlockAllSessions() throws PersistenceException {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            Logger logger = serviceContext.getLogger();
            String currentUser = getCurrentUser();
            logger.info("Attempting to unlock resources in all sessions locked by " + currentUser);

            ICSSessionManager sessionManager = ICSSessionManagerFactory.getICSSessionManagerV2();
            Map<String, Set<String>> sessionInstances = sessionMap.get(currentUser);
            if (sessionInstances != null && sessionInstances.keySet().size() > 0) {
                WriteLock wl = readWriteLock.writeLock();
                try {
                    wl.lock();
                    for (String sessionID : sessionInstances.keySet()) {
                        Set<String> instances = sessionInstances.get(sessionID);
                        if (instances != null && instances.size() > 0) {
                            for (String instance : instances) {
                                unlock(sessionManager, currentUser, instance);
                            }
                        }
                    }
                    sessionInstances.clear();
                    wl.unlock();
                } finally {
                    if (wl.isHeldByCurrentThread()) {
                        wl.unlock();
                    }
                }
            }
            // Runs even when the user had no recorded sessions, so after a call that completes the
            // user has no entry left.
            sessionMap.remove(currentUser);
        }
    }

    /**
     * Releases only the instances recorded for the current user and the context's sessionID, then
     * empties that set but keeps the session key in the map. Without a sessionID, or without a
     * record for it, nothing is unlocked. As in unlockAllSessions, a failing unlock stops the loop
     * and leaves the set uncleared.
     */
    @Override
    public void unlockAllInstances() throws PersistenceException  {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            String currentUser = getCurrentUser();
            ICSSessionManager sessionManager = ICSSessionManagerFactory.getICSSessionManagerV2();
            String remoteSessionID = (String) serviceContext.getContextObject("sessionID");
            Logger logger = serviceContext.getLogger();
            logger.info("Attempting to unlock all instances locked by user "
                    + getCurrentUser() + " for the current web session");

            if (remoteSessionID != null) {
                Map<String, Set<String>> sessionInstances = sessionMap.get(currentUser);
                if (sessionInstances != null && sessionInstances.containsKey(remoteSessionID)) {
                    WriteLock wl = readWriteLock.writeLock();
                    try {
                        wl.lock();
                        Set<String> instances = sessionInstances.get(remoteSessionID);
                        if (instances != null) {
                            for (String instanceCode : instances) {
                                unlock(sessionManager, currentUser, instanceCode);
                            }
                            instances.clear();
                        }
                        wl.unlock();
                    } finally {
                        if (wl.isHeldByCurrentThread()) {
                            wl.unlock();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies lock user and date into a new LockInfo, or returns null when there is no lock.
     */
    @Override
    public LockInfo getLockInfo(String instanceID) throws PersistenceException {
        Lock lock = getInstanceLock(instanceID);
        if (lock != null) {
            LockInfo info = new LockInfo();
            info.setLockedBy(lock.getUserName());
            info.setLockedDate(lock.getLockedDate());
            return info;
        }
        return null;
    }
    
    /**
     * Holds the lazily created singleton instance.
     */
    private static final class ConfigFwkAgentDefinitionDAOHolder {

        /**
         * The constructor runs during this class's static initialization, which the JVM performs
         * once and thread-safely on first access. If it throws, getInstance fails with
         * ExceptionInInitializerError and later calls fail with NoClassDefFoundError.
         */
        private static final ConfigFwkAgentDefinitionDAO instance = 
            new ConfigFwkAgentDefinitionDAO();
    }
}
