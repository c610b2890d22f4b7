/*
 * Runs one pass through the persistence layer as a caller would. It puts a request context on the
 * current thread, then creates an application type and two instances of it. It reads the instances
 * back, lists, counts and pages them, and locks and unlocks one. It then updates that instance's
 * completion, and finally stores an agent definition and an adapter deployment, printing each
 * result.
 */
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.persistence.configfwk.ConfigFwkAgentDefinitionDAO;
import oracle.cloud.connectivity.persistence.configfwk.ConfigFwkApplicationInstanceDAO;
import oracle.cloud.connectivity.persistence.configfwk.ConfigFwkApplicationTypeDAO;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentDAOImpl;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentPersistenceManager;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentPersistenceManagerFactory;

/**
 * Does a caller's part: sets the request context, then calls the DAOs and prints what they give.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The user ID given here is the context's current user. In the agent definition tests that
        // ID shows up as the audit creator and the lock holder.
        ConnectivityServiceContext context = new ConnectivityServiceContext("alice", Logger.getLogger("example"));
        context.setContextObject("sessionID", "session-1");
        context.setContextObject("sortBy", "Name");
        // The holder is thread-local, so this must run on the same thread as the DAO calls that
        // read the context, and before them.
        ConnectivityServiceContextHolder.setContext(context);

        ApplicationType type = new ApplicationType();
        type.setName("REST");
        type.setDisplayName("REST adapter");
        type.setRevision("1.0");
        type.setConnectionPropertyNames(Arrays.asList("url", "timeout"));
        System.out.println("created type " + ConfigFwkApplicationTypeDAO.getInstance().createApplicationType(type));

        ConfigFwkApplicationInstanceDAO instances = ConfigFwkApplicationInstanceDAO.getInstance();
        for (String code : Arrays.asList("ORDERS", "INVOICES")) {
            ApplicationInstance instance = new ApplicationInstance();
            instance.setInstanceCode(code);
            // For ORDERS this builds 'Orders connection': the first char, then 'RDERS' lowercased,
            // then the suffix. Both display names end in ' connection', which the '*connection'
            // pattern below relies on.
            instance.setDisplayName(code.charAt(0) + code.substring(1).toLowerCase() + " connection");
            instance.setApplicationTypeRef("REST");
            System.out.println("created instance " + code + " with id " + instances.createApplicationInstance(instance));
        }
        ApplicationInstance orders = instances.getApplicationInstanceByCode("ORDERS");
        // The audit details are kept outside the XML content. This chain assumes both the
        // SecuredAuditInfo and its AuditInfo are set, or it throws NullPointerException.
        System.out.println("read back: " + orders.getDisplayName() + ", created by "
            + orders.getSecuredAuditInfo().getAuditInfo().getCreatedBy());
        for (ApplicationInstance instance : instances.getAllApplicationInstances()) {
            System.out.println("listed: " + instance.getInstanceCode());
        }
        System.out.println("count of '*connection': " + instances.getApplicationInstancesCount("*connection", null));
        List<ApplicationInstance> page = instances.findApplicationInstancesByQuery("*connection", 0, 1, null);
        // get(0) throws IndexOutOfBoundsException if the query returns an empty page.
        System.out.println("first page of one: " + page.get(0).getInstanceCode());

        instances.lock("ORDERS");
        System.out.println("ORDERS locked by " + instances.lockedBy("ORDERS"));
        instances.unlock("ORDERS");
        System.out.println("ORDERS locked after unlock: " + instances.isLocked("ORDERS"));

        // singletonMap replaces the whole property map with an immutable one that holds only url.
        // By AppInstanceCompletionCalculator's rule, url is filled while timeout and the security
        // policy are not, which gives 100 * 1 / 3 = 33.33.
        orders.setConnectionProperty(Collections.singletonMap("url", "http://localhost:8080"));
        instances.updateApplicationInstancePercentCompletionAndStatus(orders, type);
        System.out.println("ORDERS is " + orders.getPercentageComplete() + "% complete, " + orders.getStatus());

        AgentDefinition agent = new AgentDefinition();
        agent.setId("AGENT-1");
        agent.setName("Agent one");
        ConfigFwkAgentDefinitionDAO agents = ConfigFwkAgentDefinitionDAO.getInstance();
        System.out.println("created agent definition " + agents.createAgentDefinition(agent));
        for (AgentDefinition definition : agents.getAllAgentDefinitions()) {
            System.out.println("agent definition: " + definition.getId() + " " + definition.getStatus());
        }

        AdapterDeploymentPersistenceManager deployments =
            new AdapterDeploymentPersistenceManagerFactory().createNonJTAPersistenceManager();
        AdapterDeploymentDAOImpl deployment = new AdapterDeploymentDAOImpl();
        deployment.setArtifactID("orders-adapter");
        deployment.setVersion("1.0");
        // The active flag is a short, set to 1 here.
        deployment.setActive((short) 1);
        deployments.createAdapterDeployment(deployment);
        AdapterDeploymentDAOImpl active = deployments.findActiveDeployment("orders-adapter");
        System.out.println("active deployment of orders-adapter: " + active.getDeploymentID() + ", version "
            + active.getVersion());
    }
}
