/*
 * Stand-in for the ConfigFwk persistence API, which no registry serves. Written from the calls
 * that this library makes; it keeps everything in memory, in one store for the whole JVM.
 */
package com.oracle.ics.abstraction.api.common.resources;

/**
 * A search: the type, a search name in which '*' stands for any text, a persisted state, a sort
 * and a page. The setters are declared here, as callers find them by reflection.
 */
public class ICSQueryInput {
    public enum Sort {
        Time,
        Name
    }

    public enum persistedStates {
        CONFIGURED,
        INPROGRESS
    }

    public enum Types {
        ICS_AgentDefinition,
        ICS_AppType,
        ICS_AppInstance
    }

    private Types types;
    private String searchName;
    private persistedStates persistedState;
    private Sort sort;
    private int pageStartIndex;
    private int pageRange;

    public Types getTypes() {
        return types;
    }

    public void setTypes(Types types) {
        this.types = types;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public persistedStates getPersistedState() {
        return persistedState;
    }

    public void setPersistedState(persistedStates persistedState) {
        this.persistedState = persistedState;
    }

    public Sort getSort() {
        return sort;
    }

    public void setSort(Sort sort) {
        this.sort = sort;
    }

    public int getPageStartIndex() {
        return pageStartIndex;
    }

    public void setPageStartIndex(int pageStartIndex) {
        this.pageStartIndex = pageStartIndex;
    }

    public int getPageRange() {
        return pageRange;
    }

    public void setPageRange(int pageRange) {
        this.pageRange = pageRange;
    }
}
