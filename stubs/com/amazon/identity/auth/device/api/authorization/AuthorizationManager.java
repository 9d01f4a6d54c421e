/*
 * Stand-in for the Login with Amazon SDK (sign-in service): the classes and members that
 * com.fennolin.test.Amazon calls. It signs in the account that the run names in
 * AuthorizationManager.account.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

public class AuthorizationManager {
    /** The account that the sign-in screen signs in; the run chooses it. */
    public static String account;

    /** The signed-in account and its token, "Atza|<account>|<nonce>"; null before sign-in. */
    static String signedIn;
    static String token;

    /** The token of the account already signed in; a result without one before sign-in. */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(token));
    }

    /** Signs in the chosen account and gives its token to the request context's listener. */
    public static void authorize(AuthorizeRequest request) {
        signedIn = account;
        token = "Atza|" + account + "|" + UUID.randomUUID();
        request.requestContext.deliver(new AuthorizeResult(token));
    }
}
