/*
 * Package-private base class exposing one shared static instance and nothing else.
 */
package auth.credentials;

class CredentialsBase {
  static final CredentialsBase INSTANCE = new CredentialsBase();
}
