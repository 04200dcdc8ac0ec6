/*
 * Wraps Retrofit and OkHttp callbacks so that a 401 response triggers a session refresh through
 * SVTAuthSessionManager and then one repeat of the request with the new access token. Any other
 * response, and any transport failure, passes straight to the wrapped callback. The Retrofit
 * variant rebuilds the call through a CallGenerator, while the OkHttp variant copies the original
 * request and replaces its Authorization header. The repeated request reports to the wrapped
 * callback directly, so a second 401 reaches the caller as an ordinary response and is not
 * refreshed again.
 */
package se.norsazo.duo.auth.services.serviceresources.requesthelpers;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

import se.norsazo.duo.auth.SVTAuthSessionManager;
import se.norsazo.duo.auth.interfaces.CallGenerator;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.resources.SVTAuthException;

import timber.log.Timber;

public class RefreshHelper {

    private static final String LOG_TAG = "RefreshHelper";

    /**
     * callGenerator must build a fresh call for the given token, because a Retrofit Call cannot be
     * enqueued a second time.
     */
    public static <T> Callback<T> retryWithRefresh(final CallGenerator<T> callGenerator, final Callback<T> callback) {

        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.code() == 401) {
                    SVTAuthSessionManager.refreshSession(new SVTAuthSessionManager.OnTokenRefresh() {
                        @Override
                        public void onRefreshSuccess(String accessToken) {
                            Call<T> refreshCall = callGenerator.getCall(accessToken);
                            refreshCall.enqueue(callback);
                        }

                        @Override
                        public void onRefreshFailure(SVTAuthError error) {
                            // On a failed refresh the caller gets onFailure with the original call
                            // and an SVTAuthException wrapping the error, not the 401 response.
                            callback.onFailure(call, new SVTAuthException(error));
                        }
                    });
                } else {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.onFailure(call, t);
            }
        };
    }

    public static okhttp3.Callback retryRefreshCallbackWrapper(final OkHttpClient okHttpClient, final okhttp3.Callback callback){
        return new okhttp3.Callback() {
            @Override
            @EverythingIsNonNull
            public void onResponse(final okhttp3.Call call, final okhttp3.Response response) throws IOException {
                if (response.code() == 401) {
                    SVTAuthSessionManager.refreshSession(new SVTAuthSessionManager.OnTokenRefresh() {
                        @Override
                        public void onRefreshSuccess(String accessToken) {
                            Timber.tag(LOG_TAG).d("Refresh success");
                            // Copies the original request and replaces only its Authorization
                            // header with "Bearer " plus the new token; the other headers and the
                            // body stay the same.
                            Request newRequest = call.request().newBuilder()
                                    .headers(call.request().headers().newBuilder().set("Authorization", "Bearer " + accessToken).build())
                                    .build();
                            okHttpClient.newCall(newRequest).enqueue(callback);
                        }
                        
                        @Override
                        public void onRefreshFailure(SVTAuthError error) {
                            callback.onFailure(call, new SVTAuthException(error));
                        }
                    });
                } else {
                    // Responses with any code other than 401, including other errors such as 403
                    // or 500, pass through unchanged.
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onFailure(call, e);
            }
        };
    }
}
