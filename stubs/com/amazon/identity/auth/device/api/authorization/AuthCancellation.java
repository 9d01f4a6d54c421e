/*
 * Stand-in for the Login with Amazon SDK (sign-in service): the classes and members that
 * com.fennolin.test.Amazon calls. It signs in the account that the run names in
 * AuthorizationManager.account.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
    private final String description;

    public AuthCancellation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
