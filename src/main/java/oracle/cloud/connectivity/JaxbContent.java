package oracle.cloud.connectivity;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Turns the content classes into their JAXB XML and back, with one shared JAXBContext a class.
 */
final class JaxbContent {
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new HashMap<>();

    private JaxbContent() {
    }

    static String toXml(Object content) throws JAXBException {
        StringWriter sw = new StringWriter();
        // Marshallers are not thread-safe, so each call makes its own.
        context(content.getClass()).createMarshaller().marshal(content, sw);
        return sw.toString();
    }

    static <T> T fromXml(Class<T> type, String xml) throws JAXBException {
        return type.cast(context(type).createUnmarshaller().unmarshal(new StringReader(xml)));
    }

    private static synchronized JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }
}
