/*
 * Declares storage of application types. Create returns a String, reads go by id or by name, and
 * each remove, by id or by name, returns an ApplicationType. Every method can throw
 * PersistenceException, whose reason code tells failures apart.
 */
package oracle.cloud.connectivity.persistence;

import java.util.List;

import oracle.cloud.connectivity.ApplicationType;

/**
 * Persistence contract for application types, kept by id and looked up by id or by name.
 */
public interface ApplicationTypeDAO {
    public String createApplicationType(ApplicationType applicationType) throws PersistenceException;
    public ApplicationType getApplicationType(String id) throws PersistenceException;
    public ApplicationType getApplicationTypeByName(String name) throws PersistenceException;
    public void updateApplicationType(ApplicationType applicationType) throws PersistenceException;
    public List<ApplicationType> getAllApplicationTypes() throws PersistenceException;
    public ApplicationType removeApplicationType(String id) throws PersistenceException;
    public ApplicationType removeApplicationTypeByName(String name) throws PersistenceException;
}
