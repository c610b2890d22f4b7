/*
 * Stores and reads application instances as ICSAppInstance resources through one persistence
 * manager, and tracks which instances each user has locked in each session. Create, clone and
 * update copy name, code, type reference, keywords, description and integration role onto a
 * resource, and keep the whole instance as a content string. Reads either parse that content back
 * into an ApplicationInstance or build a lighter one from resource attributes, then attach audit
 * and lock details. Every readResource call also stores the resource's audit data in the thread's
 * service context, which getAuditInfo and getSecuredAuditInfo read back afterwards. lock records
 * each locked code in a static map keyed by user and then by the context's "sessionID", so the
 * unlock methods can release them later. Query methods build an ICSQueryInput from a required
 * search name plus a filter map applied by reflection onto its setters.
 */
package oracle.cloud.connectivity.persistence.configfwk;

import com.oracle.ics.abstraction.api.common.ICSAbstractionException;
import com.oracle.ics.abstraction.api.common.ICSLockedException;
import com.oracle.ics.abstraction.api.common.resources.ICSAppInstance;
import com.oracle.ics.abstraction.api.common.resources.ICSQueryInput;
import com.oracle.ics.abstraction.api.common.resources.ICSResource;
import com.oracle.ics.abstraction.api.common.resources.ICSResource.PersistedState;
import com.oracle.ics.abstraction.api.common.resources.ResourceTypes;
import com.oracle.ics.abstraction.api.persistence.ICSPersistenceManager;
import com.oracle.ics.abstraction.api.persistence.ICSPersistenceManagerFactory;
import com.oracle.ics.abstraction.api.persistence.ICSSessionManager;
import com.oracle.ics.abstraction.api.persistence.ICSSessionManagerFactory;
import com.oracle.ics.abstraction.api.persistence.icssession.Lock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.InstanceStatus;
import oracle.cloud.connectivity.IntegrationRole;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.SecuredAuditInfo;
import oracle.cloud.connectivity.persistence.ApplicationInstanceDAO;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.persistence.PersistenceException.REASON_CODE;
import oracle.ics.common.appconfig.AppInstanceCompletionCalculator;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * <li>This ApplicationInstanceDAO provides an interface for data persistence
 * into ConfigFwk as {@link ICSAppInstance}</li>
 */

public class ConfigFwkApplicationInstanceDAO extends AbstractConfigFwkDAO implements ApplicationInstanceDAO {
    /**
     * Context key under which saveAuditInfo stores the last read resource's audit data and under
     * which getAuditInfo and getSecuredAuditInfo fetch it, so all three depend on this one value.
     */
    private static final String AUDIT_INFO = "auditInfo";
    /**
     * Shared by every caller of the singleton, mapping current user to remote session ID to the
     * set of instance codes locked in that session. Only the outer map is concurrent; the inner
     * HashMaps and HashSets are plain, so lock, unlock, unlockAllInstances and unlockAllSessions
     * change them while holding readWriteLock's write lock. The arguments give initial capacity
     * 10, load factor 0.9 and concurrency level 1.
     */
    private static Map<String, Map<String, Set<String>>> sessionMap = new ConcurrentHashMap<String, Map<String, Set<String>>>(
        10, 0.9f, 1);
    /**
     * Only its write lock is ever taken in this code, so it works as a single mutex over the inner
     * maps and sets of sessionMap.
     */
    private static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Assigned once in the constructor and then used for every create, read, update, delete,
     * clone, search and count in this DAO.
     */
    private ICSPersistenceManager persistenceManager;
    private final String className;

    /**
     * Private so the only instance is the one the holder class builds. A failure to obtain the
     * persistence manager is logged and rethrown unchecked, which fails the holder's class
     * initialization, so getInstance then fails instead of returning a half-built DAO.
     */
    private ConfigFwkApplicationInstanceDAO() {

        Logger logger = getLogger();
        try {
            className = this.getClass().getSimpleName();
            persistenceManager = ICSPersistenceManagerFactory.getPersistenceManagerV2();
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                "Error during setup of ApplicationInstanceDAO. : " + e.getMessage());
            throw new RuntimeException(e);

        }

    }

    /**
     * Lazy holder: the JVM initializes this class, and so builds the single DAO, the first time
     * getInstance reads the field, and class initialization runs only once.
     */
    private static final class ConfigFwkApplicationInstanceDAOHolder {
        private static final ConfigFwkApplicationInstanceDAO instance =
            new ConfigFwkApplicationInstanceDAO();
    }

    /**
     * Every caller shares this one instance, and with it the static session bookkeeping and the
     * persistence manager.
     */
    public static ConfigFwkApplicationInstanceDAO getInstance() {
        return ConfigFwkApplicationInstanceDAOHolder.instance;
    }

    /**
     * Splits the comma-separated keywords into a set, so duplicates collapse and order is lost;
     * for example "a,b,a" gives {a, b}. Pieces are not trimmed, so "a, b" yields "a" and " b". A
     * null instance, or a null or empty keyword string, gives an empty set.
     */
    private Set<String> getKeywords(ApplicationInstance appInstance) {
        String csv = null;
        if (appInstance != null) {
            csv = appInstance.getKeywords();
        }
        if (csv != null && csv.length() > 0) {
            return new HashSet<String>(Arrays.asList(csv.split(",")));
        }
        return new HashSet<String>();
    }

    /**
     * <p>
     * Creates an {@link ApplicationInstance}
     * </p>
     * <p>
     * This method creates an instance of the application from the corresponding
     * application type in ConfigFwk as an {@link ICSAppInstance}.
     * <p>
     * <li>AppInstance is validated before creating</li> <li>The
     * ApplicationInstance parameters are marshalled into string format. Name,
     * code, revision, appTypeRef/appType, keywords, description & the string
     * representation of the AppInstance is set as the content attribute for the
     * {@link ICSAppInstance}</li> <li>PersistenceManager creates the AppInstance
     * in ConfigFwk as a resource of type {@link ICSAppInstance}</li>
     * 
     * @param newInstance Application Instance Object
     * @return String ID of the created {@link ApplicationInstance}.
     * @throws PersistenceException
     * 
     */
    @Override
    public String createApplicationInstance(ApplicationInstance newInstance)
        throws PersistenceException {
        Logger logger = this.getLogger();
        logger.log(Level.FINE, className + " createApplicationInstance.");
        ICSResource res = null;
        // Validation runs before any resource is built, so an instance whose type cannot be
        // resolved fails with INVALID_DATA or NOT_FOUND and nothing is written to the store.
        validateApplicationInstance(newInstance);
        logger.log(Level.FINE, className + " setting up ICSAppInstance for ConfigFwk.");
        ICSAppInstance appObj = null;
        try {
            appObj = new ICSAppInstance();
            appObj.setName(newInstance.getDisplayName());
            appObj.setCode(newInstance.getInstanceCode());
            appObj.setVersion(newInstance.getRevision());
            appObj.setAppTypeName(newInstance.getApplicationTypeRef());
            appObj.setKeywords(getKeywords(newInstance));
            appObj.setDescription(newInstance.getDescription());

            // A missing integration role is stored as SOURCE_AND_TARGET, the same default the lite
            // read path applies when a stored role is absent.
            if (newInstance.getIntegrationRole() != null) {
                appObj.setIntegrationRole(newInstance.getIntegrationRole().toString());
            } else {
                appObj.setIntegrationRole(IntegrationRole.SOURCE_AND_TARGET.toString());
            }
            
            // the generated UUID becomes the ID of the instance
            newInstance.setId(appObj.getUUID().toString());
            
            // The ID has to be on the instance before it is serialized, so that the stored content
            // string carries the same ID as the resource's UUID.
            String xmlString = newInstance.toContentString();
            appObj.setContent(xmlString);

        } catch (Exception e) {
            logger
                .log(Level.SEVERE, className + " Error while creating the application Instance !"
                    + e.getMessage(), e);

            // Any failure while building the resource, serialization included, becomes
            // INVALID_DATA with the cause chained, and the store is never called.
            throw new PersistenceException(newInstance, REASON_CODE.INVALID_DATA,
                "Unable to marshall the AppInstance into an xmlString due to ["
                    + e.getMessage() + "]", e);
        }

        logger.log(Level.FINE, className + " creating ICSAppInstance in ConfigFwk...");

        try {
            String currentUser = getCurrentUser();
            // The resource is created in the name of the context's current user. A store failure
            // is reported as INVALID_DATA with its message only, and the cause is not chained.
            res = persistenceManager.create(appObj, currentUser);
            logger.log(Level.FINE, className + " ICSAppInstance created in ConfigFwk!");
        } catch (ICSAbstractionException e) {
            throw new PersistenceException(newInstance, REASON_CODE.INVALID_DATA, e.getMessage());
        }

        // Returns the UUID of the resource the manager handed back; this is the ID
        // getApplicationInstanceById expects.
        return res.getUUID().toString();

    }

    /**
     * Computes completion from the type and the instance, stores it on the instance and sets its
     * status. It only changes the passed object in memory and returns that same object; nothing is
     * written to the store here.
     */
    @Override
    public ApplicationInstance updateApplicationInstancePercentCompletionAndStatus(
        ApplicationInstance appInstance, ApplicationType appType) throws PersistenceException {
        Logger logger = this.getLogger();
        logger.log(Level.FINE,
            className + " updating ApplicationInstance with percent completion & status in ConfigFwk.");

        try {
            BigDecimal configuredValue = new BigDecimal("100");

            BigDecimal percentComplete = AppInstanceCompletionCalculator
                .calculatePercentComplete(appType, appInstance);
            // A null result is thrown here, and the catch below rewraps it, so callers see the
            // outer "Unable to update..." message with this one inside it.
            if (percentComplete == null) {
                throw new PersistenceException(
                    percentComplete,
                    REASON_CODE.INVALID_DATA,
                    "Failed to calculate percentage completion for application type "
                        + appInstance.getApplicationTypeRef()
                        + " and instance code "
                        + appInstance.getInstanceCode());
            }
            appInstance.setPercentageComplete(percentComplete);
            // compareTo is used because BigDecimal.equals also compares scale. A result of 100.00
            // is therefore CONFIGURED, while 99.5 or 100.01 gives IN_PROGRESS.
            if (percentComplete.compareTo(configuredValue) == 0) {
                appInstance.setStatus(InstanceStatus.CONFIGURED);
            } else {
                appInstance.setStatus(InstanceStatus.IN_PROGRESS);
            }
        } catch (Exception e) {
            logger
                .log(
                    Level.SEVERE,
                    className
                        + " Error while updating ApplicationInstance with percent completion !"
                        + e.getMessage(),
                    e);

            throw new PersistenceException(
                null,
                REASON_CODE.INVALID_DATA,
                "Unable to update the ApplicationInstance with percent completion and status  due to ["
                    + e.getMessage() + "]", e);
        }
        return appInstance;
    }

    /**
     * Resolves the instance's type by name through applicationTypeRef or, when that is null, by ID
     * through the older applicationType property. Only a resolvable type lets create or clone
     * continue, and lookup errors from the type DAO propagate unchanged.
     */
    private void validateApplicationInstance(ApplicationInstance applicationInstance)
        throws PersistenceException {
        Logger logger = this.getLogger();
        String applicationRef = applicationInstance.getApplicationTypeRef();
        ApplicationType appType = null;
        if (applicationRef == null) {
            // check for invocations that will be using the deprecated attribute
            String applicationTypeId = applicationInstance.getApplicationType();
            if (applicationTypeId == null) {
                throw new PersistenceException(applicationInstance, REASON_CODE.INVALID_DATA,
                    "applicationTypeRef property is missing or null");
            }
            logger.warning("Using deprecated applicationType property. Should use applicationTypeRef instead");
            appType = getApplicationTypeByID(applicationTypeId);
        } else {
            appType = getApplicationType(applicationRef);
        }

        // Reached with null when the type DAO found nothing for a non-null reference or ID; the
        // error is NOT_FOUND, unlike the INVALID_DATA raised for a missing reference.
        if (appType == null) {
            logger.log(Level.SEVERE, " ApplicationType of this instance is not a registered type.");
            throw new PersistenceException(null, REASON_CODE.NOT_FOUND,
                "ApplicationType of this instance is not a registered type.");
        }

    }

    /**
     * Looks the type up by its ID through the type DAO singleton.
     */
    private ApplicationType getApplicationTypeByID(String id) throws PersistenceException {
        return ConfigFwkApplicationTypeDAO.getInstance().getApplicationType(id);
    }

    /**
     * Looks the type up by its name through the type DAO singleton.
     */
    private ApplicationType getApplicationType(String ref) throws PersistenceException {
        return ConfigFwkApplicationTypeDAO.getInstance().getApplicationTypeByName(ref);
    }

    /**
     * <p>
     * Retrieves all the {@link ApplicationInstance}s persisted into ConfigFwk.
     * </p>
     * This method queries for all the {@link ICSAppInstance}s from ConfigFwk and
     * unmarshalls it to ApplicationInstance. <li>A query is created for
     * retrieving all the {@link ICSAppInstance}s</li> <li>The query is passed
     * onto the PersistenceManager which retrieves all the
     * ApplicationInstances</li> <li>The Application Instances in the string
     * format is unmarshalled to {@link ApplicationInstance}</li>
     * 
     * @return List of {@link ApplicationInstance}. Empty List is returned if no
     *         ApplicationInstances are found.
     * @throws PersistenceException
     */
    @Override
    public List<ApplicationInstance> getAllApplicationInstances() throws PersistenceException {
        Logger logger = this.getLogger();
        logger.log(Level.FINE, className + " retrieving all AppInstances...");

        // Queries all ICS_AppInstance resources using the base DAO's query and passes true, so
        // each result is rebuilt from its full stored content string.
        ICSQueryInput icsQueryInput = buildQueryInput(ICSQueryInput.Types.ICS_AppInstance);
        return searchApplicationInstances(icsQueryInput, true);
    }

    /**
     * <p>
     * Retrieves all the {@link ApplicationInstance}s persisted into ConfigFwk.
     * </p>
     * This method queries for all the {@link ICSAppInstance}s from ConfigFwk and
     * builds a lite ApplicationInstance from the resource attributes. <li>A query
     * is created for retrieving all the {@link ICSAppInstance}s</li> <li>The
     * query is passed onto the PersistenceManager which retrieves all the
     * ApplicationInstances</li>
     * 
     * @return List of {@link ApplicationInstance} Lite Object. Empty List is
     *         returned if no ApplicationInstances are found.
     * @throws PersistenceException
     */
    @Override
    public List<ApplicationInstance> getAllApplicationInstancesLiteObject()
        throws PersistenceException {
        Logger logger = this.getLogger();
        logger.log(Level.FINE, className + " retrieving all AppInstances...");

        // Runs the same query as getAllApplicationInstances but passes false, so results are built
        // from resource attributes only and no content is parsed.
        ICSQueryInput icsQueryInput = buildQueryInput(ICSQueryInput.Types.ICS_AppInstance);
        return searchApplicationInstances(icsQueryInput, false);
    }

    /**
     * <p>
     * This method queries for the {@link ICSAppInstance}s from ConfigFwk that
     * match the given query and converts them to ApplicationInstances.
     * <li>The query is passed onto the PersistenceManager which retrieves the
     * matching resources</li>
     * <li>The Application Instances are either unmarshalled from their string
     * content or built from the resource attributes</li>
     * 
     * @param icsQueryInput the query to run
     * @param fromAppInstContent whether to unmarshall the full content of each
     *        instance
     * @return List of {@link ApplicationInstance}. Empty List is returned if no
     *         ApplicationInstances are found.
     * @throws PersistenceException
     */
    private List<ApplicationInstance> searchApplicationInstances(ICSQueryInput icsQueryInput,
        boolean fromAppInstContent) throws PersistenceException {
        Logger logger = this.getLogger();

        logger.log(Level.FINE, className + " Attempting to search & retrieve AppInstances");

        // Searches run as the current user taken from the service context.
        String user = getCurrentUser();

        List<ApplicationInstance> appInstances = new ArrayList<ApplicationInstance>();
        List<ICSResource> resources = new ArrayList<ICSResource>();
        try {
            // A search failure is reported as UNKOWN, and neither the original message nor the
            // cause is kept.
            resources = persistenceManager.searchResources(icsQueryInput, user);
        } catch (ICSAbstractionException e1) {
            throw new PersistenceException(null, REASON_CODE.UNKOWN,
                "Unable to query persistence manager");
        }
        ApplicationInstance inst = null;
        for (ICSResource obj : resources) {
            // Resources of any other type in the result are skipped without error.
            if (obj instanceof ICSAppInstance) {
                try {
                    ICSAppInstance resource = (ICSAppInstance) obj;
                    logger.log(Level.FINE, className
                        + " Converting retrieved resource into an ApplicationInstance.");

                    // Full mode parses the stored content. Lite mode copies name, code, type
                    // reference, description, role and status, and leaves the ID, keywords and any
                    // other field held only in the content unset.
                    if (fromAppInstContent) {
                        String content = resource.getContent();
                        inst = ApplicationInstance.fromContentString(content);
                    } else {

                        inst = new ApplicationInstance();
                        inst.setDisplayName(resource.getName());
                        inst.setInstanceCode(resource.getCode());
                        inst.setApplicationTypeRef(resource.getAppTypeName());

                        inst.setDescription(resource.getDescription());
                        // The stored role string must match an IntegrationRole constant name
                        // exactly; otherwise valueOf throws and the catch below fails the whole
                        // search.
                        if (resource.getIntegrationRole() != null) {
                            inst.setIntegrationRole(IntegrationRole.valueOf(resource
                                .getIntegrationRole()));

                        } else {
                            inst.setIntegrationRole(IntegrationRole.SOURCE_AND_TARGET);
                        }
                        // A state name that PersistedState.valueOf rejects also aborts the whole
                        // search. States other than CONFIGURED and INPROGRESS give a null status.
                        inst.setStatus(convertAppInstStateToInstanceStatus(resource
                            .getPersistedState()));
                    }

                    // Audit and lock data come from the resource attributes in both modes, so full
                    // objects also show the store's current audit and lock values rather than any
                    // copy inside the content.
                    AuditInfo auditInfo = new AuditInfo();
                    auditInfo.setCreatedBy(resource.getCreatedBy());
                    auditInfo.setLastUpdatedBy(resource.getUpdatedBy());

                    auditInfo.setCreatedDate(resource.getCreatedDate());
                    auditInfo.setLastUpdatedDate(resource.getUpdatedDate());

                    LockInfo lockInfo = new LockInfo();
                    lockInfo.setLockedBy(resource.getLockedBy());
                    lockInfo.setLockedDate(resource.getLockedDate());

                    logger.log(Level.FINE, "Setting *LockInfo => " + lockInfo.getLockedBy() + ", "
                        + lockInfo.getLockedDate());
                    logger.log(Level.FINE, "Setting *AuditInfo => " + auditInfo.getCreatedBy()
                        + ", " + auditInfo.getLastUpdatedBy());

                    SecuredAuditInfo securedAuditInfo = new SecuredAuditInfo(auditInfo, lockInfo);

                    // inst is assigned on every matching resource, so a null from
                    // fromContentString drops just that resource from the list instead of failing.
                    if (inst != null) {
                        inst.setSecuredAuditInfo(securedAuditInfo);
                        appInstances.add(inst);
                    }
                    logger.log(Level.FINE, className + " Conversion to ApplicationType complete.");

                } catch (Exception e) {
                    // One resource that fails to convert fails the whole search; its message is
                    // kept but the cause is not chained.
                    throw new PersistenceException(null, REASON_CODE.INVALID_DATA,
                        "Unable to convert retrieved resource into an applicationInstance. "
                            + e.getMessage());
                }

            }
        }
        return appInstances;
    }

    /**
     * Counts the matching resources as the current user. Store failures become UNKOWN, with the
     * message and the cause kept.
     */
    private Integer searchApplicationInstancesCount(ICSQueryInput icsQueryInput)
        throws PersistenceException {
        Logger logger = this.getLogger();
        logger.log(Level.FINE, className
            + " Attempting to search & retrieve total number of AppInstances");
        String user = getCurrentUser();
        try {
            return persistenceManager.getResourceCount(icsQueryInput, user);
        } catch (ICSAbstractionException iaex) {
            throw new PersistenceException(null, REASON_CODE.UNKOWN,
                "searchApplicationInstancesCount Error:" + iaex.getMessage(), iaex);
        }
    }

    /**
     * <p>
     * Retrieves an instance of the {@link ICSAppInstance} or <code>null</code>
     * if not found.
     * <p>
     * This method is used while reading instances, their audit info and their
     * locks.
     * 
     * @param code instance code of the {@link ICSAppInstance} to retrieve
     * @param id ID of the {@link ICSAppInstance} to retrieve
     * @param user the current user
     * @return {@link ICSAppInstance} instance
     * @throws PersistenceException
     */
    private ICSResource readResource(String code, String id, String user)
        throws PersistenceException {
        Logger logger = this.getLogger();

        ICSResource resource = null;
        // An id that is not a UUID string makes UUID.fromString throw IllegalArgumentException
        // here, outside the try, so it is not wrapped as a PersistenceException.
        UUID uuid = id != null ? UUID.fromString(id) : null;

        try {
            // Callers pass one of the two keys and leave the other null: the code-based and lock
            // paths pass a null id, and getApplicationInstanceById passes a null code.
            resource = persistenceManager.read(code, uuid, user);

        } catch (ICSAbstractionException e) {
            logger.log(Level.INFO, className
                + " PersistenceManager is not able to read the appInstance in ConfigFwk!"
                + e.getMessage());
            // The identifier reported with the failure is the code when one was given, otherwise
            // the ID.
            throw new PersistenceException(code != null ? code : id, REASON_CODE.UNKOWN, e.getMessage(), e);
        }

        if (resource == null) {
            logger.log(Level.INFO, className + " AppInstance with id " + id + " or instancecode "
                + code + " not found in resources.");
        }
        // Each successful read overwrites the context's audit entry with this resource's data,
        // while a not-found read leaves the earlier entry in place. That is why getAuditInfo and
        // getSecuredAuditInfo check the resource for null before using the entry.
        if (resource != null) {
            saveAuditInfo(resource);
        }

        return resource;
    }

    /**
     * <p>
     * Retrieves an {@link ApplicationInstance} containing an
     * {@link ICSAppInstance}
     * <p>
     * This method reads {@link ICSAppInstance} from PersistenceStore.
     * <li>In case an ICSAppInstance is found, it is unmarshalled into an
     * ApplicationInstance Object.
     * <li>If the retrieved resource is not an ICSAppInstance, then an exception
     * is thrown
     * <li>If there are no instances found, then it returns null.
     * 
     * @param code instance code of the Application Instance that you want to
     *        retrieve
     * @param id UUID of the Application Instance that you want to retrieve
     * @param user the current user
     * @return {@link ApplicationInstance} with the specified ID, or
     *         <code>null</code> if no such application Instance exists
     * @throws PersistenceException
     */
    private ApplicationInstance readInstance(String code, String id, String user)
        throws PersistenceException {
        ApplicationInstance appInstance = null;
        Logger logger = this.getLogger();

        logger.log(Level.FINE, className + " Converting retrieved record into ApplicationInstance.");

        ICSResource resource = readResource(code, id, user);

        // A null resource falls through both branches and the method returns null, while a
        // resource that is not an ICSAppInstance is an INVALID_DATA error.
        if (resource instanceof ICSAppInstance) {

            ICSAppInstance icsAppInstance = (ICSAppInstance) resource;
            String xmlContent = icsAppInstance.getContent();

            try {
                appInstance = ApplicationInstance.fromContentString(xmlContent);
                // Source artifacts are held on the resource apart from the content string, so they
                // are copied across separately. Null artifacts leave whatever the parsed content
                // gave.
                byte[] bytes = icsAppInstance.getSourceArtifacts();
                if (bytes != null) {
                    appInstance.setSourceArtifacts(bytes);
                }

            } catch (Exception e) {
                throw new PersistenceException(null, REASON_CODE.INVALID_DATA, e.getMessage(), e);

            }

            // Audit and lock details are best effort: any failure here is logged at FINE and the
            // instance is returned without them. This includes a null parsed instance, in which
            // case null is returned.
            try {

                AuditInfo auditInfo = new AuditInfo();
                auditInfo.setCreatedBy(resource.getCreatedBy());
                auditInfo.setLastUpdatedBy(resource.getUpdatedBy());

                auditInfo.setCreatedDate(resource.getCreatedDate());
                auditInfo.setLastUpdatedDate(resource.getUpdatedDate());

                LockInfo lockInfo = new LockInfo();
                lockInfo.setLockedBy(resource.getLockedBy());
                lockInfo.setLockedDate(resource.getLockedDate());

                logger.log(Level.FINE, "Setting *LockInfo => " + lockInfo.getLockedBy() + ", "
                    + lockInfo.getLockedDate());
                logger.log(Level.FINE, "Setting *AuditInfo => " + auditInfo.getCreatedBy() + ", "
                    + auditInfo.getLastUpdatedBy());
                SecuredAuditInfo securedAuditInfo = new SecuredAuditInfo(auditInfo, lockInfo);

                appInstance.setSecuredAuditInfo(securedAuditInfo);
            } catch (Exception e) {
                logger.log(Level.FINE, className
                    + " Error while setting SecuredAuditInfo due to [" + e.getMessage() + "]");
            }

            logger.log(Level.FINE, className + " Conversion to ApplicationInstance complete.");

        } else if (resource != null) {
            throw new PersistenceException(null, REASON_CODE.INVALID_DATA,
                "Type mismatch in retrieved object.");
        }
        return appInstance;
    }

    /**
     * Retrieves {@link ApplicationInstance} by it's UUID or <code>null</code> if
     * not found.
     */
    @Override
    public ApplicationInstance getApplicationInstanceById(String id) throws PersistenceException {
        Logger logger = this.getLogger();
        String currentUser = getCurrentUser();
        logger.log(Level.FINE, className + " Attempting to retrieve ApplicationInstance with ID = "
            + id);

        // Null, empty or whitespace-only IDs return null without touching the store; any other ID
        // must parse as a UUID in readResource.
        if (id == null || id.trim().length() == 0) {
            logger.log(Level.FINE, className + " null id in ConfigFwk!");
            return null;
        } else {
            return readInstance(null, id, currentUser);
        }
    }

    /**
     * Saves the audit info from the {@link ICSResource} into the response context.
     * 
     * @param resource
     */
    private void saveAuditInfo(ICSResource resource) {
        // With no service context on this thread nothing is stored, so later reads of the audit
        // entry find nothing from this resource.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            AuditInfo auditInfo = new AuditInfo();
            auditInfo.setCreatedBy(resource.getCreatedBy());
            auditInfo.setLastUpdatedBy(resource.getUpdatedBy());
            auditInfo.setCreatedDate(resource.getCreatedDate());
            auditInfo.setLastUpdatedDate(resource.getUpdatedDate());
            serviceContext.setContextObject(AUDIT_INFO, auditInfo);
        }
    }

    @Override
    public List<ApplicationInstance> getInstancesByApplicationType(String applicationTypeID)
        throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * <p>
     * Retrieves a single AppInstance by its instance code.
     * <p>
     * This method retrieves a single AppInstance resource from ConfigFwk using the
     * instance code provided.
     * 
     * @return {@link ApplicationInstance} instance that is retrieved by the code.
     *         <code>null</code> if none are found
     * @throws PersistenceException
     */
    @Override
    public ApplicationInstance getApplicationInstanceByCode(String instanceCode)
        throws PersistenceException {
        // Reads by instance code alone and returns null when no resource has that code.
        String currentUser = getCurrentUser();
        return readInstance(instanceCode, null, currentUser);
    }

    /**
     * Updates an {@link ApplicationInstance} in ConfigFwk as an {@link ICSAppInstance}
     * <p>
     * This method updates the application with the new information provided in the
     * payload
     * <li>Marshalling the Application Instance for Persistence. Name, code,
     * appTypeRef, keywords, description & the string
     * representation of the AppInstance is set as the content attribute for the
     * {@link ICSAppInstance}</li>
     * <li>PersistenceManager updates the AppInstance in ConfigFwk as a resource of
     * type {@link ICSAppInstance}</li>
     */
    @Override
    public void updateApplicationInstance(ApplicationInstance appInstance)
        throws PersistenceException {

        long threadID = Thread.currentThread().getId();
        System.out.println("ThreadID = " + threadID);

        Logger logger = this.getLogger();

        logger.log(Level.FINE, className + " setting up ICSAppInstance to update for ConfigFwk.");
        // Every listed field is set from the passed instance. The ID must be the UUID string of
        // the resource being updated, because it becomes the resource's UUID.
        ICSAppInstance appObj = new ICSAppInstance();
        try {
            // A null or non-UUID ID fails here and is reported as INVALID_DATA with the cause
            // chained, the same as a serialization failure.
            appObj.setUUID(UUID.fromString(appInstance.getId()));
            appObj.setContent(appInstance.toContentString());
            appObj.setName(appInstance.getDisplayName());
            appObj.setCode(appInstance.getInstanceCode());
            appObj.setAppTypeName(appInstance.getApplicationTypeRef());
            appObj.setKeywords(getKeywords(appInstance));
            appObj.setDescription(appInstance.getDescription());

            // The role defaults to SOURCE_AND_TARGET, as in create and clone.
            if (appInstance.getIntegrationRole() != null) {
                appObj.setIntegrationRole(appInstance.getIntegrationRole().toString());
            } else {
                appObj.setIntegrationRole(IntegrationRole.SOURCE_AND_TARGET.toString());
            }
            // The group ID is set only when it is non-blank, and source artifacts only when
            // non-null; otherwise both stay unset on the outgoing resource.
            if ((appInstance.getGroupId() != null) && (appInstance.getGroupId().trim().length() > 0)) {
                logger.log(Level.FINE, className + " Setting GroupId " + appInstance.getGroupId()
                    + " on ICSAppInstance");
                appObj.setGroupId(appInstance.getGroupId());
            }
            if (appInstance.getSourceArtifacts() != null) {
                appObj.setSourceArtifacts(appInstance.getSourceArtifacts());
            }
        } catch (Exception e) {
            logger
                .log(Level.SEVERE, className + " Error while updating the application Instance !"
                    + e.getMessage(), e);
            throw new PersistenceException(appInstance, REASON_CODE.INVALID_DATA,
                "Unable to marshall the AppInstance into an xmlString due to ["
                    + e.getMessage() + "]", e);
        }
        logger.log(Level.FINE, className + " updating AppInstance in ConfigFwk...");

        String currentUser = getCurrentUser();

        try {
            // A store failure is reported as INVALID_DATA with its message only, keyed by the
            // instance.
            persistenceManager.update(appObj, currentUser);
            logger.log(Level.FINE, className + " AppInstance updated in ConfigFwk!");
        } catch (ICSAbstractionException e) {
            throw new PersistenceException(appInstance, REASON_CODE.INVALID_DATA, e.getMessage());
        }
    }

    @Override
    @Deprecated
    public ApplicationInstance deleteApplicationInstance(String id) throws PersistenceException {
        Logger logger = this.getLogger();
        logger.log(Level.FINE, className + " Deleting AppInstance resource from configFwk...");
        String currentUser = getCurrentUser();

        try {
            // Deletes by UUID with a null code, so the ID must be a valid UUID string; the method
            // always returns null.
            persistenceManager.delete(null, UUID.fromString(id), currentUser);
            logger.log(Level.FINE, className + " AppInstance resource [" + id + "] deleted from configFwk!");

        } catch (ICSAbstractionException e) {
            e.printStackTrace();
            // The failure is reported as NOT_FOUND, with the identifier built by prefixing "ID" to
            // the given ID.
            throw new PersistenceException("ID" + id, REASON_CODE.NOT_FOUND, e.getMessage());
        }
        return null;
    }

    @Override
    public List<ApplicationInstance> getInstancesByStatus(String status) throws PersistenceException {
        return null;
    }

    @Override
    public Integer getApplicationInstancesCount(String searchName, Map<String, Object> filterParamMap)
        throws PersistenceException {

        // Builds the query the same way as findApplicationInstancesByQuery but without paging, so
        // the count covers every match.
        ICSQueryInput queryInput = buildICSQueryInput(searchName, filterParamMap);
        return searchApplicationInstancesCount(queryInput);

    }

    @Override
    public List<ApplicationInstance> findApplicationInstancesByQuery(String searchName,
        int startIndex, int range, Map<String, Object> filterParamMap) throws PersistenceException {
        // Paged search whose results are full objects parsed from their stored content.
        return searchApplicationInstances(buildICSQueryInput(searchName, startIndex, range,
            filterParamMap), true);
    }

    protected ICSQueryInput buildICSQueryInput(String searchName, int start, int range,
        Map<String, Object> filterParamMap) throws PersistenceException {
        ICSQueryInput queryInput = buildICSQueryInput(searchName, filterParamMap);
        // Zero is accepted for both start and range, while a negative value for either fails
        // before any query runs. For example, start 20 and range 10 are both set on the query, and
        // start -1 throws INVALID_DATA. Filter errors from the inner call surface before this
        // check.
        if (start >= 0 && range >= 0) {
            queryInput.setPageStartIndex(start);
            queryInput.setPageRange(range);
            return queryInput;
        } else {
            throw new PersistenceException(null, REASON_CODE.INVALID_DATA,
                "For pagination API, please set the PageStartIndex and PageRange correctly.");
        }
    }

    /**
     * Maps each filter entry to a setter call on the query: key "Foo" with a String value invokes
     * setFoo(String). Entries with a null key or a null value are skipped. The first failing entry
     * stops processing, and setters already applied stay on the query.
     */
    private void setFilterParams(ICSQueryInput queryInput, Map<String, Object> filterParamMap)
        throws PersistenceException {

        Class<ICSQueryInput> icsQueryInputClass = ICSQueryInput.class;

        Logger logger = this.getLogger();
        logger.log(Level.FINE, className + " setFilterParams to ICSQueryInput.");

        if (filterParamMap != null) {
            Iterator<String> keySet = filterParamMap.keySet().iterator();
            while (keySet.hasNext()) {
                String key = keySet.next();
                Object filterParamValue = filterParamMap.get(key);
                try {
                    if (key != null && filterParamValue != null) {
                        // The value's runtime class picks the overload, and getDeclaredMethod only
                        // sees setters declared on ICSQueryInput itself. An Integer value, for
                        // instance, does not match an int parameter and fails as a missing method.
                        Class clazz = filterParamValue.getClass();
                        // Any List implementation is looked up as List, so an ArrayList value
                        // matches a setter declared with a List parameter.
                        if (List.class.isAssignableFrom(clazz)) {
                            clazz = List.class;
                        }
                        // each filter key maps to a setter on ICSQueryInput
                        Method method = icsQueryInputClass.getDeclaredMethod("set" + key, clazz);
                        // The setter is invoked on the query being built, and an exception it
                        // throws surfaces as InvocationTargetException.
                        method.invoke(queryInput, filterParamValue);
                    }
                } catch (NoSuchMethodException nsmex) {
                    // All three reflection failures become INVALID_DATA, naming the setter that
                    // was tried and chaining the cause.
                    throw new PersistenceException(null, REASON_CODE.INVALID_DATA,
                        "Error while calling method set" + key + " on ICSQueryInput :"
                            + nsmex.getMessage(), nsmex);
                } catch (InvocationTargetException itex) {
                    throw new PersistenceException(null, REASON_CODE.INVALID_DATA,
                        "Error while calling method set" + key + " on ICSQueryInput :"
                            + itex.getMessage(), itex);
                } catch (IllegalAccessException iaex) {
                    throw new PersistenceException(null, REASON_CODE.INVALID_DATA,
                        "Error while calling method set" + key + " on ICSQueryInput :"
                            + iaex.getMessage(), iaex);
                }
            }
        }
    }

    @Override
    protected ICSQueryInput buildQueryInput(ICSQueryInput.Types type) {
        return super.buildQueryInput(type);
    }

    protected ICSQueryInput buildICSQueryInput(String searchName, Map<String, Object> filterParamMap)
        throws PersistenceException {

        // Blank means null, empty or whitespace only; such a name fails before any filter is
        // applied.
        if (StringUtils.isBlank(searchName)) {
            throw new PersistenceException(null, REASON_CODE.INVALID_DATA,
                "the searchName should be provided to search the ApplicationInstances");
        }
        ICSQueryInput queryInput = new ICSQueryInput();
        // The type and search name are set before the filters, so the filter setters run on a
        // query that already has both.
        queryInput.setTypes(ICSQueryInput.Types.ICS_AppInstance);
        queryInput.setSearchName(searchName);
        setFilterParams(queryInput, filterParamMap);
        return queryInput;
    }

    /**
     * Gets the audit information for an {@link ApplicationInstance}.
     * 
     * @param instanceCode The application instance code.
     * @return An {@link AuditInfo} instance or <code>null</code> if none found.
     * @throws PersistenceException
     */
    @Override
    public AuditInfo getAuditInfo(String instanceCode) throws PersistenceException {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        AuditInfo info = new AuditInfo();
        if (serviceContext != null) {
            Logger logger = serviceContext.getLogger();
            logger.info("Attempting to get audit info for " + instanceCode);
            // If the resource is not found, null is returned. Without a context an empty
            // AuditInfo is returned.
            ICSResource resource = readResource(instanceCode, null, getCurrentUser());
            // The entry under AUDIT_INFO is cast to AuditInfo, the type saveAuditInfo stores there
            // during the readResource call just above.
            info = resource != null ? (AuditInfo) serviceContext.getContextObject(AUDIT_INFO) : null;
        }
        return info;
    }

    @Override
    public void lock(String instanceCode) throws PersistenceException {
        // Without a service context the call does nothing: no store lock is taken and nothing is
        // recorded.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            String currentUser = getCurrentUser();
            ICSSessionManager sessionManager = ICSSessionManagerFactory.getICSSessionManagerV2();
            // The session ID comes from the context entry "sessionID" and may be null.
            String remoteSessionID = (String) serviceContext.getContextObject("sessionID");
            Logger logger = serviceContext.getLogger();
            logger.info("Attempting to lock resource " + instanceCode + " by user " + currentUser);
            // The store lock is taken first. If it fails, the exception propagates and nothing is
            // recorded, so sessionMap only lists codes that were actually locked.
            lock(sessionManager, currentUser, instanceCode);
            // Without a session ID the lock is taken but not recorded. Only unlock with that code
            // can then release it; unlockAllInstances and unlockAllSessions never see it.
            if (remoteSessionID != null) {
                // The unlocked get is a fast path. computeIfAbsent under the write lock gives
                // racing threads for the same new user a single shared inner map.
                Map<String, Set<String>> idMap = sessionMap.get(currentUser);
                if (idMap == null) {
                    ReentrantReadWriteLock.WriteLock wl = readWriteLock.writeLock();
                    try {
                        // unlock is called inside the try and again in finally only if still held,
                        // so the lock is released once on success and is still released if the
                        // body throws.
                        wl.lock();
                        idMap = sessionMap.computeIfAbsent(currentUser, k -> new HashMap<String, Set<String>>());
                        wl.unlock();
                    } finally {
                        if (wl.isHeldByCurrentThread()) {
                            wl.unlock();
                        }
                    }
                }
                ReentrantReadWriteLock.WriteLock wl = readWriteLock.writeLock();
                try {
                    wl.lock();
                    // The inner map and set are read and changed only under the write lock.
                    // Because they form a set, locking the same code twice in one session records
                    // it once.
                    Set<String> instanceIDs = idMap.get(remoteSessionID);
                    if (instanceIDs == null) {
                        instanceIDs = new HashSet<String>();
                        idMap.put(remoteSessionID, instanceIDs);
                    }
                    instanceIDs.add(instanceCode);
                    wl.unlock();
                } finally {
                    if (wl.isHeldByCurrentThread()) {
                        wl.unlock();
                    }
                }
            }
        }
    }

    @Override
    public void unlock(String instanceCode) throws PersistenceException {
        // Without a service context the call does nothing.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            String currentUser = getCurrentUser();
            ICSSessionManager sessionManager = ICSSessionManagerFactory.getICSSessionManagerV2();
            String remoteSessionID = (String) serviceContext.getContextObject("sessionID");
            Logger logger = serviceContext.getLogger();
            logger.info("Attempting to unlock resource " + instanceCode + " by user "
                + getCurrentUser());
            // With a session ID that this user's map already knows, the store lock is released and
            // the code is dropped from that session's set. Otherwise the lock is released directly
            // and no bookkeeping is touched.
            if (remoteSessionID != null) {
                Map<String, Set<String>> sessionInstances = sessionMap.get(currentUser);
                if (sessionInstances != null && sessionInstances.containsKey(remoteSessionID)) {
                    // The store unlock runs before the bookkeeping, so a failed unlock leaves the
                    // code in the session's set, where unlockAllInstances can try it again.
                    unlock(sessionManager, currentUser, instanceCode);
                    ReentrantReadWriteLock.WriteLock wl = readWriteLock.writeLock();
                    // The set is non-null here because lock stores a new HashSet whenever it adds
                    // a session ID. It is the same object lock adds to, so removing from it under
                    // the write lock updates the shared state.
                    Set<String> instances = sessionInstances.get(remoteSessionID);
                    try {
                        wl.lock();
                        instances.remove(instanceCode);
                        wl.unlock();
                    } finally {
                        if (wl.isHeldByCurrentThread()) {
                            wl.unlock();
                        }
                    }
                } else {
                    unlock(sessionManager, currentUser, instanceCode);
                }
            } else {
                unlock(sessionManager, currentUser, instanceCode);
            }
        }

    }

    /**
     * Releases all the locks for a user for all the sessions.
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
            // A missing or empty map skips the loop but still reaches the removal of the user
            // below.
            if (sessionInstances != null && sessionInstances.keySet().size() > 0) {
                ReentrantReadWriteLock.WriteLock wl = readWriteLock.writeLock();
                try {
                    wl.lock();
                    for (String sessionID : sessionInstances.keySet()) {
                        Set<String> instances = sessionInstances.get(sessionID);
                        if (instances != null && instances.size() > 0) {
                            for (String instance : instances) {
                                // A failing unlock propagates out of the loop. The finally
                                // releases the write lock, but the clear and the removal of the
                                // user are skipped, so the remaining codes stay recorded.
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
            // Runs outside the write lock and relies on the outer map being concurrent; afterwards
            // lock builds a fresh inner map for this user.
            sessionMap.remove(currentUser);
        }
    }

    /**
     * A store lock failure and any other failure of the store's unlock are both reported as
     * CONNECTION_ERROR, keyed by the instance code. A failed read is reported as UNKOWN.
     */
    private void unlock(ICSSessionManager manager, String currentUser, String instanceCode)
        throws PersistenceException {
        try {
            // Reading the resource first gives the session manager the store's resource object,
            // and it also refreshes the context's audit entry, as every readResource call does.
            ICSResource resource = readResource(instanceCode, null, currentUser);
            manager.unlock(resource, currentUser);
        } catch (ICSLockedException e) {
            throw new PersistenceException(instanceCode, REASON_CODE.CONNECTION_ERROR, e
                .getMessage(), e);
        } catch (ICSAbstractionException e) {
            throw new PersistenceException(instanceCode, REASON_CODE.CONNECTION_ERROR, e
                .getMessage(), e);
        }
    }

    /**
     * Mirrors the private unlock: it reads the resource by code and asks the session manager to
     * lock it for the user. Lock-held and other store failures become CONNECTION_ERROR keyed by
     * the code, while a failed read surfaces as UNKOWN from readResource.
     */
    private void lock(ICSSessionManager manager, String currentUser, String instanceCode)
        throws PersistenceException {
        try {
            ICSResource resource = readResource(instanceCode, null, currentUser);
            manager.lock(resource, currentUser);
        } catch (ICSLockedException e) {
            throw new PersistenceException(instanceCode, REASON_CODE.CONNECTION_ERROR, e
                .getMessage(), e);
        } catch (ICSAbstractionException e) {
            throw new PersistenceException(instanceCode, REASON_CODE.CONNECTION_ERROR, e
                .getMessage(), e);
        }
    }

    @Override
    public boolean isLocked(String instanceCode) throws PersistenceException {
        // No context, no resource and no lock all read as unlocked.
        Lock lock = getInstanceLock(instanceCode);
        return lock != null ? lock.isLocked() : false;
    }

    @Override
    public String lockedBy(String instanceCode) throws PersistenceException {
        // Returns null in the same cases in which isLocked reports unlocked.
        Lock lock = getInstanceLock(instanceCode);
        return lock != null ? lock.getUserName() : null;
    }

    /**
     * Returns null when there is no service context or no resource with this code; otherwise it
     * returns the session manager's lock for the resource, which may itself be null. Store
     * failures become UNKOWN keyed by the code.
     */
    private Lock getInstanceLock(String instanceCode) throws PersistenceException {
        Lock lock = null;
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            ICSSessionManager sessionManager = ICSSessionManagerFactory.getICSSessionManagerV2();
            ICSResource resource = readResource(instanceCode, null, getCurrentUser());
            if (resource != null) {
                try {
                    lock = sessionManager.getLock(resource);
                } catch (ICSAbstractionException e) {
                    throw new PersistenceException(instanceCode, REASON_CODE.UNKOWN, e.getMessage(),
                        e);
                }
            }
        }
        return lock;
    }

    @Override
    public Date getLockedDate(String instanceCode) throws PersistenceException {
        // Returns null when no lock was found.
        Lock lock = getInstanceLock(instanceCode);
        if (lock != null) {
            return lock.getLockedDate();
        }
        return null;
    }

    /**
     * Deletes an AppInstance resource from the persistence layer. It could be
     * single agent scenario and agent group.
     * 
     */

    @Override
    public void deleteApplicationByInstanceCode(String instanceCode) throws PersistenceException {
        // Delegates with a null group, which takes the plain delete-by-code path.
        deleteApplicationByInstanceCode(instanceCode, null);
    }

    @Override
    public void deleteApplicationByInstanceCode(String instanceCode, String groupId)
        throws PersistenceException {
        Logger logger = this.getLogger();
        logger.log(Level.FINE, className + " Deleting AppInstance resource from configFwk...");
        String currentUser = getCurrentUser();

        try {
            // A non-blank group ID deletes through deleteResource, scoped to that group and the
            // ICS_AppInstance type. A null or blank one deletes by code alone. Either failure
            // becomes UNKOWN with the cause chained.
            if (groupId != null && groupId.trim().length() > 0) {
                logger.log(Level.FINE, className + " Calling deleteResource with [" + instanceCode
                    + "], [" + currentUser + "],[" + groupId + "] for ResourceType = "
                    + ResourceTypes.ICS_AppInstance);
                persistenceManager.deleteResource(instanceCode, null,
                    ResourceTypes.ICS_AppInstance, currentUser, groupId);

            } else {
                logger.log(Level.FINE, className + " Calling delete with [" + instanceCode + "], ["
                    + currentUser + "]");
                // The (UUID) cast selects the delete overload whose second parameter is a UUID
                // when passing a null argument.
                persistenceManager.delete(instanceCode, (UUID) null, currentUser);
            }
        } catch (ICSAbstractionException e) {
            throw new PersistenceException(null, REASON_CODE.UNKOWN, e.getMessage(), e);
        }

    }

    /**
     * <p>
     * Unlocks all the {@link ApplicationInstance}s for the current session.
     * </p>
     * 
     * @throws PersistenceException
     */
    @Override
    public void unlockAllInstances() throws PersistenceException {
        // Only the current session's codes are released. Codes locked in other sessions, or locked
        // without a session ID, stay locked, and the emptied set stays under its session key.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            String currentUser = getCurrentUser();
            ICSSessionManager sessionManager = ICSSessionManagerFactory.getICSSessionManagerV2();
            String remoteSessionID = (String) serviceContext.getContextObject("sessionID");
            Logger logger = serviceContext.getLogger();
            logger
                .info("Attempting to unlock all instances locked by user "
                    + getCurrentUser()
                    + " for the current web session");
            // Without a session ID, or with one this user's map does not know, the method releases
            // nothing.
            if (remoteSessionID != null) {
                Map<String, Set<String>> sessionInstances = sessionMap.get(currentUser);
                if (sessionInstances != null && sessionInstances.containsKey(remoteSessionID)) {
                    ReentrantReadWriteLock.WriteLock wl = readWriteLock.writeLock();
                    try {
                        wl.lock();
                        Set<String> instances = sessionInstances.get(remoteSessionID);
                        if (instances != null) {
                            for (String instanceCode : instances) {
                                // A failure stops the loop and skips the clear, so the set still
                                // lists every code, including those already released.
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

    @Override
    public boolean hasApplicationInstances() throws PersistenceException {
        boolean hasAppInstances = false;
        try {
            // Checks whether any resource of the type exists, without passing a user, unlike the
            // search and count methods.
            ICSQueryInput query = new ICSQueryInput();
            query.setTypes(ICSQueryInput.Types.ICS_AppInstance);
            hasAppInstances = persistenceManager.hasResourceOfType(query);
        } catch (ICSAbstractionException e) {
            throw new PersistenceException(null, REASON_CODE.INVALID_DATA, e.getMessage());
        }

        return hasAppInstances;
    }

    /**
     * <p>
     * This method returns the Lock Information for an Application Instance
     * </p>
     * 
     * @param instanceID the application instance code
     * @return LockInfo object with the lock details, e.g. locked by whom and
     *         locked date, or <code>null</code> if no lock is found
     * @throws PersistenceException
     */
    @Override
    public LockInfo getLockInfo(String instanceID) throws PersistenceException {
        // Returns null when getInstanceLock finds no context, resource or lock; otherwise it
        // returns a new LockInfo copied from the lock.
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
     * <p>
     * This method returns the audit and lock details of the Application Instance.
     * This method gathers the latest Lock and the latest Audit details of the app
     * instance and returns
     * </p>
     * 
     * @param instanceID the application instance code
     * @return A complex info object which contains LockInfo and AuditInfo
     *         gathered for the client.
     * @throws PersistenceException
     */
    @Override
    public SecuredAuditInfo getSecuredAuditInfo(String instanceID) throws PersistenceException {
        LockInfo lockInfo = null;
        AuditInfo auditInfo = null;
        Logger logger = this.getLogger();

        logger.log(Level.FINE, " getSecuredAuditInfo for " + instanceID);

        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            ICSSessionManager sessionManager = ICSSessionManagerFactory.getICSSessionManagerV2();

            // This read stores the resource's audit data in the service context as a side effect.
            // It must run before AUDIT_INFO is read below, which is taken only when it was found.
            ICSResource resource = readResource(instanceID, null, getCurrentUser());

            // Without a found resource the audit part stays null instead of taking a stale entry
            // left by an earlier read.
            auditInfo = resource != null ? (AuditInfo) serviceContext.getContextObject(AUDIT_INFO) : null;
            logger.log(Level.FINE,
                " Received "
                    + ((auditInfo != null) ? (" valid ") : (" null AuditInfo instance")));

            // The lock is looked up only for a found resource, and a lock-read failure becomes
            // UNKOWN keyed by the instance ID.
            if (resource != null) {
                Lock lock = null;
                try {
                    lock = sessionManager.getLock(resource);
                } catch (ICSAbstractionException e) {
                    throw new PersistenceException(instanceID, REASON_CODE.UNKOWN, e.getMessage(),
                        e);
                }
                if (lock != null) {
                    lockInfo = new LockInfo();
                    lockInfo.setLockedBy(lock.getUserName());
                    lockInfo.setLockedDate(lock.getLockedDate());
                }

                logger.log(Level.FINE,
                    " Received "
                        + ((lockInfo != null) ? (" valid ") : (" null LockInfo instance")));
            }

        }
        logger.log(Level.FINE, " getSecuredAuditInfo completed for " + instanceID);

        // The wrapper itself is never null, but its audit and lock parts may each be null; both
        // are null when there is no service context.
        return (new SecuredAuditInfo(auditInfo, lockInfo));
    }

    /**
     * Maps the stored state name to a status: CONFIGURED and INPROGRESS map to their counterparts,
     * any other valid state gives null, and a name that valueOf rejects throws.
     */
    private InstanceStatus convertAppInstStateToInstanceStatus(String appStatus) {

        InstanceStatus instanceStatus = null;
        PersistedState state = PersistedState.valueOf(appStatus);
        if (state == PersistedState.CONFIGURED) {
            instanceStatus = InstanceStatus.CONFIGURED;
        } else if (state == PersistedState.INPROGRESS) {
            instanceStatus = InstanceStatus.IN_PROGRESS;
        }

        return instanceStatus;

    }

    /**
     * Builds the resource the same way as createApplicationInstance, including validation and a
     * fresh UUID set as the instance ID before serializing, but hands it to the manager's
     * cloneAppInstance instead of create.
     */
    @Override
    public String cloneApplicationInstance(ApplicationInstance newInstance)
        throws PersistenceException {
        Logger logger = this.getLogger();
        logger.log(Level.FINE, className + " cloneApplicationInstance.");
        ICSResource res = null;
        validateApplicationInstance(newInstance);
        logger.log(Level.FINE, className + " setting up ICSAppInstance for ConfigFwk.");
        ICSAppInstance appObj = null;
        try {
            appObj = new ICSAppInstance();
            appObj.setName(newInstance.getDisplayName());
            appObj.setCode(newInstance.getInstanceCode());
            appObj.setVersion(newInstance.getRevision());
            appObj.setAppTypeName(newInstance.getApplicationTypeRef());
            appObj.setKeywords(getKeywords(newInstance));
            appObj.setDescription(newInstance.getDescription());

            if (newInstance.getIntegrationRole() != null) {
                appObj.setIntegrationRole(newInstance.getIntegrationRole().toString());
            } else {
                appObj.setIntegrationRole(IntegrationRole.SOURCE_AND_TARGET.toString());
            }
            // As in create, the ID must be set before serializing so the content and the resource
            // UUID agree.
            newInstance.setId(appObj.getUUID().toString());

            String xmlString = newInstance.toContentString();
            appObj.setContent(xmlString);
        } catch (Exception e) {
            logger
                .log(Level.SEVERE, className + " Error while cloning the application Instance !"
                    + e.getMessage(), e);

            throw new PersistenceException(newInstance, REASON_CODE.INVALID_DATA,
                "Unable to marshall the AppInstance into an xmlString due to ["
                    + e.getMessage() + "]", e);
        }
        logger.log(Level.FINE, className + " cloning ICSAppInstance in ConfigFwk...");
        try {
            String currentUser = getCurrentUser();
            // Store failures become INVALID_DATA without the cause. The returned ID is the UUID of
            // the resource the manager hands back.
            res = persistenceManager.cloneAppInstance(appObj, currentUser);
            logger.log(Level.FINE, className + " ICSAppInstance cloned in ConfigFwk!");
        } catch (ICSAbstractionException e) {
            throw new PersistenceException(newInstance, REASON_CODE.INVALID_DATA, e.getMessage());
        }

        return res.getUUID().toString();
    }

}
