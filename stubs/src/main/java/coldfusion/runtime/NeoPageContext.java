package coldfusion.runtime;

import coldfusion.filter.FusionContext;

/**
 * Stand-in for the host server's NeoPageContext: the page that a request runs, tied to its
 * request context.
 */
public class NeoPageContext implements Cloneable {

    private FusionContext fusionContext;

    public void setFusionContext(FusionContext fusionContext) {
        this.fusionContext = fusionContext;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
