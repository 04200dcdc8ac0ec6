/*
 * Plain holder for the result of a deep-link operation: the link type, a success or failure
 * status, and an error, which the callback adapter leaves null on success.
 */
package se.norsazo.duo.helpers.auth;

import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.DeepLinkService;

public class DeepLinkResponse {

    public enum Status {
        SUCCESS,
        FAILURE }

    public DeepLinkService.DeepLinkType type;
    public Status operationStatus;
    public SVTAuthError error;


    public DeepLinkResponse(DeepLinkService.DeepLinkType oType, Status oOperationStatus, SVTAuthError oError) {
        type = oType;
        operationStatus = oOperationStatus;
        error = oError;
    }
}
