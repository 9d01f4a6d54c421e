/*
 * Purchase outcome callbacks: the order id, or a failure code and a reason.
 */
package com.mitetor.uluinterface;

public interface ULUPayListenter {
    void onPaySuccess(String orderId);

    void onPayFail(String code, String reason);
}
