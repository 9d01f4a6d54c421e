/*
 * Stand-in for the Login with Amazon SDK (sign-in service): the classes and members that
 * com.fennolin.test.Amazon calls. It signs in the account that the run names in
 * AuthorizationManager.account.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class User {
    private final String userId;

    private User(String userId) {
        this.userId = userId;
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        if (AuthorizationManager.signedIn == null) {
            listener.onError(new AuthError("no account is signed in", "ERROR_UNAUTHORIZED"));
        } else {
            listener.onSuccess(new User(AuthorizationManager.signedIn));
        }
    }

    public String getUserId() {
        return userId;
    }
}
