/*
 * Describes an application type by id, name, display name and revision, plus the connection
 * property names its instances must fill. It goes to and from XML through JaxbContent, as
 * ApplicationInstance does.
 */
package oracle.cloud.connectivity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An application type. The DAOs store it as its JAXB XML content; the connection property names
 * are the properties an instance of the type must fill.
 */
@XmlRootElement
public class ApplicationType {
    private String id;
    private String name;
    private String displayName;
    private String revision;
    /**
     * Each name is one step for AppInstanceCompletionCalculator, with one more step for the
     * security policy, so url and timeout make 3 steps.
     */
    private List<String> connectionPropertyNames = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public List<String> getConnectionPropertyNames() {
        return connectionPropertyNames;
    }

    /**
     * Holds the given list as it is. A list from Arrays.asList is fixed-size, so adding through
     * the getter would then throw.
     */
    public void setConnectionPropertyNames(List<String> connectionPropertyNames) {
        this.connectionPropertyNames = connectionPropertyNames;
    }

    public String toContentString() throws JAXBException {
        return JaxbContent.toXml(this);
    }

    public static ApplicationType fromContentString(String content) throws JAXBException {
        return JaxbContent.fromXml(ApplicationType.class, content);
    }
}
