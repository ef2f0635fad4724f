package coldfusion.runtime;

/**
 * Stand-in for the host server's CFBoolean: a script boolean with the text it was given as.
 */
public class CFBoolean {

    private final String text;
    private final boolean value;

    public CFBoolean(String text, boolean value) {
        this.text = text;
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }
}
