/*
 * Builds a Retrofit call of type T from a token string.
 */
package se.norsazo.duo.auth.interfaces;

import retrofit2.Call;

public interface CallGenerator<T> {
    Call<T> getCall(String token);
}
