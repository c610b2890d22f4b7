package oracle.cloud.connectivity;

/**
 * The caller's sort and search choice for list calls, kept in the context as "queryFilter". The
 * sort is an ICSQueryInput.Sort, or an ICSQueryInput.persistedStates when the type is
 * PERSISTED_STATE.
 */
public class QueryFilter {
    public enum SortByType {
        SORT,
        PERSISTED_STATE
    }

    private final Object sortBy;
    private final SortByType sortByType;
    private final String searchByName;

    public QueryFilter(Object sortBy, SortByType sortByType, String searchByName) {
        this.sortBy = sortBy;
        this.sortByType = sortByType;
        this.searchByName = searchByName;
    }

    public Object getSortBy() {
        return sortBy;
    }

    public SortByType getSortByType() {
        return sortByType;
    }

    public String getSearchByName() {
        return searchByName;
    }
}
