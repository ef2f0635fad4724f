package coldfusion.monitor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host server's RequestMonitorData: the monitor data of the request that a
 * thread serves (none when the request is not monitored), keeping the events it gets.
 */
public class RequestMonitorData {

    private static final ThreadLocal<RequestMonitorData> CURRENT = new ThreadLocal<>();

    private final boolean monitor;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public RequestMonitorData(boolean monitor) {
        this.monitor = monitor;
    }

    public static RequestMonitorData getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(RequestMonitorData data) {
        CURRENT.set(data);
    }

    public boolean doMonitor() {
        return monitor;
    }

    public void addEvent(Event event) {
        events.add(event);
    }

    public List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /**
     * A start or end of a monitored function, with its attributes.
     */
    public static class Event {
        public final boolean start;
        public final String functionName;
        public final Map<String, Object> attributes;

        public Event(boolean start, String functionName, Map<String, Object> attributes) {
            this.start = start;
            this.functionName = functionName;
            this.attributes = attributes;
        }
    }
}
