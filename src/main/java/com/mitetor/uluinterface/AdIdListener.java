/*
 * Callback pair for an advertising id lookup: the id, or the reason it failed.
 */
package com.mitetor.uluinterface;

public interface AdIdListener {
    void onGetSuccess(String adId);

    void onGetFail(String reason);
}
