package se.norsazo.duo.stubs;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Collections;

/**
 * Plain stand-in for Google's account picker (Play services' sign-in activity, which is not on
 * this machine): the result it hands back when the user picks an account, whose ID token the
 * auth stand-in accepts ({@link AuthStub#GOOGLE_TOKEN_PREFIX} + e-mail).
 */
public final class GoogleAccountPicker {
    private GoogleAccountPicker() {
    }

    public static Intent picked(String email) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(email, AuthStub.GOOGLE_TOKEN_PREFIX + email, email,
                email, null, null, null, Long.MAX_VALUE / 2000, email, Collections.emptySet());
        return new Intent().putExtra("googleSignInAccount", account);
    }
}
