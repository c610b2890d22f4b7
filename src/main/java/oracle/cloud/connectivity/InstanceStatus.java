/*
 * Instance states: CONFIGURED and IN_PROGRESS are the only two declared.
 */
package oracle.cloud.connectivity;

public enum InstanceStatus {
    CONFIGURED,
    IN_PROGRESS
}
