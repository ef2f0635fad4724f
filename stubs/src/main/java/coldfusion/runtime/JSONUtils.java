package coldfusion.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host server's JSONUtils: reads script values as plain Java data.
 */
public class JSONUtils {

    /**
     * The properties of a component instance, as a plain map.
     */
    public static Map<String, Object> getCFCDataAsMap(TemplateProxy component) {
        return new LinkedHashMap<>(component.properties);
    }
}
