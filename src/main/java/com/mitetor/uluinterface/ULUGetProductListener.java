package com.mitetor.uluinterface;

import com.mitetor.Bean.ULUProduct;

import java.util.List;

public interface ULUGetProductListener {
    /**
     * One product for each requested id, in the order asked; null where the store has none.
     */
    void onQuerySuccess(List<ULUProduct> products);

    void onQueryFail(String reason);
}
