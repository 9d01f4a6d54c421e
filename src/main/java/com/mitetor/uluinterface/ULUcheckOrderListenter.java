package com.mitetor.uluinterface;

import java.util.List;

public interface ULUcheckOrderListenter {
    /**
     * The order ids of the paid purchases that were found unconsumed and are now consumed.
     */
    void onCheckSuccess(List<String> orderIds);

    void onCheckFail(String reason);
}
