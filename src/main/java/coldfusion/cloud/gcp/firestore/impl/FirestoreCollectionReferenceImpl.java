/*
 * Wraps one SDK collection reference for CFML code, adding document creation, lookup and listing
 * on top of the query behavior inherited from FirestoreQueryImpl. Every method runs inside a
 * monitoring span whose tags name both the service and this collection's id. On a RuntimeException
 * it sets the span status to Failure, hands the exception to
 * FirestoreUtils.HandleFirestoreException and throws the result. Document-producing calls return
 * FirestoreDocumentReferenceImpl wrappers, and add returns a CFML Future whose result is converted
 * to a document reference.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.firestore.FirestoreCollectionReference;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.codecs.FirestoreSerializer;
import coldfusion.cloud.gcp.firestore.pmt.util.GCPFirestoreApis;
import coldfusion.cloud.gcp.firestore.pmt.util.PMTUtilForGCPFirestore;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.runtime.Array;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.async.Future;
import coldfusion.util.RB;

import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.DocumentReference;

import java.util.Map;

public class FirestoreCollectionReferenceImpl extends FirestoreQueryImpl implements FirestoreCollectionReference {

	private final CollectionReference reference;
	/**
	 * Per-instance tag list: the constructor adds the collection id, so spans from different
	 * collections can be told apart.
	 */
	private TagAttributeList tagAttributeList = new TagAttributeList("service", CloudServiceName.FIRESTORE.name());

	public FirestoreCollectionReferenceImpl(CollectionReference collectionReference) {
		super(collectionReference);
		this.reference = collectionReference;
		// Field initializers run after the super call and before this line, so the list already
		// exists when the id is added.
		tagAttributeList.addTagAttribute("collection", reference.getId());
	}

	@Override
	public String getId() {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.getId,
				tagAttributeList);
		String status = "Success";
		try {
			// Id and path both come from the wrapped reference; for a nested collection
			// users/alice/posts, the id is posts and the path is the whole string.
			return reference.getId();
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.getId, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
		}
	}


	@Override
	public String getPath() {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.getPath,
				tagAttributeList);
		String status = "Success";
		try {
			return reference.getPath();
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.getPath, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
		}
	}

	@Override
	public FirestoreDocumentReference getParent() {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.getParent,
				tagAttributeList);
		String status = "Success";
		try {
			DocumentReference documentReference = reference.getParent();
			// Root collections have no parent document, so the SDK's null is turned into an
			// exception, which the catch below reports as a Failure.
			if (documentReference == null)
				throw new RuntimeException("Root collections doesn't have parent document");
			return new FirestoreDocumentReferenceImpl(documentReference);
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.getParent, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
		}
	}


	@Override
	public Future add(Map<?, ?> data) {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.add,
				tagAttributeList);
		String status = "Success";
		try {
			// Input is validated first, while it may still be a CFC instance; only afterwards is a
			// CFC replaced by its data as a map.
			FirestoreUtils.validateDocumentData(data, "add");
			if (data instanceof TemplateProxy) {
				data = JSONUtils.getCFCDataAsMap((TemplateProxy)data);
			}
			// The map is coerced to String keys and serialized into Firestore values; the SDK
			// stores the document under a generated id, and the caster converts the resulting SDK
			// reference for CFML.
			return new Future(reference.add(FirestoreSerializer
					.serializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(data))),
					FirestoreUtils.getDocumentReferenceCaster());
		} catch(IllegalArgumentException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(
					RB.getString(FirestoreCollectionReferenceImpl.class, "PROVIDED_INCORRECT_INPUT", "add"), e);
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.add, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap("post", status));
		}
	}


	@Override
	public FirestoreDocumentReference document() {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.document,
				tagAttributeList);
		String status = "Success";
		try {
			// Without a path the SDK picks a new random document id; nothing is written until that
			// document is set.
			return new FirestoreDocumentReferenceImpl(reference.document());
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.document, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
		}
	}


	@Override
	public FirestoreDocumentReference document(String path) {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.document,
				tagAttributeList);
		String status = "Success";
		try {
			// The path is relative to this collection, for example alice or alice/posts/p1; the
			// status for this throw is set in the catch below.
			if(FirestoreUtils.isNullOrEmpty(path))
				throw new ValidationException(RB.getString(FirestoreCollectionReferenceImpl.class, "DOCUMENT_PATH_NULL_EMPTY"));
			return new FirestoreDocumentReferenceImpl(reference.document(path));
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.document, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
		}
	}


	@Override
	public Array listDocuments() {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.listDocuments,
				tagAttributeList);
		String status = "Success";
		try {
			Array result = new Array();
			// Lists every document reference in the collection eagerly inside the monitored call;
			// an empty collection gives an empty Array.
			reference.listDocuments().forEach((docRef) -> {
				result.addElement(new FirestoreDocumentReferenceImpl(docRef));
			});
			return result;
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.listDocuments, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
		}
	}

}
