/*
 * Entry point into Firestore for CFML code: the constructor builds one SDK Firestore service from
 * validated credentials, and every other call hands out wrapped references, batches,
 * multi-document reads or transactions backed by that service. Each public operation opens a
 * monitoring span tagged with the service name and switches its status to Failure on any
 * RuntimeException. It then passes that exception through FirestoreUtils.HandleFirestoreException,
 * throws the result, and closes the span in a finally block. Asynchronous calls return a CFML
 * Future that wraps the SDK future together with a result converter, so the span closes when the
 * Future is created, not when the work finishes.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.firestore.FirestoreClient;
import coldfusion.cloud.gcp.firestore.FirestoreCollectionGroup;
import coldfusion.cloud.gcp.firestore.FirestoreCollectionReference;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.FirestoreTransaction;
import coldfusion.cloud.gcp.firestore.FirestoreWriteBatch;
import coldfusion.cloud.gcp.firestore.GCPCredentialValidator;
import coldfusion.cloud.gcp.firestore.config.FirestoreConfig;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.firestore.pmt.util.GCPFirestoreApis;
import coldfusion.cloud.gcp.firestore.pmt.util.PMTUtilForGCPFirestore;
import coldfusion.cloud.gcp.firestore.util.CallBackExecutor;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Array;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.MethodUnsupportedParameterException;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;
import coldfusion.util.RB;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.firestore.CollectionGroup;
import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.TransactionOptions;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;

@GenerateCFInvoke
@GenerateCFNamedInvoke
public class FirestoreClientImpl implements FirestoreClient {

	/**
	 * Built once in the constructor and used by every operation on this client instance.
	 */
	private final Firestore firestoreClient;
	/**
	 * Base monitoring tags (service=FIRESTORE) passed to each start call; the per-call list
	 * returned by the start call is the one handed to the matching end call.
	 */
	private TagAttributeList tagAttributeList = new TagAttributeList("service", CloudServiceName.FIRESTORE.name());

	public FirestoreClientImpl(GCPCredential credential, FirestoreConfig config) {
		try {
			// The validator supplies both the Google credentials and the project id, so the
			// project is taken from the credential rather than from config.
			GCPCredentialValidator credentialValidator = new GCPCredentialValidator(credential);
			GoogleCredentials gcpCredentials = credentialValidator.getGcpCredentials();
			// The return value is not kept: the builds below fetch the options from config again,
			// so they see this project id only when config returns the same options object on each
			// call.
			config.getFirestoreOptions().setProjectId(credentialValidator.getProjectId());
			// Without a security manager the service is built directly; with one, it is built
			// inside doPrivileged, so permission checks made while creating it are judged against
			// this code's protection domain rather than the calling page's.
			if (System.getSecurityManager() == null) {
				firestoreClient = config.getFirestoreOptions().setCredentials(gcpCredentials).build().getService();
			} else {
				firestoreClient = AccessController.doPrivileged((PrivilegedAction<Firestore>) () -> 
						config.getFirestoreOptions().setCredentials(gcpCredentials).build().getService());
			}
		} catch (RuntimeException e) {
			// Any failure while validating credentials or building the service ends construction
			// here, so no client without a service is ever returned.
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		}
	}

	@Override
	public FirestoreWriteBatch batch() {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.batch,
				tagAttributeList);
		// Status starts as Success and each catch switches it to Failure before rethrowing, so the
		// finally block reports the real outcome.
		String status = "Success";
		try {
			// Each call wraps a fresh SDK batch; nothing is written until that batch is committed.
			return new FirestoreWriteBatchImpl(firestoreClient.batch());
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			// batch reports through the two-argument response map with a null first value, while
			// the reference lookups below use the single-argument form.
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.batch, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap(null, status));
		}
	}


	@Override
	public FirestoreCollectionReference collection(String path) {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.collection,
				tagAttributeList);
		String status = "Success";
		try {
			// Null or empty paths are rejected before reaching the SDK; status is set first
			// because the throw jumps straight to the catch clauses.
			if (FirestoreUtils.isNullOrEmpty(path)) {
				status = "Failure";
				throw new ValidationException(RB.getString(FirestoreClientImpl.class, "COLLECTION_PATH_NULL_EMPTY"));
			}
				
			CollectionReference collectionReference = firestoreClient.collection(path);
			return new FirestoreCollectionReferenceImpl(collectionReference);
		} catch (IllegalArgumentException e) {
			status = "Failure";
			throw new GCPFirestoreException(RB.getString(FirestoreClientImpl.class, "INVALID_COLLECTION_PATH", e.getMessage()), e);
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		}  finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.collection, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
		}
	}


	@Override
	public FirestoreCollectionGroup collectionGroup(String id) {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.collectionGroup,
				tagAttributeList);
		String status = "Success";
		try {
			if (FirestoreUtils.isNullOrEmpty(id)) {
				status = "Failure";
				throw new ValidationException(RB.getString(FirestoreClientImpl.class, "COLLECTION_GROUP_ID_NULL_EMPTY"));
			}
				
			// A collection group covers every collection with this id at any depth, so the SDK
			// wants a bare id and rejects one containing a slash with IllegalArgumentException.
			CollectionGroup collectionGroup = firestoreClient.collectionGroup(id);
			return new FirestoreCollectionGroupImpl(collectionGroup);
		} catch (IllegalArgumentException e) {
			status = "Failure";
			throw new GCPFirestoreException(RB.getString(FirestoreClientImpl.class, "INVALID_COLLECTION_GROUP_ID", e.getMessage()), e);
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		}  finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.collectionGroup, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
		}
	}


	@Override
	public FirestoreDocumentReference document(String path) {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.document,
				tagAttributeList);
		String status = "Success";
		try {
			if (FirestoreUtils.isNullOrEmpty(path)) {
				status = "Failure";
				throw new ValidationException(RB.getString(FirestoreClientImpl.class, "DOCUMENT_PATH_NULL_EMPTY"));
			}
				
			// Document paths need an even segment count, for example users/alice; users alone
			// makes the SDK throw IllegalArgumentException, reported below as
			// INVALID_DOCUMENT_PATH.
			DocumentReference documentReference = firestoreClient.document(path);
			return new FirestoreDocumentReferenceImpl(documentReference);
		} catch (IllegalArgumentException e) {
			status = "Failure";
			throw new GCPFirestoreException(RB.getString(FirestoreClientImpl.class, "INVALID_DOCUMENT_PATH", e.getMessage()), e);
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		}  finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.document, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
		}
	}
	
	/**
	 * Unwraps CFML document reference wrappers into the SDK references that getAll needs; a null
	 * array raises ValidationException, and an empty one yields a zero-length array.
	 */
	private DocumentReference[] getReferencesArray(Array documentReferences) {
		if (Objects.nonNull(documentReferences)) {
			DocumentReference[] referencesArray = new DocumentReference[documentReferences.size()];
			for (int i = 0; i < documentReferences.size(); i++) {
				// Every element must be a FirestoreDocumentReferenceImpl; for [docRef, "x"] the
				// loop fills slot 0 and then throws naming index 1, so no partly filled array is
				// returned.
				if (!(documentReferences.get(i) instanceof FirestoreDocumentReferenceImpl))
					throw new MethodUnsupportedParameterException("first", "getAll", "document references but found something else at index "+i);
				
				referencesArray[i] = ((FirestoreDocumentReferenceImpl)documentReferences.get(i)).getReference();
			}
			return referencesArray;
		}
		
		throw new ValidationException(RB.getString(FirestoreClientImpl.class, "DOCUMENT_REFERENCES_NULL"));
	}


	@Override
	public Future getAll(Array documentReferences) {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.getAll,
				tagAttributeList);
		String status = "Success";
		try {
			DocumentReference[] referencesArray = getReferencesArray(documentReferences);
			// The SDK future is paired with the documentSnapshotList converter, so the CFML Future
			// yields the converted snapshot list once the read completes, after this span has
			// already ended.
			return new Future(firestoreClient.getAll(referencesArray), FirestoreUtils.documentSnapshotList());
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.getAll, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
		}
	}


	@Override
	public Future getAll(Array documentReferences, Array fieldMask) {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.getAll,
				tagAttributeList);
		String status = "Success";
		try {
			DocumentReference[] referencesArray = getReferencesArray(documentReferences);
			// getFieldMask turns the CFML field array into the SDK mask that limits which fields
			// are fetched for each document.
			return new Future(firestoreClient.getAll(referencesArray, FirestoreUtils.getFieldMask(fieldMask)), FirestoreUtils.documentSnapshotList());
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.getAll, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
		}
	}


	@Override
	public Array listCollections() {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.listCollections,
				tagAttributeList);
		String status = "Success";
		try {
			Array result = new Array();
			// The listing is walked eagerly inside the monitored call, wrapping each root
			// collection; a database with no collections gives an empty Array.
			firestoreClient.listCollections().forEach((colRef) -> {
				result.addElement(new FirestoreCollectionReferenceImpl(colRef));
			});
			return result;
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.listCollections, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
		}
	}

	/**
	 * The CFML context, page context and monitor data are captured here on the request thread,
	 * because the SDK runs the transaction body later and may run it again on contention, outside
	 * this thread's context.
	 */
	private Future executeTransaction(UDFMethod updateFunction, TransactionOptions transactionOptions) {
		CallBackExecutor transactionHandler = new CallBackExecutor(updateFunction, FusionContext.getCurrent(),
				FusionContext.getCurrent().pageContext, RequestMonitorData.getCurrent());
		return new Future(firestoreClient.runTransaction(transaction -> {
			// A new wrapper is built for each attempt, so the callback always works on the SDK
			// transaction of the current attempt.
			FirestoreTransaction cfTransaction = new FirestoreTransactionImpl(transaction);
			// Waiting on get makes the UDF's return value the transaction's result.
			return transactionHandler.execute(new Object[] { cfTransaction }).get();
		}, transactionOptions));
	}

	@Override
	public Future runTransaction(UDFMethod updateFunction) {
		// Uses the attempt count that a default read-write options builder starts with, and
		// delegates so the operation is monitored only once.
		return runTransaction(updateFunction, TransactionOptions.createReadWriteOptionsBuilder().getNumberOfAttempts());
	}

	@Override
	public Future runTransaction(UDFMethod updateFunction, int retryAttempts) {
		TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.runTransaction,
				tagAttributeList);
		String status = "Success";
		try {
			// A null callback is refused before any options are built or any transaction starts.
			if (!Objects.nonNull(updateFunction)) {
				status = "Failure";
				throw new ValidationException(RB.getString(FirestoreClientImpl.class, "TRANSACTION_FUNCTION_NULL"));
			}
			// Only the attempt count is customized: with 3, the SDK runs the callback at most
			// three times before giving up.
			return executeTransaction(updateFunction, TransactionOptions.createReadWriteOptionsBuilder()
					.setNumberOfAttempts(retryAttempts).build());
		} catch (RuntimeException e) {
			status = "Failure";
			throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
		} finally {
			// As with getAll, the span closes once the Future exists, before the transaction
			// itself has committed.
			PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.runTransaction, tempAttributeList,
					PMTUtilForGCPFirestore.getMonitoringResponseMap("put", status));
		}
	}
}
