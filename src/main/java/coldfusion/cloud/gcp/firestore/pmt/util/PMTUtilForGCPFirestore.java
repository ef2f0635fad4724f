/*
 * Wraps a monitored Firestore call in a pair of request-monitor events. The caller invokes
 * startGCPFirestoreMonitoring before the call and keeps the returned list. After the call it
 * passes that list to endGCPFirestoreMonitoring, with a response map built by
 * getMonitoringResponseMap. A null list from the start method makes the end method do nothing.
 * Before the end event, the list is tagged with a read, write or delete operation type, with the
 * query filter for query-building calls, and with the action and status code from the response
 * map.
 */
package coldfusion.cloud.gcp.firestore.pmt.util;

import coldfusion.monitor.Configuration;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;

import java.util.HashMap;
import java.util.Map;

public class PMTUtilForGCPFirestore {
    public static TagAttributeList startGCPFirestoreMonitoring(GCPFirestoreApis name, TagAttributeList tagAttributeList) {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        // Monitoring is skipped when no request monitor data is bound to the current thread or
        // when that data says not to monitor.
        if (rmd == null || !rmd.doMonitor()) {
            // A null return tells endGCPFirestoreMonitoring to skip the end event, so start and end
            // events stay paired.
            return null;
        }
        // The enum constant's name becomes the function name, and endGCPFirestoreMonitoring
        // reports the same name() so that the two events match.
        RequestMonitorEventProcessor.onFunctionStart(name.name(), null, true);
        // The caller must keep this list and pass it to endGCPFirestoreMonitoring; attributes are
        // added to it there.
        return TagAttributeList.getInstance(tagAttributeList);
    }

    public static void endGCPFirestoreMonitoring(GCPFirestoreApis name, TagAttributeList tempAttributeList, Map responseMap) {
        if (tempAttributeList == null) {
            return;
        }
        // A null response map skips tagging, but the end event still fires so that it pairs with
        // the start event.
        if(responseMap != null)
            updateTagAttributeList(name, tempAttributeList, responseMap);
        // The end event carries whatever attributes the list holds, which is nothing extra when
        // tagging was skipped or failed part way.
        RequestMonitorEventProcessor.onFunctionEnd(name.name(), null, TagAttributeList.getInstance(tempAttributeList).getTagAttributes(), true);
    }

    private static void updateTagAttributeList(GCPFirestoreApis name, TagAttributeList tempAttributeList, Map responseMap){
        // Any exception thrown while reading the monitor settings or adding attributes is caught
        // and ignored, so tagging errors do not reach the caller and the end event still fires.
        try {
            // When cloud service metrics are turned off in advanced monitoring, no attributes are
            // added at all, not even the action or the status code.
            if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isCloudServiceMetrics()) {
                return;
            }
            // Constants with no case here, such as batch, collection, commit or runTransaction,
            // get no OperationType or QueryFilter, but they still get the action and the status
            // code below.
            switch (name) {
                // These calls fetch documents or collections, so they are tagged "read" with no
                // query filter.
                case getAll:
                case listCollections:
                case listDocuments:
                case getDocument:
                case get:
                case runQuery:
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    break;
                // add, create, set and update are all tagged "write".
                case add:
                case create:
                case set:
                case update: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "write");
                    break;
                case delete: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "delete");
                    break;
                // select and every query-building call below are tagged "read", and QueryFilter is
                // set to the enum constant itself rather than to a string.
                case select: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.select);
                    break;
                case whereGreaterThan: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.whereGreaterThan);
                    break;
                case whereArrayContains: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.whereArrayContains);
                    break;
                case whereArrayContainsAny: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.whereArrayContainsAny);
                    break;
                case whereEqualTo: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.whereEqualTo);
                    break;
                case whereGreaterThanOrEqualTo: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.whereGreaterThanOrEqualTo);
                    break;
                case whereLessThan: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.whereLessThan);
                    break;
                case whereLessThanOrEqualTo: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.whereLessThanOrEqualTo);
                    break;
                case whereIn: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.whereIn);
                    break;
                case whereNotEqualTo: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.whereNotEqualTo);
                    break;
                case whereNotIn: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.whereNotIn);
                    break;
                case orderBy: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.orderBy);
                    break;
                case startAt: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.startAt);
                    break;
                case startAfter: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.startAfter);
                    break;
                case endAt: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.endAt);
                    break;
                case endBefore: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.endBefore);
                    break;
                case limit: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.limit);
                    break;
                case limitToLast: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.limitToLast);
                    break;
                case offset: tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.OPERATIONTYPE, "read");
                    tempAttributeList.addTagAttribute(GCPFirestoreMonitoringConstants.QUERYFILTER, GCPFirestoreApis.offset);
                    break;
            }
            // These keys match the ones getMonitoringResponseMap writes. For example,
            // getMonitoringResponseMap(null, "200") gives {status_code=200}, so only status_code
            // is added here.
            if (responseMap.get("action") != null) {
                tempAttributeList.addTagAttribute("action", responseMap.get("action"));
            }
            if (responseMap.get("status_code") != null) {
                tempAttributeList.addTagAttribute("status_code", responseMap.get("status_code"));
            }
        }catch (Exception ignored){

        }
    }

    /**
     * Builds the response map read by endGCPFirestoreMonitoring. A null argument leaves its key out
     * of the map, so an empty map adds no action or status code.
     */
    public static Map getMonitoringResponseMap(String action,String statusCode)
    {
        // The map is a new, mutable HashMap on each call, so callers may add further keys to it.
        Map responseMap = new HashMap();
        if(action != null)
            responseMap.put("action",action); //NOSONAR
        if(statusCode != null)
            responseMap.put("status_code",statusCode); //NOSONAR

        return responseMap;
    }

    /**
     * Same as the two-argument form called with a null action, so the map holds at most the
     * status_code key.
     */
    public static Map getMonitoringResponseMap(String statusCode)
    {
        Map responseMap = new HashMap();
        if(statusCode != null)
            responseMap.put("status_code",statusCode); //NOSONAR

        return responseMap;
    }
}
