/*
 * Whether an instance acts as a source, a target, or both.
 */
package oracle.cloud.connectivity;

public enum IntegrationRole {
    SOURCE,
    TARGET,
    SOURCE_AND_TARGET
}
