package coldfusion.monitor.beans;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host server's TagAttributeList: the ordered attributes of a monitored call.
 */
public class TagAttributeList {

    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public TagAttributeList(String name, Object value) {
        addTagAttribute(name, value);
    }

    private TagAttributeList(TagAttributeList source) {
        attributes.putAll(source.attributes);
    }

    public static TagAttributeList getInstance(TagAttributeList source) {
        return new TagAttributeList(source);
    }

    public void addTagAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Map<String, Object> getTagAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
