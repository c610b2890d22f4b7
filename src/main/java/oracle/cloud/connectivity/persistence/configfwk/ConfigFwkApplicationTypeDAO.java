/*
 * Stores, finds, updates and deletes ApplicationType objects through a ConfigFwk v2 persistence
 * manager, keeping each one as a content string inside an ICSAppType resource. A single lazily
 * built instance holds the manager, which the constructor gets once. Every read goes through
 * searchApplicationTypes, which runs a query and parses the content of each ICSAppType result back
 * into an ApplicationType. Lookup by id fetches every stored type and scans the list. Create and
 * update first check against that lookup, then build an ICSAppType and hand it to the manager with
 * the current user, rethrowing store errors as PersistenceException.
 */
package oracle.cloud.connectivity.persistence.configfwk;

import com.oracle.ics.abstraction.api.common.ICSAbstractionException;
import com.oracle.ics.abstraction.api.common.resources.ICSAppType;
import com.oracle.ics.abstraction.api.common.resources.ICSQueryInput;
import com.oracle.ics.abstraction.api.common.resources.ICSResource;
import com.oracle.ics.abstraction.api.persistence.ICSPersistenceManager;
import com.oracle.ics.abstraction.api.persistence.ICSPersistenceManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.persistence.ApplicationTypeDAO;
import oracle.cloud.connectivity.persistence.PersistenceException;

/*
 * ApplicationType persistence backed by the ConfigFwk persistence manager
 * (v2).
 */
@SuppressWarnings("oracle.jdeveloper.java.semantic-warning")
public class ConfigFwkApplicationTypeDAO extends AbstractConfigFwkDAO
		implements ApplicationTypeDAO {
	/**
	 * Code set on every ICSAppType built by create; update leaves the code unset.
	 */
	private static final String DEFAULT_ICS_APP_CODE = "ICS App";
	private ICSPersistenceManager persistenceManager;
	private final String className;

	// Private constructor
	private ConfigFwkApplicationTypeDAO() {
		Logger logger = getLogger();
		try {
			// className is the prefix of every log message written by this DAO.
			className = this.getClass().getCanonicalName();
			// Any failure here is logged and rethrown unchecked, so the holder's static
			// initialisation fails and getInstance cannot hand out an instance.
			persistenceManager = ICSPersistenceManagerFactory
					.getPersistenceManagerV2();
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Error during setup of ApplicationType DAO. : "
							+ e.getMessage());
			throw new RuntimeException(e);
		}

	}

	/**
	 * Initialization-on-demand holder: the instance is built on the first getInstance call, and
	 * JVM class initialisation makes that happen once even when calls are concurrent.
	 */
	private static final class ConfigFwkApplicationTypeDAOHolder {
		private static final ConfigFwkApplicationTypeDAO instance = new ConfigFwkApplicationTypeDAO();
	}

	public static ConfigFwkApplicationTypeDAO getInstance() {
		return ConfigFwkApplicationTypeDAOHolder.instance;
	}

	@Override
	public String createApplicationType(ApplicationType applicationType)
			throws PersistenceException {
		Logger logger = getLogger();
		logger.log(Level.FINE, className + " createApplicationType.");
		// Runs before anything is built, and its duplicate check lists and parses every stored
		// type.
		validateApplicationType(applicationType);
		logger.log(Level.FINE, className + " setting up ICSAppType for ConfigFwk.");
		ICSAppType appObj = null;
		try {
			appObj = new ICSAppType();
			appObj.setCode(DEFAULT_ICS_APP_CODE);
			appObj.setName(applicationType.getName());
			appObj.setDisplayName(applicationType.getDisplayName());
			// The caller's object gets the UUID of the new ICSAppType as its id, and this happens
			// before toContentString, so the content built next sees that id.
			applicationType.setId(appObj.getUUID().toString());

			// request to store the application type as a String in ConfigFwk:
			String xmlString = applicationType.toContentString();
			appObj.setContent(xmlString);
			appObj.setVersion(applicationType.getRevision());
		} catch (Exception e) {
			// xmlString conversion failed or something else wrong
			e.printStackTrace();
			// Any failure while building the resource, serialisation included, becomes
			// INVALID_DATA, and the cause's message is not carried over.
			throw new PersistenceException(applicationType,
					PersistenceException.REASON_CODE.INVALID_DATA,
					"Unable to marshall the AppType into an xmlString.");
		}
		// Do the storing of the application type into ConfigFwk:
		logger.log(Level.FINE, className + " creating AppType in ConfigFwk...");
		ICSResource res = null;

		String currentUser = getCurrentUser();

		try {
			res = persistenceManager.create(appObj, currentUser);
			logger.log(Level.FINE, className + " AppType created in ConfigFwk!");
		} catch (ICSAbstractionException e) {
			throw new PersistenceException(applicationType,
					PersistenceException.REASON_CODE.INVALID_DATA,
					e.getMessage());
		}

		// A null result from create is reported as NOT_FOUND rather than returned.
		if (res == null) {
			throw new PersistenceException(applicationType,
					PersistenceException.REASON_CODE.NOT_FOUND,
					"ApplicationType not created or found.");
		}
		// The returned id comes from the resource the store hands back.
		return res.getUUID().toString();
	}

	/*
	 * Make sure there is no conflicting data. Application Type Name cannot be
	 * null, and no ApplicationType with the same Id may already exist.
	 * 
	 * @param applicationType - the ApplicationType to be validated
	 * 
	 * @throws PersistenceException if either of the above is invalid
	 */
	private void validateApplicationType(ApplicationType applicationType)
			throws PersistenceException {
		String appTypeName = applicationType.getName();
		String appTypeId = applicationType.getId();
		// Only a null name is rejected here; a null id passes, because getApplicationType compares
		// type.getId().equals(null), which is false for every stored type, and so returns null.
		if (appTypeName == null) {
			throw new PersistenceException(applicationType,
					PersistenceException.REASON_CODE.INVALID_DATA,
					"Invalid data: name property of ApplicationType cannot be null");
		}
		// make sure no duplicate Id (not allowed)
		if (getApplicationType(appTypeId) != null) {
			throw new PersistenceException(applicationType,
					PersistenceException.REASON_CODE.UNIQUE_CONSTRAINT,
					"Another ApplicationType exists with the Id "
							+ applicationType.getId());
		}

	}

	@Override
	public ApplicationType getApplicationTypeByName(String name)
			throws PersistenceException {
		Logger logger = getLogger();
		logger.log(Level.FINE, className + " retrieving AppType with name " + name
				+ "...");
		ICSQueryInput icsQueryInput = new ICSQueryInput();
		icsQueryInput.setSearchName(name);
		icsQueryInput.setSort(null);
		icsQueryInput.setTypes(ICSQueryInput.Types.ICS_AppType);
		List<ApplicationType> applicationTypes = searchApplicationTypes(icsQueryInput);
		// When several types match the name, the first one the search returns wins; an empty or
		// null result gives null.
		return (applicationTypes != null && applicationTypes.size() > 0) ? applicationTypes
				.get(0) : null;
	}

	@Override
	public ApplicationType getApplicationType(String id)
			throws PersistenceException {
		Logger logger = getLogger();
		ApplicationType appType = null;
		logger.log(Level.FINE, className + " Attempting to retrieve AppType with UUID"
				+ id + " ...");
		// Look the Id up among all stored ApplicationTypes
		List<ApplicationType> types = getAllApplicationTypes();
		// Ids are compared with exact equals and the first match is kept, so each lookup costs one
		// full search plus a linear scan.
		if (types != null) {
			for (ApplicationType type : types) {
				if (type.getId().equals(id)) {
					appType = type;
					break;
				}
			}
		}
		return appType;
	}

	@Override
	public void updateApplicationType(ApplicationType applicationType)
			throws PersistenceException {
		String appTypeId = applicationType.getId();
		Logger logger = getLogger();
		logger.log(Level.FINE, className + " update applicationType : "
				+ appTypeId);
		// Don't allow a null Id
		if (appTypeId == null) {
			// A null id is rejected as INVALID_DATA before any lookup is made.
			throw new PersistenceException(applicationType,
					PersistenceException.REASON_CODE.INVALID_DATA,
					"Invalid data: name property of ApplicationType cannot be null");
		}
		// make sure AppType exists before trying to update:
		if (getApplicationType(appTypeId) == null) {
			throw new PersistenceException(applicationType,
					PersistenceException.REASON_CODE.NOT_FOUND,
					"ApplicationType to update with UUID : " + appTypeId
							+ " does not exist.");
		}
		logger.log(Level.FINE, className + " setting up ICSAppType to update for ConfigFwk.");
		ICSAppType appObj = new ICSAppType();
		try {
			// The update is keyed by UUID; no Code is set.
			appObj.setName(applicationType.getName());
			appObj.setDisplayName(applicationType.getDisplayName());
			// UUID.fromString throws on an id that is not in UUID form, and the catch below
			// reports that as INVALID_DATA. Unlike create, no version is set either.
			appObj.setUUID(UUID.fromString(applicationType.getId()));
			// request to store the application type as a String in ConfigFwk:
			appObj.setContent(applicationType.toContentString());
		} catch (Exception e) {
			throw new PersistenceException(applicationType,
					PersistenceException.REASON_CODE.INVALID_DATA,
					"Unable to marshall the AppType into an xmlString.");
		}

		logger.log(Level.FINE, className + " updating AppType in ConfigFwk...");
		try {
			String currentUser = getCurrentUser();

			persistenceManager.update(appObj, currentUser);
			logger.log(Level.FINE, className + " AppType updated in ConfigFwk!");
		} catch (ICSAbstractionException e) {
			throw new PersistenceException(applicationType,
					PersistenceException.REASON_CODE.INVALID_DATA,
					e.getMessage());
		}

	}

	@Override
	public List<ApplicationType> getAllApplicationTypes()
			throws PersistenceException {
		Logger logger = getLogger();
		logger.log(Level.INFO, className + " retrieving all AppTypes...");
		// The query comes from the inherited buildQueryInput for the ICS_AppType type, and no
		// search name is set here.
		ICSQueryInput icsQueryInput = buildQueryInput(ICSQueryInput.Types.ICS_AppType);
		return searchApplicationTypes(icsQueryInput);
	}

	/*
	 * Search ConfigFwk with the given query and convert every ICSAppType
	 * found into an ApplicationType.
	 * 
	 * QueryInput can be one with name as well.
	 */
	private List<ApplicationType> searchApplicationTypes(
			ICSQueryInput icsQueryInput) throws PersistenceException {
		Logger logger = getLogger();
		logger.log(Level.FINE, className + " Attempting to search & retrieve AppTypes");
		List<ApplicationType> appTypes = new ArrayList<ApplicationType>();
		List<ICSResource> resources = new ArrayList<ICSResource>();

		try {
			String currentUser = getCurrentUser();
			resources = persistenceManager.searchResources(icsQueryInput,
					currentUser);

			for (ICSResource obj : resources) {
				// skip resources that are not ICSAppTypes
				if (obj instanceof ICSAppType) {
					try {
						ICSAppType resource = (ICSAppType) obj;
						logger.log(Level.FINE, className + " Converting retrieved resource into an ApplicationType.");
						String content = resource.getContent();
						// One resource whose content fails to parse aborts the whole search; no
						// partial list is returned.
						ApplicationType appType = ApplicationType
								.fromContentString(content);
						appTypes.add(appType);
						logger.log(Level.FINE, className + " Conversion to ApplicationType complete.");
					} catch (Exception e) {
						throw new PersistenceException(
								null,
								PersistenceException.REASON_CODE.INVALID_DATA,
								"Unable to convert retrieved resource into an applicationType. "
										+ e.getMessage());
					}

				}
			}
		} catch (Exception e) {
			// Failures in the search call itself get the same INVALID_DATA reason and message text
			// as conversion failures.
			throw new PersistenceException(null,
					PersistenceException.REASON_CODE.INVALID_DATA,
					"Unable to convert retrieved resource into an applicationType. "
							+ e.getMessage());
		}
		return appTypes;
	}

	@Override
	public ApplicationType removeApplicationTypeByName(String name)
			throws PersistenceException {
		Logger logger = getLogger();
		logger.log(Level.FINE, className + " Deleting AppType resource from configFwk with name "
				+ name + "...");
		ApplicationType appType = null;
		try {
			// If no type has this name, nothing is deleted and null is returned. Otherwise the
			// delete sends the name, the revision parsed from the stored content and the current
			// user.
			appType = getApplicationTypeByName(name);
			if (appType != null) {
				String currentUser = getCurrentUser();
				persistenceManager.deleteAppType(name, appType.getRevision(),
						currentUser);
				logger.log(Level.FINE, className + " AppType resource deleted from configFwk!");
			}
			return appType;
		} catch (ICSAbstractionException e) {
			// Only manager errors become UNKOWN here; a PersistenceException thrown by the name
			// lookup passes through unchanged.
			throw new PersistenceException(name,
					PersistenceException.REASON_CODE.UNKOWN, e.getMessage());
		}

	}

	@Override
	public ApplicationType removeApplicationType(String id)
			throws PersistenceException {
		Logger logger = getLogger();
		logger.log(Level.FINE, className + " Deleting AppType resource from configFwk...");
		// Get reference to ApplicationType to return after deletion
		ApplicationType appType = getApplicationType(id);
		// An unknown id returns null rather than throwing.
		if (appType == null) {
			return null;
		}
		try {
			String currentUser = getCurrentUser();
			// The id goes to the manager both as a UUID and as its string. An id that is not in
			// UUID form makes fromString throw IllegalArgumentException, which this catch does not
			// handle.
			persistenceManager.delete(UUID.fromString(id), id, currentUser);
			logger.log(Level.FINE, className + " AppType resource deleted from configFwk!");
			return appType;
		} catch (ICSAbstractionException e) {
			throw new PersistenceException(id,
					PersistenceException.REASON_CODE.UNKOWN, e.getMessage());
		}
	}
}
