package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the host server's RB: reads a message from the RB.properties file in a class's
 * package and fills in its arguments.
 */
public class RB {

    public static String getString(Class<?> owner, String key, Object... args) {
        ResourceBundle bundle = ResourceBundle.getBundle(owner.getPackageName() + ".RB", java.util.Locale.ROOT,
                owner.getClassLoader());
        return MessageFormat.format(bundle.getString(key), args);
    }
}
