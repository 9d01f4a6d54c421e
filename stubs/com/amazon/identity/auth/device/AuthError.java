/*
 * Stand-in for the Login with Amazon SDK (sign-in service): the classes and members that
 * com.fennolin.test.Amazon calls. It signs in the account that the run names in
 * AuthorizationManager.account.
 */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    private final String type;

    public AuthError(String message, String type) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
