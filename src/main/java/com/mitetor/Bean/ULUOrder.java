package com.mitetor.Bean;

/**
 * What the game asks to buy: the store's product id and data that travels with the purchase.
 */
public class ULUOrder {
    private String uluProductId;
    private String extraData;

    public String getUluProductId() {
        return uluProductId;
    }

    public void setUluProductId(String uluProductId) {
        this.uluProductId = uluProductId;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
