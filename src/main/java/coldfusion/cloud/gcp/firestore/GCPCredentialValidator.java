package coldfusion.cloud.gcp.firestore;

import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.vfs.VFSFileFactory;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ServiceOptions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class GCPCredentialValidator {
	
	private String projectId;
    private String credentialJSONFilePath;
	private GoogleCredentials gcpCredentials;

	public GCPCredentialValidator(final GCPCredential credential) {
		populateCredentials(credential);
	}
	
	public String getProjectId() {
		return projectId;
	}
	
	public String getCredentialJSONFilePath() {
		return credentialJSONFilePath;
	}
	
	public GoogleCredentials getGcpCredentials() {
		return gcpCredentials;
	}
	
	
	/**
	 * With a security manager installed, file and environment reads run privileged so restricted
	 * callers can still load credentials.
	 */
	private void populateCredentials(GCPCredential credential) {
		if(System.getSecurityManager() == null) {
			_populateCredentials(credential);
		} else {
			AccessController.doPrivileged(new PrivilegedAction()
	        {
	            public Object run() {
	            	_populateCredentials(credential);
	                return null;
	            }
	        });
		}
	}
	
	/**
	 * Populates projectId, credential file path and GoogleCredentials from the given GCPCredential.
	 */
	private void _populateCredentials(GCPCredential credential) {
		// A null credential leaves projectId, path and credentials all null.
		if (credential != null) {
			projectId = credential.getProjectId();
			credentialJSONFilePath = credential.getCredentialJSONFilePath();

			// Create the GoogleCredentials from the json file content.
			if (!isNullOrEmpty(credentialJSONFilePath)) {
				InputStream inputStream = null;
				if (credentialJSONFilePath instanceof String) {

					// Virtual-file paths go through VFSFileFactory; any other path is read from
					// the local file system.
					if (VFSFileFactory.checkIfVFile(credentialJSONFilePath)) {
						try {
							inputStream = VFSFileFactory.getInputStream(credentialJSONFilePath);
						} catch (FileNotFoundException e) {
							throw new GCPFirestoreException(e.getMessage(), e);
						}
					} else {
						try {
							inputStream = new FileInputStream(credentialJSONFilePath);
						} catch (FileNotFoundException e) {
							throw new GCPFirestoreException(e.getMessage(), e);
						}
					}
				}

				if (inputStream != null) {
					try {
						gcpCredentials = GoogleCredentials.fromStream(inputStream);
					} catch (IOException ioe) {
						throw new GCPFirestoreException(ioe.getMessage(), ioe);
					} finally {
						try {

							// Closed even when parsing fails; a close failure raises its own
							// exception in place of any parse error.
							inputStream.close();
						} catch (IOException e) {
							throw new GCPFirestoreException(e.getMessage(), e);
						}
					}
				}
			}

			// Reached when no path was given, so the application default credentials are used; a
			// failure here is wrapped as GCPFirestoreException.
			if (gcpCredentials == null) {
				// default credentials
				try {
					// No credential json was given, so fall back to the
					// application default credentials.
					gcpCredentials = GoogleCredentials.getApplicationDefault();
				} catch (IOException ioe) {
					throw new GCPFirestoreException(ioe.getMessage(), ioe);
				}
			}

			// Explicitly set projectId if available.
			projectId = extractProjectIDFromGoogleCredentials(gcpCredentials);
		}
	}
	
	/**
	 * Extracts the projectId belonging to the service account if created . if
	 * not, then returns the user defined projectId, and otherwise the default projectId.
	 * 
	 * @param googleCredentials credentials to read the projectId from.
	 * @return the resolved projectId.
	 */
	private String extractProjectIDFromGoogleCredentials(GoogleCredentials googleCredentials) {
		// Lookup order: service account project, then the credential's project, then the
		// environment default; null or blank values are skipped.
		String projectId = "";
		if (googleCredentials instanceof ServiceAccountCredentials) {
			projectId = ((ServiceAccountCredentials) googleCredentials).getProjectId();
		}

		if (isNullOrEmpty(projectId)) {
			projectId = this.projectId;
		}

		if (isNullOrEmpty(projectId)) {
			projectId = ServiceOptions.getDefaultProjectId();
		}

		return projectId;
	}
	
	/**
	 * Whitespace-only strings count as empty.
	 */
	private boolean isNullOrEmpty(String value) {
		return (value == null || value.trim().length() == 0);
	}

}
