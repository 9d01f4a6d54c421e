package com.mitetor.Bean;

/**
 * A store product's price as the store shows it, with its currency code.
 */
public class ULUProduct {
    private final String payAmount;
    private final String payCurrency;

    public ULUProduct(String payAmount, String payCurrency) {
        this.payAmount = payAmount;
        this.payCurrency = payCurrency;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public String getPayCurrency() {
        return payCurrency;
    }
}
