/*
 * Stand-in for the Login with Amazon SDK (sign-in service): the classes and members that
 * com.fennolin.test.Amazon calls. It signs in the account that the run names in
 * AuthorizationManager.account.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.app.Fragment;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;

public class RequestContext {
    private AuthorizeListener listener;

    private RequestContext() {
    }

    public static RequestContext create(Fragment fragment) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /** The sign-in screen of this stand-in answers at once, so nothing waits for the return. */
    public void onResume() {
    }

    /** Hands a sign-in's result to the registered listener, as the returning screen does. */
    public void deliver(AuthorizeResult result) {
        listener.onSuccess(result);
    }
}
