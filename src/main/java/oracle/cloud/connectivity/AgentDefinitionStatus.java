/*
 * Agent definition states; AVAILABLE is the only one declared.
 */
package oracle.cloud.connectivity;

public enum AgentDefinitionStatus {
    AVAILABLE
}
