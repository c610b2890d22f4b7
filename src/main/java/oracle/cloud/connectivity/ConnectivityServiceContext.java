package oracle.cloud.connectivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The caller's request context: the current user, the logger, and named context objects such as
 * "sessionID", "queryFilter", "sortBy" and "searchBy", which the DAOs read, and "auditInfo", which
 * they write.
 */
public class ConnectivityServiceContext {
    private final String currentUserID;
    private final Logger logger;
    private final Map<String, Object> contextObjects = new ConcurrentHashMap<>();

    public ConnectivityServiceContext(String currentUserID, Logger logger) {
        this.currentUserID = currentUserID;
        this.logger = logger;
    }

    public String getCurrentUserID() {
        return currentUserID;
    }

    public Logger getLogger() {
        return logger;
    }

    public Object getContextObject(String name) {
        return contextObjects.get(name);
    }

    /**
     * A null value removes the object.
     */
    public void setContextObject(String name, Object value) {
        if (value == null) {
            contextObjects.remove(name);
        } else {
            contextObjects.put(name, value);
        }
    }
}
