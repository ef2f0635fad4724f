package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;

/**
 * Stand-in for the host server's FusionContext: the context of the request that a thread serves.
 */
public class FusionContext implements Cloneable {

    private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

    public NeoPageContext pageContext = new NeoPageContext();
    public Scope hiddenScope = new Scope();

    public FusionContext() {
        pageContext.setFusionContext(this);
    }

    public static FusionContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(FusionContext context) {
        CURRENT.set(context);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
