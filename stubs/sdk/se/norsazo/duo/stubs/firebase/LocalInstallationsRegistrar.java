package se.norsazo.duo.stubs.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.installations.internal.FidListener;
import com.google.firebase.installations.internal.FidListenerHandle;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Firebase Installations, which would register this app installation with Google's
 * servers: the installation id and its auth token are made and kept on this device. Firebase
 * Instance ID and Messaging (the push token) depend on it; no Google server is asked.
 */
public class LocalInstallationsRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstallationsApi.class)
                .add(Dependency.required(Context.class))
                .factory(container -> new LocalInstallations(container.get(Context.class)))
                .build());
    }

    static class LocalInstallations implements FirebaseInstallationsApi {
        private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;
        private final SharedPreferences preferences;

        LocalInstallations(Context context) {
            preferences = context.getSharedPreferences("LocalInstallations", Context.MODE_PRIVATE);
        }

        @Override
        public synchronized Task<String> getId() {
            String id = preferences.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("id", id).apply();
            }
            return Tasks.forResult(id);
        }

        @Override
        public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
            // forceRefresh is ignored and every call makes a new token, unlike Firebase, which
            // returns its cached token unless asked to refresh.
            long now = System.currentTimeMillis();
            return Tasks.forResult(InstallationTokenResult.builder()
                    .setToken(getId().getResult() + "." + now)
                    .setTokenCreationTimestamp(now)
                    .setTokenExpirationTimestamp(now + TOKEN_LIFETIME_MILLIS)
                    .build());
        }

        @Override
        public synchronized Task<Void> delete() {
            preferences.edit().remove("id").apply();
            return Tasks.forResult(null);
        }

        @Override
        public FidListenerHandle registerFidListener(FidListener listener) {
            // The listener is dropped and never called, unlike Firebase, which tells listeners
            // when the id changes.
            return () -> { };
        }
    }
}
