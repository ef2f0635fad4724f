package coldfusion.monitor.util;

/**
 * Stand-in for the host server's MonitorConstants: the names shared by request monitoring.
 */
public interface MonitorConstants {
}
