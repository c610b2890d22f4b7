/*
 * Stand-in for the ConfigFwk persistence API, which no registry serves. Written from the calls
 * that this library makes; it keeps everything in memory, in one store for the whole JVM.
 */
package com.oracle.ics.abstraction.api.persistence;

import com.oracle.ics.abstraction.api.common.ICSAbstractionException;
import com.oracle.ics.abstraction.api.common.resources.ICSAgentDefinition;
import com.oracle.ics.abstraction.api.common.resources.ICSAppInstance;
import com.oracle.ics.abstraction.api.common.resources.ICSAppType;
import com.oracle.ics.abstraction.api.common.resources.ICSQueryInput;
import com.oracle.ics.abstraction.api.common.resources.ICSResource;
import com.oracle.ics.abstraction.api.common.resources.ResourceTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Keeps resources by UUID, in the order they were stored. Every method holds the manager's lock.
 */
public class ICSPersistenceManager {
    private final Map<UUID, ICSResource> resources = new LinkedHashMap<>();

    ICSPersistenceManager() {
    }

    public synchronized ICSResource create(ICSResource resource, String user) throws ICSAbstractionException {
        Date now = new Date();
        resource.setCreatedBy(user);
        resource.setCreatedDate(now);
        resource.setUpdatedBy(user);
        resource.setUpdatedDate(now);
        resources.put(resource.getUUID(), resource);
        return resource;
    }

    public ICSResource createAgentDefinition(ICSAgentDefinition definition, String user) throws ICSAbstractionException {
        return create(definition, user);
    }

    public ICSResource cloneAppInstance(ICSAppInstance instance, String user) throws ICSAbstractionException {
        return create(instance, user);
    }

    /**
     * @return the resource with the UUID when one is given, else the one with the code; null when
     *         there is none
     */
    public synchronized ICSResource read(String code, UUID uuid, String user) throws ICSAbstractionException {
        return find(key(code, uuid));
    }

    public synchronized ICSResource readAgentDefinition(String code, String user) throws ICSAbstractionException {
        return find(r -> r instanceof ICSAgentDefinition && Objects.equals(code, r.getCode()));
    }

    public synchronized void update(ICSResource update, String user) throws ICSAbstractionException {
        merge(resources.get(update.getUUID()), update, user);
    }

    public synchronized void updateAgentDefinition(ICSAgentDefinition update, String user)
        throws ICSAbstractionException {
        merge(readAgentDefinition(update.getCode(), user), update, user);
    }

    public synchronized void delete(String code, UUID uuid, String user) throws ICSAbstractionException {
        remove(read(code, uuid, user));
    }

    public void delete(UUID uuid, String code, String user) throws ICSAbstractionException {
        delete(code, uuid, user);
    }

    public synchronized void deleteAgentDefinition(String code, String user) throws ICSAbstractionException {
        remove(readAgentDefinition(code, user));
    }

    /**
     * Removes the resource of that type and group, found by UUID when one is given, else by code.
     */
    public synchronized void deleteResource(String code, UUID uuid, ResourceTypes type, String user,
        String groupId) throws ICSAbstractionException {
        remove(find(key(code, uuid).and(r -> typeName(r).equals(type.name())
            && Objects.equals(groupId, r.getGroupId()))));
    }

    public synchronized void deleteAppType(String name, String version, String user) throws ICSAbstractionException {
        remove(find(r -> r instanceof ICSAppType && Objects.equals(name, r.getName())
            && Objects.equals(version, r.getVersion())));
    }

    /**
     * @return the resources that match the query, sorted, and paged when the page range is above 0
     */
    public synchronized List<ICSResource> searchResources(ICSQueryInput query, String user)
        throws ICSAbstractionException {
        List<ICSResource> found = matching(query);
        if (query.getSort() == ICSQueryInput.Sort.Name) {
            found.sort(Comparator.comparing(ICSResource::getName, Comparator.nullsLast(Comparator.naturalOrder())));
        } else if (query.getSort() == ICSQueryInput.Sort.Time) {
            found.sort(Comparator.comparing(ICSResource::getUpdatedDate).reversed());
        }
        if (query.getPageRange() > 0) {
            int start = Math.min(query.getPageStartIndex(), found.size());
            found = new ArrayList<>(found.subList(start, Math.min(start + query.getPageRange(), found.size())));
        }
        return found;
    }

    public synchronized int getResourceCount(ICSQueryInput query, String user) throws ICSAbstractionException {
        return matching(query).size();
    }

    public synchronized boolean hasResourceOfType(ICSQueryInput query) throws ICSAbstractionException {
        return find(r -> typeName(r).equals(query.getTypes().name())) != null;
    }

    /**
     * @return the stored resource of the one given
     */
    synchronized ICSResource stored(ICSResource resource) throws ICSAbstractionException {
        ICSResource stored = resource != null ? resources.get(resource.getUUID()) : null;
        if (stored == null) {
            throw new ICSAbstractionException("No such resource");
        }
        return stored;
    }

    private static Predicate<ICSResource> key(String code, UUID uuid) {
        return r -> uuid != null ? uuid.equals(r.getUUID()) : Objects.equals(code, r.getCode());
    }

    private ICSResource find(Predicate<ICSResource> test) {
        return resources.values().stream().filter(test).findFirst().orElse(null);
    }

    private void remove(ICSResource resource) throws ICSAbstractionException {
        resources.remove(stored(resource).getUUID());
    }

    /**
     * Takes the fields that the update sets, and keeps the UUID, the creation audit, the lock and
     * the state.
     */
    private void merge(ICSResource stored, ICSResource update, String user) throws ICSAbstractionException {
        if (stored == null || stored.getClass() != update.getClass()) {
            throw new ICSAbstractionException("No such resource to update");
        }
        stored.setCode(orKept(update.getCode(), stored.getCode()));
        stored.setName(orKept(update.getName(), stored.getName()));
        stored.setDescription(orKept(update.getDescription(), stored.getDescription()));
        stored.setContent(orKept(update.getContent(), stored.getContent()));
        stored.setVersion(orKept(update.getVersion(), stored.getVersion()));
        stored.setGroupId(orKept(update.getGroupId(), stored.getGroupId()));
        if (stored instanceof ICSAppType) {
            ICSAppType from = (ICSAppType) update;
            ICSAppType to = (ICSAppType) stored;
            to.setDisplayName(orKept(from.getDisplayName(), to.getDisplayName()));
        } else if (stored instanceof ICSAppInstance) {
            ICSAppInstance from = (ICSAppInstance) update;
            ICSAppInstance to = (ICSAppInstance) stored;
            to.setAppTypeName(orKept(from.getAppTypeName(), to.getAppTypeName()));
            to.setKeywords(orKept(from.getKeywords(), to.getKeywords()));
            to.setIntegrationRole(orKept(from.getIntegrationRole(), to.getIntegrationRole()));
            to.setSourceArtifacts(orKept(from.getSourceArtifacts(), to.getSourceArtifacts()));
        }
        stored.setUpdatedBy(user);
        stored.setUpdatedDate(new Date());
    }

    private static <T> T orKept(T value, T kept) {
        return value != null ? value : kept;
    }

    private List<ICSResource> matching(ICSQueryInput query) {
        String name = query.getSearchName();
        Pattern pattern = name == null || name.equals("*") ? null
            : Pattern.compile(Pattern.quote(name).replace("*", "\\E.*\\Q"));
        List<ICSResource> found = new ArrayList<>();
        for (ICSResource r : resources.values()) {
            if (typeName(r).equals(query.getTypes().name())
                && (pattern == null || (r.getName() != null && pattern.matcher(r.getName()).matches()))
                && (query.getPersistedState() == null || query.getPersistedState().name().equals(r.getPersistedState()))) {
                found.add(r);
            }
        }
        return found;
    }

    private static String typeName(ICSResource resource) {
        if (resource instanceof ICSAppInstance) {
            return ICSQueryInput.Types.ICS_AppInstance.name();
        }
        return resource instanceof ICSAppType ? ICSQueryInput.Types.ICS_AppType.name()
            : ICSQueryInput.Types.ICS_AgentDefinition.name();
    }
}
