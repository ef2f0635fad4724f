package coldfusion.runtime;

import java.util.ArrayList;

/**
 * Stand-in for the host server's Array: a script array.
 */
public class Array extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public void addElement(Object element) {
        add(element);
    }
}
