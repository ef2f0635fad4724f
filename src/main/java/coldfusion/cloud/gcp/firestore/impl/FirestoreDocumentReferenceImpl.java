/*
 * Wraps a Firestore DocumentReference so that each document operation runs between a start and an
 * end monitoring call, and client errors are rethrown through
 * FirestoreUtils.HandleFirestoreException. Every public method has the same shape: start
 * monitoring with the shared tag list, run the operation inside try, set status to "Failure" in a
 * catch, and end monitoring in finally. The end call therefore reports the outcome and an
 * HTTP-style verb whether the method returns or throws. Writes check the input map, turn a
 * component instance into a map, and then serialize it. They return a Future around the client's
 * pending result with a converter. Child and parent collections come back as
 * FirestoreCollectionReferenceImpl wrappers, and snapshot listeners pass FirestoreDocumentSnapshot
 * objects to user callbacks.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.firestore.FirestoreCollectionReference;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.codecs.FirestoreSerializer;
import coldfusion.cloud.gcp.firestore.pmt.util.GCPFirestoreApis;
import coldfusion.cloud.gcp.firestore.pmt.util.PMTUtilForGCPFirestore;
import coldfusion.cloud.gcp.firestore.util.CallBackExecutor;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Array;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;
import coldfusion.util.RB;

import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.FieldMask;
import com.google.cloud.firestore.ListenerRegistration;
import com.google.cloud.firestore.Precondition;
import com.google.cloud.firestore.SetOptions;

import java.util.Map;
import java.util.Objects;

public class FirestoreDocumentReferenceImpl implements FirestoreDocumentReference {

    /**
     * Every operation on this wrapper delegates to this client reference; it is fixed at
     * construction.
     */
    private final DocumentReference reference;
    /**
     * Shared by every call on this instance, and it is extended once with the document id in the
     * constructor. Per-call attributes come back from startGCPFirestoreMonitoring instead.
     */
    private TagAttributeList tagAttributeList = new TagAttributeList( "service", CloudServiceName.FIRESTORE.name() );

    /**
     * The field initializer runs before this body, so the shared list already has the service tag
     * when the document id is added. A null reference fails here with a NullPointerException from
     * getId().
     */
    public FirestoreDocumentReferenceImpl(DocumentReference documentReference) {
        this.reference = documentReference;
        this.tagAttributeList.addTagAttribute( "document", this.reference.getId() );
    }

    /**
     * Package-private, so other classes in this package can reach the raw client reference that
     * the public interface does not expose.
     */
    DocumentReference getReference() {
        return reference;
    }

    @Override
    public String getId() {
        // The list returned here is the one handed to endGCPFirestoreMonitoring in finally, which
        // pairs the start and end of this one call under the same API name.
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.getId, tagAttributeList );
        // Stays "Success" unless a catch changes it; finally reads it after the return value or
        // thrown exception is already decided.
        String status = "Success";
        try {
            return reference.getId();
        } catch (RuntimeException e) {
            status = "Failure";
            // The helper builds the exception and it is thrown here; finally still runs
            // afterwards, so monitoring records "Failure".
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore
                .endGCPFirestoreMonitoring( GCPFirestoreApis.getId, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap( status ) );
        }
    }

    @Override
    public String getPath() {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.getPath, tagAttributeList );
        String status = "Success";
        try {
            return reference.getPath();
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore
                .endGCPFirestoreMonitoring( GCPFirestoreApis.getPath, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap( status ) );
        }
    }

    @Override
    public FirestoreCollectionReference getParent() {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.getParent, tagAttributeList );
        String status = "Success";
        try {
            // A new wrapper is created on every call, so two calls return distinct objects for the
            // same parent collection.
            return new FirestoreCollectionReferenceImpl( reference.getParent() );
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.getParent, tempAttributeList,
                PMTUtilForGCPFirestore.getMonitoringResponseMap( status ) );
        }
    }

    @Override
    public FirestoreCollectionReference collection(String path) {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.collection, tagAttributeList );
        String status = "Success";
        try {
            // A null or empty path is rejected before the client is called, using a localized
            // message instead of whatever the client would report.
            if (FirestoreUtils.isNullOrEmpty( path ))
                throw new ValidationException( RB.getString( FirestoreDocumentReferenceImpl.class, "COLLECTION_PATH_NULL_EMPTY" ) );
            return new FirestoreCollectionReferenceImpl( reference.collection( path ) );
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.collection, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap( status ) );
        }
    }

    @Override
    public Future create(Map<?, ?> data) {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.create, tagAttributeList );
        String status = "Success";
        try {
            // Validation runs on the argument as passed, before any component-to-map conversion.
            FirestoreUtils.validateDocumentData( data, "create" );
            // A component instance is flattened into a map first, so the typecast and serializer
            // below only ever see plain maps.
            if (data instanceof TemplateProxy) {
                data = JSONUtils.getCFCDataAsMap( (TemplateProxy) data );
            }
            // Pipeline: coerce keys and values to a String-to-Object map, serialize for Firestore,
            // start the client's create, and wrap the pending result with the write-result
            // converter. The method returns without waiting for the write.
            return new Future(
                reference.create( FirestoreSerializer.serializeMap( FieldTypecastUtil.INSTANCE.getStringObjectMapProperty( data ) ) ),
                FirestoreUtils.getWriteResultConverter() );
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is caught before the general RuntimeException so bad input
            // gets the localized incorrect-input message naming "create". Java would reject the
            // reverse order, because the subclass catch would then be unreachable.
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( RB.getString( FirestoreDocumentReferenceImpl.class, "PROVIDED_INCORRECT_INPUT", "create" ), e );
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            // Reported as "post"; set and update report "put", reads report "get", and deletes
            // report "delete".
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.create, tempAttributeList,
                PMTUtilForGCPFirestore.getMonitoringResponseMap( "post", status ) );
        }
    }

    @Override
    public Future set(Map<?, ?> data) {
        // Delegates with merge false, so the map replaces the whole document.
        return set( data, false );
    }

    @Override
    public Future set(Map<?, ?> data, boolean merge) {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.set, tagAttributeList );
        String status="Success";
        try {
            FirestoreUtils.validateDocumentData( data, "set" );
            if (data instanceof TemplateProxy) {
                data = JSONUtils.getCFCDataAsMap( (TemplateProxy) data );
            }
            // With merge true, SetOptions.merge() makes the client write only the fields present
            // in the map and keep the document's other fields.
            if (merge) {
                return new Future( reference.set( FirestoreSerializer.serializeMap( FieldTypecastUtil.INSTANCE.getStringObjectMapProperty( data ) ),
                    SetOptions.merge() ), FirestoreUtils.getWriteResultConverter() );
            }
            return new Future(
                reference.set( FirestoreSerializer.serializeMap( FieldTypecastUtil.INSTANCE.getStringObjectMapProperty( data ) ) ),
                FirestoreUtils.getWriteResultConverter() );
        } catch (IllegalArgumentException e) {
            status="Failure";
            throw FirestoreUtils.HandleFirestoreException( RB.getString( FirestoreDocumentReferenceImpl.class, "PROVIDED_INCORRECT_INPUT", "set" ), e );
        } catch (RuntimeException e) {
            status="Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore
                .endGCPFirestoreMonitoring( GCPFirestoreApis.set, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap( "put", status ) );
        }
    }

    @Override
    public Future getDocument() {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.getDocument, tagAttributeList );
        String status = "Success";
        try {
            // Paired with the snapshot converter, not the write-result converter that the write
            // methods use.
            return new Future( reference.get(), FirestoreUtils.getDocumentSnapshotStruct() );
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.getDocument, tempAttributeList,
                PMTUtilForGCPFirestore.getMonitoringResponseMap( "get", status ) );
        }
    }

    @Override
    public Future getDocument(Array fields) {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.getDocument, tagAttributeList );
        String status = "Success";
        try {
            // The field mask built from the array limits which fields the client reads. Both
            // getDocument overloads report under the same API name, so monitoring cannot tell them
            // apart.
            FieldMask fieldMask = FirestoreUtils.getFieldMask( fields );
            return new Future( reference.get( fieldMask ), FirestoreUtils.getDocumentSnapshotStruct() );
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.getDocument, tempAttributeList,
                PMTUtilForGCPFirestore.getMonitoringResponseMap( "get", status ) );
        }
    }

    @Override
    public Array listCollections() {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.listCollections, tagAttributeList );
        String status = "Success";
        try {
            // Unlike the other operations, this one runs synchronously and returns an Array, not a
            // Future. A document with no subcollections yields an empty array.
            Array result = new Array();
            // Iteration runs inside try, so an error raised partway through is reported as
            // "Failure" and nothing is returned.
            reference.listCollections()
                .forEach( colRef -> result.addElement( new FirestoreCollectionReferenceImpl( colRef ) ) );
            return result;
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.listCollections, tempAttributeList,
                PMTUtilForGCPFirestore.getMonitoringResponseMap( "get", status ) );
        }
    }

    @Override
    public Future update(Map<?, ?> fields) {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.update, tagAttributeList );
        String status = "Success";
        try {
            FirestoreUtils.validateDocumentData( fields, "update" );
            if (fields instanceof TemplateProxy) {
                fields = JSONUtils.getCFCDataAsMap( (TemplateProxy) fields );
            }
            // Unlike set, the client's update fails when the document does not exist. That outcome
            // reaches the caller through the Future, not through this method's catch blocks.
            return new Future( reference.update(
                FirestoreSerializer.serializeMap( FieldTypecastUtil.INSTANCE.getStringObjectMapProperty( fields ) ) ),
                FirestoreUtils.getWriteResultConverter() );
        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( RB.getString( FirestoreDocumentReferenceImpl.class, "PROVIDED_INCORRECT_INPUT", "update" ), e );
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.update, tempAttributeList,
                PMTUtilForGCPFirestore.getMonitoringResponseMap( "put", status ) );
        }
    }

    @Override
    public Future update(Map<?, ?> fields, OleDateTime lastupdateTime) {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.update, tagAttributeList );
        String status = "Success";
        try {
            FirestoreUtils.validateDocumentData( fields, "update" );
            if (fields instanceof TemplateProxy) {
                fields = JSONUtils.getCFCDataAsMap( (TemplateProxy) fields );
            }
            // The timestamp becomes a client Precondition that is sent with the write, so the
            // client applies the update only conditionally. A rejected precondition also surfaces
            // through the Future.
            Precondition precondition = FirestoreUtils.getPrecondition( lastupdateTime );
            return new Future(
                reference.update( FirestoreSerializer.serializeMap( FieldTypecastUtil.INSTANCE.getStringObjectMapProperty( fields ) ), precondition ),
                FirestoreUtils.getWriteResultConverter() );
        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( RB.getString( FirestoreDocumentReferenceImpl.class, "PROVIDED_INCORRECT_INPUT", "update" ), e );
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.update, tempAttributeList,
                PMTUtilForGCPFirestore.getMonitoringResponseMap( "put", status ) );
        }
    }

    @Override
    public Future delete() {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.delete, tagAttributeList );
        String status = "Success";
        try {
            // The delete is only started here; its result arrives through the Future with the
            // write-result converter.
            return new Future( reference.delete(), FirestoreUtils.getWriteResultConverter() );
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.delete, tempAttributeList,
                PMTUtilForGCPFirestore.getMonitoringResponseMap( "delete", status ) );
        }
    }

    @Override
    public Future delete(OleDateTime lastUpdateTime) {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.delete, tagAttributeList );
        String status = "Success";
        try {
            // Uses the same precondition conversion as conditional update, so a delete can be tied
            // to the document's last-update time.
            Precondition precondition = FirestoreUtils.getPrecondition( lastUpdateTime );
            return new Future( reference.delete( precondition ), FirestoreUtils.getWriteResultConverter() );
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.delete, tempAttributeList,
                PMTUtilForGCPFirestore.getMonitoringResponseMap( "delete", status ) );
        }
    }

    @Override
    public ListenerRegistration addSnapshotListener(UDFMethod onSuccess, UDFMethod onFailure) {
        TagAttributeList tempAttributeList =
            PMTUtilForGCPFirestore.startGCPFirestoreMonitoring( GCPFirestoreApis.addSnapshotListener, tagAttributeList );
        String status = "Success";
        try {
            // Both callbacks are checked before any handler is built or listener registered, so a
            // missing callback leaves nothing attached to the document.
            if (Objects.isNull( onSuccess )) {
                status = "Failure";
                throw new ValidationException( RB.getString( FirestoreDocumentReferenceImpl.class, "SUCCESS_METHOD_NULL" ) );
            }
            if (Objects.isNull( onFailure )) {
                status = "Failure";
                throw new ValidationException( RB.getString( FirestoreDocumentReferenceImpl.class, "FAILURE_METHOD_NULL" ) );
            }
            // The listener fires later, outside this request's call stack. The current
            // FusionContext, page context and request monitor data are captured now and given to
            // each executor so the callbacks can run in that context.
            CallBackExecutor successHandler =
                new CallBackExecutor( onSuccess, FusionContext.getCurrent(), FusionContext.getCurrent().pageContext, RequestMonitorData.getCurrent() );
            CallBackExecutor failureHandler =
                new CallBackExecutor( onFailure, FusionContext.getCurrent(), FusionContext.getCurrent().pageContext, RequestMonitorData.getCurrent() );
            // Monitoring ends when registration returns, not per event. The caller keeps the
            // returned ListenerRegistration to stop the listener.
            return reference.addSnapshotListener( (documentSnapshot, firestoreException) -> {
                Object args[] = new Object[1];
                // The snapshot is checked first. If both arguments are null, neither callback
                // runs.
                if(documentSnapshot != null) {
                    args[0] = new FirestoreDocumentSnapshot( documentSnapshot );
                    successHandler.execute( args );
                } else if (firestoreException != null) {
                    // The converted exception is passed to the failure callback as its argument
                    // and is not thrown, because there is no caller on this path to catch it.
                    args[0] = FirestoreUtils.HandleFirestoreException( firestoreException.getMessage(), firestoreException );
                    failureHandler.execute( args );
                }
            } );
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException( e.getMessage(), e );
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring( GCPFirestoreApis.addSnapshotListener, tempAttributeList,
                PMTUtilForGCPFirestore.getMonitoringResponseMap( "get", status ) );
        }
    }

}
