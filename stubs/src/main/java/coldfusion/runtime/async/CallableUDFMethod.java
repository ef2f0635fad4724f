package coldfusion.runtime.async;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.concurrent.Callable;

/**
 * Stand-in for the host server's CallableUDFMethod: runs a script function with its arguments on
 * another thread, with the captured request context and monitor data current there.
 */
public class CallableUDFMethod implements Callable<Object> {

    private final UDFMethod method;
    private final Object[] args;
    private final FusionContext fusionContext;
    private final RequestMonitorData requestMonitorData;

    public CallableUDFMethod(UDFMethod method, Object[] args, FusionContext fusionContext, NeoPageContext pageContext,
                             RequestMonitorData requestMonitorData) {
        this.method = method;
        this.args = args;
        this.fusionContext = fusionContext;
        this.requestMonitorData = requestMonitorData;
        fusionContext.pageContext = pageContext;
    }

    @Override
    public Object call() throws Exception {
        FusionContext previousContext = FusionContext.getCurrent();
        RequestMonitorData previousMonitorData = RequestMonitorData.getCurrent();
        FusionContext.setCurrent(fusionContext);
        RequestMonitorData.setCurrent(requestMonitorData);
        try {
            return method.invoke(args);
        } finally {
            FusionContext.setCurrent(previousContext);
            RequestMonitorData.setCurrent(previousMonitorData);
        }
    }
}
