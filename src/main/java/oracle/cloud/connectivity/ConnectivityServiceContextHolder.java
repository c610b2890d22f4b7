/*
 * Holds one request context per thread, so a context set on one thread is not seen on others.
 * Setting null clears it, as the tests' teardown does.
 */
package oracle.cloud.connectivity;

/**
 * Keeps the ConnectivityServiceContext of the current thread.
 */
public final class ConnectivityServiceContextHolder {
    private static final ThreadLocal<ConnectivityServiceContext> CONTEXT = new ThreadLocal<>();

    private ConnectivityServiceContextHolder() {
    }

    public static ConnectivityServiceContext getContext() {
        return CONTEXT.get();
    }

    public static void setContext(ConnectivityServiceContext context) {
        CONTEXT.set(context);
    }
}
