/*
 * Captures a user-defined callback together with copies of the request's page and fusion contexts
 * when constructed. Each execute call submits the callback, with the given arguments, to the
 * shared Executor and returns its Future.
 */
package coldfusion.cloud.gcp.firestore.util;

import coldfusion.cloud.Executor;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.CallableUDFMethod;

import java.util.concurrent.Future;

public class CallBackExecutor {

    private final UDFMethod callback;
    private NeoPageContext neoPageContext;
    private final RequestMonitorData rmd;
    private FusionContext fusionContext;

    public CallBackExecutor(final UDFMethod callback, final FusionContext fcontext, final NeoPageContext pageContext, RequestMonitorData rmd) {
        this.callback = callback;
        try {
            // The page context, the fusion context and its hidden scope are all cloned, and the
            // cloned fusion context is then set on the cloned page context so that the two copies
            // refer to each other.
            neoPageContext = (NeoPageContext) pageContext.clone();
            fusionContext = (FusionContext) fcontext.clone();
            fusionContext.hiddenScope = (Scope) fcontext.hiddenScope.clone();
            neoPageContext.setFusionContext(fusionContext);
        } catch (Exception e) {
            // If any clone step throws, both fields fall back to the caller's original contexts,
            // even when the page context clone had already succeeded.
            neoPageContext = pageContext;
            fusionContext = fcontext;
        }
        this.rmd = rmd;
    }

    public Future<?> execute(Object[] args) {
        // Each call builds a new CallableUDFMethod, but every call from this instance reuses the
        // same context objects.
        CallableUDFMethod callableUDFMethod = new CallableUDFMethod(callback, args, fusionContext, neoPageContext, rmd);
        return Executor.getInstance().submit(callableUDFMethod);
    }

}
