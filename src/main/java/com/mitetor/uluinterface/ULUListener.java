package com.mitetor.uluinterface;

import com.mitetor.Bean.ULUUser;

/**
 * Results of init, login and logout, called on the main thread.
 */
public interface ULUListener {
    void onInitSuccess();

    void onInitFail(String reason);

    void onLoginSuccess(ULUUser user);

    void onLoginFail(String reason);

    void onLogoutSuccess();

    void onLogoutFail(String reason);
}
