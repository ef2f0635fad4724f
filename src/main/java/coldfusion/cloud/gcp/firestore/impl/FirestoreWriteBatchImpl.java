/*
 * Adapts a Firestore WriteBatch to the runtime's FirestoreWriteBatch interface. Create, set,
 * update and delete queue writes and return a new wrapper for chaining, and commit sends the
 * queued writes. Each method follows one monitoring pattern: start a record from the tag list,
 * keep a status that any catch sets to "Failure", and end the record in finally. Input maps,
 * including component instances, are converted to String-keyed maps and serialized before they
 * reach the batch. Nothing is sent before commit, whose Future converts the library's write
 * results into a list.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.FirestoreWriteBatch;
import coldfusion.cloud.gcp.firestore.codecs.FirestoreSerializer;
import coldfusion.cloud.gcp.firestore.pmt.util.GCPFirestoreApis;
import coldfusion.cloud.gcp.firestore.pmt.util.PMTUtilForGCPFirestore;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.async.Future;
import coldfusion.util.RB;

import com.google.cloud.firestore.SetOptions;
import com.google.cloud.firestore.WriteBatch;

import java.util.Map;
import java.util.Objects;

public class FirestoreWriteBatchImpl implements FirestoreWriteBatch {

    /**
     * The library batch that holds queued writes until commit.
     */
    private final WriteBatch writeBatch;

    /**
     * Base tags naming the service. Each call hands this list to startGCPFirestoreMonitoring and
     * passes the list it gets back to the matching end call; each wrapper gets its own copy.
     */
    private TagAttributeList tagAttributeList = new TagAttributeList("service", CloudServiceName.FIRESTORE.name());

    public FirestoreWriteBatchImpl(WriteBatch writeBatch){
        this.writeBatch = writeBatch;
    }

    @Override
    public Future commit() {

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.commit, tagAttributeList);
        String status = "Success";

        try {
            // The Future wraps the library's asynchronous commit result with a converter to a list
            // of write results. The catch sees only exceptions raised while starting the commit or
            // building the Future.
            return new Future(writeBatch.commit(), FirestoreUtils.getWriteResultListConverter());
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            // The commit is recorded with a "put" response map, while the write methods below use
            // the single-argument form.
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.commit, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("put", status));
        }
    }

    /**
     * Null checks for create, set and update. The reference is checked first, then the data, with
     * a message naming "batch" and the operation. ValidationException is unchecked, so the
     * caller's RuntimeException catch converts it.
     */
    private void validateArguments(FirestoreDocumentReference documentReference, Map<?, ?> data, String funcName){
        if (Objects.isNull(documentReference)){
            throw new ValidationException(RB.getString(FirestoreWriteBatchImpl.class, "DOCUMENT_REFERENCE_NULL"));
        }
        if (Objects.isNull(data)){
            throw new ValidationException(RB.getString(FirestoreWriteBatchImpl.class, "ATOMIC_DATA_NULL", "batch", funcName));
        }
    }

    @Override
    public FirestoreWriteBatch create(FirestoreDocumentReference documentReference, Map<?, ?> data){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.create, tagAttributeList);
        String status = "Success";

        try {
            // Validation sits inside the try, so bad arguments are recorded with status "Failure".
            validateArguments(documentReference, data,"create");
            // A component instance is turned into a Map of its data before the typecast step.
            if (data instanceof TemplateProxy){
                data = JSONUtils.getCFCDataAsMap((TemplateProxy) data);
            }
            // In the library, create, unlike set, makes the commit fail if the document already
            // exists. The returned batch is wrapped anew so calls can be chained.
            return new FirestoreWriteBatchImpl(writeBatch.create(((FirestoreDocumentReferenceImpl) documentReference).getReference(), FirestoreSerializer.serializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(data))));
        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(RB.getString(FirestoreWriteBatchImpl.class, "PROVIDED_INCORRECT_INPUT", "create"), e);
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.create, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }

    }

    @Override
    public FirestoreWriteBatch set(FirestoreDocumentReference documentReference, Map<?, ?> data){
        // Defaults merge to false, meaning a full overwrite of the document.
        return set(documentReference, data, false);
    }

    @Override
    public FirestoreWriteBatch set(FirestoreDocumentReference documentReference, Map<?, ?> data, boolean merge){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.set, tagAttributeList);
        String status = "Success";

        try {
            validateArguments(documentReference, data,"set");
            if (data instanceof TemplateProxy){
                data = JSONUtils.getCFCDataAsMap((TemplateProxy) data);
            }
            // With merge, only the supplied fields are written into the existing document;
            // otherwise data replaces the whole document.
            if (merge) {
                return new FirestoreWriteBatchImpl(writeBatch.set(((FirestoreDocumentReferenceImpl) documentReference).getReference(), FirestoreSerializer.serializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(data)), SetOptions.merge()));
            } else {
                return new FirestoreWriteBatchImpl(writeBatch.set(((FirestoreDocumentReferenceImpl) documentReference).getReference(), FirestoreSerializer.serializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(data))));
            }
        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(RB.getString(FirestoreWriteBatchImpl.class, "PROVIDED_INCORRECT_INPUT", "set"), e);
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.set, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreWriteBatch update(FirestoreDocumentReference documentReference, Map<?, ?> data){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.update, tagAttributeList);
        String status = "Success";

        try {
            validateArguments(documentReference, data,"update");
            if (data instanceof TemplateProxy){
                data = JSONUtils.getCFCDataAsMap((TemplateProxy) data);
            }
            // Same conversion pipeline as create and set; update changes only the given fields.
            return new FirestoreWriteBatchImpl(writeBatch.update(((FirestoreDocumentReferenceImpl) documentReference).getReference(), FirestoreSerializer.serializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(data))));
        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(RB.getString(FirestoreWriteBatchImpl.class, "PROVIDED_INCORRECT_INPUT", "update"), e);
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.update, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreWriteBatch delete(FirestoreDocumentReference documentReference){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.delete, tagAttributeList);
        String status = "Success";

        try {
            // Delete takes no data, so only the reference is checked, inline rather than through
            // validateArguments.
            if (Objects.isNull(documentReference)){
                status = "Failure";
                throw new ValidationException(RB.getString(FirestoreWriteBatchImpl.class, "DOCUMENT_REFERENCE_NULL"));
            }
            return new FirestoreWriteBatchImpl(writeBatch.delete(((FirestoreDocumentReferenceImpl) documentReference).getReference()));
        }catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.delete, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public int getMutationSize(){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.getMutationSize, tagAttributeList);
        String status = "Success";

        try {
            // Reports how many writes are queued on the wrapped batch so far.
            return writeBatch.getMutationsSize();
        }catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.getMutationSize, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }
}
