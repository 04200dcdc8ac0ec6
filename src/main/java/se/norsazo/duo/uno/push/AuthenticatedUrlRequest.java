/*
 * There is no return value; the outcome comes only through the Response, as success with the body
 * text or failure with an error string.
 */
package se.norsazo.duo.uno.push;

/**
 * How the personal push library reaches its server: the app makes the request with the signed-in
 * user's credentials and answers with the response body or the error.
 */
public interface AuthenticatedUrlRequest {
    /**
     * @param body    a JSON object as a string (request body, or query parameters for GET and DELETE), or null
     * @param headers a JSON object of extra request headers, or null
     */
    void request(String url, String method, String body, String headers, Response response);

    interface Response {
        void success(String data);

        void failure(String error);
    }
}
