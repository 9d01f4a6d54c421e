/*
 * Stand-in for the Login with Amazon SDK (sign-in service): the classes and members that
 * com.fennolin.test.Amazon calls. It signs in the account that the run names in
 * AuthorizationManager.account.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String accessToken;

    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Null when no account is signed in. */
    public String getAccessToken() {
        return accessToken;
    }
}
