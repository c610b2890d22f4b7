package oracle.cloud.connectivity.persistence.configfwk;

import com.oracle.ics.abstraction.api.common.resources.ICSQueryInput;

import java.util.logging.Logger;

import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.QueryFilter;

/**
 * Base for config-framework DAOs. It reads the logger, user, sort and search settings from the
 * current service context and uses defaults when no context is set.
 */
public abstract class AbstractConfigFwkDAO {
    private static final String ICS_USER = "ICSUser";

    /**
     * Without a context, the logger is the one named after the concrete subclass's package.
     */
    protected Logger getLogger() {
        ConnectivityServiceContext srvContext = ConnectivityServiceContextHolder.getContext();
        return srvContext != null ? srvContext.getLogger() : Logger.getLogger(getClass().getPackage().getName());
    }

    /**
     * Get the current user.
     * 
     * @return user
     */
    protected String getCurrentUser() {
        ConnectivityServiceContext srvContext = ConnectivityServiceContextHolder.getContext();
        // Falls back to "ICSUser" both when there is no context and when the context carries no
        // user ID.
        String user = srvContext != null ? srvContext.getCurrentUserID() : getGlobalUser();
        if (user == null) {
            // no user in the context, use the global user
            user = getGlobalUser();
        }
        return user;
    }

    /**
     * Used for storing sortBy information for persistence queries.
     * 
     * @param input
     */
    protected void getSortBy(ICSQueryInput input) {
        // Without a context the input is left untouched, so its own defaults apply.
        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        if (context == null) {
            return;
        }

        // The cast throws ClassCastException if "queryFilter" holds another type.
        QueryFilter queryFilter = (QueryFilter) context.getContextObject("queryFilter");
        // default
        ICSQueryInput.Sort sort = ICSQueryInput.Sort.Time;

        if (queryFilter == null) {
            // no query filter, fall back to the legacy "sortBy" context key
            sort = deprecatedGetSort(context);
        } else if (queryFilter.getSortBy() == null) {
            sort = ICSQueryInput.Sort.Time;
        } else if (queryFilter.getSortByType() == QueryFilter.SortByType.PERSISTED_STATE) {
            input.setPersistedState((ICSQueryInput.persistedStates) queryFilter.getSortBy());
        } else {
            sort = (ICSQueryInput.Sort) queryFilter.getSortBy();
        }

        input.setSort(sort);
    }

    /**
     * Legacy sort lookup from the "sortBy" context key.
     * 
     * @param context
     * @return the sort field, Time by default
     */
    private ICSQueryInput.Sort deprecatedGetSort(final ConnectivityServiceContext context) {
        String sortBy = context != null ? (String) context.getContextObject("sortBy") : null;
        ICSQueryInput.Sort sort = ICSQueryInput.Sort.Time;

        if (sortBy != null) {
            // Matching is case-sensitive, so "name" logs a warning and yields Time.
            if (sortBy.equals("Name")) {
                sort = ICSQueryInput.Sort.Name;
            } else if (sortBy.equals("Time")) {
                sort = ICSQueryInput.Sort.Time;
            } else {
                getLogger().warning("No such sort field " + sortBy + " defaulting to Time");
                sort = ICSQueryInput.Sort.Time;
            }
        }

        return sort;
    }

    /**
     * Used to set the searchBy (already in the context if sent)
     * 
     * @param input
     */
    protected void getSearchFilter(ICSQueryInput input) {
        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        if (context == null) {
            return;
        }

        String filterName = "*";
        QueryFilter queryFilter = (QueryFilter) context.getContextObject("queryFilter");
        if (queryFilter == null) {
            // no query filter, fall back to the legacy "searchBy" context key
            filterName = deprecatedGetSearchFilter(context);
        } else {
            // Taken from the filter as is; a null search name is not replaced by "*".
            filterName = queryFilter.getSearchByName();
        }
        input.setSearchName(filterName);
    }

    /**
     * Legacy search lookup from the "searchBy" context key.
     * 
     * @param context
     * @return the search name, "*" by default
     */
    private String deprecatedGetSearchFilter(final ConnectivityServiceContext context) {
        String searchBy = context != null ? (String) context.getContextObject("searchBy") : null;

        if (searchBy == null) {
            // not present/no search
            searchBy = "*";
        }

        return searchBy;
    }

    protected ICSQueryInput buildQueryInput(ICSQueryInput.Types type) {
        ICSQueryInput request = new ICSQueryInput();
        // Each step reads the context on its own; with no context only the type is set on the
        // request.
        getSortBy(request);
        getSearchFilter(request);
        request.setTypes(type);

        return request;
    }

    /**
     * Get an ID used for global requests
     * 
     * @return the global user ID
     */
    protected String getGlobalUser() {
        return ICS_USER;
    }

}
