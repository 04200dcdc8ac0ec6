/*
 * Holds an error as a type string, a message and optional JSON data, with UNKNOWN as a ready-made
 * default.
 */
package se.norsazo.duo.auth.services.serviceresources;

import com.google.gson.JsonObject;

import se.norsazo.duo.auth.resources.SVTAuthError;

public class AuthApiError {
    
    /**
     * Built from SVTAuthError.UNKNOWN: its name() becomes the type and its toString() the message.
     */
    public static final AuthApiError UNKNOWN = new AuthApiError(SVTAuthError.UNKNOWN.name(),SVTAuthError.UNKNOWN.toString());

    // type = same as SVTAuthError
    public String type;

    public JsonObject data;

    // description
    public String message;

    public AuthApiError()
    {

    }

    public AuthApiError(String type, String message)
    {
       this.type = type;
       this.message = message;
    }


}
