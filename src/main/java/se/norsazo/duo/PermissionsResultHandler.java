/*
 * Callback telling whether the user granted every requested permission.
 */
package se.norsazo.duo;

public interface PermissionsResultHandler {
  void userResponded(boolean hasAllPermissions);
}
