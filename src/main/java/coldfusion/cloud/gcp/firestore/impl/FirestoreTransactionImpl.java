/*
 * Adapts a Firestore Transaction to the runtime's FirestoreTransaction interface and wraps each
 * public call in performance monitoring. Each monitored method opens a record from the shared tag
 * list and keeps a status string that starts as "Success" and is set to "Failure" by any catch. It
 * closes the record in a finally block, so the record is ended whether the call returns or throws.
 * Reads return a Future built from the library's asynchronous result plus a converter from
 * FirestoreUtils. Writes return a new wrapper around the Transaction the library hands back, so
 * calls can be chained. Arguments arrive as interface types and are cast to this package's impl
 * classes to reach the library references.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.FirestoreQuery;
import coldfusion.cloud.gcp.firestore.FirestoreTransaction;
import coldfusion.cloud.gcp.firestore.codecs.FirestoreSerializer;
import coldfusion.cloud.gcp.firestore.pmt.util.GCPFirestoreApis;
import coldfusion.cloud.gcp.firestore.pmt.util.PMTUtilForGCPFirestore;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.runtime.Array;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.MethodUnsupportedParameterException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.async.Future;
import coldfusion.util.RB;

import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.SetOptions;
import com.google.cloud.firestore.Transaction;

import java.util.Map;
import java.util.Objects;

public class FirestoreTransactionImpl implements FirestoreTransaction {

    /**
     * The library transaction that every read and write in this wrapper goes to.
     */
    private final Transaction transaction;

    /**
     * Base tags naming the service. Each call passes this list to startGCPFirestoreMonitoring and
     * hands the list that comes back to the matching end call. Every wrapper gets its own list,
     * including the wrappers returned by the write methods.
     */
    private TagAttributeList tagAttributeList = new TagAttributeList("service", CloudServiceName.FIRESTORE.name());

    public FirestoreTransactionImpl(Transaction transaction){
        this.transaction = transaction;
    }

    /**
     * Shared precondition check for create, set and update. A null reference fails first, then
     * null data fails with a message naming "transaction" and the operation, such as "set". The
     * ValidationException is unchecked, so the caller's RuntimeException catch passes it to
     * HandleFirestoreException.
     */
    private void validateArguments(FirestoreDocumentReference documentReference, Map<?, ?> data, String funcName){
        if (Objects.isNull(documentReference)){
            throw new ValidationException(RB.getString(FirestoreTransactionImpl.class, "DOCUMENT_REFERENCE_NULL"));
        }
        if (Objects.isNull(data)){
            throw new ValidationException(RB.getString(FirestoreTransactionImpl.class, "ATOMIC_DATA_NULL", "transaction", funcName));
        }
    }

    @Override
    public Future getDocument(FirestoreDocumentReference documentReference){

        // Monitoring starts before validation, so a null argument is still recorded, with status
        // "Failure".
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.get, tagAttributeList);
        String status = "Success";

        try {
            // This ValidationException is unchecked because the method has no throws clause, so
            // the catch below also handles it and throws what HandleFirestoreException returns.
            if (Objects.isNull(documentReference)){
                status = "Failure";
                throw new ValidationException(RB.getString(FirestoreTransactionImpl.class, "DOCUMENT_REFERENCE_NULL"));
            }
            // The cast assumes the reference was made by this package; any other implementation
            // raises ClassCastException, which the RuntimeException catch converts. The Future
            // pairs the pending snapshot with a converter to a struct.
            return new Future(transaction.get(ReferenceGetter.getDocumentReference((FirestoreDocumentReferenceImpl) documentReference)), FirestoreUtils.getDocumentSnapshotStruct());
        }catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            // Runs after the return value or exception has been produced, so status reflects the
            // outcome; the read is recorded under the get API with a "get" response map.
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.get, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
        }

    }

    @Override
    public Future runQuery(FirestoreQuery query){

        // Recorded under the same get API name as getDocument, so single-document reads and query
        // reads share one monitoring name.
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.get, tagAttributeList);
        String status = "Success";

        try {
            if (Objects.isNull(query)){
                status = "Failure";
                throw new ValidationException(RB.getString(FirestoreTransactionImpl.class, "QUERY_NULL"));
            }
            // Same path as getDocument, but the query is unwrapped through ReferenceGetter and the
            // result is converted as a query snapshot struct.
            return new Future(transaction.get(ReferenceGetter.getQuery((FirestoreQueryImpl) query)), FirestoreUtils.getQuerySnapshotStruct());
        }catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.get, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
        }

    }

    /**
     * Turns a runtime Array of reference wrappers into the library array that getAll needs,
     * keeping the order. A null Array throws ValidationException, and an empty one gives a
     * zero-length array. Any element that is not a FirestoreDocumentReferenceImpl stops the loop
     * with MethodUnsupportedParameterException naming its index; for example, [ref, "x"] fails at
     * index 1.
     */
    private DocumentReference[] getReferencesArray(Array documentReferences){
        if (Objects.nonNull(documentReferences)){

            DocumentReference[] referencesArray = new DocumentReference[documentReferences.size()];
            for(int i=0;i<documentReferences.size();i++) {
                if(!(documentReferences.get(i) instanceof FirestoreDocumentReferenceImpl)){
                    throw new MethodUnsupportedParameterException("first", "getAll of transaction", "document references but found something else at index " + i);
                }
                referencesArray[i] = ((FirestoreDocumentReferenceImpl) documentReferences.get(i)).getReference();
            }
            return referencesArray;
        }
        throw new ValidationException(RB.getString(FirestoreTransactionImpl.class, "DOCUMENT_REFERENCES_NULL"));
    }

    @Override
    public Future getAll(Array documentReferences){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.getAll, tagAttributeList);
        String status = "Success";

        try {
            // The conversion runs inside the try, so its exceptions are counted as failures and
            // sent through HandleFirestoreException like library errors.
            return new Future(transaction.getAll(getReferencesArray(documentReferences)), FirestoreUtils.documentSnapshotList());
        }catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.getAll, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
        }
    }

    @Override
    public Future getAll(Array documentReferences, Array mask){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.getAll, tagAttributeList);
        String status = "Success";

        try {
            // The mask Array is turned into a library field mask, so the returned snapshots carry
            // only the named fields.
            return new Future(transaction.getAll(getReferencesArray(documentReferences), FirestoreUtils.getFieldMask(mask)), FirestoreUtils.documentSnapshotList());
        }catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.getAll, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
        }
    }


    @Override
    public boolean hasTransactionId(){
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.hasTransactionId, tagAttributeList);
        String status = "Success";

        try {
            return transaction.hasTransactionId();
        }catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            // Unlike the reads, this uses the single-argument response map.
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.hasTransactionId, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreTransaction create(FirestoreDocumentReference documentReference, Map<?, ?> data){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.create, tagAttributeList);
        String status = "Success";

        try {
            // Validation runs inside the try, so a null reference or null data is recorded with
            // status "Failure".
            validateArguments(documentReference, data,"create");
            // A component instance is first turned into a Map of its data, so it follows the same
            // path as a plain struct.
            if (data instanceof TemplateProxy){
                data = JSONUtils.getCFCDataAsMap((TemplateProxy) data);
            }
            // Data passes through two steps: FieldTypecastUtil yields a String-keyed map, and
            // FirestoreSerializer converts its values for Firestore. The Transaction the library
            // returns is wrapped anew so the caller can chain further writes.
            return new FirestoreTransactionImpl(transaction.create(((FirestoreDocumentReferenceImpl) documentReference).getReference(), FirestoreSerializer.serializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(data))));
        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(RB.getString(FirestoreTransactionImpl.class, "PROVIDED_INCORRECT_INPUT", "create"), e);
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.create, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreTransaction set(FirestoreDocumentReference documentReference, Map<?, ?> data){
        // The two-argument form sets merge to false, so the document is fully overwritten.
        return set(documentReference, data, false);
    }

    @Override
    public FirestoreTransaction set(FirestoreDocumentReference documentReference, Map<?, ?> data, boolean merge){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.set, tagAttributeList);
        String status = "Success";

        try {
            validateArguments(documentReference, data,"set");
            if (data instanceof TemplateProxy){
                data = JSONUtils.getCFCDataAsMap((TemplateProxy) data);
            }
            // With SetOptions.merge(), only the given fields are written into an existing
            // document; without it, the document is replaced by data.
            if (merge) {
                return new FirestoreTransactionImpl(transaction.set(((FirestoreDocumentReferenceImpl) documentReference).getReference(), FirestoreSerializer.serializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(data)), SetOptions.merge()));
            } else {
                return new FirestoreTransactionImpl(transaction.set(((FirestoreDocumentReferenceImpl) documentReference).getReference(), FirestoreSerializer.serializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(data))));
            }
        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(RB.getString(FirestoreTransactionImpl.class, "PROVIDED_INCORRECT_INPUT", "set"), e);

        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.set, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreTransaction update(FirestoreDocumentReference documentReference, Map<?, ?> data){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.update, tagAttributeList);
        String status = "Success";

        try {
            validateArguments(documentReference, data,"update");
            // Same conversion as create, so update takes a component instance as well as a struct.
            if (data instanceof TemplateProxy){
                data = JSONUtils.getCFCDataAsMap((TemplateProxy) data);
            }
            return new FirestoreTransactionImpl(transaction.update(((FirestoreDocumentReferenceImpl) documentReference).getReference(), FirestoreSerializer.serializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(data))));

        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(RB.getString(FirestoreTransactionImpl.class, "PROVIDED_INCORRECT_INPUT", "update"), e);

        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.update, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreTransaction delete(FirestoreDocumentReference documentReference){

        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.delete, tagAttributeList);
        String status = "Success";

        try {
            // Delete takes no data, so it checks only the reference instead of calling
            // validateArguments.
            if (Objects.isNull(documentReference)){
                status = "Failure";
                throw new ValidationException(RB.getString(FirestoreTransactionImpl.class, "DOCUMENT_REFERENCE_NULL"));
            }
            return new FirestoreTransactionImpl(transaction.delete(((FirestoreDocumentReferenceImpl) documentReference).getReference()));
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
            // Counts the writes queued on the wrapped transaction, which the library's write
            // methods add to.
            return transaction.getMutationsSize();
        }catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.getMutationSize, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }
}
