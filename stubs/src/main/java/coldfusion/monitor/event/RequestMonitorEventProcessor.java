package coldfusion.monitor.event;

import coldfusion.monitor.util.RequestMonitorData;

import java.util.Map;

/**
 * Stand-in for the host server's RequestMonitorEventProcessor: records the start and the end of a
 * function on the current request's monitor data.
 */
public class RequestMonitorEventProcessor {

    public static void onFunctionStart(String functionName, Object template, boolean builtIn) {
        record(new RequestMonitorData.Event(true, functionName, null));
    }

    public static void onFunctionEnd(String functionName, Object template, Map<String, Object> attributes, boolean builtIn) {
        record(new RequestMonitorData.Event(false, functionName, attributes));
    }

    private static void record(RequestMonitorData.Event event) {
        RequestMonitorData data = RequestMonitorData.getCurrent();
        if (data != null) {
            data.addEvent(event);
        }
    }
}
