/*
 * Holds an OAuth2 Credential and a tag from a private enum, both initially null; neither is read
 * here.
 */
package auth.credentials;

import com.google.api.client.auth.oauth2.Credential;

class CredentialsProvider extends CredentialsBase {
  private Credential provider = null;
  private CredentialSource source = null;

  private static enum CredentialSource {
    UNKNOWN,
    ENVIRONMENT_VARIABLE,
    WELL_KNOWN_FILE,
    CLOUD_SHELL,
    APP_ENGINE,
    COMPUTE_ENGINE
  }
}
