package cn.telvebex.sdk.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the carrier billing SDK, which can't be had: the XML mappings CommonUtil.parseXml
 * reads with. A mapping names an element and the XmlResource class its elements become.
 */
public final class XmlRegistry {

    /** Elements of this name (null: any element no other mapping names) become objects of this class. */
    public static final class Mapping {
        final String element;
        final Class type;

        public Mapping(String element, Class type) {
            this.element = element;
            this.type = type;
        }
    }

    private static final Map mappings = new HashMap();

    private XmlRegistry() {
    }

    public static synchronized void register(Mapping mapping) {
        mappings.put(mapping.element, mapping.type);
    }

    /** A new object for an element of this name, or null when no mapping takes it. */
    public static synchronized XmlResource create(String element) throws Exception {
        Class type = (Class) mappings.get(mappings.containsKey(element) ? element : null);
        return type == null ? null : (XmlResource) type.newInstance();
    }
}
