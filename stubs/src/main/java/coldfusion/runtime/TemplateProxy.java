package coldfusion.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host server's TemplateProxy: an instance of a script component. As a struct it
 * holds the component's public members; its properties are kept apart.
 */
public class TemplateProxy extends Struct {

    private static final long serialVersionUID = 1L;

    final Map<String, Object> properties = new LinkedHashMap<>();

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
