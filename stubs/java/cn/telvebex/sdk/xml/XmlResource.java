package cn.telvebex.sdk.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the carrier billing SDK, which can't be had: an element read from XML, its
 * attributes and the child elements a mapping took.
 */
public class XmlResource {
    private final Map attributes = new HashMap();
    private final List children = new ArrayList();

    /** Any element no other mapping names. */
    public static XmlRegistry.Mapping getMapping() {
        return new XmlRegistry.Mapping(null, XmlResource.class);
    }

    public final String get(String name) {
        return (String) attributes.get(name);
    }

    public final void set(String name, String value) {
        attributes.put(name, value);
    }

    public final void add(XmlResource child) {
        children.add(child);
    }

    /** The child elements of this class, in document order. */
    public final List getChildren(Class type) {
        List found = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            if (type.isInstance(children.get(i))) {
                found.add(children.get(i));
            }
        }
        return found;
    }
}
