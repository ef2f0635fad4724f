/*
 * Attribute keys that PMTUtilForGCPFirestore adds to a monitored call's tag attribute list, for
 * the operation type and the query filter.
 */
package coldfusion.cloud.gcp.firestore.pmt.util;

import coldfusion.monitor.util.MonitorConstants;

public class GCPFirestoreMonitoringConstants implements MonitorConstants {
    public static final String OPERATIONTYPE = "OperationType";
    public static final String SUCCESS = "Success";
    public static final String DOCUMENT = "document";
    public static final String QUERYFILTER = "QueryFilter";
  
}
