package coldfusion.cloud.gcp;

import java.util.Objects;

/**
 * Stand-in for the host server's GCPCredential: the project id and the path of the credential
 * JSON file, as the host builds them from a credential struct.
 */
public class GCPCredential {

    private final String projectId;
    private final String credentialJSONFilePath;

    public GCPCredential(String projectId, String credentialJSONFilePath) {
        this.projectId = projectId;
        this.credentialJSONFilePath = credentialJSONFilePath;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getCredentialJSONFilePath() {
        return credentialJSONFilePath;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        GCPCredential that = (GCPCredential) obj;
        return Objects.equals(projectId, that.projectId)
                && Objects.equals(credentialJSONFilePath, that.credentialJSONFilePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectId, credentialJSONFilePath);
    }
}
